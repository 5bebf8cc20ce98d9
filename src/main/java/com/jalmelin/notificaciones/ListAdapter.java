/*
 * Binds a list of NYT items to list rows showing title, text, date, sender and a mode icon. Rows
 * are recycled when the ListView passes one back. Row background comes from two sources: the
 * ListView's checked positions, which give the highlight colour, and otherwise the item's state
 * (new or read colour). MainMenuActivity passes in its own static list and mutates it in place, so
 * notifyDataSetChanged is enough to refresh.
 */
package com.jalmelin.notificaciones;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmelin.notificaciones.dao.NYT;
import com.jalmelin.notificaciones.util.Constants;
import com.jalmelin.notificaciones.util.SavedPreferences;

import java.util.List;

public class ListAdapter extends BaseAdapter {

    /**
     * Same list object the caller owns; it is not copied, so changes the caller makes show up
     * after notifyDataSetChanged.
     */
    private final List<NYT> list;
    private LayoutInflater inflater;

    /**
     * Uses MainApplication's activity context for the inflater, so that context must be set before
     * construction; MainMenuActivity sets it in onCreate before creating the adapter.
     */
    public ListAdapter(List<NYT> newList) {
        this.list = newList;
        this.inflater =
                (LayoutInflater) MainApplication.getActivityContext()
                                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // The item's own id is returned, not the position, so ids stay tied to items when the list
        // order changes.
        return list.get(position).getId();
    }

    public boolean isEnabled(int position) {
        return true;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row still holds the previous item's text and colours, so every field and the
        // background below is set again on each call.
        if (convertView == null) convertView = this.inflater.inflate(R.layout.list_item, null);

        TextView titleText = ((TextView)convertView.findViewById(R.id.titleText));
        titleText.setText(this.list.get(position).getTitle());

        TextView descriptionText = ((TextView)convertView.findViewById(R.id.descriptionText));
        descriptionText.setText(this.list.get(position).getText());

        TextView dateText = ((TextView)convertView.findViewById(R.id.dateText));
        dateText.setText(this.list.get(position).getDate());

        TextView senderText = ((TextView)convertView.findViewById(R.id.senderText));
        senderText.setText(this.list.get(position).getSender());

        ImageView iconImage = (ImageView) convertView.findViewById(R.id.iconImage);

        // The icon depends on the global tasks mode, not on the item, so all rows in one list show
        // the same icon.
        if(SavedPreferences.isTasksEnabled()) {
            iconImage.setImageDrawable(convertView.getResources().getDrawable(R.drawable.task));
            iconImage.setBackgroundColor(convertView.getResources().getColor(R.color.grey_overlay));
        }
        else {
            iconImage.setImageDrawable(convertView.getResources().getDrawable(R.drawable.notification));
            iconImage.setBackgroundColor(convertView.getResources().getColor(R.color.grey_overlay));
        }

        // Assumes the parent is a ListView with a choice mode set; MainMenuActivity uses
        // CHOICE_MODE_MULTIPLE_MODAL, so the array is present.
        SparseBooleanArray checked = ((ListView) parent).getCheckedItemPositions();

        // The background is set on the title's grandparent, the row's RelativeLayout, so the whole
        // row is coloured rather than the title alone.
        if(checked.get(position)) {
            if(SavedPreferences.getTheme() == Constants.theme_light) {
                ((RelativeLayout) titleText.getParent().getParent())
                        .setBackgroundColor(convertView.getResources()
                                .getColor(R.color.icon_highlight));
            }
            else if (SavedPreferences.getTheme() == Constants.theme_dark) {
                ((RelativeLayout) titleText.getParent().getParent())
                        .setBackgroundColor(convertView.getResources()
                                .getColor(R.color.icon_highlight));
            }
        }
        else {
            // Unchecked rows are coloured by state: new items get the new colour and any other
            // state gets the read colour.
            if(this.list.get(position).getState() == Constants.NYT_state_new) {
                ((RelativeLayout) titleText.getParent().getParent())
                        .setBackgroundColor(convertView.getResources()
                                .getColor(R.color.newNYT));
            }
            else {
                ((RelativeLayout) titleText.getParent().getParent())
                        .setBackgroundColor(convertView.getResources()
                                .getColor(R.color.readedNYT));
            }
        }

        return convertView;
    }
}
