/*
 * Stand-in for Firebase's FirebaseInstanceIdService, written for this project only (no Firebase
 * service here, and no served version of the library still has this class). Starting the service
 * stands for a token refresh: onStartCommand calls onTokenRefresh().
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Hook for subclasses; called when the token is refreshed.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
