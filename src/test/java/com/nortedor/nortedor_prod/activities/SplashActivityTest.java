/*
 * Tests the launcher screen. With nothing saved it opens Login within a second. With a verified
 * number and device id saved it signs in by itself, reaching MainActivity as u1, or shows the
 * server's text for an unknown number. With no network it shows an alert whose text fits its box
 * and finishes once OK is pressed. startSplash gets each test past the permission and overlay
 * steps that every start goes through.
 */
package com.nortedor.nortedor_prod.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.nortedor.nortedor_prod.Host;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void unverifiedStartOpensLogin() {
        Activity splash = startSplash();
        // Runs the main looper's delayed tasks for one second; the start of Login is expected
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void verifiedInstallSignsInByItself() throws Exception {
        Host.server();
        AppController appController = (AppController) RuntimeEnvironment.getApplication();
        // The saved number, device id and verified flag let the launcher skip Login and sign in by
        // itself.
        appController.saveMobileNo(Host.ADMIN);
        appController.saveDeviceId("token");
        appController.saveVerified(true);
        startSplash();
        assertTrue(Host.next() instanceof MainActivity);
        // Host.ADMIN is the number registered for u1.
        assertEquals("u1", ApiConstants.currentUser.getUserId());
    }

    @Test
    public void unknownSavedNumberGetsTheServersMessage() throws Exception {
        Host.server();
        AppController appController = (AppController) RuntimeEnvironment.getApplication();
        appController.saveMobileNo("9000000009");
        appController.saveDeviceId("token");
        appController.saveVerified(true);
        startSplash();
        // The dialog must be a MessageDialog carrying the server's text, not some other dialog.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && Host.texts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This mobile number is not registered."));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noNetworkAlertsWithTheWholeMessageAndStopsOnceItIsClosed() {
        Host.offline();
        Activity splash = startSplash();
        // The alert is already up when startSplash returns, with no looper idling.
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Alert!"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageDialogText);
        // The height the text needs is its layout height plus the top and bottom compound padding;
        // a view shorter than that would cut off part of the message.
        int textHeight = message.getLayout().getHeight() + message.getCompoundPaddingTop() + message.getCompoundPaddingBottom();
        assertTrue(textHeight <= message.getHeight());
        // While the alert is open the launcher must stay alive; it finishes only after OK.
        assertFalse(splash.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnMessageDialogOk).performClick();
        // Runs what the OK click posted, so the finish has happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    /** Starts the launcher with its permissions granted and the overlay screen answered as the system would. */
    private static Activity startSplash() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting these up front keeps the launcher from asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.IntentForResult overlay = shadowOf(splash).getNextStartedActivityForResult();
        // The first screen started for a result must be the overlay-permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // Feeds RESULT_OK back as the settings screen would, so the launcher carries on.
        shadowOf(splash).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        return splash;
    }
}
