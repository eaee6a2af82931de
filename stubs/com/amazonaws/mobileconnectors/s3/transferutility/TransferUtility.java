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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TransferUtility {

    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    public TransferUtility(AmazonS3Client s3Client, Context context) {
    }

    public TransferObserver upload(String bucket, final String key, final File file) {
        final TransferObserver observer = new TransferObserver(nextId.getAndIncrement());
        if (file == null || !file.isFile()) {
            observer.fail(new FileNotFoundException("No file to upload for " + key));
            return observer;
        }
        final long total = file.length();
        Request request;
        try {
            request = new Request.Builder()
                    .url(ApiConstants.s3BucketUrl + key)
                    .put(RequestBody.create(OCTET_STREAM, file))
                    .build();
        } catch (IllegalArgumentException e) {
            observer.fail(e);
            return observer;
        }
        observer.changeState(TransferState.IN_PROGRESS);
        observer.changeProgress(0, total);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                observer.fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        observer.fail(new IOException("Upload of " + key + " failed: HTTP " + response.code()));
                        return;
                    }
                    observer.changeProgress(total, total);
                    observer.changeState(TransferState.COMPLETED);
                } finally {
                    response.close();
                }
            }
        });
        return observer;
    }

    public TransferObserver download(String bucket, final String key, final File file) {
        final TransferObserver observer = new TransferObserver(nextId.getAndIncrement());
        if (file == null) {
            observer.fail(new FileNotFoundException("No file to download " + key + " into"));
            return observer;
        }
        Request request;
        try {
            request = new Request.Builder()
                    .url(ApiConstants.s3BucketUrl + key)
                    .get()
                    .build();
        } catch (IllegalArgumentException e) {
            observer.fail(e);
            return observer;
        }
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
                        observer.fail(new IOException("Download of " + key + " failed: HTTP " + response.code()));
                        return;
                    }
                    long total = writeBody(response.body(), file);
                    observer.changeProgress(total, total);
                    observer.changeState(TransferState.COMPLETED);
                } catch (IOException e) {
                    // A half-written file would pass for a downloaded one.
                    file.delete();
                    observer.fail(e);
                } finally {
                    response.close();
                }
            }
        });
        return observer;
    }

    private static long writeBody(ResponseBody body, File file) throws IOException {
        if (body == null) {
            throw new IOException("Empty response for " + file.getName());
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        long written = 0;
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
            }
        } finally {
            out.close();
            in.close();
        }
        return written;
    }
}
