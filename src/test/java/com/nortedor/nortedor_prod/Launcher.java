/*
 * Drives the app unattended from its launcher screen through up to twenty screens. Each activity
 * is started, its system requests are answered, and the main looper runs until it asks for the
 * next activity or about three seconds pass. The screen is then printed and drawn to a PNG. Host
 * supplies the server, the intent lookup, the starting of activities and the reading of texts.
 */
package com.nortedor.nortedor_prod;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub server and the app as its host would: the manifest's launcher activity, every permission
 * the app asks for granted, system screens answered, each activity the app starts started in turn. Prints
 * each screen's visible texts and saves a PNG of it in target/screens. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        System.out.println("Stub server on port " + Host.server().getPort());
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants every permission the manifest requests up front, so no permission prompt
        // interrupts the run.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The 20-screen cap ends the run even if screens keep starting one another.
        for (int screen = 1; intent != null && screen <= 20; screen++) {
            Activity activity = Host.start(intent);
            ShadowActivity shadow = shadowOf(activity);
            intent = null;
            for (int wait = 0; wait < 30 && intent == null; wait++) {
                ShadowActivity.IntentForResult system = shadow.getNextStartedActivityForResult();
                // Only implicit requests, such as the camera or a picker, are answered here, with
                // RESULT_OK and no data.
                if (system != null && system.intent.getComponent() == null) {
                    shadow.receiveResult(system.intent, Activity.RESULT_OK, null);
                }
                // idleFor advances the main looper's clock by 100 ms so delayed posts fire, and
                // the real sleep lets OkHttp threads deliver answers; 30 rounds make about three
                // seconds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                intent = Host.nextIntent();
            }
            show(activity, screen);
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        View view = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing and owned by this activity, so one left from an
        // earlier screen is ignored.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            view = dialog.getWindow().getDecorView();
        }
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + ": " + Host.texts(activity.getWindow().getDecorView())
                + (view == activity.getWindow().getDecorView() ? "" : " / dialog: " + Host.texts(view)));
        View root = activity.getWindow().getDecorView();
        // Lays the window out at a fixed 480x800 so every PNG has the same size; the drawing
        // covers the activity's window only, not a dialog.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Names such as 03-MainActivity.png keep the files in screen order.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", screen, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
