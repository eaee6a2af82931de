package com.nortedor.nortedor_prod.utilities;

import android.app.Activity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.nortedor.nortedor_prod.listener.DownloadCallback;

import java.io.File;

/**
 * Downloads a message's file from the bucket into the videos folder (AppStorage), under its own
 * name, and reports the outcome on the UI thread.
 */
public class FileDownloader {


    private Activity activity;

    public FileDownloader(Activity activity) {
        this.activity = activity;
    }

    public void download(final String fileName, final DownloadCallback callback) {
        File folder = new File(new AppStorage().getVideosDirectory());
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        final File target = new File(folder, fileName);

        TransferObserver observer = AwsS3Helper.getTransferUtility(activity).download(ApiConstants.bucketName, fileName, target);
        observer.setTransferListener(new TransferListener() {
            // The listener may hear of a failure twice (onError and FAILED); the caller hears once.
            private boolean reported;

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) {
                    reportDone();
                } else if (state == TransferState.FAILED) {
                    reportError("Download failed");
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                String message = ex != null && ex.getMessage() != null ? ex.getMessage() : "Download failed";
                reportError(message);
            }

            private void reportDone() {
                if (reported) return;
                reported = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFileDownloaded(fileName);
                    }
                });
            }

            private void reportError(final String message) {
                if (reported) return;
                reported = true;
                // A partly written file would later be played as if it were complete.
                if (target.exists()) {
                    target.delete();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDownloadError(message, fileName);
                    }
                });
            }
        });
    }
}
