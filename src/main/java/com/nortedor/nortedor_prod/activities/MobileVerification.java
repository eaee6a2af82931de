/*
 * Checks a one-time code sent to a mobile number, then signs the user in and opens MainActivity.
 * The expected code arrives as an intent extra and is replaced by the server's value after each
 * resend. An SMS listener can fill it into the input automatically. A 60-second countdown, driven
 * both by a CountDownTimer and by a Handler loop that repeats every second, keeps the resend
 * button disabled until the window runs out. Network results come back through onResponse, tagged
 * "sentSMS" or "signIn".
 */
package com.nortedor.nortedor_prod.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.broadcast_receiver.SMSBroadcastReceiver;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.OtpListener;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.UserInfo;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.AppController;
import com.nortedor.nortedor_prod.utilities.JsonParser;
import com.nortedor.nortedor_prod.utilities.NetworkChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileVerification extends AppCompatActivity implements View.OnClickListener, ResponseListener, OtpListener {
    /**
     * otp is the code the input is compared against, and it is replaced after each successful
     * resend. mobileNo and fcmToken are passed along to the sign-in request and back to
     * ConfirmationActivity.
     */
    String mobileNo, otp, fcmToken;
    protected TextView confirmText;
    protected TextView phoneText;
    protected EditText otpInput;
    private LoadingDialog progressDialog;
    /**
     * Starts at 1 and is checked with <= 3, so three resends are allowed. A fourth tap shows the
     * contact-admin dialog.
     */
    int resendCount = 1;
    /**
     * Wall-clock moment when the current resend wait ends. updateCountdown derives the remaining
     * seconds from it.
     */
    long expiryTimeMillis;
    protected ImageView resendImage;
    private OtpCountDownTimer countDownTimer;
    /**
     * Runs tickRunnable every second. It is created in onCreate before startCountdown, which
     * touches it through cancelCountdown.
     */
    private Handler handler;
    protected TextView timerText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verification1);
        // Registered before anything else, so that an SMS arriving while the screen is set up
        // reaches onOtpReceived.
        SMSBroadcastReceiver.setListener(this);
        initViews();
        final Intent thisIntent = getIntent();
        if (thisIntent.hasExtra("mobileNo")) {
            mobileNo = thisIntent.getStringExtra("mobileNo");
        }
        if (thisIntent.hasExtra("otp")) {
            otp = thisIntent.getStringExtra("otp");
        }
        if (thisIntent.hasExtra("FCMToken")) {
            fcmToken = thisIntent.getStringExtra("FCMToken");
        }
        confirmText.setText(getResources().getString(R.string.waitingOtpText) + mobileNo);
        handler = new Handler();
        // Sets the first resend wait to 60 seconds from now, matching the 60-second timer that
        // startCountdown creates.
        expiryTimeMillis = System.currentTimeMillis() + 1000 * 60;
        startCountdown();
    }


    /**
     * Exact string match against the expected code. If otp was never set, equals(null) returns
     * false, so every entry is rejected.
     */
    private boolean isOtpValid(String enteredOtp) {
        if (enteredOtp.equals(otp)) {
            return true;
        } else
            return false;
    }

    /**
     * Asks the server to send a new code to mobileNo with a GET request. The new code is read from
     * the "sentSMS" response in onResponse. When offline, only an alert is shown and nothing is
     * sent.
     */
    private void sendOtp() {
        boolean isConnected = new NetworkChecker(this).isNetworkAvailable();
        if (isConnected) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
            } else {
                progressDialog.reset();
            }
            progressDialog.setCancelable(false);
            progressDialog.show();
            Request sendOtpRequest = new Request.Builder()
                    .url(ApiConstants.sendOtpUrl)
                    .header("User-Agent", "OkHttp Headers.java")
                    .header("mobileno", mobileNo)
                    .get()
                    .build();
            new ApiClient().sendRequest(sendOtpRequest, this, "sentSMS");

        } else {
            String noNetworkMessage = getResources().getString(R.string.noInternetConnectionMessage);
            MessageDialog dialog = new MessageDialog(MobileVerification.this, "Alert!", noNetworkMessage);
            dialog.show();
        }
    }

    private void initViews() {
        confirmText = (TextView) findViewById(R.id.tvConfirmText);
        phoneText = (TextView) findViewById(R.id.tvPhoneNo);
        otpInput = (EditText) findViewById(R.id.edtOtpText);
        timerText = (TextView) findViewById(R.id.tvTimeCount);
        findViewById(R.id.ivClose).setOnClickListener(this);
        resendImage = (ImageView) findViewById(R.id.ivResendOtp);
        resendImage.setOnClickListener(this);
        findViewById(R.id.llDone).setOnClickListener(this);
    }

    /**
     * Hides the soft keyboard using the OTP field's window token. It does nothing if the field was
     * never found.
     */
    private void hideKeyboard() {
        if (otpInput != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(otpInput.getWindowToken(), 0);
        }
    }

    /**
     * Cancels any running timer and Handler loop first, so repeated calls never leave two tick
     * loops running. It then starts both and shows the first value at once rather than a second
     * later.
     */
    private void startCountdown() {
        cancelCountdown();
        countDownTimer = new OtpCountDownTimer(60 * 1000, 1000);
        countDownTimer.start();
        tickRunnable.run();
    }

    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                MobileVerification.this.updateCountdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Re-posts itself every second, independently of the CountDownTimer, until
            // cancelCountdown removes it.
            handler.postDelayed(tickRunnable, 1000);
        }
    };

    private void updateCountdown() {
        String timerValue = "";
        long now = System.currentTimeMillis();
        // The difference is cast to int before dividing by 1000. With 45,300 ms left this gives
        // 45; with 900 ms left it gives 0.
        int secondsLeft = (int) (expiryTimeMillis - now) / 1000;
        // seconds left before another OTP may be requested
        int secs = secondsLeft % 60;
        boolean isClickable = false;
        if (secs > 0) {
            // Single-digit values are zero-padded. For example, 7 seconds left shows "Resend OTP
            // after 07".
            timerValue += "" + (secs <= 9 ? "0" + secs : secs);
            timerText.setText("Resend OTP after " + timerValue);
            timerText.setVisibility(View.VISIBLE);
        } else {
            timerText.setText("0 Resend OTP");
            timerText.setVisibility(View.GONE);
            // When no seconds remain, the timer text is hidden and the resend image becomes
            // tappable.
            isClickable = true;
        }
        resendImage.setClickable(isClickable);
    }

    /**
     * Stops both drivers of the countdown. countDownTimer is nulled, so a later call skips the
     * cancel.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Fills the input only when the received SMS text contains the expected code, and it writes
     * the expected code itself rather than the whole message.
     */
    @Override
    public void onOtpReceived(String otp) {
        if (otp.contains(this.otp)) {
            otpInput.setText(this.otp);
        }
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

        if (response.contains("404 Not Found")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String title = MobileVerification.this.getResources().getString(R.string.title404);
                    String messageText = MobileVerification.this.getResources().getString(R.string.error_message404);
                    MessageDialog dialog = new MessageDialog(MobileVerification.this, title, messageText);
                    dialog.show();
                }
            });
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int statusCode = jsonObject.getInt("statusCode");
                String messageText = jsonObject.getString("message");
                if (statusCode == 0) {
                    // On a successful sign-in, the verified flag and the mobile number are saved
                    // in AppController first. Then the UI thread sets currentUser before
                    // MainActivity starts, so the next screen already has the user.
                    if (tag.equals("signIn")) {
                        final UserInfo userInfo = new JsonParser().parseUserInfo(response);
                        ((AppController) getApplicationContext()).saveVerified(true);
                        ((AppController) getApplicationContext()).saveMobileNo(mobileNo);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                ApiConstants.currentUser = userInfo;
                                startActivity(mainIntent);
                                finish();
                                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                            }
                        });
                    } else if (tag.equals("sentSMS")) {
                        // A successful resend replaces the expected code, so codes from earlier
                        // sends no longer pass isOtpValid.
                        this.otp = jsonObject.getString("otp");
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog messageDialog = new MessageDialog(MobileVerification.this, "Alert!", messageText);
                            messageDialog.show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(final String message, String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismissDialog();
                }
                Toast.makeText(MobileVerification.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivClose:
                // Returns to ConfirmationActivity and passes back the current code, number and
                // token, so that screen can reopen this one with the same data.
                Intent confirmationIntent = new Intent(this, ConfirmationActivity.class);
                confirmationIntent.putExtra("otp", otp);
                confirmationIntent.putExtra("mobileNo", mobileNo);
                confirmationIntent.putExtra("FCMToken", fcmToken);
                startActivity(confirmationIntent);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case (R.id.ivResendOtp):
                // Each allowed resend hides the keyboard, resets the 60-second window and disables
                // the button right away. startCountdown then keeps it disabled until the new
                // window runs out.
                if (resendCount <= 3) {
                    sendOtp();
                    resendCount += 1;
                    hideKeyboard();
                    expiryTimeMillis = System.currentTimeMillis() + 1000 * 60;
                    resendImage.setClickable(false);
                    startCountdown();
                } else {
                    MessageDialog dialog = new MessageDialog(MobileVerification.this, "Sorry!", "Contact your admin for mobile number verification");
                    dialog.show();
                }
                break;
            case R.id.llDone:
                // Sign-in is requested only after a non-empty entry matches the expected code
                // locally. Otherwise an alert is shown.
                if ((otpInput.getText().length() > 0) && isOtpValid(otpInput.getText().toString())) {
                    hideKeyboard();
                    verifyOtp();
                } else {
                    MessageDialog dialog = new MessageDialog(MobileVerification.this, "Alert!", "Please enter valid OTP");
                    dialog.show();
                }
                break;
        }
    }

    /**
     * Shows the blocking progress dialog and sends the number and FCM token to the sign-in
     * endpoint. The reply arrives in onResponse under the "signIn" tag. When offline, only an
     * alert is shown.
     */
    private void verifyOtp() {
        boolean isConnected = new NetworkChecker(this).isNetworkAvailable();
        if (isConnected) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
            } else {
                progressDialog.reset();
            }
            progressDialog.setCancelable(false);
            progressDialog.show();
            new ApiClient().signIn(ApiConstants.signInUrl, mobileNo, fcmToken, this, "signIn");
        } else {
            String noNetworkMessage = getResources().getString(R.string.noInternetConnectionMessage);
            MessageDialog dialog = new MessageDialog(MobileVerification.this, "Alert!", noNetworkMessage);
            dialog.show();
        }
    }

    /**
     * Timer for the 60-second resend window. Each tick refreshes the countdown display.
     */
    public class OtpCountDownTimer extends CountDownTimer {
        private OtpCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        /**
         * When the time runs out, the timer and the Handler loop are both stopped. Errors from the
         * cancel calls are only printed.
         */
        @Override
        public void onFinish() {
            try {
                countDownTimer.cancel();
                cancelCountdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateCountdown();
        }
    }
}
