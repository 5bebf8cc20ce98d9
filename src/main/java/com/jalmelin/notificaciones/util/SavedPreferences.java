/*
 * Reads and writes the app's saved values through static methods, each of which fetches the
 * default shared preferences from the application context on every call. Setters use apply(), so a
 * value is visible to the next getter at once while the disk write happens later. Defaults differ
 * by kind: missing strings read as Constants.NotFound, booleans mostly default to true, and
 * tasksEnabled defaults to false.
 */
package com.jalmelin.notificaciones.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalmelin.notificaciones.MainApplication;

/**
 * The app's saved values, in the default shared preferences that SettingsActivity's screen also
 * writes (the settings_* keys). Strings that are not set read as Constants.NotFound.
 */
public final class SavedPreferences {
    /**
     * Only static access is meant; no instance can be made from outside.
     */
    private SavedPreferences() {}

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());
    }

    public static String getIDEmpleado() {
        return preferences().getString("IDEmpleado", Constants.NotFound);
    }

    public static void setIDEmpleado(String IDEmpleado) {
        preferences().edit().putString("IDEmpleado", IDEmpleado).apply();
    }

    public static String getPassword() {
        return preferences().getString("Password", Constants.NotFound);
    }

    public static void setPassword(String password) {
        preferences().edit().putString("Password", password).apply();
    }

    public static String getRegId() {
        return preferences().getString("regId", Constants.NotFound);
    }

    public static void setRegId(String regId) {
        preferences().edit().putString("regId", regId).apply();
    }

    public static boolean isTasksEnabled() {
        return preferences().getBoolean("tasksEnabled", false);
    }

    public static void setTasksEnabled(boolean tasksEnabled) {
        preferences().edit().putBoolean("tasksEnabled", tasksEnabled).apply();
    }

    /**
     * Defaults to true, so a fresh install synchronizes on its first start.
     */
    public static boolean isSynchronizationRequired() {
        return preferences().getBoolean("synchronizationRequired", true);
    }

    public static void setSynchronizationRequired(boolean synchronizationRequired) {
        preferences().edit().putBoolean("synchronizationRequired", synchronizationRequired).apply();
    }

    /**
     * Starts at 0 when nothing has been saved yet.
     */
    public static int getNotificationNumber() {
        return preferences().getInt("notificationNumber", 0);
    }

    public static void setNotificationNumber(int notificationNumber) {
        preferences().edit().putInt("notificationNumber", notificationNumber).apply();
    }

    // A ListPreference keeps its value as a string: "0" dark, "1" light.
    public static int getTheme() {
        // Integer.parseInt throws NumberFormatException if the stored string is not a number, for
        // example an empty string.
        return Integer.parseInt(preferences().getString("settings_theme", String.valueOf(Constants.theme_dark)));
    }

    public static boolean getSettings_notifications() {
        return preferences().getBoolean("settings_notifications", true);
    }

    public static boolean getSettings_sound() {
        return preferences().getBoolean("settings_sound", true);
    }

    /**
     * NotFound here means no sound file was chosen.
     */
    public static String getSettings_sound_file() {
        return preferences().getString("settings_sound_file", Constants.NotFound);
    }

    public static boolean getSettings_vibration() {
        return preferences().getBoolean("settings_vibration", true);
    }

    /**
     * Returns the raw string of the LED setting; NotFound when the user never picked a value.
     */
    public static String getSettings_light() {
        return preferences().getString("settings_light", Constants.NotFound);
    }
}
