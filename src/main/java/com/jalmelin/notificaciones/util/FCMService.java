/*
 * Handles incoming push messages. The message data field is JSON with countNotification and
 * countTask, which Gson parses into GCMMessage. If the app is running, it only broadcasts
 * gcmMainReceiver so that MainReceiver starts a synchronize. Otherwise it posts status-bar
 * notifications, saves the matching mode and marks a synchronization as required.
 */
package com.jalmelin.notificaciones.util;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.jalmelin.notificaciones.MainApplication;
import com.jalmelin.notificaciones.R;
import com.jalmelin.notificaciones.dao.GCMMessage;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        CommonUtils.Log("onFCMMessageReceived", Log.VERBOSE);

        CommonUtils.Log(data.get("message"), Log.VERBOSE);

        Gson gson = new Gson();

        // A field missing from the JSON stays 0, so that count triggers nothing below.
        GCMMessage gcmMessage = gson.fromJson(data.get("message"), GCMMessage.class);

        if(MainApplication.isRunning()) {
            CommonUtils.Log("No genero notificacion", Log.VERBOSE);
            Intent intent = new Intent();
            intent.putExtra(Constants.MainReceiver, Constants.gcmMainReceiver);
            intent.setAction(Constants.MainReceiver);
            this.sendBroadcast(intent);
        } else {
            CommonUtils.Log("Genero notificacion", Log.VERBOSE);
            if(gcmMessage.getCountNotification() > 0) {
                SavedPreferences.setTasksEnabled(false);
                SavedPreferences.setSynchronizationRequired(true);
                CommonUtils.generateNotification(getResources().getString(R.string.notification_message_new));
            }

            // This runs after the notification branch. When both counts are positive, tasks mode
            // is the one saved, and the task notification replaces the first one, since both use
            // id 0.
            if(gcmMessage.getCountTask() > 0) {
                SavedPreferences.setTasksEnabled(true);
                SavedPreferences.setSynchronizationRequired(true);
                CommonUtils.generateNotification(getResources().getString(R.string.task_message_new));
            }
        }
    }
}
