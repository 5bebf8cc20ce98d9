/*
 * Tests how RequestTask and CommonUtils react to each kind of reply or failure, such as version
 * mismatches, an unauthorized login, a server error text, a stopped server and no network. It also
 * tests the rules the app's jobs rely on, among them the loading dialog's counter, the file log
 * and its level, notification sound, vibration and light, and md5. Each test restarts the local
 * server with another version or changes the environment, then reads the latest alert, log lines
 * or posted notification.
 */
package com.jalmelin.notificaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListView;

import com.jalmelin.notificaciones.util.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The server's replies as RequestTask handles them, and the rules that the jobs rest on. */
public class RepliesAndRulesTest extends AppHarness {
    private final Context app = RuntimeEnvironment.getApplication();

    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void minorVersionMismatchAlertsWithADownloadAndStillFillsTheList() throws Exception {
        // The harness starts the server at 1.2 by default; restarting it at 1.3 gives a minor
        // mismatch with the app.
        startServer("1.3");
        login("E001", "secreto");
        ListView list = startMain().getListView();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.minorVersionMismatchError), latestAlert());
        assertEquals(app.getString(R.string.buttonDownload), alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // A minor mismatch still lets the reply fill the list.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void majorVersionMismatchOnlyAlerts() throws Exception {
        startServer("2.0");
        login("E001", "secreto");
        // The list is emptied first, so an empty list afterwards shows the major-mismatch reply
        // was not used.
        MainMenuActivity.populateList(new ArrayList<>());
        ListView list = startMain().getListView();
        assertEquals(app.getString(R.string.majorVersionMismatchError), latestAlert());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void wrongPasswordIsUnauthorized() throws Exception {
        login("E001", "mala");
        startMain();
        assertEquals(app.getString(R.string.error_unauthorized), latestAlert());
    }

    @Test
    public void serverErrorShowsTheServersText() throws Exception {
        login("E001", "secreto");
        startMain();
        // With no notifications set, the updateNotificationState request is malformed, and the
        // server answers with an error text shown as is.
        MainApplication.setNotifications(null);
        CommonUtils.doRequest("updateNotificationState");
        settle();
        assertTrue(latestAlert().startsWith("Petición no válida"));
    }

    @Test
    public void failedConnectionAndNoNetworkAlert() throws Exception {
        login("E001", "secreto");
        startMain();
        // With the server down, the request fails, and both the unexpected-error and no-response
        // alerts are shown.
        server.stop();
        CommonUtils.doRequest("getNotifications");
        settle();
        assertTrue(alerts().contains(app.getString(R.string.error_unexpected)));
        assertTrue(alerts().contains(app.getString(R.string.error_no_response)));

        // Without an active network the request is refused at once, so the alert appears without
        // calling settle.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        CommonUtils.doRequest("getNotifications");
        assertEquals(app.getString(R.string.networkRequired), latestAlert());
    }

    @Test
    public void loadingDialogStaysUntilTheLastRequestEnds() {
        MainApplication.setActivityContext(Robolectric.buildActivity(Activity.class).setup().get());
        CommonUtils.showLoadingDialog();
        Dialog loading = ShadowDialog.getLatestDialog();
        // A second show reuses the same dialog and only counts one more pending request.
        CommonUtils.showLoadingDialog();
        assertEquals(loading, ShadowDialog.getLatestDialog());
        CommonUtils.hideLoadingDialog();
        // One hide for two shows leaves the dialog up; the second hide closes it.
        assertTrue(loading.isShowing());
        CommonUtils.hideLoadingDialog();
        assertFalse(loading.isShowing());
    }

    @Test
    public void logKeepsTheLevelAndAppendsTimedLines() throws Exception {
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Notificaciones App"), "LogNotificaciones.txt");
        // VERBOSE is below the app's log level, so neither logcat nor the file gets it, while WARN
        // goes to logcat with the tag WARNING.
        CommonUtils.Log("quiet", Log.VERBOSE);
        CommonUtils.Log("heard", Log.WARN);
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> "quiet".equals(l.msg)));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "heard".equals(l.msg) && "WARNING".equals(l.tag)));
        String content = Files.readString(file.toPath());
        assertFalse(content.contains("quiet"));
        // Each file line is a timestamp of 8 digits, an underscore and 6 digits, then ": " and the
        // message; the pattern requires "heard" to be the last line.
        assertTrue(content.matches("(?s).*\\d{8}_\\d{6}: heard\n"));
    }

    @Test
    public void logFolderThatCantBeMadeGivesTheStorageState() throws Exception {
        // Storage under a plain file: no folder can be made there.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempFile("storage", "").resolve("sdcard"));
        // The folder cannot be made, so the logged line is the unmounted-storage message instead
        // of the text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        CommonUtils.Log("lost", Log.ERROR);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> app.getString(R.string.error_media_unmounted).equals(l.msg)));
    }

    @Test
    public void notificationFollowsTheSoundVibrationAndLightSettings() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        CommonUtils.generateNotification("a");
        Notification notification = shadowOf(manager).getNotification(0);
        // With defaults in the settings, the notification uses system sound, vibration and lights,
        // and its number counts posts: 1 here, 2 after the next.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, notification.defaults);
        assertEquals(1, notification.number);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_sound_file", "content://tones/1")
                .putBoolean("settings_vibration", false).putString("settings_light", "red").commit();
        CommonUtils.generateNotification("b");
        notification = shadowOf(manager).getNotification(0);
        // A chosen sound file, vibration off and a red light replace every default with explicit
        // values.
        assertEquals(0, notification.defaults);
        assertEquals(Uri.parse("content://tones/1"), notification.sound);
        assertEquals(Color.RED, notification.ledARGB);
        assertEquals(2, notification.number);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_sound", false)
                .putString("settings_light", "off").commit();
        CommonUtils.generateNotification("c");
        notification = shadowOf(manager).getNotification(0);
        assertEquals(0, notification.defaults);
        // Sound off gives no sound at all, and light "off" leaves ledARGB at 0.
        assertNull(notification.sound);
        assertEquals(0, notification.ledARGB);
    }

    @Test
    public void md5GivesLowercaseHexWithLeadingZeros() {
        // Checks the digest of empty input against a fixed 32-character lowercase hex string.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtils.md5(""));
    }
}
