/*
 * Shows one group message passed in through the intent: poster, subtitle, group, date, avatar and
 * a one-column list of its attachments. When the message is unread and the device is online, it
 * posts a read-status update on open. The poster alone can start a delete, which goes through a
 * confirmation dialog and then a delete request. Both requests come back through onResponse, which
 * tells them apart by tag and refreshes the screen named in previousClassName.
 */
package com.nortedor.nortedor_prod.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import okhttp3.FormBody;
import okhttp3.Request;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.adapter.AssetAdapter;
import com.nortedor.nortedor_prod.dialog.ConfirmationDialog;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.ApiCallback;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.GroupMessage;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.utilities.ActionBarHelper;
import com.nortedor.nortedor_prod.utilities.ActivityLogger;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.DateFormatter;
import com.nortedor.nortedor_prod.utilities.InitialsHelper;
import com.nortedor.nortedor_prod.utilities.NetworkChecker;
import com.nortedor.nortedor_prod.utilities.RandomHelper;
import com.nortedor.nortedor_prod.utilities.ToolbarHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePreview extends AppCompatActivity implements View.OnClickListener, ApiCallback, ResponseListener {
    private ActivityLogger logger = ActivityLogger.getLogger(MessagePreview.class);
    /**
     * The message being shown, read from the "messageInfo" extra; onCreate, markAsRead and
     * onConfirmed all read it without a null check.
     */
    GroupMessage messageInfo;
    AssetAdapter assetAdapter;
    private LoadingDialog loadingDialog;
    /**
     * Name of the screen that opened this one. onResponse compares it with "MainActivity" or
     * "GroupMessageList" to choose which lists to refresh. If the extra is absent it stays null
     * and nothing is refreshed.
     */
    private String previousClassName;
    InitialsHelper initialsHelper;
    RandomHelper colorHelper;
    /**
     * A span count of 1 makes the GridLayoutManager a single column, so attachments stack
     * vertically.
     */
    int spanCount = 1;
    private boolean isReadMessage;

    protected RelativeLayout deleteLayout;
    protected TextView trashIcon;
    protected LinearLayout infoLayout;
    protected TextView shortProfileName;
    protected ImageView profilePic;
    protected TextView toolbarTitle;
    protected Toolbar toolbar;
    protected TextView posterName;
    protected TextView messageSubTitle;
    protected TextView groupName;
    protected TextView dateTime;
    protected RecyclerView assetsRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_preview);
        initViews();
        new ToolbarHelper().configure(this, toolbar, logger);
        initialsHelper = new InitialsHelper();
        colorHelper = new RandomHelper();
        // Each extra is read only when present, so a missing extra leaves its field at the default
        // (null or false).
        if (getIntent().hasExtra("messageInfo")) {
            messageInfo = (GroupMessage) getIntent().getSerializableExtra("messageInfo");
        }
        if (getIntent().hasExtra("role")) {
            String role = getIntent().getStringExtra("role");
            // Only the "admin" and "incharge" roles reveal infoLayout; any other role or a missing
            // role keeps its layout-defined visibility.
            if (role != null && (role.equals("admin") || role.equals("incharge"))) {
                infoLayout.setVisibility(View.VISIBLE);
            }
        }
        if (getIntent().hasExtra("previousClassName")) {
            previousClassName = getIntent().getStringExtra("previousClassName");
        }
        if (getIntent().hasExtra("isReadMessage")) {
            isReadMessage = getIntent().getBooleanExtra("isReadMessage", false);
        }
        // Name and initials are set only for a non-empty poster name. The initials colour comes
        // from a random resource on each open, so the same poster can get different colours.
        if (messageInfo.getPosterName().length() > 0) {
            posterName.setText(messageInfo.getPosterName());
            shortProfileName.setText(initialsHelper.getInitials(messageInfo.getPosterName()));
            shortProfileName.setTextColor(getResources().getColor(colorHelper.randomColor()));
        }
        messageSubTitle.setText(messageInfo.getSubTitle());
        assetsRecyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        assetAdapter = new AssetAdapter(messageInfo.getAttachments(), MessagePreview.this);
        assetsRecyclerView.setAdapter(assetAdapter);
        if (messageInfo.getCreatedDate() != null) {
            dateTime.setText(new DateFormatter().formatDateTime(messageInfo.getCreatedDate()));
        }
        groupName.setText(messageInfo.getGroupName());
        Glide.with(this).load(messageInfo.getProfilePicUrl()).thumbnail(0.5f).into(profilePic);
        // only the poster of the message may delete it
        if (!ApiConstants.currentUser.getUserId().equals(messageInfo.getPosterId())) {
            deleteLayout.setVisibility(View.GONE);
            trashIcon.setVisibility(View.GONE);
        }
        // The read update is tried once, on open, and only when the message is unread and the
        // network is available. If the device is offline, nothing on this screen retries it later.
        if (!messageInfo.isRead()) {
            boolean isConnected = new NetworkChecker(this).isNetworkAvailable();
            if (isConnected)
                markAsRead();
        }
    }

    /**
     * The user and message ids travel as headers on a DELETE request. The blocking progress dialog
     * shown first is dismissed in onResponse or onError, which receive the result under the
     * "deleteMessage" tag.
     */
    private void deleteMessage(String messageID) {
        showProgress();
        Request request = new Request.Builder()
                .url(ApiConstants.deleteMessageUrl)
                .addHeader("userid", ApiConstants.currentUser.getUserId())
                .addHeader("messageid", messageID)
                .delete()
                .build();
        new ApiClient().sendRequest(request, this, "deleteMessage");
    }

    /**
     * The dialog can't be cancelled by back or by an outside touch, so it closes only through a
     * button. The answer reaches onConfirmed together with the given tag.
     */
    private void showConfirmationDialog(String buttonText, String message, String responseType, String tag) {
        ConfirmationDialog confirmationDialog = new ConfirmationDialog(this, responseType, tag, buttonText, message, this);
        confirmationDialog.setCancelable(false);
        confirmationDialog.setCanceledOnTouchOutside(false);
        confirmationDialog.show();
    }

    /**
     * Must run before the rest of onCreate, which uses these views. The toolbar is installed as
     * the support action bar here, before ToolbarHelper configures it in onCreate. The title is
     * hidden in favour of toolbarTitle, and the up arrow is shown.
     */
    private void initViews() {
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        profilePic = (ImageView) findViewById(R.id.ivProfilePic);
        groupName = (TextView) findViewById(R.id.tvGroupName);
        dateTime = (TextView) findViewById(R.id.tvDateTime);
        shortProfileName = (TextView) findViewById(R.id.tvShortProfileName);
        infoLayout = (LinearLayout) findViewById(R.id.llInfo);
        deleteLayout = (RelativeLayout) findViewById(R.id.rlDelete);
        trashIcon = (TextView) findViewById(R.id.tvTrash);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ActionBarHelper.setupToolbar(toolbar);
        posterName = (TextView) findViewById(R.id.tvPosterName);
        messageSubTitle = (TextView) findViewById(R.id.tvMessageSubTitle);
        assetsRecyclerView = (RecyclerView) findViewById(R.id.rvMessageAsset);
        deleteLayout.setOnClickListener(this);
        findViewById(R.id.rlBookMark).setOnClickListener(this);
        findViewById(R.id.rlInformation).setOnClickListener(this);
    }

    /**
     * Reuses a single dialog for the life of the activity, resetting it on later shows. It is
     * non-cancellable, so it stays up until a response or error dismisses it.
     */
    private void showProgress() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(MessagePreview.this);
        } else {
            loadingDialog.reset();
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * No progress dialog is shown, so opening the message isn't blocked by this request. Its
     * result comes back under the "setMessageReadStatus" tag.
     */
    private void markAsRead() {
        // the request is sent with a placeholder form body
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("fakeKey", "fakeKey");
        Request setMessageReadRequest = new Request.Builder()
                .url(ApiConstants.updateMessageReadStatusUrl)
                .header("User-Agent", "OkHttp Headers.java")
                .addHeader("userid", ApiConstants.currentUser.getUserId())
                .addHeader("messageid", messageInfo.getMessageId())
                .post(formBody.build())
                .build();
        new ApiClient().sendRequest(setMessageReadRequest, this, "setMessageReadStatus");
    }

    /**
     * Called for both requests, identified by tag. The dialog is dismissed on the UI thread first,
     * whatever the outcome. The rest of the work is posted to the UI thread as well, because this
     * callback may arrive off it.
     */
    @Override
    public void onResponse(String response, String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null)
                    loadingDialog.dismissDialog();
            }
        });
        // A body containing "404 Not Found" is treated as not-found text and is never parsed as
        // JSON.
        if (response.contains("404 Not Found")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String title = MessagePreview.this.getResources().getString(R.string.title404);
                    String messageText = MessagePreview.this.getResources().getString(R.string.error_message404);
                    MessageDialog dialog = new MessageDialog(MessagePreview.this, title, messageText);
                    dialog.show();
                }
            });
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int statusCode = jsonObject.getInt("statusCode");
                String messageText = jsonObject.getString("message");
                // A statusCode of 0 means success. Any other value shows the server's "message" in
                // an alert.
                if (statusCode == 0) {
                    if (tag.equals("deleteMessage")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String message = MessagePreview.this.getResources().getString(R.string.successFullyDeleteMessage);
                                Toast.makeText(MessagePreview.this, message, Toast.LENGTH_LONG).show();
                                // The activity finishes before the parent refresh runs. Coming
                                // from GroupMessageList refreshes both that list and MainActivity;
                                // coming from MainActivity refreshes only MainActivity.
                                MessagePreview.this.finish();
                                if (previousClassName != null && previousClassName.equals("MainActivity"))
                                    MainActivity.instance.refreshMessages();
                                else if (previousClassName != null && previousClassName.equals("GroupMessageList")) {
                                    GroupMessageList.currentInstance.onRefresh();
                                    MainActivity.instance.refreshMessages();
                                }
                            }
                        });
                    } else if (tag.equals("setMessageReadStatus")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The read status changed, so the same parent refresh runs as
                                // after a delete, but this screen stays open.
                                if (previousClassName != null && previousClassName.equals("MainActivity"))
                                    MainActivity.instance.refreshMessages();
                                else if (previousClassName != null && previousClassName.equals("GroupMessageList")) {
                                    GroupMessageList.currentInstance.onRefresh();
                                    MainActivity.instance.refreshMessages();
                                }

                            }

                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog messageDialog = new MessageDialog(MessagePreview.this, "Alert!", messageText);
                            messageDialog.show();
                        }
                    });
                }
            } catch (JSONException e) {
                // Malformed JSON or missing keys are only printed. The dialog is already
                // dismissed, so the user gets no message.
                e.printStackTrace();
            }
        }
    }

    /**
     * Transport failures from either request close the progress dialog and show the error text in
     * a dialog.
     */
    @Override
    public void onError(final String message, String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null)
                    loadingDialog.dismissDialog();

                MessageDialog messageDialog = new MessageDialog(MessagePreview.this, "Error!", message);
                messageDialog.show();
            }
        });
    }

    /**
     * A delete starts only for the "yes" button on the "confirmForDeleteMsg" dialog, which is the
     * tag onClick passes. Any other answer is ignored.
     */
    @Override
    public void onConfirmed(String selectedButton, String tag) {
        if (selectedButton.equals("yes") && tag.equals("confirmForDeleteMsg")) {
            deleteMessage(messageInfo.getMessageId());
        }
    }

    /**
     * The bookmark row has no action. The delete row asks for confirmation first, and
     * deleteMessage then runs from onConfirmed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBookMark:
                break;
            case R.id.rlDelete:
                String dialogMessage = getResources().getString(R.string.confirmationForDeleteMessage);
                showConfirmationDialog("Alert!", dialogMessage, "showYesButton", "confirmForDeleteMsg");
                break;
        }
    }
}
