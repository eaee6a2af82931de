/*
 * Tests the push-message and token services through Robolectric service controllers. deliver runs
 * MyFirebaseMessagingService1 on an intent carrying the data extras and returns every notification
 * posted so far. The first test follows a notification tap with nobody signed in, through a
 * finishing activity and SplashActivity to the message list. The second checks that empty data
 * posts nothing, and the third checks the token-refresh log line.
 */
package com.nortedor.nortedor_prod.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.nortedor.nortedor_prod.Host;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.activities.SplashActivity;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    private static List<Notification> deliver(Intent message) {
        // startCommand hands the intent to onStartCommand; the returned list holds all
        // notifications posted in this test, not only this call's.
        Robolectric.buildService(MyFirebaseMessagingService1.class, message).create().startCommand(0, 1);
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void dataMessageNotifiesAndTapOpensTheMessagesWithNobodySignedIn() throws Exception {
        Host.server();
        AppController appController = (AppController) RuntimeEnvironment.getApplication();
        appController.saveMobileNo(Host.ADMIN);
        appController.saveDeviceId("token");
        appController.saveVerified(true);
        ApiConstants.currentUser = null; // the app was not running
        shadowOf(appController).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        // Overlay permission is already granted here, so the launcher starts without asking for
        // it.
        ShadowSettings.setCanDrawOverlays(true);
        Notification n = deliver(new Intent().putExtra("message", "Hi all")
                .putExtra("senderName", "Ann").putExtra("gorupName", "General")).get(0);
        // The title joins the group name and the sender with a colon.
        assertEquals("General:Ann", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hi all", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Group Messaging", n.tickerText.toString());
        int reuse = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Only these two flags are checked; any others set on the tap intent are ignored.
        assertEquals(reuse, shadowOf(n.contentIntent).getSavedIntent().getFlags() & reuse);
        n.contentIntent.send();
        // The first activity the tap starts finishes itself at once; the launcher and then the
        // message list follow.
        assertTrue(Host.next().isFinishing());
        assertTrue(Host.next() instanceof SplashActivity);
        final RecyclerView messages = (RecyclerView) Host.next().findViewById(R.id.rv_messageList);
        // The list fills only after the launcher's sign-in with the saved number completes, so it
        // is polled.
        Host.waitFor(() -> messages.getAdapter().getItemCount() > 0);
    }

    @Test
    public void emptyDataOrMessageNotifiesNot() {
        // Its result is ignored, but any notification it posted would stay in the list and make
        // the next assertion fail, so it must post nothing too.
        deliver(new Intent());
        assertTrue(deliver(new Intent().putExtra("message", "").putExtra("senderName", "Ann")).isEmpty());
    }

    @Test
    public void tokenRefreshLogsThatATokenCame() {
        Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1);
        // The exact text is checked, and it must be the first line logged under this tag.
        assertEquals("Refreshed token: received", ShadowLog.getLogsForTag("VoiceFbIIDSvc").get(0).msg);
    }
}
