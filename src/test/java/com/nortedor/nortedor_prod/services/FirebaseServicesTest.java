package com.nortedor.nortedor_prod.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nortedor.nortedor_prod.Host;
import com.nortedor.nortedor_prod.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    private static List<Notification> deliver(Intent message) {
        Robolectric.buildService(MyFirebaseMessagingService1.class, message).create().startCommand(0, 1);
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void dataMessageNotifiesAndOpensMain() throws Exception {
        Notification n = deliver(new Intent().putExtra("message", "Hi all")
                .putExtra("senderName", "Ann").putExtra("gorupName", "General")).get(0);
        assertEquals("Group Messaging", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hi all", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("General:Ann", n.tickerText.toString());
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void emptyDataOrMessageNotifiesNot() {
        deliver(new Intent());
        assertTrue(deliver(new Intent().putExtra("message", "").putExtra("senderName", "Ann")).isEmpty());
    }

    @Test
    public void tokenRefreshLogsThatATokenCame() {
        Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1);
        assertEquals("Refreshed token: received", ShadowLog.getLogsForTag("VoiceFbIIDSvc").get(0).msg);
    }
}
