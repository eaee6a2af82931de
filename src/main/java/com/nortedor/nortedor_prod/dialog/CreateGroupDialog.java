/*
 * Collects a group name and an optional logo, then creates a new group or edits an existing one on
 * the server. Tapping the logo opens the gallery, and the picked file reaches onMediaResult
 * through the static activeDialog, which show sets and dismiss clears. Saving validates the name
 * and shows a LoadingDialog. With a new logo it uploads the file to the S3 bucket via AwsS3Helper
 * and sends the form only once the transfer completes; without one it sends at once. A successful
 * reply closes the dialog and asks the RefreshListener to reload, and anything else shows an
 * error.
 */
package com.nortedor.nortedor_prod.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.bumptech.glide.Glide;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.listener.RefreshListener;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.ActivityResultInfo;
import com.nortedor.nortedor_prod.model.GroupItem;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.AwsS3Helper;
import com.nortedor.nortedor_prod.utilities.MediaResultHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import okhttp3.FormBody;

/**
 * Creates a group, or edits one when isEdit is true: a name and an optional logo. The logo is
 * picked from the gallery by the activity, whose onActivityResult hands the parsed result to
 * activeDialog.onMediaResult. A picked logo is stored in the bucket before the group is saved.
 */
public class CreateGroupDialog extends Dialog implements ResponseListener {

    /**
     * Static so the activity that receives the gallery result can find the dialog that asked for
     * it. It holds at most one dialog: the one last shown or the one that last opened the gallery.
     */
    public static CreateGroupDialog activeDialog;

    private Activity activity;
    private RefreshListener listener;
    private boolean isEdit;
    /**
     * Read only when isEdit is true, so it may be null for a new group.
     */
    private GroupItem group;

    private EditText nameField;
    private ImageView logoView;
    private LoadingDialog loadingDialog;
    /**
     * Null until a usable image result arrives; while it is null, saving reuses the old logo or
     * sends none.
     */
    private ActivityResultInfo pickedLogo;

    public CreateGroupDialog(Activity activity, RefreshListener listener, boolean isEdit, GroupItem group) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.isEdit = isEdit;
        this.group = group;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_create_group);

        TextView titleView = (TextView) findViewById(R.id.tvCreateGroupTitle);
        nameField = (EditText) findViewById(R.id.etCreateGroupName);
        logoView = (ImageView) findViewById(R.id.ivCreateGroupLogo);
        Button saveButton = (Button) findViewById(R.id.btnCreateGroupSave);
        Button cancelButton = (Button) findViewById(R.id.btnCreateGroupCancel);

        if (isEdit) {
            titleView.setText(R.string.dialogEditGroupTitle);
            saveButton.setText(R.string.dialogSave);
            if (this.group.getGroupName() != null) {
                nameField.setText(this.group.getGroupName());
                // Puts the cursor after the existing name so typing adds to it.
                nameField.setSelection(nameField.getText().length());
            }
            showOldLogo();
        } else {
            titleView.setText(R.string.dialogCreateGroupTitle);
            saveButton.setText(R.string.dialogCreate);
        }

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set again here in case another dialog took the static slot after this one was
                // shown.
                activeDialog = CreateGroupDialog.this;
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                CreateGroupDialog.this.activity.startActivityForResult(intent, MediaResultHandler.REQUEST_PICK_IMAGE);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGroup();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        activeDialog = this;
        super.show();
    }

    @Override
    public void dismiss() {
        // Cleared only if it still points at this dialog, so dismissing an older dialog does not
        // unhook a newer one.
        if (activeDialog == this) activeDialog = null;
        super.dismiss();
    }

    /**
     * Keeps the picked logo and shows it. Results without a file are ignored.
     */
    public void onMediaResult(ActivityResultInfo info) {
        // A cancelled or incomplete pick leaves any earlier choice and its preview in place.
        if (info.getFilePath() == null || info.getFileName() == null) return;
        pickedLogo = info;
        Glide.with(activity).load(new File(info.getFilePath())).into(logoView);
    }

    private void showOldLogo() {
        String logo = group.getGroupLogoUrl();
        if (logo == null || logo.length() == 0) return;
        Glide.with(activity).load(logo).into(logoView);
    }

    /**
     * The old logo's file name in the bucket, or "" when the group has none.
     */
    private String oldLogoName() {
        String logo = group.getGroupLogoUrl();
        if (logo == null) return "";
        // Sends the stored name without the bucket prefix. For example, s3BucketUrl followed by
        // "logo1.png" yields "logo1.png", while a bare name or any other URL is returned whole.
        if (logo.startsWith(ApiConstants.s3BucketUrl)) {
            return logo.substring(ApiConstants.s3BucketUrl.length());
        }
        return logo;
    }

    private void saveGroup() {
        final String name = nameField.getText().toString().trim();
        if (name.length() == 0) {
            nameField.setError(activity.getResources().getString(R.string.dialogGroupNameRequired));
            nameField.requestFocus();
            return;
        }

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        } else {
            loadingDialog.reset();
        }
        loadingDialog.show();

        if (pickedLogo == null) {
            // An edit without a new pick keeps the old logo name; a new group without a pick sends
            // an empty logo.
            sendGroup(name, isEdit ? oldLogoName() : "");
            return;
        }

        // The file is stored under its picked name, and groupLogo carries that same key once the
        // upload completes.
        final String logoName = pickedLogo.getFileName();
        TransferObserver observer = AwsS3Helper.getTransferUtility(activity).upload(ApiConstants.bucketName, logoName, new File(pickedLogo.getFilePath()));
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED sends the form and only FAILED ends the wait with an error; other
                // transfer states are ignored.
                if (state == TransferState.COMPLETED) {
                    sendGroup(name, logoName);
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

    private void sendGroup(String name, String logoName) {
        FormBody.Builder formBody = new FormBody.Builder();
        String url;
        String tag;
        // An edit addresses the group by groupid, while creation ties the new group to the app's
        // companyid.
        if (isEdit) {
            url = ApiConstants.editGroupUrl;
            tag = "editGroup";
            formBody.add("groupid", group.getGroupId());
            formBody.add("groupName", name);
            formBody.add("groupLogo", logoName);
        } else {
            url = ApiConstants.createGroupUrl;
            tag = "createGroup";
            formBody.add("groupName", name);
            formBody.add("groupLogo", logoName);
            formBody.add("companyid", ApiConstants.companyId);
        }
        // The tag names the request but is not checked in onResponse, which handles both requests
        // the same way.
        new ApiClient().postForm(url, ApiConstants.currentUser.getUserId(), formBody, tag, this);
    }

    private void showError(final String message) {
        // Posted to the UI thread so it can be called from any thread, including network and
        // transfer callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) loadingDialog.dismissDialog();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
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
                        // Dismissed before the refresh, so the list reloads with this dialog
                        // already closed and activeDialog cleared.
                        dismiss();
                        listener.onRefresh();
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
        showError(message);
    }
}
