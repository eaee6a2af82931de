/*
 * Stand-in for Firebase's instance-id result, written for this project only (no Firebase service
 * here; see FirebaseInstanceId).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
