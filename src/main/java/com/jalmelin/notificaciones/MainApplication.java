/*
 * Holds app-wide static state shared between activities and helpers: the application context, the
 * current activity and its context, the foreground flag, the notifications or tasks last handed
 * over, and the state to apply to them. Callers set a notification list and a target state here
 * before a request reads them. Two colour filters carry button tints across an activity recreate.
 * At start it sets up Firebase Analytics and, when a FirebaseApp exists, Remote Config with
 * logging defaults before fetching remote values.
 */
package com.jalmelin.notificaciones;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.ColorFilter;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jalmelin.notificaciones.dao.Notification;
import com.jalmelin.notificaciones.dao.Task;
import com.jalmelin.notificaciones.util.Constants;
import com.jalmelin.notificaciones.util.SavedPreferences;

import java.util.HashMap;
import java.util.List;

public class MainApplication extends Application {

    /**
     * Foreground flag; MainMenuActivity sets it true in onStart and false in onStop.
     */
    private static boolean running;

    private static Activity activity;

    /**
     * The activity context, kept apart from the application context below, because inflaters and
     * dialogs need an activity; it is replaced each time MainMenuActivity is created.
     */
    private static Context activityContext;
    private static Context context;

    private static boolean showEmptyText = false;

    /**
     * Notifications picked for the next state update; MainMenuActivity fills this before each
     * "updateNotificationState" request.
     */
    private static List<Notification> Notifications;
    private static List<Task> Tasks;
    /**
     * Target state for that update, one of the Constants NYT states, set together with the list
     * above.
     */
    private static int NotificationState;

    /**
     * Null means nothing is pending; MainMenuActivity stores a tint before recreate() and clears
     * it back to null once the tint is applied.
     */
    private static ColorFilter buttonNotificationsColorFilter = null;
    private static ColorFilter buttonTasksColorFilter = null;

    private static FirebaseAnalytics firebaseAnalytics;
    private static FirebaseRemoteConfig firebaseRemoteConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first because the Analytics instance on the next line is obtained through
        // getContext().
        context = getApplicationContext();
        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        initFirebaseRemoteConfig();

        // User Properties
        firebaseAnalytics.setUserProperty("NotificationAppVersion", "1.2");
        // "NotFound" marks an employee id that has not been stored yet, so the property is set
        // only after a login has saved one.
        if(!SavedPreferences.getIDEmpleado().equals("NotFound")) {
            firebaseAnalytics.setUserProperty("IDEmpleado", SavedPreferences.getIDEmpleado());
        }
    }

    public static Context getContext() {
        return context;
    }

    public static Context getActivityContext() {
        return activityContext;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        MainApplication.activity = activity;
    }

    public static void setActivityContext(Context activityContext) {
        MainApplication.activityContext = activityContext;
    }

    public static boolean isRunning() { return running; }

    public static void setRunning(boolean newState) { running = newState; }

    public static List<Notification> getNotifications() {
        return Notifications;
    }

    public static void setNotifications(List<Notification> notifications) {
        Notifications = notifications;
    }

    public static List<Task> getTasks() { return Tasks; }

    public static void setTasks(List<Task> tasks) { Tasks = tasks;  }

    public static int getNotificationState() {
        return NotificationState;
    }

    public static void setNotificationState(int notificationState) {
        NotificationState = notificationState;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public static FirebaseRemoteConfig getFirebaseRemoteConfig() { return firebaseRemoteConfig; }

    public static ColorFilter getButtonNotificationsColorFilter() {
        return buttonNotificationsColorFilter;
    }

    public static void setButtonNotificationsColorFilter(ColorFilter buttonNotificationsColorFilter) {
        MainApplication.buttonNotificationsColorFilter = buttonNotificationsColorFilter;
    }

    public static ColorFilter getButtonTasksColorFilter() {
        return buttonTasksColorFilter;
    }

    public static void setButtonTasksColorFilter(ColorFilter buttonTasksColorFilter) {
        MainApplication.buttonTasksColorFilter = buttonTasksColorFilter;
    }

    /**
     * Requires firebaseRemoteConfig to be set, which initFirebaseRemoteConfig does only when a
     * FirebaseApp exists.
     */
    public static void fetchFirebaseRemoteConfig() {
        // Cached values expire after 1 hour; in developer mode the cache is skipped.
        long cacheExpiration = Constants.firebaseRemoteConfig_cacheExpiration;
        // A cache expiration of zero makes every fetch go to the server; since init turns
        // developer mode off, the constant normally applies.
        if (firebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        // The listener activates fetched values whether or not the fetch succeeded; until
        // activation, reads return the defaults or the last activated values.
        firebaseRemoteConfig
                .fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                        // Activate the fetched data.
                        firebaseRemoteConfig.activateFetched();
                    }
                });
    }

    private void initFirebaseRemoteConfig() {
        // Remote Config is only set up when a FirebaseApp is initialised; otherwise the field
        // stays null.
        if(!FirebaseApp.getApps(this).isEmpty()) {
            firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings remoteConfigSettings =
                    new FirebaseRemoteConfigSettings.Builder()
                            .setDeveloperModeEnabled(false)
                            .build();
            firebaseRemoteConfig.setConfigSettings(remoteConfigSettings);

            // Default and Local Values
            HashMap<String, Object> defaults = new HashMap<>();
            // Local defaults used until fetched values are activated: all three log targets on,
            // and the level set to Log.DEBUG.
            defaults.put("logToConsole", true);
            defaults.put("logToFile", true);
            defaults.put("logToFirebase", true);
            defaults.put("logLevel", Log.DEBUG);
            firebaseRemoteConfig.setDefaults(defaults);

            // Fetch Configuration Values.
            fetchFirebaseRemoteConfig();
        }
    }

    /**
     * Read by MainMenuActivity.showEmptyText to decide whether an empty list shows its message or
     * a placeholder.
     */
    public static boolean isShowEmptyText() {
        return showEmptyText;
    }

    public static void setShowEmptyText(boolean state) {
        showEmptyText = state;
    }
}
