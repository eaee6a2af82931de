/*
 * Stand-in for the AWS Mobile SDK's S3 client, written for this project only. There is no AWS
 * service here; TransferUtility does the storing (see there), this client only stands between it
 * and the credentials provider the way AwsS3Helper builds them.
 */
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class AmazonS3Client {

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
    }
}
