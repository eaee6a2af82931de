/*
 * Makes sure the videos folder exists, then starts an S3 transfer of the key fileName into a file
 * of the same name there. It reports only the two final states to the callback, the key itself on
 * success, and a fixed text on failure.
 */
package com.nortedor.nortedor_prod.utilities;

import android.app.Activity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.nortedor.nortedor_prod.listener.DownloadCallback;

import java.io.File;

/**
 * Downloads a message's file from the bucket into the videos folder (AppStorage), under its own
 * name; the outcome comes on the UI thread.
 */
public class FileDownloader {

    private Activity activity;

    public FileDownloader(Activity activity) {
        this.activity = activity;
    }

    public void download(final String fileName, final DownloadCallback callback) {
        // mkdirs also creates any missing parent folders; its result is not checked.
        File folder = new File(new AppStorage().getVideosDirectory());
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        // The local file takes the key as its name, so a key containing slashes points into
        // subfolders.
        final File target = new File(folder, fileName);

        TransferObserver observer = AwsS3Helper.getTransferUtility(activity).download(ApiConstants.bucketName, fileName, target);
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED and FAILED reach the callback; other states, such as a cancel,
                // produce no callback at all.
                if (state == TransferState.COMPLETED) {
                    callback.onFileDownloaded(fileName);
                } else if (state == TransferState.FAILED) {
                    callback.onDownloadError("Download failed", fileName);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            // The FAILED state follows an error and reports it.
            @Override
            public void onError(int id, Exception ex) {
                ex.printStackTrace();
            }
        });
    }
}
