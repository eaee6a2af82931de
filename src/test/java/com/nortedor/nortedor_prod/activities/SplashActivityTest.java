package com.nortedor.nortedor_prod.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.nortedor.nortedor_prod.Host;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void unverifiedStartOpensLogin() {
        ShadowActivity splash = startSplash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = splash.getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void verifiedInstallSignsInByItself() throws Exception {
        Host.server();
        AppController appController = (AppController) RuntimeEnvironment.getApplication();
        appController.saveMobileNo(Host.ADMIN);
        appController.saveDeviceId("token");
        appController.saveVerified(true);
        startSplash();
        assertTrue(Host.next() instanceof MainActivity);
        assertEquals("u1", ApiConstants.currentUser.getUserId());
    }

    /** Starts the launcher with its permissions granted and the overlay screen answered as the system would. */
    private static ShadowActivity startSplash() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        ShadowActivity.IntentForResult overlay = splash.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        splash.receiveResult(overlay.intent, Activity.RESULT_OK, null);
        return splash;
    }
}
