/*
 * Lazily builds and caches three process-wide objects that depend on each other: the Cognito
 * credentials provider feeds the S3 client, which feeds the TransferUtility. Each is created on
 * its first request and returned as-is afterwards.
 */
package com.nortedor.nortedor_prod.utilities;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

public class AwsS3Helper {
    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static AmazonS3Client s3Client;
    private static TransferUtility transferUtility;

    public static AmazonS3Client getS3Client(Context context) {
        if (s3Client == null) {
            // The application context is passed on, so the static objects never hold on to an
            // Activity.
            s3Client = new AmazonS3Client(getCredentialsProvider(context.getApplicationContext()));
        }
        return s3Client;
    }

    public static TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            transferUtility = new TransferUtility(getS3Client(context.getApplicationContext()), context.getApplicationContext());
        }
        return transferUtility;
    }

    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
        if (credentialsProvider == null) {
            // Initialize the Amazon Cognito credentials provider
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    "ap-south-1:YOUR-IDENTITY-POOL-ID", // Identity pool ID
                    Regions.AP_SOUTH_1 // Region
            );
        }
        return credentialsProvider;
    }
}
