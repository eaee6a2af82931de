/*
 * Logs only whether a refreshed Firebase instance ID token came back, as "received" or "missing",
 * and never logs the token itself or passes it anywhere.
 */
package com.nortedor.nortedor_prod.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private final static String TAG = "VoiceFbIIDSvc";

    // Called when the instance ID token is refreshed
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + (refreshedToken != null ? "received" : "missing"));
    }
}
