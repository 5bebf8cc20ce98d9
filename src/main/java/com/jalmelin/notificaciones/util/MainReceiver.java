/*
 * Receives the app's MainReceiver broadcasts on behalf of the main menu activity and acts on the
 * integer extra. A push calls synchronize, an HTTP error shows an alert, and a refreshed token is
 * sent to the server. It calls back into the activity given at construction.
 */
package com.jalmelin.notificaciones.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalmelin.notificaciones.MainApplication;
import com.jalmelin.notificaciones.MainMenuActivity;
import com.jalmelin.notificaciones.R;

public class MainReceiver extends BroadcastReceiver {
    private MainMenuActivity main;

    public MainReceiver(MainMenuActivity main) {
        this.main = main;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Constants.MainReceiver)) {
            // A missing extra gives 0, which matches no case and is ignored.
            switch (intent.getIntExtra(Constants.MainReceiver, 0)) {
                case Constants.gcmMainReceiver:
                    main.synchronize();
                    break;
                case Constants.httpErrorMainReceiver:
                    CommonUtils.showAlertDialog(context.getResources().getString(R.string.error_unexpected), context.getResources().getString(R.string.buttonOk));
                    break;
                case Constants.setRegIdMainReceiver:
                    // The token is sent only once an employee ID is stored, and without the
                    // loading dialog. The same ID is set as an analytics user property.
                    if(!SavedPreferences.getIDEmpleado().equals(Constants.NotFound)) {
                        CommonUtils.doRequest(Constants.cmd_setRegId, false);
                        MainApplication.getFirebaseAnalytics().setUserProperty("IDEmpleado", SavedPreferences.getIDEmpleado());
                    }
                    break;
            }
        }
    }
}
