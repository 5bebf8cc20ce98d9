/*
 * Shows a splash screen with the app version and marks that a data sync is needed, so
 * MainMenuActivity's onResume will synchronize. After two seconds it opens MainMenuActivity and
 * finishes itself. The version label also counts taps, and the sixth tap logs the stored
 * registration id.
 */
package com.jalmelin.notificaciones;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalmelin.notificaciones.util.CommonUtils;
import com.jalmelin.notificaciones.util.SavedPreferences;

public class LauncherActivity extends Activity {

    public int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_launcher);

        CommonUtils.switchTheme(this);

        // Change Sync Status.
        SavedPreferences.setSynchronizationRequired(true);

        // Get Version number.
        try {
            // Tap counter for the version label; it is reset here so each launch starts counting
            // from zero.
            this.count = 0;
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            TextView versionText = (TextView) findViewById(R.id.versionText);

            versionText.setText("v" + pinfo.versionName);
            versionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Post-increment compares the old value, so taps 1 to 5 see 0 to 4 and only
                    // the sixth tap (count 5) logs; later taps never equal 5 again.
                    if(count++ == 5) CommonUtils.Log(SavedPreferences.getRegId(), Log.INFO);
                }
            });
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the label keeps its layout text and gets no tap listener, but
            // the delayed transition below still runs because it sits outside the try.
            CommonUtils.Log(e.getMessage(), Log.ERROR);
            e.printStackTrace();
        }

        // Transition to Main Menu.
        Handler handler = new Handler();

        // Calling finish() after starting the menu removes the splash from the back stack, so Back
        // from the menu does not return here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Create intent.
                Intent intent = new Intent(LauncherActivity.this, MainMenuActivity.class);

                // Launch intent.
                LauncherActivity.this.startActivity(intent);

                // End current activity.
                finish();
            }
        }, 2000L);
    }
}
