/*
 * Runs the app's own start-up under Robolectric: it builds the activity named by the launch
 * intent, advances the main looper's clock, then builds whichever activity the launcher asked to
 * start, with that same intent. After each stage, show walks the window's view tree and any
 * dialogs still showing, printing their text and saving a PNG of each. The field screen numbers
 * the PNG files across all stages, so the files follow the order in which they were saved. The
 * login step only runs when the login.id property is set and a dialog is still showing.
 */
package com.jalmelin.notificaciones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does, against the web service's replacement: the manifest's launcher
 * activity, then the activity that it opens. Each screen is printed and saved as target/screen-N.png.
 * With -Dlogin.id=... -Dlogin.password=... the login dialog is filled in and accepted.
 * Run: mvn -q test -Dtest=StartApp (README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {
    /**
     * Pre-incremented in save, so the first file is screen-1.png.
     */
    private int screen;

    @Override
    public void runRequestsInline() {
        // The start runs each request on a background thread, as Android does.
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // If no activity is declared as launcher, this intent is null and the next line throws a
        // NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start and resume and makes it visible, so
        // its views have a size before show draws them.
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(launcher);

        // Advances the paused main looper by 2000 ms, running whatever is posted within that time.
        // Robolectric records started intents rather than launching them, so
        // getNextStartedActivity gives the launcher's intent, or null if none was started in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        settle();
        show(main);

        String id = System.getProperty("login.id");
        // This may be null or a dismissed dialog, which is why both are checked before filling it
        // in.
        Dialog login = ShadowDialog.getLatestDialog();
        if (id != null && login != null && login.isShowing()) {
            ((TextView) login.findViewById(R.id.IDEmpleado)).setText(id);
            ((TextView) login.findViewById(R.id.Password)).setText(System.getProperty("login.password", ""));
            // performClick runs the button's listener at once; the main screen is then printed and
            // saved a second time.
            login.findViewById(R.id.buttonDialogAccept).performClick();
            settle();
            show(main);
        }
    }

    private void show(Activity activity) throws Exception {
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        save(activity.getWindow().getDecorView());
        // getShownDialogs also lists dismissed dialogs, so the isShowing filter keeps them out of
        // the output.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("  --- dialog");
            print(dialog.getWindow().getDecorView(), "    ");
            save(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Walks the tree depth-first and stops at a view that is not VISIBLE, so its children are
     * skipped too. The indent is passed down unchanged, so nesting is not shown. An ImageButton
     * needs a resource id, since getResourceEntryName throws for one that is not found.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageButton) {
            System.out.println(indent + "[" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private void save(View view) throws Exception {
        // createBitmap rejects a width or height of 0, so a view that was never laid out gives a
        // 1x1 image instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target folder must exist, or FileOutputStream throws FileNotFoundException.
        String file = "target/screen-" + (++screen) + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot: " + file + ")");
    }
}
