/*
 * Stand-in for Firebase's FirebaseMessagingService, written for this project only: there is no
 * Firebase service here. A host delivers a message by starting the service with an intent whose
 * extras are the message: the extra "from" is the sender, every other extra goes into the data map
 * (as its string value). onStartCommand hands it to onMessageReceived on the calling thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    private static final String EXTRA_FROM = "from";

    /**
     * Hook for subclasses; called for each message delivered.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(toMessage(intent.getExtras()));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static RemoteMessage toMessage(Bundle extras) {
        String from = null;
        Map<String, String> data = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (EXTRA_FROM.equals(key)) {
                    from = value != null ? value.toString() : null;
                } else if (value != null) {
                    data.put(key, value.toString());
                }
            }
        }
        return new RemoteMessage(from, data);
    }
}
