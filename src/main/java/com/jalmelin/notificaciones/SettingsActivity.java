package com.jalmelin.notificaciones;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.jalmelin.notificaciones.util.CommonUtils;

/**
 * The settings screen: theme, notifications, sound, vibration and LED light. The preferences are
 * saved where SavedPreferences reads them.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, which already builds the content.
        CommonUtils.switchTheme(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Action bar with the back button only.
        CommonUtils.initActionBar(this, false);
    }
}
