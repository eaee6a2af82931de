/*
 * Builds OkHttp requests for sign-in and form posts, then queues them on one client shared by the
 * process. Both builders end in sendRequest, which reads the whole body and closes the response
 * before handing the body to the listener. The caller's tag is passed through unchanged, so one
 * listener can tell its requests apart.
 */
package com.nortedor.nortedor_prod.network;

import com.nortedor.nortedor_prod.listener.ResponseListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends every request asynchronously through one shared OkHttpClient. The listener is called back
 * on OkHttp's thread, with the body of any answer (error pages included) or the failure message.
 */
public class ApiClient {

    /**
     * Static, so every new ApiClient(), even one made per request, shares one client and its
     * connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Returns at once; exactly one of the listener's two methods runs later, unless reading the
     * body fails.
     */
    public void sendRequest(Request request, final ResponseListener listener, final String tag) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e.getMessage(), tag);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    // The finally clause closes the response even if reading the body throws. In
                    // that case the exception leaves this method and the listener gets no call.
                    body = response.body().string();
                } finally {
                    response.close();
                }
                listener.onResponse(body, tag);
            }
        });
    }

    /**
     * Signs in with the mobile number and the device token, both sent as headers.
     */
    public void signIn(String url, String mobileNo, String deviceId, ResponseListener listener, String tag) {
        // A null mobile number or device id is sent as an empty header value. The empty form body
        // makes the request a POST with no fields.
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "OkHttp Headers.java")
                .addHeader("mobileno", mobileNo != null ? mobileNo : "")
                .addHeader("deviceid", deviceId != null ? deviceId : "")
                .post(new FormBody.Builder().build())
                .build();
        sendRequest(request, listener, tag);
    }

    /**
     * Posts the form with the current user's id in the userid header.
     */
    public void postForm(String url, String userId, FormBody.Builder formBody, String tag, ResponseListener listener) {
        // The argument order here puts tag before listener, the reverse of sendRequest.
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "OkHttp Headers.java")
                .addHeader("userid", userId)
                .post(formBody.build())
                .build();
        sendRequest(request, listener, tag);
    }
}
