/*
 * Composes a message and posts it to one group. The group name and id come in as intent extras.
 * Picker and camera results return through onActivityResult, where MediaResultHandler turns each
 * one into an ActivityResultInfo that is added to files, the list the horizontal adapter shows. On
 * post, the text is checked, a loading dialog is shown and each file is uploaded under its name;
 * uploadedCount and uploadFailed decide when the last upload calls sendPostMessage. ApiClient
 * answers through onResponse or onError, which close the dialog; on success the open message lists
 * are refreshed and the screen closes.
 */
package com.nortedor.nortedor_prod.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.adapter.PostFileAdapter;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.ActivityResultInfo;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.utilities.ActivityLogger;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.AwsS3Helper;
import com.nortedor.nortedor_prod.utilities.MediaResultHandler;
import com.nortedor.nortedor_prod.utilities.ToolbarHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import okhttp3.FormBody;

/**
 * Posts a message to one group: subject, description and any number of images and videos. The
 * files are stored in the bucket first, under their generated names, and the message is posted
 * with those names once every upload has completed.
 */
public class AddMessage extends AppCompatActivity implements View.OnClickListener, ResponseListener {

    /**
     * Handed to ToolbarHelper when the toolbar is configured.
     */
    ActivityLogger logger = ActivityLogger.getLogger(AddMessage.class);

    protected Toolbar toolbar;
    protected TextView titleView;
    protected EditText subjectInput;
    protected EditText descriptionInput;
    protected RecyclerView fileList;
    protected Button postButton;

    /**
     * Both stay empty when the starting intent lacks the extra. groupName becomes the toolbar
     * title, and groupId is sent in the form as it stands.
     */
    String groupName = "";
    String groupId = "";

    /**
     * Files added so far, in the order added. The same list object is given to the adapter, and
     * its file names in this order make up the attachments field.
     */
    ArrayList<ActivityResultInfo> files = new ArrayList<>();
    PostFileAdapter fileAdapter;
    private LoadingDialog loadingDialog;

    /**
     * State for one post attempt: how many uploads have reported COMPLETED and whether any has
     * failed. uploadFiles resets both at the start.
     */
    private int uploadedCount;
    private boolean uploadFailed;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_message);

        Intent intent = getIntent();
        if (intent.hasExtra("groupName")) {
            groupName = intent.getStringExtra("groupName");
        }
        // "gropuId" is the key GroupMessageList and GroupListAdapter put the group id under.
        if (intent.hasExtra("gropuId")) {
            groupId = intent.getStringExtra("gropuId");
        }

        setupViews();
        // Runs after setupViews, so the toolbar it receives is already the support action bar.
        new ToolbarHelper().configure(AddMessage.this, toolbar, logger);
        titleView.setText(groupName);
    }

    private void setupViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        subjectInput = (EditText) findViewById(R.id.edtSubject);
        descriptionInput = (EditText) findViewById(R.id.edtDescription);
        fileList = (RecyclerView) findViewById(R.id.rvPostFiles);
        postButton = (Button) findViewById(R.id.btnPostMessage);

        findViewById(R.id.btnPickImage).setOnClickListener(this);
        findViewById(R.id.btnCaptureImage).setOnClickListener(this);
        findViewById(R.id.btnPickVideo).setOnClickListener(this);
        findViewById(R.id.btnRecordVideo).setOnClickListener(this);
        postButton.setOnClickListener(this);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Horizontal and not reversed, so attachments appear as a single row in the order they
        // were added.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(),
                LinearLayoutManager.HORIZONTAL, false);
        fileList.setLayoutManager(layoutManager);
        fileList.setItemAnimator(new DefaultItemAnimator());
        fileAdapter = new PostFileAdapter(AddMessage.this, files);
        fileList.setAdapter(fileAdapter);
    }

    /**
     * The dialog is made once and reused, with a reset before each later show. It cannot be
     * cancelled, so it stays up until a response, an error or a failed upload dismisses it.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(AddMessage.this);
        } else {
            loadingDialog.reset();
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Goes through runOnUiThread because onResponse and the upload failure path both call it. It
     * does nothing if no dialog has been made yet.
     */
    private void dismissLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }
            }
        });
    }

    private void startPicker(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result that has both a path and a name is kept, so every entry in files can be
        // uploaded and named in the attachments.
        ActivityResultInfo resultInfo = new MediaResultHandler().handleActivityResult(requestCode, resultCode, data, AddMessage.this);
        if (resultInfo.getFilePath() != null && resultInfo.getFileName() != null) {
            files.add(resultInfo);
            fileAdapter.updateFiles(files);
        }
    }

    private void postMessage() {
        String subject = subjectInput.getText().toString().trim();
        String description = descriptionInput.getText().toString().trim();
        // The checks run on trimmed text, so input made only of spaces counts as empty. Nothing is
        // uploaded or posted until both fields pass.
        if (subject.length() == 0) {
            new MessageDialog(AddMessage.this, "Alert!", "Please enter subject.").show();
            return;
        }
        if (description.length() == 0) {
            new MessageDialog(AddMessage.this, "Alert!", "Please enter description.").show();
            return;
        }

        showLoadingDialog();
        // With no attachments the message is posted at once with an empty attachments field.
        // Otherwise posting waits for every upload to finish.
        if (files.isEmpty()) {
            sendPostMessage();
        } else {
            uploadFiles();
        }
    }

    /**
     * Starts every upload at once; the message is posted when the last one completes. A failed
     * upload stops the post and is reported once.
     */
    private void uploadFiles() {
        // Reset on every attempt, so a retry after a failure counts from zero and is not blocked
        // by the earlier failure flag.
        uploadedCount = 0;
        uploadFailed = false;
        // Captured once so every listener compares against the same count. For example, with three
        // files the post is sent on the third COMPLETED.
        final int total = files.size();
        TransferUtility transferUtility = AwsS3Helper.getTransferUtility(AddMessage.this);

        for (int i = 0; i < total; i++) {
            ActivityResultInfo file = files.get(i);
            // The file name is used as the object key, which is why sendPostMessage can refer to
            // the uploaded files by name alone.
            TransferObserver observer = transferUtility.upload(ApiConstants.bucketName, file.getFileName(), new File(file.getFilePath()));
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only the two final states act; progress and intermediate states are ignored.
                    if (state == TransferState.COMPLETED) {
                        onFileUploaded(total);
                    } else if (state == TransferState.FAILED) {
                        onUploadFailed("File upload failed");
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
    }

    /**
     * After a failure has been flagged, later completions are ignored so the message is never
     * posted without its files. Example: with total 2, the first COMPLETED makes the count 1 and
     * the second makes it 2 and posts. If a FAILED came between them, the second completion
     * returns early.
     */
    private void onFileUploaded(int total) {
        if (uploadFailed) {
            return;
        }
        uploadedCount += 1;
        if (uploadedCount == total) {
            sendPostMessage();
        }
    }

    /**
     * Only the first failure closes the dialog and shows the alert. Further failures in the same
     * attempt return early, so the user sees a single message.
     */
    private void onUploadFailed(String message) {
        if (uploadFailed) {
            return;
        }
        uploadFailed = true;
        dismissLoadingDialog();
        new MessageDialog(AddMessage.this, "Alert!", message).show();
    }

    /**
     * Joins the file names with commas in list order, so a.jpg and b.mp4 give "a.jpg,b.mp4". The
     * subject and description are read again here, so they are whatever the fields hold when the
     * last upload finishes.
     */
    private void sendPostMessage() {
        StringBuilder attachments = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            if (i > 0) {
                attachments.append(",");
            }
            attachments.append(files.get(i).getFileName());
        }

        FormBody.Builder formBody = new FormBody.Builder()
                .add("groupid", groupId)
                .add("subTitle", subjectInput.getText().toString().trim())
                .add("description", descriptionInput.getText().toString().trim())
                .add("attachments", attachments.toString());
        // The tag "postMessage" names this request; onResponse here does not check it.
        new ApiClient().postForm(ApiConstants.postMessageUrl, ApiConstants.currentUser.getUserId(), formBody, "postMessage", AddMessage.this);
    }

    @Override
    public void onResponse(final String response, String tag) {
        dismissLoadingDialog();

        // A 404 page is not JSON, so it is matched as text before parsing and reported with the
        // 404 strings.
        if (response.contains("404 Not Found")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = getResources().getString(R.string.title404);
                    String messageText = getResources().getString(R.string.error_message404);
                    new MessageDialog(AddMessage.this, title, messageText).show();
                }
            });
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            // statusCode 0 means success; any other value shows the server's message. A body that
            // is not JSON, or has no statusCode, throws and is only logged; the dialog was already
            // closed above.
            int statusCode = jsonObject.getInt("statusCode");
            final String messageText = jsonObject.optString("message");
            if (statusCode == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AddMessage.this, messageText, Toast.LENGTH_LONG).show();
                        // Refreshes whichever message lists are open, through their static
                        // instances, so the new message shows on return. Either instance may be
                        // null when its screen is not open.
                        if (GroupMessageList.currentInstance != null) {
                            GroupMessageList.currentInstance.onRefresh();
                        }
                        if (MainActivity.instance != null) {
                            MainActivity.instance.refreshMessages();
                        }
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MessageDialog(AddMessage.this, "Alert!", messageText).show();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the dialog on the UI thread and shows the error as a toast. The screen stays open, so
     * the user can post again.
     */
    @Override
    public void onError(final String message, String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }
                Toast.makeText(AddMessage.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Each media button starts a system picker or camera with its own request code.
     * onActivityResult passes that code to MediaResultHandler, which uses it to tell the four
     * sources apart.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btnPickImage:
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startPicker(intent, MediaResultHandler.REQUEST_PICK_IMAGE);
                break;
            case R.id.btnCaptureImage:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startPicker(intent, MediaResultHandler.REQUEST_CAPTURE_IMAGE);
                break;
            case R.id.btnPickVideo:
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startPicker(intent, MediaResultHandler.REQUEST_PICK_VIDEO);
                break;
            case R.id.btnRecordVideo:
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                startPicker(intent, MediaResultHandler.REQUEST_RECORD_VIDEO);
                break;
            case R.id.btnPostMessage:
                postMessage();
                break;
            default:
                break;
        }
    }
}
