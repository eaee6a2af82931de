/*
 * Stand-in for the AWS Mobile SDK's transfer observer, written for this project only (no AWS here).
 * TransferUtility reports each step through it; the listener is called on the main thread. A
 * listener set after the transfer has ended is still told the final state (and the error, if any).
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {

    private final int id;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Guarded by this: state is written only on the main thread, listener by any caller.
    private TransferState state = TransferState.WAITING;
    private TransferListener listener;
    private Exception error;

    TransferObserver(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public synchronized TransferState getState() {
        return state;
    }

    public void setTransferListener(final TransferListener transferListener) {
        final TransferState finalState;
        final Exception finalError;
        synchronized (this) {
            listener = transferListener;
            finalState = state;
            finalError = error;
        }
        if (transferListener == null
                || (finalState != TransferState.COMPLETED && finalState != TransferState.FAILED)) {
            return;
        }
        // The transfer has already ended: deliver its outcome to the late listener.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finalError != null) {
                    transferListener.onError(id, finalError);
                }
                transferListener.onStateChanged(id, finalState);
            }
        });
    }

    void changeState(final TransferState newState) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferListener current;
                synchronized (TransferObserver.this) {
                    state = newState;
                    current = listener;
                }
                if (current != null) {
                    current.onStateChanged(id, newState);
                }
            }
        });
    }

    void changeProgress(final long bytesCurrent, final long bytesTotal) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferListener current;
                synchronized (TransferObserver.this) {
                    current = listener;
                }
                if (current != null) {
                    current.onProgressChanged(id, bytesCurrent, bytesTotal);
                }
            }
        });
    }

    void fail(final Exception ex) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TransferListener current;
                synchronized (TransferObserver.this) {
                    state = TransferState.FAILED;
                    error = ex;
                    current = listener;
                }
                if (current != null) {
                    current.onError(id, ex);
                    current.onStateChanged(id, TransferState.FAILED);
                }
            }
        });
    }
}
