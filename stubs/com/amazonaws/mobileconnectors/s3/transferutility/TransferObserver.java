/*
 * Stand-in for the AWS Mobile SDK's transfer observer, written for this project only (no AWS here).
 * TransferUtility reports each step through it; the listener is called on the main thread, after the
 * caller that started the transfer has set it.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the SDK's observer, this one has no getId, getState or byte counts, and it never calls
 * onProgressChanged.
 */
public class TransferObserver {

    private final int id;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener transferListener) {
        listener = transferListener;
    }

    void changeState(final TransferState state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStateChanged(id, state);
                }
            }
        });
    }

    void fail(final Exception ex) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(id, ex);
                    listener.onStateChanged(id, TransferState.FAILED);
                }
            }
        });
    }
}
