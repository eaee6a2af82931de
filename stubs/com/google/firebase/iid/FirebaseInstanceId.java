/*
 * Stand-in for Firebase's FirebaseInstanceId, written for this project only: there is no Firebase
 * service here. The token is a random value made once per process and kept for its
 * lifetime (getInstance() gets no Context, so nothing is stored on disk; the app saves the token
 * it is given itself).
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }

    /**
     * An already successful task; its listeners are called on the main thread.
     */
    public Task<InstanceIdResult> getInstanceId() {
        InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        };
        return Tasks.forResult(result);
    }
}
