/*
 * Carries the mobile number, the OTP and the FCM token from the intent on to the next screen as
 * extras, and shows the number so it can be checked. Sending goes through ApiClient with the tag
 * "sentSMS". onResponse moves on only for that tag with statusCode 0; any other status shows the
 * server's message and stays here. Both ways out start the next screen and then finish this
 * activity, so Back does not return to it.
 */
package com.nortedor.nortedor_prod.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.utilities.ApiConstants;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;

/**
 * Shows the entered mobile number before the OTP is sent. Edit returns to Login with the number
 * and the OTP already made; OK has the server send the OTP and opens MobileVerification.
 */
public class ConfirmationActivity extends AppCompatActivity implements View.OnClickListener, ResponseListener {

    /**
     * These default to empty when the extra is absent. fcmToken instead stays null and is passed
     * on as null.
     */
    String mobileNo = "";
    String otp = "";
    String fcmToken;

    protected TextView mobileNoText;
    protected TextView editButton;
    protected TextView okButton;

    /**
     * Made on the first send and reset on later sends; it is not cancellable, so only a response
     * or an error closes it.
     */
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);

        Intent thisIntent = getIntent();
        if (thisIntent.hasExtra("otp")) {
            otp = thisIntent.getStringExtra("otp");
        }
        if (thisIntent.hasExtra("mobileNo")) {
            mobileNo = thisIntent.getStringExtra("mobileNo");
        }
        if (thisIntent.hasExtra("FCMToken")) {
            fcmToken = thisIntent.getStringExtra("FCMToken");
        }

        initViews();
        mobileNoText.setText(mobileNo);
    }

    private void initViews() {
        mobileNoText = (TextView) findViewById(R.id.tvConfirmMobileNo);
        editButton = (TextView) findViewById(R.id.tvConfirmEdit);
        okButton = (TextView) findViewById(R.id.tvConfirmOk);
        editButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    /**
     * Sends the number and the same OTP back to Login rather than dropping them, then finishes so
     * this screen leaves the back stack.
     */
    private void openLogin() {
        Intent loginIntent = new Intent(getApplicationContext(), Login.class);
        loginIntent.putExtra("mobileNo", mobileNo);
        loginIntent.putExtra("otp", otp);
        startActivity(loginIntent);
        finish();
        // Called after startActivity and finish, so the slide animation applies to this
        // transition.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void sendOtp() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        } else {
            progressDialog.reset();
        }
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The number and the OTP travel as request headers on a GET, with no body.
        Request sendOtpRequest = new Request.Builder()
                .url(ApiConstants.sendOtpUrl)
                .header("User-Agent", "OkHttp Headers.java")
                .addHeader("mobileno", mobileNo)
                .addHeader("otp", otp)
                .get()
                .build();
        // onResponse checks for the tag "sentSMS" before it opens the verification screen.
        new ApiClient().sendRequest(sendOtpRequest, this, "sentSMS");
    }

    /**
     * Passes on the same OTP that went out in the request headers, together with the number and
     * the token.
     */
    private void openVerification() {
        Intent verifyIntent = new Intent(getApplicationContext(), MobileVerification.class);
        verifyIntent.putExtra("otp", otp);
        verifyIntent.putExtra("mobileNo", mobileNo);
        verifyIntent.putExtra("FCMToken", fcmToken);
        startActivity(verifyIntent);
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onResponse(final String response, final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismissDialog();
                }
            }
        });

        // Checked as text before parsing, because a 404 page is not JSON.
        if (response.contains("404 Not Found")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = getResources().getString(R.string.title404);
                    String messageText = getResources().getString(R.string.error_message404);
                    MessageDialog dialog = new MessageDialog(ConfirmationActivity.this, title, messageText);
                    dialog.show();
                }
            });
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            int statusCode = jsonObject.getInt("statusCode");
            final String messageText = jsonObject.optString("message");
            // A success for any other tag does nothing and leaves the screen as it is.
            if (statusCode == 0) {
                if (tag.equals("sentSMS")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openVerification();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog messageDialog = new MessageDialog(ConfirmationActivity.this, "Alert!", messageText);
                        messageDialog.show();
                    }
                });
            }
        } catch (JSONException e) {
            // A body that is not JSON or has no statusCode is only logged; the dialog was already
            // closed above.
            e.printStackTrace();
        }
    }

    /**
     * Closes the dialog and shows the error as a toast, leaving the user on this screen to try
     * again.
     */
    @Override
    public void onError(final String message, String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismissDialog();
                }
                Toast.makeText(ConfirmationActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvConfirmEdit:
                openLogin();
                break;
            case R.id.tvConfirmOk:
                sendOtp();
                break;
            default:
                break;
        }
    }
}
