/*
 * Reads the logging switches and the level threshold from Firebase Remote Config, using key names
 * held in Constants. Each getter calls MainApplication.fetchFirebaseRemoteConfig before it reads
 * its value. CommonUtils.Log asks these getters on every message, so each check of a setting
 * starts a fetch request.
 */
package com.jalmelin.notificaciones.util;

import com.jalmelin.notificaciones.MainApplication;

public final class CommonSettings {
    public static boolean isLogToFile() {
        MainApplication.fetchFirebaseRemoteConfig();
        return MainApplication.getFirebaseRemoteConfig().getBoolean(Constants.logToFileKey);
    }

    public static boolean isLogToConsole() {
        MainApplication.fetchFirebaseRemoteConfig();
        return MainApplication.getFirebaseRemoteConfig().getBoolean(Constants.logToConsoleKey);
    }

    public static boolean isLogToFirebase() {
        MainApplication.fetchFirebaseRemoteConfig();
        return MainApplication.getFirebaseRemoteConfig().getBoolean(Constants.logToFirebaseKey);
    }

    public static int getLogLevel() {
        MainApplication.fetchFirebaseRemoteConfig();
        // Remote config returns numbers as doubles, and the cast truncates, so 3.9 reads as level 3.
        return (int) MainApplication.getFirebaseRemoteConfig().getDouble(Constants.logLevelKey);
    }
}
