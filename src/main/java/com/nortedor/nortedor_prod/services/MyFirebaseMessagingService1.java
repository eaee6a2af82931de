package com.nortedor.nortedor_prod.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.aa;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.d;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.activities.MainActivity;

import java.util.Map;

public class MyFirebaseMessagingService1 extends FirebaseMessagingService {

    private final String logTag = "VoiceFCMService";

    @Override
    public void a(d message) {
        super.a(message);

        Log.d(logTag, "Received onMessageReceived()");
        Log.d(logTag, "Bundle data: " + message.b());
        Log.d(logTag, "From: " + message.a());
        // The int cast keeps only the low 32 bits of the millisecond clock, so the value may be
        // negative. It becomes the PendingIntent request code, so messages arriving in different
        // milliseconds get separate PendingIntents.
        messageId = (int) System.currentTimeMillis();

        // A message with an empty data map shows no notification.
        if (message.b().size() > 0) {

            Map<String, String> data = message.b();

            senderName = data.get("senderName");
            groupName = data.get("gorupName");


            Log.d(logTag, "Message data payload: " + message.b());


            // Intent for MainActivity
            Intent targetIntent = new Intent(getApplicationContext(), MainActivity.class);

            showMessageNotification(data.get("message"), targetIntent, messageId);
        }
    }

    /**
     * These fields are shared across messages; each incoming message overwrites them before its
     * notification is built.
     */
    private String senderName, groupName;
    int messageId;

    /**
     * A null or empty message produces no notification. The tag is used as the PendingIntent
     * request code.
     */
    public void showMessageNotification(String message, Intent intent, int tag) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // Create the PendingIntent() for the Intent
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        );


        Intent browserIntent = new Intent(this, MainActivity.class);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once. A distinct request code per
        // message keeps one message's PendingIntent from replacing another's.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        tag,
                        browserIntent,
                        PendingIntent.FLAG_ONE_SHOT
                );

        aa.d notificationBuilder = new aa.d(this);

        showNotification(
                BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher),
                notificationBuilder,
                R.mipmap.ic_launcher,
                getResources().getString(R.string.app_name),
                message,
                pendingIntent);
    }

    private void showNotification(final Bitmap bitmap, final aa.d notificationBuilder, int smallIconId,
                                  String title, String body, PendingIntent pendingIntent) {

        // Big picture style; it is not applied to the builder below
        aa.b bigPictureStyle = new aa.b();
        bigPictureStyle.a(title);
        bigPictureStyle.b(Html.fromHtml(body).toString());
        bigPictureStyle.a(bitmap);

        Notification notification;
        // SDK_INT > 23 means API 24 and above. The branches differ only in which strings go to
        // which builder calls.
        if (Build.VERSION.SDK_INT > 23) {
            // If the payload lacked either name, string concatenation renders the missing part as
            // the text "null".
            String groupLabel = groupName + ":" + senderName;
            notification = notificationBuilder
                    .a(smallIconId)
                    .d(title)
                    .a(0L)
                    .a(true)
                    .a((CharSequence) groupLabel)
                    .a(pendingIntent)
                    .a(R.mipmap.ic_launcher)
                    .b(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .c(2)
                    .e(1)
                    .a(BitmapFactory.decodeResource(getResources(), smallIconId))
                    .b(body)
                    .a();
        } else {
            String groupLabel = groupName + ":" + senderName;
            notification = notificationBuilder
                    .a(smallIconId)
                    .d(title)
                    .a(0L)
                    .a(true)
                    .a((CharSequence) title)
                    .a(pendingIntent)
                    .a(R.mipmap.ic_launcher)
                    .b(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .c(2)
                    .e(1)
                    .a(BitmapFactory.decodeResource(getResources(), smallIconId))
                    .b(groupLabel)
                    .c(body)
                    .a();
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 101 makes every new notification replace the previous one instead of
        // stacking.
        notificationManager.notify(101, notification);
    }
}
