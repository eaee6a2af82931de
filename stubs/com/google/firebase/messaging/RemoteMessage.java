/*
 * Stand-in for Firebase's RemoteMessage, written for this project only (no Firebase service here):
 * a sender and a data map.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data != null ? new HashMap<String, String>(data) : new HashMap<String, String>();
    }

    public String getFrom() {
        return from;
    }

    /**
     * Never null; empty when the message carried no data.
     */
    public Map<String, String> getData() {
        return data;
    }
}
