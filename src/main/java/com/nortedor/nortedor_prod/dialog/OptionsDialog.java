/*
 * Lets the user replace the profile photo with one from the gallery or the camera. The dialog
 * publishes itself in the static instance, both in the constructor and on each show, so the
 * activity can deliver the parsed image to handleResult; dismissing clears it. handleResult shows
 * a LoadingDialog, uploads the file to the S3 bucket with AwsS3Helper and, once the transfer
 * completes, posts the file name to the profile-update endpoint. A status-0 reply closes the
 * dialog and passes the kept result to the MainMenuListener to update the user and reload
 * messages; failures show a toast or a message dialog.
 */
package com.nortedor.nortedor_prod.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.bumptech.glide.Glide;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.activities.MainActivity;
import com.nortedor.nortedor_prod.listener.MainMenuListener;
import com.nortedor.nortedor_prod.listener.MessageHandler;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.ActivityResultInfo;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.AwsS3Helper;
import com.nortedor.nortedor_prod.utilities.MediaResultHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import okhttp3.FormBody;

/**
 * The drawer's options: a new profile photo from the gallery or the camera. MainActivity parses
 * the picked image and hands it to instance.handleResult; the file is stored in the bucket and its
 * name saved with UpdateUserProfile.
 */
public class OptionsDialog extends Dialog implements MessageHandler, ResponseListener {

    /**
     * Typed as MessageHandler so callers need only that interface. It holds the last dialog
     * constructed or shown, and becomes null when that dialog is dismissed.
     */
    public static MessageHandler instance;

    private MainActivity activity;
    private MainMenuListener listener;
    private ImageView photoView;
    private LoadingDialog loadingDialog;
    /**
     * Holds the picked image between the upload and the server reply, because onResponse receives
     * only the reply text yet must still hand the result to the listener.
     */
    private ActivityResultInfo pendingResult;

    public OptionsDialog(MainActivity activity, MainMenuListener listener) {
        super(activity, R.style.DialogTheme);
        this.activity = activity;
        this.listener = listener;
        // Set here as well as in show, so the dialog can receive results even before show is
        // called.
        instance = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_options);

        photoView = (ImageView) findViewById(R.id.ivOptionsProfilePhoto);
        Button galleryButton = (Button) findViewById(R.id.btnOptionsGallery);
        Button cameraButton = (Button) findViewById(R.id.btnOptionsCamera);
        Button closeButton = (Button) findViewById(R.id.btnOptionsClose);

        showCurrentPhoto();

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Both buttons only start the picker; the image comes back through the activity's
                // result handling, not through this dialog directly.
                startForResult(intent, MediaResultHandler.REQUEST_PICK_IMAGE);
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), MediaResultHandler.REQUEST_CAPTURE_IMAGE);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared only if it still points at this dialog, so closing an older dialog does
                // not unhook a newer one.
                if (instance == OptionsDialog.this) instance = null;
            }
        });
    }

    @Override
    public void show() {
        instance = this;
        super.show();
    }

    private void startForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The user's photo: a local file after a pick, else its address in the bucket.
     */
    private void showCurrentPhoto() {
        String imagePath = ApiConstants.currentUser.getImagePath();
        // Nothing is loaded for a null or empty path, which leaves photoView as the layout set it.
        if (imagePath != null && imagePath.length() > 0) {
            Glide.with(activity).load(imagePath).into(photoView);
        }
    }

    private void showLoading() {
        // Created on first use and reused afterwards, with reset before each later show.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        } else {
            loadingDialog.reset();
        }
        loadingDialog.show();
    }

    private void showError(final String message) {
        // Posted to the UI thread so it can be called from network and transfer callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) loadingDialog.dismissDialog();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Stores the picked photo in the bucket under its generated file name, then saves that name
     * as the user's imagePath.
     */
    @Override
    public void handleResult(final ActivityResultInfo resultInfo) {
        // Kept before the upload starts, so onResponse can pass this result on once the server
        // accepts it.
        pendingResult = resultInfo;
        showLoading();

        // Uploaded under resultInfo's file name, and that same name is later saved as imagePath,
        // so the stored key and the profile field match.
        TransferObserver observer = AwsS3Helper.getTransferUtility(activity).upload(ApiConstants.bucketName, resultInfo.getFileName(), new File(resultInfo.getFilePath()));
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED moves on to the server call and only FAILED ends the wait; other
                // transfer states are ignored.
                if (state == TransferState.COMPLETED) {
                    saveImagePath(resultInfo.getFileName());
                } else if (state == TransferState.FAILED) {
                    showError(activity.getResources().getString(R.string.dialogUploadFailed));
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

    private void saveImagePath(String fileName) {
        FormBody.Builder formBody = new FormBody.Builder();
        // The tag "updateProfileImage" is passed back but not checked, since this dialog sends
        // only this one request.
        formBody.add("imagePath", fileName);
        new ApiClient().postForm(ApiConstants.updateUserProfileUrl, ApiConstants.currentUser.getUserId(),
                formBody, "updateProfileImage", this);
    }

    /**
     * Called off the UI thread; all view work is posted to it.
     */
    @Override
    public void onResponse(final String response, String tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) loadingDialog.dismissDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int statusCode = jsonObject.getInt("statusCode");
                    if (statusCode == 0) {
                        // Read and cleared before dismiss, so the result is handed on once and the
                        // dialog keeps no reference to it.
                        ActivityResultInfo result = pendingResult;
                        pendingResult = null;
                        dismiss();
                        listener.updateUserFromResult(result);
                        listener.reloadMessages();
                    } else {
                        String message = jsonObject.optString("message");
                        new MessageDialog(activity, "Alert!", message).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String title = activity.getResources().getString(R.string.title404);
                    String message = activity.getResources().getString(R.string.error_message404);
                    new MessageDialog(activity, title, message).show();
                }
            }
        });
    }

    @Override
    public void onError(String message, String tag) {
        // A network error leaves pendingResult set and the dialog open. The file is already in the
        // bucket, but a new pick uploads again.
        showError(message);
    }
}
