/*
 * Static helpers shared by the activities and the messaging services: theme choice, alert and
 * progress dialogs, network checks, status-bar notifications, server requests through RequestTask,
 * the custom action bar, external storage checks, leveled logging and MD5 hashing. The dialog and
 * view helpers reach the UI through MainApplication's current activity, so an activity must be in
 * front. Android requires these calls to run on the main thread. The progress dialog is shared
 * state: showLoadingDialog and hideLoadingDialog keep a counter so that overlapping requests show
 * a single dialog. Logging reads its switches from CommonSettings on each call and can write to
 * the console, to a file on external storage and to Firebase Crash reporting.
 */
package com.jalmelin.notificaciones.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.firebase.crash.FirebaseCrash;
import com.jalmelin.notificaciones.MainApplication;
import com.jalmelin.notificaciones.MainMenuActivity;
import com.jalmelin.notificaciones.R;
import com.jalmelin.notificaciones.SettingsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class CommonUtils {
    /**
     * Number of showLoadingDialog calls not yet matched by hideLoadingDialog. The dialog is
     * created when this rises from 0 and dismissed when it falls back to 0.
     */
    private static int progressDialogQueue = 0;
    /**
     * The one progress dialog shared by all pending requests; it stays null until the first
     * showLoadingDialog call.
     */
    private static ProgressDialog pd;

    /**
     * Applies the Holo theme that matches the saved preference; any other value leaves the
     * activity's theme unchanged. Activity.setTheme only affects views created afterwards, so call
     * this before setContentView.
     */
    public static void switchTheme(Activity activity) {
        switch (SavedPreferences.getTheme()) {
            case Constants.theme_dark:
                activity.setTheme(android.R.style.Theme_Holo);
                break;
            case Constants.theme_light:
                activity.setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
                break;
        }
    }

    /**
     * Shows a dialog that can't be cancelled, with one button that only dismisses it. It is built
     * on the current activity context because a dialog needs an activity window.
     */
    public static void showAlertDialog(String message, String buttonText) {
        final Context context = MainApplication.getActivityContext();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false).setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Works like showAlertDialog but adds a neutral button labelled buttonDownload. That button
     * opens link in a browser through an ACTION_VIEW intent and then dismisses the dialog.
     */
    public static void showAlertDialogLinkable(String message, String buttonText, final String link) {
        final Context context = MainApplication.getActivityContext();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false).setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setNeutralButton(context.getResources().getString(R.string.buttonDownload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                context.startActivity(browserIntent);
                dialog.dismiss();
            }
        });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    public static boolean isNetworkEnabled() {
        ConnectivityManager connManager = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        // No active network (null) gives false. A network that is still connecting counts as
        // enabled, so a request can start before the link is usable.
        return !(netInfo == null || !netInfo.isConnectedOrConnecting());
    }

    /**
     * Posts a status-bar notification only when the saved notifications setting is on; otherwise
     * it does nothing. Every call uses id 0, so each new notification replaces the one shown,
     * while the saved counter used as the badge number grows by one each time. Sound, vibration
     * and lights come from the saved settings.
     */
    public static void generateNotification(String message) {
        if(SavedPreferences.getSettings_notifications()) {
            Context context = MainApplication.getContext();
            long when = System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String title = context.getString(R.string.app_name);
            Intent notificationIntent = new Intent(context, MainMenuActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent that opens
            // MainMenuActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            String settingsLight = SavedPreferences.getSettings_light();

            // The counter is raised before it is read below, so the badge includes this
            // notification: a stored 2 becomes 3, and 3 is shown.
            SavedPreferences.setNotificationNumber(SavedPreferences.getNotificationNumber() + 1);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setSmallIcon(R.drawable.ic_stat_logo_jalmelin);
            builder.setContentIntent(contentIntent);
            builder.setOngoing(false);
            builder.setWhen(when);

            builder.setNumber(SavedPreferences.getNotificationNumber());
            
            // Bitmask of system defaults; the sound, vibration and light flags are ORed in below
            // and applied once, just before build.
            int defaults = 0;

            if (SavedPreferences.getSettings_sound()) {
                String settingsSoundFile = SavedPreferences.getSettings_sound_file();
                // NotFound means no sound file was chosen, so the system default sound is used;
                // otherwise the saved string is parsed as a sound URI.
                if(settingsSoundFile.equals(Constants.NotFound)) {
                    defaults |= Notification.DEFAULT_SOUND;
                } else {
                    builder.setSound(Uri.parse(SavedPreferences.getSettings_sound_file()));
                }
            }

            if (SavedPreferences.getSettings_vibration())
                defaults |= Notification.DEFAULT_VIBRATE;

            // Light setting: off adds nothing, default or unset uses the system lights, and a
            // known colour name blinks that colour 1000 ms on and 4000 ms off. An unknown name
            // falls through the switch and gets no light at all.
            if (settingsLight.equals("off")) {
                // LED disabled: no light settings applied
            } else if (settingsLight.equals("default") || settingsLight.equals(Constants.NotFound)) {
                defaults |= Notification.DEFAULT_LIGHTS;
            } else {
                int ledOn = 1000;
                int ledOff = 4000;
                switch (settingsLight) {
                    case "white":
                        builder.setLights(Color.WHITE, ledOn, ledOff);
                        break;
                    case "yellow":
                        builder.setLights(Color.YELLOW, ledOn, ledOff);
                        break;
                    case "green":
                        builder.setLights(Color.GREEN, ledOn, ledOff);
                        break;
                    case "blue":
                        builder.setLights(Color.BLUE, ledOn, ledOff);
                        break;
                    case "cyan":
                        builder.setLights(Color.CYAN, ledOn, ledOff);
                        break;
                    case "red":
                        builder.setLights(Color.RED, ledOn, ledOff);
                        break;
                }
            }

            // Applied after every flag is collected, since setDefaults sets the whole mask. The
            // custom lights above only come into play when DEFAULT_LIGHTS is absent, and the
            // branches above make sure it is.
            builder.setDefaults(defaults);

            Notification notification = builder.build();

            notificationManager.notify(0, notification);
        }
    }

    /**
     * Reads the stream line by line and joins the lines with no separator, so two lines a and b
     * come back as ab. It uses the platform's default charset. Closing the reader also closes the
     * stream, but only once the end is reached; an IOException skips the close.
     */
    public static String getStringFromInputStream(InputStream in)  throws IOException {
        String line;
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        while ((line = r.readLine()) != null) {
            out.append(line);
        }
        r.close();
        return out.toString();
    }

    /**
     * Post-increment: only the call that finds the counter at 0 creates and shows the dialog, and
     * later overlapping calls just raise the count. Back and outside touches can't cancel the
     * dialog, so every show needs a matching hideLoadingDialog.
     */
    public static void showLoadingDialog() {
        if(progressDialogQueue++ == 0) {
            pd = new ProgressDialog(MainApplication.getActivityContext());
            pd.setMessage(MainApplication.getActivityContext().getResources().getString(R.string.syncMessage));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }
    }

    public static void hideLoadingDialog() {
        // Pre-decrement: the dialog goes away only when the last pending caller hides it. After
        // two shows, the first hide leaves the count at 1 and the dialog stays.
        if(--progressDialogQueue == 0) {
            pd.hide();
            pd.dismiss();
        }
    }

    /**
     * Sends cmd with both the loading dialog and the UI update turned on.
     */
    public static void doRequest(String cmd) {
        doRequest(cmd, true);
    }

    /**
     * Sends cmd with the UI update turned on.
     */
    public static void doRequest(String cmd, boolean showLoadingDialog) {
        doRequest(cmd, showLoadingDialog, true);
    }

    /**
     * Starts an asynchronous RequestTask that sends cmd to Constants.url when a network is
     * available. Without a network it shows the networkRequired alert and sends nothing. Both
     * flags are set on the task before execute starts it.
     */
    public static void doRequest(String cmd, boolean showLoadingDialog, boolean updateUI) {
        if (CommonUtils.isNetworkEnabled()) {
            RequestTask requestTask = new RequestTask();
            requestTask.setShowLoadingDialog(showLoadingDialog);
            requestTask.setUpdateUI(updateUI);
            requestTask.execute(Constants.url, cmd);
        } else {
            CommonUtils.showAlertDialog(MainApplication.getContext().getResources().getString(R.string.networkRequired), MainApplication.getContext().getResources().getString(R.string.buttonOk));
        }
    }

    /**
     * Replaces the action bar's standard content with R.layout.action_bar. With mainActivity true,
     * it wires up sync, the notifications/tasks switch and settings, hides back, and shows only
     * the switch button for the mode not selected. Otherwise only back is visible, and it finishes
     * the activity.
     */
    public static void initActionBar(final Activity activity, boolean mainActivity) {
        // Colouring the status bar needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and translucent
        // status cleared, and it is only available from Lollipop on.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.actionbar_statusbar_background));
        }

        ActionBar mActionBar = activity.getActionBar();
        // Java asserts are off by default on Android, so a theme without an action bar shows up as
        // a NullPointerException on the next line.
        assert mActionBar != null;
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        View actionBarView = LayoutInflater.from(activity).inflate(R.layout.action_bar, null);
        ImageButton buttonSync = (ImageButton) actionBarView.findViewById(R.id.buttonSync);
        ImageButton buttonSettings = (ImageButton) actionBarView.findViewById(R.id.buttonSettings);
        ImageButton buttonBack = (ImageButton) actionBarView.findViewById(R.id.buttonBack);
        ImageButton buttonNotifications = (ImageButton) actionBarView.findViewById(R.id.buttonNotifications);
        ImageButton buttonTasks = (ImageButton) actionBarView.findViewById(R.id.buttonTasks);
        if(mainActivity) {
            buttonSync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refreshes whichever list is selected now.
                    if(SavedPreferences.isTasksEnabled()) {
                        doRequest(Constants.cmd_getTasks);
                    } else {
                        doRequest(Constants.cmd_getNotifications);
                    }
                }
            });

            buttonNotifications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode is saved first so that switchIcons below reads the new value. The
                    // list is emptied at once while the request fetches fresh data.
                    SavedPreferences.setTasksEnabled(false);
                    CommonUtils.doRequest(Constants.cmd_getNotifications);
                    MainMenuActivity.populateList(new ArrayList<>());
                    switchIcons();
                }
            });

            buttonTasks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirror of the notifications button, switching to tasks mode.
                    SavedPreferences.setTasksEnabled(true);
                    CommonUtils.doRequest(Constants.cmd_getTasks);
                    MainMenuActivity.populateList(new ArrayList<>());
                    switchIcons();
                }
            });

            buttonSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(activity, SettingsActivity.class);
                    // The request code activityResult_settingsActivity lets the calling activity
                    // tell that the settings screen has returned.
                    activity.startActivityForResult(i, Constants.activityResult_settingsActivity);
                }
            });

            buttonSettings.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch unconsumed, so the click listener above
                    // still fires.
                    return false;
                }
            });

            buttonBack.setVisibility(View.GONE);
            
            // In tasks mode the tasks button is hidden and notifications stays visible, and the
            // other way round.
            if(SavedPreferences.isTasksEnabled()) {
                buttonTasks.setVisibility(View.GONE);
            } else {
                buttonNotifications.setVisibility(View.GONE);
            }
        } else {
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });

            buttonSync.setVisibility(View.GONE);
            buttonSettings.setVisibility(View.GONE);
            buttonNotifications.setVisibility(View.GONE);
            buttonTasks.setVisibility(View.GONE);
        }

        // The background colour goes on the action bar itself; the inflated view then takes the
        // place of the standard title area.
        mActionBar.setBackgroundDrawable(new ColorDrawable(MainApplication.getContext().getResources().getColor(R.color.actionbar_background)));
        mActionBar.setCustomView(actionBarView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Finds the buttons through the current activity's window, so they must be there, placed by
     * initActionBar with mainActivity true. It shows the button for the mode not selected, as
     * initActionBar does.
     */
    public static void switchIcons() {
        ImageButton buttonNotifications = (ImageButton) MainApplication.getActivity().findViewById(R.id.buttonNotifications);
        ImageButton buttonTasks = (ImageButton) MainApplication.getActivity().findViewById(R.id.buttonTasks);

        if(SavedPreferences.isTasksEnabled()) {
            buttonTasks.setVisibility(View.GONE);
            buttonNotifications.setVisibility(View.VISIBLE);
        } else {
            buttonNotifications.setVisibility(View.GONE);
            buttonTasks.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tints each button with icon_highlight when its count is positive and white when it is zero.
     * A count of -1 leaves that button as it is: (3, -1) highlights notifications and skips tasks.
     */
    public static void toggleIconsLight(int countNotifications, int countTasks) {
        if(countNotifications != -1) {
            ImageButton buttonNotifications = (ImageButton) MainApplication.getActivity().findViewById(R.id.buttonNotifications);
            if (countNotifications > 0) {
                buttonNotifications.setColorFilter(MainApplication.getContext().getResources().getColor(R.color.icon_highlight));
            } else {
                buttonNotifications.setColorFilter(Color.WHITE);
            }
        }

        if(countTasks != -1) {
            ImageButton buttonTasks = (ImageButton) MainApplication.getActivity().findViewById(R.id.buttonTasks);
            if (countTasks > 0) {
                buttonTasks.setColorFilter(MainApplication.getContext().getResources().getColor(R.color.icon_highlight));
            } else {
                buttonTasks.setColorFilter(Color.WHITE);
            }
        }
    }

    /**
     * Returns the folder at path under external storage, creating it if needed. If the folder is
     * missing and can't be created, it throws an Exception whose message is the localized text for
     * the current storage state. When the state still reads as mounted, the message stays empty.
     */
    public static File checkStorage(String path, Context context) throws Exception {
        String message = "";
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), path);

        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                String state = Environment.getExternalStorageState();
                switch (state) {
                    case Environment.MEDIA_REMOVED:
                        message = context.getResources().getString(R.string.error_media_removed);
                        break;
                    case Environment.MEDIA_BAD_REMOVAL:
                        message = context.getResources().getString(R.string.error_media_bad_removal);
                        break;
                    case Environment.MEDIA_CHECKING:
                        message = context.getResources().getString(R.string.error_media_checking);
                        break;
                    case Environment.MEDIA_MOUNTED:
                        break;
                    case Environment.MEDIA_MOUNTED_READ_ONLY:
                        message = context.getResources().getString(R.string.error_media_mounted_read_only);
                        break;
                    case Environment.MEDIA_NOFS:
                        message = context.getResources().getString(R.string.error_media_nofs);
                        break;
                    case Environment.MEDIA_SHARED:
                        message = context.getResources().getString(R.string.error_media_shared);
                        break;
                    case Environment.MEDIA_UNKNOWN:
                        message = context.getResources().getString(R.string.error_media_unknown);
                        break;
                    case Environment.MEDIA_UNMOUNTABLE:
                        message = context.getResources().getString(R.string.error_media_unmountable);
                        break;
                    case Environment.MEDIA_UNMOUNTED:
                        message = context.getResources().getString(R.string.error_media_unmounted);
                        break;
                    default:
                        message = context.getResources().getString(R.string.error_media_unknown);
                        break;
                }
                throw new Exception(message);
            }
        }

        return mediaStorageDir;
    }
    
    /**
     * Logs at DEBUG, with the tag taken from the level.
     */
    public static void Log(String message) {
        Log(message, Log.DEBUG);
    }

    /**
     * Logs at DEBUG under the given tag.
     */
    public static void Log(String message, String tag) {
        Log(message, Log.DEBUG, tag);
    }
    
    /**
     * The tag is taken from the level.
     */
    public static void Log(String message, int logLevel) {
        Log(message, logLevel, null);
    }

    /**
     * Drops any message whose level is below the remote threshold. Android levels run VERBOSE 2,
     * DEBUG 3, INFO 4, WARN 5, ERROR 6, so a threshold of 3 drops only VERBOSE. When file logging
     * is on, the message is appended to the log file; if that fails, the exception is reported.
     * The finally block then sends the message itself to the console and Firebase if those
     * switches are on.
     */
    public static void Log(String message, int logLevel, String tag) {
        if(logLevel >= CommonSettings.getLogLevel()) {
            try {
                // A null tag is replaced by the level's name; a level not listed here, such as
                // ASSERT, keeps a null tag.
                if (tag == null) {
                    switch (logLevel) {
                        case Log.DEBUG:
                            tag = "DEBUG";
                            break;
                        case Log.ERROR:
                            tag = "ERROR";
                            break;
                        case Log.INFO:
                            tag = "INFO";
                            break;
                        case Log.VERBOSE:
                            tag = "VERBOSE";
                            break;
                        case Log.WARN:
                            tag = "WARNING";
                            break;
                    }
                }

                if (CommonSettings.isLogToFile()) {
                    // checkStorage may throw, and that lands in the catch below. The file is
                    // opened in append mode and closed again for each line, so no handle is kept
                    // between calls.
                    File mediaStorageDir = CommonUtils.checkStorage(Constants.storageFolder, MainApplication.getContext());
                    // The timestamp uses the device's default time zone and locale, in the form
                    // yyyyMMdd_HHmmss.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    File logFile = new File(mediaStorageDir.getPath() + File.separator + Constants.LogFile);
                    FileOutputStream f = new FileOutputStream(logFile, true);
                    PrintWriter pw = new PrintWriter(f);
                    pw.println(timeStamp + ": " + message);
                    pw.flush();
                    pw.close();
                    f.close();
                }

            } catch (Exception e) {
                // A failed file write is logged with the exception's own message; the original
                // message still goes out in finally.
                if (CommonSettings.isLogToConsole()) {
                    Log.e(tag, e.getMessage());
                }

                if (CommonSettings.isLogToFirebase()) {
                    FirebaseCrash.log("[" + tag + "] [" + SavedPreferences.getIDEmpleado() + "] " + e.getMessage());
                    // Reports the caught exception itself, which keeps its stack trace.
                    FirebaseCrash.report(e);
                }
            } finally {
                // Runs whether the file write succeeded, was skipped or threw.
                if (CommonSettings.isLogToConsole()) {
                    switch (logLevel) {
                        case Log.DEBUG:
                            Log.d(tag, message);
                            break;
                        case Log.ERROR:
                            Log.e(tag, message);
                            break;
                        case Log.INFO:
                            Log.i(tag, message);
                            break;
                        case Log.VERBOSE:
                            Log.v(tag, message);
                            break;
                        case Log.WARN:
                            Log.w(tag, message);
                            break;
                    }
                }

                if (CommonSettings.isLogToFirebase()) {
                    FirebaseCrash.log("[" + tag + "] [" + SavedPreferences.getIDEmpleado() + "] " + message);
                    // Every message that passes the threshold is also reported to Firebase as a
                    // new non-fatal Exception, so each logged line appears as its own report.
                    FirebaseCrash.report(new Exception(message));
                }
            }
        }
    }
    
    /**
     * Returns the MD5 of s as 32 lowercase hex digits, or null if the platform has no MD5. The
     * string is encoded with the default charset.
     */
    public static String md5(String s) {
        String ret = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(s.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // ORing with 0x100 forces a three-digit hex string, and substring(1,3) keeps the
                // last two digits, so each byte gives exactly two. The byte 0x0a becomes 10a, then
                // 0a.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            //retornamos la cadena con el MD5 de s
            ret = sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            Log(e.getMessage(), Log.ERROR);
        }

        return ret;
    }
}
