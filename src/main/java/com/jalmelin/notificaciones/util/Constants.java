/*
 * The app's fixed values: the server URL, theme and state codes, command strings, Remote Config
 * keys and their values, broadcast codes and storage names. All are compile-time constants except
 * url, which reads a system property once, when the class loads.
 */
package com.jalmelin.notificaciones.util;

public final class Constants {
    private Constants() {}


    // The system property "notificaciones.url" points the app at another server (the replacement in stubs/).
    public static final String url = System.getProperty("notificaciones.url", "https://webservices.notifications.example/NYT/service.php");
    public static final String appLink = "https://files.notifications.example/s/APP_SHARE_TOKEN/download";

    public static final boolean developerMode = false;

    // Shared preferences
    public static final int theme_dark = 0;
    /**
     * switchTheme maps theme_dark to Holo and this value to Holo Light with a dark action bar.
     */
    public static final int theme_light = 1;

    // Notifications and tasks
    public static final int NYT_state_new = 0;
    public static final int NYT_state_readed = 1;
    public static final int NYT_state_filed = 2;

    // Messages from server
    public static final String cmd_error = "Error";
    public static final String cmd_unauthorized = "Unauthorized";
    public static final String version_major = "MajorVersionMismatch";
    public static final String version_minor = "MinorVersionMismatch";
    public static final String cmd_getNotifications = "getNotifications";
    public static final String cmd_getTasks = "getTasks";
    public static final String cmd_updateNotificationState = "updateNotificationState";
    public static final String cmd_setRegId = "setRegId";

    /**
     * Remote Config cache lifetime in seconds; 3600 is one hour.
     */
    public static final int firebaseRemoteConfig_cacheExpiration = 3600;
    /**
     * Remote Config keys that CommonSettings reads.
     */
    public static final String logLevelKey = "logLevel";
    public static final String logToConsoleKey = "logToConsole";
    public static final String logToFileKey = "logToFile";
    public static final String logToFirebaseKey = "logToFirebase";

    /**
     * A level of 3 equals android.util.Log.DEBUG, so with this threshold only VERBOSE messages are
     * dropped.
     */
    public static final int logLevelValue = 3;
    public static final boolean logToConsoleValue = true;
    public static final boolean logToFileValue = true;
    public static final boolean logToFirebaseValue = true;

    /**
     * Broadcast action and extra name used by FCMService and FCMIDService and read by
     * MainReceiver. The three ints below are the values of that extra, and each one picks a branch
     * in MainReceiver.onReceive.
     */
    public static final String MainReceiver = "MainReceiver";
    public static final int gcmMainReceiver = 1;
    public static final int httpErrorMainReceiver = 2;
    public static final int setRegIdMainReceiver = 3;
    /**
     * Stored value meaning a preference was never set; generateNotification and MainReceiver
     * compare against it.
     */
    public static final String NotFound = "NotFound";
    /**
     * Folder under external storage, and the file in it, that CommonUtils.Log appends to.
     */
    public static final String storageFolder = "Notificaciones App";
    public static final String LogFile = "LogNotificaciones.txt";

    public static final int activityResult_settingsActivity = 1;

}
