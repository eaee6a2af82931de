/*
 * Turns incoming Firebase data messages into system notifications that open MainActivity.
 * onMessageReceived reads the sender and group from the payload into fields, then hands the
 * "message" text to showMessageNotification. That method wraps the intent in a one-shot
 * PendingIntent, and showNotification builds and posts the notification. The two fields are
 * written for each message and read later when the notification text is built, so
 * onMessageReceived must run first. Every notification is posted under the same ID.
 */
package com.nortedor.nortedor_prod.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.activities.MainActivity;

import java.util.Map;

public class MyFirebaseMessagingService1 extends FirebaseMessagingService {

    private final String logTag = "VoiceFCMService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d(logTag, "Received onMessageReceived()");
        Log.d(logTag, "Bundle data: " + message.getData());
        Log.d(logTag, "From: " + message.getFrom());
        // The millisecond clock cast to int keeps only its low 32 bits. It serves as the
        // PendingIntent request code, so messages arriving in different milliseconds get distinct
        // PendingIntents.
        messageId = (int) System.currentTimeMillis();

        // Messages that carry no data payload produce no notification. Any notification block they
        // hold is not read here.
        if (message.getData().size() > 0) {

            Map<String, String> data = message.getData();

            senderName = data.get("senderName");
            // The payload key is read exactly as spelled, so the sender must use the same key. A
            // missing key leaves the field null.
            groupName = data.get("gorupName");


            Log.d(logTag, "Message data payload: " + message.getData());


            // Intent for MainActivity
            Intent targetIntent = new Intent(getApplicationContext(), MainActivity.class);

            showMessageNotification(data.get("message"), targetIntent, messageId);
        }
    }

    /**
     * Shared between onMessageReceived, which sets them, and showNotification, which joins them
     * into the group label.
     */
    private String senderName, groupName;
    int messageId;

    /**
     * A null or empty message produces no notification. requestCode is the PendingIntent's request
     * code.
     */
    public void showMessageNotification(String message, Intent intent, int requestCode) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // Create the PendingIntent() for the Intent
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        );


        // FLAG_ONE_SHOT lets the PendingIntent fire only once. The request code keeps it apart
        // from the PendingIntents of earlier messages.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT
                );

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        showNotification(
                BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher),
                notificationBuilder,
                R.mipmap.ic_launcher,
                getResources().getString(R.string.app_name),
                message,
                pendingIntent);
    }

    private void showNotification(final Bitmap bitmap, final NotificationCompat.Builder notificationBuilder, int smallIconId,
                                  String title, String body, PendingIntent pendingIntent) {

        // Big picture style; it is not applied to the builder below
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        bigPictureStyle.setSummaryText(Html.fromHtml(body).toString());
        bigPictureStyle.bigPicture(bitmap);

        Notification notification;
        // SDK_INT > M means API 24 and above. The branches differ only in which strings go to
        // which builder calls.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Joins group and sender with a colon, so group "A" and sender "B" give "A:B". A
            // missing value shows as "null" through string concatenation. Here the label becomes
            // the title and the message body becomes the content text.
            String groupLabel = groupName + ":" + senderName;
            notification = notificationBuilder
                    .setSmallIcon(smallIconId)
                    .setTicker(title)
                    .setWhen(0L)
                    .setAutoCancel(true)
                    .setContentTitle(groupLabel)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), smallIconId))
                    .setContentText(body)
                    .build();
        } else {
            // On API 23 and below, the app name is the title, the label "group:sender" is the
            // content text, and the message body goes into the subtext.
            String groupLabel = groupName + ":" + senderName;
            notification = notificationBuilder
                    .setSmallIcon(smallIconId)
                    .setTicker(title)
                    .setWhen(0L)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), smallIconId))
                    .setContentText(groupLabel)
                    .setSubText(body)
                    .build();
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The ID is fixed at 101, so each new notification replaces the one from this service that
        // is still showing.
        notificationManager.notify(101, notification);
    }
}
