package com.nortedor.nortedor_prod.dialog;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.AwsS3Helper;

import java.io.File;

/**
 * Starts an upload of a file into the app's bucket under the given key.
 */
class S3UploadHelper {

    /**
     * The bucket name is the last path part of ApiConstants.s3BucketUrl.
     */
    static String getBucketName() {
        String url = ApiConstants.s3BucketUrl;
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }

    static TransferObserver upload(Context context, String key, File file) {
        return AwsS3Helper.getTransferUtility(context).upload(getBucketName(), key, file);
    }
}
