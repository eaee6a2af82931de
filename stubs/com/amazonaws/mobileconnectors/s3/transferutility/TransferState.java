/*
 * Stand-in for the AWS Mobile SDK's transfer states, written for this project only (no AWS here).
 * A transfer starts WAITING, goes IN_PROGRESS and ends COMPLETED or FAILED.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * The SDK's enum has more states, such as PAUSED and CANCELED.
 */
public enum TransferState {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
