/*
 * When Firebase issues a new registration token, saves it in SavedPreferences. It then broadcasts
 * setRegIdMainReceiver so that MainReceiver can send the token to the server with setRegId.
 */
package com.jalmelin.notificaciones.util;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        SavedPreferences.setRegId(refreshedToken);
        Intent intent = new Intent();
        intent.putExtra(Constants.MainReceiver, Constants.setRegIdMainReceiver);
        intent.setAction(Constants.MainReceiver);
        this.sendBroadcast(intent);
    }
}
