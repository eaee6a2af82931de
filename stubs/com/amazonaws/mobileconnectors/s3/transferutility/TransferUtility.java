/*
 * Stand-in for the AWS Mobile SDK's S3 TransferUtility, written for this project only: there is no
 * AWS service here. Objects live where the project's stub server serves the bucket,
 * ApiConstants.s3BucketUrl: upload is an HTTP PUT of the file to s3BucketUrl + key, download an
 * HTTP GET of s3BucketUrl + key into the file. The bucket argument is ignored; whatever name a
 * caller passes, the object goes to s3BucketUrl (read at each call, so a changed setting counts).
 * The HTTP call runs on OkHttp's own threads; the observer calls its listener on the main thread.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;
import com.nortedor.nortedor_prod.utilities.ApiConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TransferUtility {

    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /**
     * Both arguments are ignored, whereas the SDK's TransferUtility sends through the given S3
     * client.
     */
    public TransferUtility(AmazonS3Client s3Client, Context context) {
    }

    public TransferObserver upload(String bucket, final String key, File file) {
        Request request = new Request.Builder()
                .url(ApiConstants.s3BucketUrl + key)
                .put(RequestBody.create(OCTET_STREAM, file))
                .build();
        return transfer(request, key, null);
    }

    public TransferObserver download(String bucket, String key, File file) {
        return transfer(new Request.Builder().url(ApiConstants.s3BucketUrl + key).build(), key, file);
    }

    /**
     * Sends the request; a download's body is written into the file (a half-written file is deleted).
     */
    private TransferObserver transfer(Request request, final String key, final File file) {
        final TransferObserver observer = new TransferObserver(nextId.getAndIncrement());
        // Listeners never see WAITING or progress calls here, unlike the SDK, which reports both.
        observer.changeState(TransferState.IN_PROGRESS);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                observer.fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        observer.fail(new IOException("Transfer of " + key + " failed: HTTP " + response.code()));
                        return;
                    }
                    if (file != null) {
                        OutputStream out = new FileOutputStream(file);
                        try {
                            out.write(response.body().bytes());
                        } finally {
                            out.close();
                        }
                    }
                    observer.changeState(TransferState.COMPLETED);
                } catch (IOException e) {
                    file.delete();
                    observer.fail(e);
                } finally {
                    response.close();
                }
            }
        });
        return observer;
    }
}
