/*
 * Changes the signed-in user's mobile number. onCreate shows the number held by AppController. A
 * tap runs changeMobileNo, which checks the input, keeps it in newMobileNo and posts it with the
 * user id. onResponse saves newMobileNo through AppController and closes the screen only when
 * statusCode is 0. Any other outcome leaves the stored number unchanged.
 */
package com.nortedor.nortedor_prod.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.utilities.ActivityLogger;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.AppController;
import com.nortedor.nortedor_prod.utilities.ToolbarHelper;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;

/**
 * Lets the signed-in user replace their own mobile number. The new number is saved locally only
 * after the server accepts it.
 */
public class ChangeMobileNo extends AppCompatActivity implements View.OnClickListener, ResponseListener {

    protected Toolbar toolbar;
    protected TextView titleView;
    protected TextView currentMobileText;
    protected EditText newMobileInput;
    protected Button changeButton;

    private LoadingDialog loadingDialog;
    /**
     * Set when the request is sent and read again in onResponse, so the number saved is the one
     * submitted even if the field is edited meanwhile.
     */
    private String newMobileNo;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_change_mobile_no);
        setupViews();

        // The application context is cast to AppController, which holds the saved number shown
        // here.
        String currentMobileNo = ((AppController) getApplicationContext()).getMobileNo();
        currentMobileText.setText(currentMobileNo);
    }

    private void setupViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        currentMobileText = (TextView) findViewById(R.id.tvCurrentMobileNo);
        newMobileInput = (EditText) findViewById(R.id.edtNewMobileNo);
        changeButton = (Button) findViewById(R.id.btnChangeMobileNo);
        changeButton.setOnClickListener(this);
        titleView.setText(getResources().getString(R.string.changeMobileNoTitle));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Configured after setSupportActionBar, so ToolbarHelper gets the toolbar once it is the
        // action bar.
        new ToolbarHelper().configure(this, toolbar, ActivityLogger.getLogger(ChangeMobileNo.class));
    }

    /**
     * Creates the dialog once and resets it on later requests. It is not cancellable, so only
     * onResponse or onError closes it.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(ChangeMobileNo.this);
        } else {
            loadingDialog.reset();
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    private void changeMobileNo() {
        newMobileNo = newMobileInput.getText().toString().trim();
        // Only the length is checked. The trimmed input must be exactly 10 characters; 9 or 11
        // characters stop here with an alert and nothing is sent.
        if (newMobileNo.length() != 10) {
            new MessageDialog(ChangeMobileNo.this, "Alert!", "Please enter valid mobile number.").show();
            return;
        }
        showLoadingDialog();

        // The same id is sent as the caller and as the user being edited, so this screen only
        // changes the caller's own number.
        String userId = ApiConstants.currentUser.getUserId();
        FormBody.Builder formBody = new FormBody.Builder()
                .add("mobileno", newMobileNo)
                .add("mobileNoEditUserId", userId);
        new ApiClient().postForm(ApiConstants.editMemberMobileNoUrl, userId, formBody, "editMobileNo", ChangeMobileNo.this);
    }

    @Override
    public void onResponse(final String response, String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }
            }
        });

        // Matched as text before JSON parsing, because a 404 page is not JSON.
        if (response.contains("404 Not Found")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = getResources().getString(R.string.title404);
                    String messageText = getResources().getString(R.string.error_message404);
                    new MessageDialog(ChangeMobileNo.this, title, messageText).show();
                }
            });
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            int statusCode = jsonObject.getInt("statusCode");
            final String messageText = jsonObject.optString("message");
            // The new number is saved before the toast and finish, and only on status 0, so a
            // rejected number never replaces the stored one.
            if (statusCode == 0) {
                ((AppController) getApplicationContext()).saveMobileNo(newMobileNo);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChangeMobileNo.this, messageText, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MessageDialog(ChangeMobileNo.this, "Alert!", messageText).show();
                    }
                });
            }
        } catch (JSONException e) {
            // A body that is not JSON or has no statusCode is only logged. The dialog is already
            // closed and the screen stays open.
            e.printStackTrace();
        }
    }

    /**
     * Closes the dialog and shows the error text as a toast; nothing is saved.
     */
    @Override
    public void onError(final String message, String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }
                Toast.makeText(ChangeMobileNo.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnChangeMobileNo:
                changeMobileNo();
                break;
            default:
                break;
        }
    }
}
