/*
 * Stand-in for the AWS Mobile SDK's transfer listener, written for this project only (no AWS here).
 * Every call arrives on the main thread.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener {

    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
