package com.jalmelin.notificaciones;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalmelin.notificaciones.util.CommonUtils;
import com.jalmelin.notificaciones.util.SavedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import webservice.WebService;

/**
 * The host for the app under Robolectric: the web service's replacement on this machine, with the
 * app pointed at it (Constants.url reads "notificaciones.url" once, so the port stays for the run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppHarness {
    static {
        if (System.getProperty("notificaciones.url") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("notificaciones.url", "http://127.0.0.1:" + socket.getLocalPort() + "/NYT/service.php");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected WebService server;
    protected ActivityController<MainMenuActivity> controller;

    @Before
    public void startServer() throws Exception {
        startServer(System.getProperty("webservice.version", "1.2"));
    }

    /** Tests run each request's background part at once; StartApp overrides this to keep Android's threads. */
    @Before
    public void runRequestsInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected void startServer(String version) throws Exception {
        if (server != null) server.stop();
        server = new WebService(Path.of(System.getProperty("webservice.data", "stubs/webservice/data.json")), version);
        server.start(Integer.parseInt(System.getProperty("notificaciones.url").replaceAll(".*:(\\d+)/.*", "$1")));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Saves a login as the login dialog does. */
    protected static void login(String id, String password) {
        SavedPreferences.setIDEmpleado(id);
        SavedPreferences.setPassword(CommonUtils.md5(password + CommonUtils.md5(id)));
    }

    protected MainMenuActivity startMain() throws InterruptedException {
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        settle();
        return controller.get();
    }

    /** The messages of the alerts on screen. */
    protected static List<String> alerts() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        return messages;
    }

    /** Runs the main looper until the requests under way have their replies (10 s at most). */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && !loading() ? quiet + 1 : 0;
        }
    }

    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
