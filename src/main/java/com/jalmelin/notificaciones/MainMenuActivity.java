/*
 * Main list screen for notifications or tasks, depending on the saved mode. On create it binds a
 * static list to ListAdapter, shows the login dialog when no employee id is stored, and sets up
 * tapping, multi-select marking and swipe dismissal. Each resume registers a MainReceiver and
 * synchronizes when a sync is flagged; populateList is the static entry point that replaces the
 * list contents. Selections and swipes pass the picked notifications and target state through
 * MainApplication before each "updateNotificationState" request, and settings changes recreate the
 * screen while carrying button tints across.
 */
package com.jalmelin.notificaciones;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmelin.notificaciones.dao.NYT;
import com.jalmelin.notificaciones.dao.Notification;
import com.jalmelin.notificaciones.util.CommonUtils;
import com.jalmelin.notificaciones.util.Constants;
import com.jalmelin.notificaciones.util.MainReceiver;
import com.jalmelin.notificaciones.util.SavedPreferences;
import com.jalmelin.notificaciones.util.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.List;

public class MainMenuActivity extends ListActivity {

    /**
     * Static so the static populateList can change it without an activity reference; the adapter
     * wraps this same object, so it is cleared and refilled, never replaced.
     */
    private static List<NYT> list = new ArrayList<>();
    private static ListAdapter adapter;
    /**
     * Reassigned in every onCreate so populateList writes to the empty view of the current screen;
     * populateList needs onCreate to have run first.
     */
    private static TextView emptyTextView;

    /**
     * Created in onResume and cleared in onPause, so it is registered only while the screen is in
     * the foreground.
     */
    private MainReceiver receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These must be set before new ListAdapter below, whose constructor inflates through
        // MainApplication's activity context.
        MainApplication.setActivityContext(this);
        MainApplication.setActivity(this);
        CommonUtils.switchTheme(this);
        setContentView(R.layout.activity_main_menu);

        // Add empty text message.
        emptyTextView = (TextView) getListView().getEmptyView();

        adapter = new ListAdapter(list);
        setListAdapter(adapter);

        // At the very first start show the login dialog.
        if (!isIDEmpleado()) showLoginDialog();

        // Initialize the popup menu for the Listview.
        setPopupMenu();

        // Initialize the action bar.
        CommonUtils.initActionBar(this, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the app as visible for code that reads MainApplication.isRunning.
        MainApplication.setRunning(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MainApplication.setRunning(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        receiver = new MainReceiver(this);
        IntentFilter filter = new IntentFilter(Constants.MainReceiver);
        // Registered here, paired with unregistration in onPause, so broadcasts sent from setUser
        // reach this screen while it is resumed.
        registerReceiver(receiver, filter);

        // Start Synchronization.
        if (!SavedPreferences.getIDEmpleado().equals("NotFound") &&
                SavedPreferences.isSynchronizationRequired()) {
            // Resets the stored notification count before a sync; the check above skips the sync
            // until a login has stored an id.
            SavedPreferences.setNotificationNumber(0);
            synchronize();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The null check and reset keep a repeated onPause from unregistering the same receiver
        // twice.
        if(receiver != null){
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reapplies tints saved in onActivityResult before recreate(); clearing them to null makes
        // each tint apply only once.
        if(MainApplication.getButtonNotificationsColorFilter() != null) {
            ImageView buttonNotifications = (ImageView) findViewById(R.id.buttonNotifications);
            buttonNotifications.setColorFilter(MainApplication.getButtonNotificationsColorFilter());
            MainApplication.setButtonNotificationsColorFilter(null);
        }
        if(MainApplication.getButtonTasksColorFilter() != null) {
            ImageView buttonTasks = (ImageView) findViewById(R.id.buttonTasks);
            buttonTasks.setColorFilter(MainApplication.getButtonTasksColorFilter());
            MainApplication.setButtonTasksColorFilter(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen result is handled, and the result code is not checked, so any
        // return from settings reapplies the theme.
        if (requestCode == Constants.activityResult_settingsActivity) {
            CommonUtils.switchTheme(this);

            // Store the button left estate.
            ImageView buttonNotifications = (ImageView) findViewById(R.id.buttonNotifications);
            ImageView buttonTasks = (ImageView) findViewById(R.id.buttonTasks);
            // recreate() rebuilds the views, so the current button tints are saved in
            // MainApplication for onPostCreate to restore.
            MainApplication.setButtonNotificationsColorFilter(buttonNotifications.getColorFilter());
            MainApplication.setButtonTasksColorFilter(buttonTasks.getColorFilter());

            // Refresh activity.
            recreate();
        }
    }

    // Override the MENU button to open the settings.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for MENU consumes the key; every other key goes to the default handling.
        boolean result = true;

        if(keyCode == KeyEvent.KEYCODE_MENU) {
            Intent i = new Intent(MainMenuActivity.this, SettingsActivity.class);
            startActivityForResult(i, Constants.activityResult_settingsActivity);
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private boolean isIDEmpleado(){
        // "NotFound" is what SavedPreferences returns when no employee id has been stored.
        return !SavedPreferences.getIDEmpleado().equals("NotFound");
    }

    private void setUser(String IDEmpleado, String Password) {
        SavedPreferences.setIDEmpleado(IDEmpleado);
        SavedPreferences.setPassword(Password);

        // Send broadcast.
        Intent intent = new Intent();
        // The extra carries Constants.setRegIdMainReceiver so MainReceiver, listening on the
        // Constants.MainReceiver action, can tell this request apart.
        intent.putExtra(Constants.MainReceiver, Constants.setRegIdMainReceiver);
        intent.setAction(Constants.MainReceiver);
        sendBroadcast(intent);
    }

    private void showLoginDialog() {
        // Dialog Items.
        final Dialog dialog = new Dialog(this);

        // Set dialog title with breaking line.
        dialog.setContentView(R.layout.login_dialog);
        // The title view is made multi-line below so a long title wraps instead of being cut to
        // one line.
        dialog.setTitle(getResources().getString(R.string.loginDialogTitle));
        TextView tv = (TextView) dialog.findViewById(android.R.id.title);
        tv.setSingleLine(false);

        // Disable dialog cancel.
        dialog.setCancelable(false);
        // The dialog can be closed only through its buttons; Cancel stores nothing, so the id
        // stays "NotFound" and the dialog shows again on the next onCreate.
        dialog.setCanceledOnTouchOutside(false);

        // Get buttons.
        Button buttonAccept = (Button) dialog.findViewById(R.id.buttonDialogAccept);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonDialogCancel);

        // Set accept button action.
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Items from the dialog.
                EditText IDEmpleadoText = (EditText) dialog.findViewById(R.id.IDEmpleado);
                EditText PasswordText = (EditText) dialog.findViewById(R.id.Password);

                // Get IDEmpleado.
                String IDEmpleado = IDEmpleadoText.getText().toString().toUpperCase();

                // Get Password.
                String password = PasswordText.getText().toString();
                // The id is upper-cased before hashing, so "ab12" and "AB12" give the same value:
                // md5 of the password followed by md5 of the upper-cased id.
                password = CommonUtils.md5(password + CommonUtils.md5(IDEmpleado));

                // Set User.
                setUser(IDEmpleado, password);

                // Dismiss dialog.
                dialog.dismiss();

                // Start Synchronization.
                synchronize();
            }
        });

        // Set cancel button action.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Start dialog.
        dialog.show();
    }

    /*
    Populate Notifications / Tasks list.
     */
    public static void populateList(List newList) {
        // Clears and refills in place because the adapter holds this same list; then the empty
        // view text is updated for the new size.
        list.clear();
        list.addAll(newList);
        adapter.notifyDataSetChanged();
        showEmptyText();
    }

    /*
    Start data synchronization with the server.
     */
    public void synchronize() {
        // Start Synchronization.
        if (SavedPreferences.isTasksEnabled())
            CommonUtils.doRequest("getTasks");
        else
            CommonUtils.doRequest("getNotifications");

        // The flag is cleared after the request is started, so later resumes do not sync again
        // until something sets it true, as LauncherActivity does at launch.
        SavedPreferences.setSynchronizationRequired(false);
    }

    /*
    Get popup menu to mark NYT.
     */
    private void setPopupMenu() {
        // ListView - dragging from right to left to delete a NYT.
        final ListView listView = getListView();
        // The modal multiple choice mode lets a long press start an action mode, and it also makes
        // getCheckedItemPositions return an array that ListAdapter reads.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        // Show details dialog on click.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // In notification mode, tapping a new item marks it read on the server and locally;
            // tasks and items already read only open the detail dialog.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The casts below rely on the list holding Notification objects whenever tasks
                // mode is off.
                if (!SavedPreferences.isTasksEnabled() && (list.get(position).getState() == Constants.NYT_state_new)) {
                    MainApplication.setNotificationState(Constants.NYT_state_readed);
                    List<Notification> Notifications = new ArrayList<>();
                    Notifications.add((Notification) getListView().getAdapter().getItem(position));
                    MainApplication.setNotifications(Notifications);

                    // Mark Notification as readed.
                    CommonUtils.doRequest("updateNotificationState", false, false);
                    // The local state is changed at once so the row takes the read colour on
                    // refresh without waiting for the server.
                    list.get(position).setState(Constants.NYT_state_readed);
                    adapter.notifyDataSetChanged();
                }

                // Show detail dialog.
                showDetailDialog(position, view);
            }
        });

        // Mark the selected NYTs from the contextual action mode.
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Each check or uncheck recolours that one row right away.
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                checkItems(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // The menu item picks the target state; an unknown item returns false and is left
                // unhandled.
                switch (menuItem.getItemId()) {
                    case R.id.menu_markAsNew:
                        MainApplication.setNotificationState(Constants.NYT_state_new);
                        break;
                    case R.id.menu_markAsReaded:
                        MainApplication.setNotificationState(Constants.NYT_state_readed);
                        break;
                    case R.id.menu_markAsFiled:
                        MainApplication.setNotificationState(Constants.NYT_state_filed);
                        break;
                    default:
                        return false;
                }

                // Get SELECTED Notifications on the list.
                List<Notification> Notifications = new ArrayList<>();
                // Keys are positions and values can be false for items that were unchecked, so
                // only true values are collected; for {2:true, 5:false, 7:true}, items 2 and 7 are
                // sent.
                SparseBooleanArray checked = getListView().getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) Notifications.add((Notification) getListView().getAdapter().getItem(checked.keyAt(i)));
                }
                MainApplication.setNotifications(Notifications);
                CommonUtils.doRequest("updateNotificationState");
                // Ending the action mode triggers onDestroyActionMode, which resets the row
                // colours.
                actionMode.finish();

                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                boolean result = true;
                // Returning false in tasks mode stops the action mode from starting, so tasks
                // cannot be multi-selected.
                if(SavedPreferences.isTasksEnabled())
                    result = false;
                else
                    actionMode.getMenuInflater().inflate(R.menu.menu_popup, menu);

                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                uncheckItems();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) { return false; }
        });

        // Swipe from right to left to delete NYT.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {

                            @Override
                            public boolean canDismiss(int position) {
                                // Swipe dismissal is possible only in notification mode.
                                return !SavedPreferences.isTasksEnabled();
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions arrive highest first, so removing one does not shift
                                // the ones still to come; for [5, 2], item 5 goes before item 2
                                // keeps its index.
                                for (int position : reverseSortedPositions) {
                                    if (!SavedPreferences.isTasksEnabled()) {
                                        MainApplication.setNotificationState(Constants.NYT_state_filed);

                                        List<Notification> Notifications = new ArrayList<>();
                                        Notifications.add((Notification) getListView().getAdapter().getItem(position));
                                        MainApplication.setNotifications(Notifications);

                                        // Delete selected Notification.
                                        CommonUtils.doRequest("updateNotificationState", false, list.size() == 1);

                                        // Dismiss Notification in the list.
                                        list.remove(list.get(position));
                                    }
                                }

                                // A single refresh after the loop redraws the list once for all
                                // removed items.
                                adapter.notifyDataSetChanged();
                            }
                        });

        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener()); // Setting this scroll listener is required to ensure that during ListView scrolling, we don't look for swipes.
    }

    /*
    Checked action when long click on a NYT.
     */
    private void checkItems(int position) {
        // getChildAt takes an index among visible rows, so the first visible position is
        // subtracted; position 12 with position 10 at the top gives child 2.
        TextView titleText = ((TextView) getListView().getChildAt(
                position - getListView().getFirstVisiblePosition())
                .findViewById(R.id.titleText));

        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        if (checked.get(position)) {
            if(SavedPreferences.getTheme() == Constants.theme_light) {
                ((RelativeLayout) titleText.getParent().getParent())
                        .setBackgroundColor(getResources().getColor(R.color.icon_highlight));
            }
            else if (SavedPreferences.getTheme() == Constants.theme_dark) {
                ((RelativeLayout) titleText.getParent().getParent())
                        .setBackgroundColor(getResources().getColor(R.color.icon_highlight));
            }
        }
        else {
            // Unchecking clears only the title's own background; the refresh below then lets
            // ListAdapter recolour the row from its state.
            titleText.setBackgroundColor(Color.TRANSPARENT);
        }

        adapter.notifyDataSetChanged();
    }

    /*
    Unchecked action when long click on a NYT.
     */
    private void uncheckItems() {
        // Only the first titleText found in the list is looked up, and each loop pass colours that
        // same row.
        TextView titleText = ((TextView) getListView().findViewById(R.id.titleText));
        for (int i = 0; i < getListView().getCount(); i++) {
            if (list.get(i) != null) {
                if (list.get(i).getState() == Constants.NYT_state_new)
                    ((RelativeLayout) titleText.getParent().getParent())
                            .setBackgroundColor(getResources().getColor(R.color.newNYT));
                else
                    ((RelativeLayout) titleText.getParent().getParent())
                            .setBackgroundColor(getResources().getColor(R.color.readedNYT));
            }
        }

        // The refresh makes ListAdapter.getView set every visible row's colour again from its
        // checked flag and state.
        adapter.notifyDataSetChanged();
    }

    private void showDetailDialog(int position, View convertView) {

        // Dialog Items.
        final Dialog dialog = new Dialog(convertView.getContext());
        // The title feature is removed because the layout shows its own title text.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.list_item_detail);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Set dialog items with the information in the current list.
        TextView titleText = (TextView) dialog.findViewById(R.id.titleText);
        titleText.setText(list.get(position).getTitle());

        TextView descriptionText = (TextView) dialog.findViewById(R.id.descriptionText);
        // The text is rendered as HTML, so markup in it shows formatted, and the scrolling
        // movement method lets long text scroll inside the dialog.
        descriptionText.setText(Html.fromHtml(list.get(position).getText()));
        descriptionText.setMovementMethod(new ScrollingMovementMethod());

        TextView dateText = (TextView) dialog.findViewById(R.id.dateText);
        dateText.setText(list.get(position).getDate());

        TextView senderText = (TextView) dialog.findViewById(R.id.senderText);
        senderText.setText(list.get(position).getSender());

        TextView deadlineText = (TextView) dialog.findViewById(R.id.deadlineText);

        // Si hay tareas.
        if (SavedPreferences.isTasksEnabled()) {
            // In tasks mode the date label is renamed and the deadline is shown; in notification
            // mode both deadline views are GONE so they take no space.
            TextView dateLabelView = (TextView) dialog.findViewById(R.id.dateLabelView);
            dateLabelView.setText(R.string.detail_taskDate);
            deadlineText.setText(list.get(position).getDeadline());
        }
        else {
            TextView deadlineLabelView = (TextView) dialog.findViewById(R.id.deadlineLabelView);
            deadlineLabelView.setVisibility(View.GONE);
            deadlineText.setVisibility(View.GONE);
        }

        // Show.
        dialog.show();
    }

    /**
     * Shows a placeholder string when the flag is off or the list has items; only an empty list
     * with the flag on shows the tasks or notifications empty message.
     */
    private static void showEmptyText() {
        if (!MainApplication.isShowEmptyText())
            emptyTextView.setText(R.string.dummy);
        else if(list.size() > 0)
            emptyTextView.setText(R.string.dummy);
        else if (SavedPreferences.isTasksEnabled())
            emptyTextView.setText(R.string.task_empty_list);
        else
            emptyTextView.setText(R.string.notification_empty_list);
    }
}
