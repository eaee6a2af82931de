/*
 * Implemented by request senders; ApiClient calls one of these methods per request, on OkHttp's
 * thread.
 */
package com.nortedor.nortedor_prod.listener;

public interface ResponseListener {
    void onResponse(String response, String tag);

    void onError(String message, String tag);
}
