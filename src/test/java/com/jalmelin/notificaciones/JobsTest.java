/*
 * Drives the app's screens, services and preferences under Robolectric against the local web
 * service, one test per user job. Each test logs in through AppHarness.login or the dialog, starts
 * MainMenuActivity, performs taps, list clicks, swipes or service starts, then calls settle so
 * replies arrive before asserting on lists, dialogs, preferences and posted notifications. The
 * helpers below read list titles, check the highlight tint on a button and synthesize a swipe
 * gesture.
 */
package com.jalmelin.notificaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jalmelin.notificaciones.dao.NYT;
import com.jalmelin.notificaciones.util.CommonUtils;
import com.jalmelin.notificaciones.util.FCMIDService;
import com.jalmelin.notificaciones.util.FCMService;
import com.jalmelin.notificaciones.util.SavedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** One test a job of the app, as a user goes through it, against the web service's replacement. */
public class JobsTest extends AppHarness {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Clicks and then waits for any requests the click started, so assertions see the server's
     * reply.
     */
    private static void click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads from the adapter rather than the child views, so rows outside the visible area are
        // included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((NYT) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    private static boolean highlighted(Activity activity, int id) {
        // Relies on PorterDuffColorFilter equality comparing color and mode, so a button counts as
        // highlighted only with the icon_highlight color applied in SRC_ATOP mode.
        return new PorterDuffColorFilter(activity.getColor(R.color.icon_highlight), PorterDuff.Mode.SRC_ATOP)
                .equals(((ImageButton) activity.findViewById(id)).getColorFilter());
    }

    private static void swipe(ListView list, int position, float distance) {
        View row = list.getChildAt(position);
        // Starts 10 px inside the right edge so a leftward drag of up to almost the whole width
        // stays on the list.
        float x = list.getWidth() - 10;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 30 ms apart give the VelocityTracker samples, so the speed is the distance
        // over roughly 300 ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x - distance * i / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x - distance, y, 0));
        // Advancing the clock one second lets the dismiss or snap-back animation finish and run
        // its end action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startShowsVersionAndOpensMainMenuAfterTwoSeconds() {
        // Cleared first so the later assertion proves the launcher itself sets the flag.
        SavedPreferences.setSynchronizationRequired(false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        assertEquals("v1.2", text(launcher.getWindow().getDecorView(), R.id.versionText));
        assertTrue(SavedPreferences.isSynchronizationRequired());
        assertEquals("1.2", FirebaseAnalytics.getInstance(app).getUserProperty("NotificationAppVersion"));
        // Nothing is started before the clock moves; the main menu opens only once 2000 ms have
        // passed.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(MainMenuActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void sixthTapOnTheVersionLogsTheToken() {
        SavedPreferences.setRegId("token-42");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View version = launcher.findViewById(R.id.versionText);
        // Five taps must leave no log line with the token; the sixth writes it at INFO level.
        for (int i = 0; i < 5; i++) version.performClick();
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> "token-42".equals(l.msg)));
        version.performClick();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "token-42".equals(l.msg) && l.type == Log.INFO));
    }

    @Test
    public void loginSavesTheUserSendsTheTokenAndSynchronizes() throws Exception {
        MainMenuActivity main = startMain();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        ((TextView) login.findViewById(R.id.IDEmpleado)).setText("e001");
        ((TextView) login.findViewById(R.id.Password)).setText("secreto");
        login.findViewById(R.id.buttonDialogAccept).performClick();
        settle();

        assertFalse(login.isShowing());
        // The typed id "e001" is saved as "E001", and the hash uses the uppercase id as the salt
        // inside md5(password + md5(id)).
        assertEquals("E001", SavedPreferences.getIDEmpleado());
        assertEquals(CommonUtils.md5("secreto" + CommonUtils.md5("E001")), SavedPreferences.getPassword());
        assertEquals("E001", FirebaseAnalytics.getInstance(app).getUserProperty("IDEmpleado"));
        // Three rows show that the login is followed by a synchronization with the saved
        // credentials.
        assertEquals(3, main.getListView().getAdapter().getCount());
    }

    @Test
    public void cancelOnlyClosesTheLoginDialog() throws Exception {
        startMain();
        Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.buttonDialogCancel).performClick();
        settle();
        assertFalse(login.isShowing());
        // NotFound shows no id was saved, and no alert means no request was sent.
        assertEquals("NotFound", SavedPreferences.getIDEmpleado());
        assertTrue(alerts().isEmpty());
    }

    @Test
    public void notificationsListIsFilledAndTheTasksButtonLights() throws Exception {
        login("E001", "secreto");
        MainMenuActivity main = startMain();
        ListView list = main.getListView();

        assertEquals(List.of("Reunión de equipo", "Nuevas nóminas", "Cierre por festivo"), titles(list));
        View row = list.getChildAt(0);
        assertEquals("Dirección", text(row, R.id.senderText));
        assertEquals("2026-12-14 09:30", text(row, R.id.dateText));
        // The first notification is new and the second already read, so their rows get different
        // background colors.
        assertEquals(main.getColor(R.color.newNYT), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(main.getColor(R.color.readedNYT), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        // The tasks button is highlighted while the notifications list is shown, and the
        // notifications button is hidden.
        assertTrue(highlighted(main, R.id.buttonTasks));
        assertEquals(View.GONE, main.findViewById(R.id.buttonNotifications).getVisibility());
        // A successful synchronization clears the flag.
        assertFalse(SavedPreferences.isSynchronizationRequired());
    }

    @Test
    public void tasksButtonSwitchesToTasksAndBack() throws Exception {
        login("E001", "secreto");
        MainMenuActivity main = startMain();
        click(main, R.id.buttonTasks);

        assertTrue(SavedPreferences.isTasksEnabled());
        assertEquals(List.of("Revisar inventario", "Curso de seguridad"), titles(main.getListView()));
        assertEquals(View.GONE, main.findViewById(R.id.buttonTasks).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonNotifications).getVisibility());
        assertTrue(highlighted(main, R.id.buttonNotifications));

        click(main, R.id.buttonNotifications);
        assertFalse(SavedPreferences.isTasksEnabled());
        assertEquals(3, main.getListView().getAdapter().getCount());

        // Switching user without restarting: E002 has no tasks, so the list shows its empty view
        // with the task text.
        login("E002", "clave2");
        click(main, R.id.buttonTasks);
        assertEquals(0, main.getListView().getAdapter().getCount());
        assertEquals(main.getString(R.string.task_empty_list), ((TextView) main.getListView().getEmptyView()).getText().toString());
    }

    @Test
    public void tappingANewNotificationShowsItAndMarksItRead() throws Exception {
        login("E001", "secreto");
        MainMenuActivity main = startMain();
        ListView list = main.getListView();
        // The third argument is the item id passed to the click listener; 1 is used here and 11
        // for the task below.
        list.performItemClick(list.getChildAt(0), 0, 1);
        settle();

        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("La reunión semanal pasa al jueves a las 10:00.", text(detail.getWindow().getDecorView(), R.id.descriptionText));
        assertEquals(View.GONE, detail.findViewById(R.id.deadlineText).getVisibility());
        // The tap moves the notification to state 1 locally; the unchanged state after a sync
        // shows the server stored it too.
        assertEquals(1, ((NYT) list.getAdapter().getItem(0)).getState());
        click(main, R.id.buttonSync);
        assertEquals(1, ((NYT) list.getAdapter().getItem(0)).getState());

        click(main, R.id.buttonTasks);
        list.performItemClick(list.getChildAt(0), 0, 11);
        detail = ShadowDialog.getLatestDialog();
        // For a task the date label switches to the task wording and the deadline is shown.
        assertEquals(main.getString(R.string.detail_taskDate), text(detail.getWindow().getDecorView(), R.id.dateLabelView));
        assertEquals("2026-12-19", text(detail.getWindow().getDecorView(), R.id.deadlineText));
    }

    @Test
    public void contextualMenuMarksOnlyTheSelectedNotifications() throws Exception {
        login("E001", "secreto");
        MainMenuActivity main = startMain();
        ListView list = main.getListView();
        // Checking 0 and 2 and then unchecking 0 leaves only position 2 selected, so filing
        // removes just the third notification.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        list.setItemChecked(0, false);
        // The third notification's text holds a '%', which the form body must carry URL-encoded.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_markAsFiled, 0);
        settle();
        assertEquals(List.of("Reunión de equipo", "Nuevas nóminas"), titles(list));

        click(main, R.id.buttonTasks);
        list.setItemChecked(0, true);
        // No action mode starts in the tasks list, so the contextual menu applies to notifications
        // only.
        assertNull(ReflectionHelpers.getField(list, "mChoiceActionMode"));
    }

    @Test
    public void swipingANotificationLeftFilesIt() throws Exception {
        login("E001", "secreto");
        MainMenuActivity main = startMain();
        ListView list = main.getListView();
        // A quarter-width drag stays short of the half-width threshold, so the row springs back
        // and all three remain.
        swipe(list, 1, list.getWidth() / 4f);
        assertEquals(3, list.getAdapter().getCount());

        swipe(list, 1, list.getWidth() * 0.8f);
        // The filing request runs after the dismiss animation, so settle waits for its reply.
        settle();
        assertEquals(List.of("Reunión de equipo", "Cierre por festivo"), titles(list));
        click(main, R.id.buttonSync);
        // After a sync the filed notification is still gone, so the server recorded the change.
        assertEquals(List.of("Reunión de equipo", "Cierre por festivo"), titles(list));

        click(main, R.id.buttonTasks);
        swipe(list, 0, list.getWidth() * 0.8f);
        // The test expects swiping a task to leave both tasks in the list.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void settingsChangeTheThemeAndTheNotifications() throws Exception {
        login("E001", "secreto");
        MainMenuActivity main = startMain();
        // The menu key starts SettingsActivity with startActivity; the settings button below uses
        // startActivityForResult.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.buttonSettings);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        // The settings screen's action bar has no sync button.
        assertEquals(View.GONE, settings.findViewById(R.id.buttonSync).getVisibility());
        ((ListPreference) settings.findPreference("settings_theme")).setValue("1");
        ((CheckBoxPreference) settings.findPreference("settings_notifications")).setChecked(false);
        click(settings, R.id.buttonBack);
        assertTrue(settings.isFinishing());

        // Delivering the result makes the main menu recreate itself, and
        // MainApplication.getActivity then returns the new instance.
        shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        MainMenuActivity recreated = (MainMenuActivity) MainApplication.getActivity();
        assertNotSame(main, recreated);
        // Setting "1" selects the light theme, checked through the theme resource applied to the
        // recreated activity.
        assertEquals(android.R.style.Theme_Holo_Light_DarkActionBar, (int) shadowOf(recreated).callGetThemeResId());
        assertTrue(highlighted(recreated, R.id.buttonTasks));
        CommonUtils.generateNotification("x");
        // With notifications turned off in settings, generateNotification posts nothing.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void pushPostsANotificationWhenTheAppIsNotRunning() throws Exception {
        login("E001", "secreto");
        MainMenuActivity main = startMain();
        // Empties the list so the three rows after the push must come from a new synchronization.
        MainMenuActivity.populateList(new ArrayList<>());
        Intent push = new Intent(app, FCMService.class).putExtra("message", "{\"countNotification\":0,\"countTask\":1}");
        Robolectric.buildService(FCMService.class, push).create().startCommand(0, 1);
        settle();
        // While the main menu is showing, a push only triggers a synchronization and posts no
        // notification.
        assertEquals(3, main.getListView().getAdapter().getCount());

        // Once the activity is stopped, the same push posts a system notification instead.
        controller.pause().stop();
        // Cleared first so the final assertion proves the push sets the flag again.
        SavedPreferences.setSynchronizationRequired(false);
        Robolectric.buildService(FCMService.class, push).create().startCommand(0, 2);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // A push with one task uses the new-task text, switches the saved view to tasks and asks
        // for a sync on the next start.
        assertEquals(main.getString(R.string.task_message_new), shadowOf(shadowOf(manager).getNotification(0)).getContentText());
        assertTrue(SavedPreferences.isTasksEnabled());
        assertTrue(SavedPreferences.isSynchronizationRequired());
    }

    @Test
    public void tokenRefreshIsKeptAndSentOnceLoggedIn() throws Exception {
        startMain();
        // Set to a marker so the test can tell whether the token refresh sends the user's id.
        FirebaseAnalytics.getInstance(app).setUserProperty("IDEmpleado", "none");
        Robolectric.buildService(FCMIDService.class).create().startCommand(0, 1);
        settle();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), SavedPreferences.getRegId());
        // Without a login the token is stored but not sent, so the id property keeps the marker.
        assertEquals("none", FirebaseAnalytics.getInstance(app).getUserProperty("IDEmpleado"));

        login("E002", "clave2");
        Robolectric.buildService(FCMIDService.class).create().startCommand(0, 2);
        settle();
        // Once logged in, a refresh sends the token and records the employee id, with no alert
        // shown.
        assertEquals("E002", FirebaseAnalytics.getInstance(app).getUserProperty("IDEmpleado"));
        assertTrue(alerts().isEmpty());
    }
}
