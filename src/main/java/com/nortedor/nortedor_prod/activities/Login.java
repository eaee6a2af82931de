/*
 * Runs the sign-in screen where a mobile number is typed, checked and handed on to
 * ConfirmationActivity together with a one-time code and a push token. A tap on the next button
 * goes through onClick, then requestOtp, which validates the number, makes a code if none is held,
 * and opens the confirmation screen. onCreate fills the number and code from the launching intent
 * when they are present, then starts the token lookup early so the token has time to arrive.
 * onResponse handles a "signIn" reply by saving the verified state and the number through
 * AppController, then opening MainActivity with the parsed UserInfo.
 */
package com.nortedor.nortedor_prod.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.UserInfo;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.AppController;
import com.nortedor.nortedor_prod.utilities.JsonParser;
import com.nortedor.nortedor_prod.utilities.RandomHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity implements View.OnClickListener, ResponseListener {
    
    protected EditText mobileNumberInput;
    protected LinearLayout nextButton;
    protected LinearLayout nextButtonContainer;
    
    String mobileNo;
    String fcmToken;
    /**
     * Starts empty so requestOtp makes a new code; onCreate may replace it with a code carried in
     * the intent, which is then reused.
     */
    String otp = "";
    
    private LoadingDialog progressDialog;
    
    private void initViews() {
        mobileNumberInput = (EditText) findViewById(R.id.edtMobileNo);
        nextButton = (LinearLayout) findViewById(R.id.llNextButton);
        // The parent container gets the hide-keyboard touch handling, so a tap anywhere around the
        // button closes the soft keyboard.
        nextButtonContainer = (LinearLayout) nextButton.getParent();
        nextButton.setOnClickListener(this);
        setupUI(nextButtonContainer);
    }
    
    /**
     * Only asks Firebase when no token is held yet. On the async branch the value returned is
     * whatever fcmToken holds now, and the field is filled later by the callback, so
     * openConfirmation sends the token only if that callback has already run.
     */
    private String getFcmToken() {
        if (fcmToken == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(fcmToken, "getInstanceId failed", task.getException());
                                    return;
                                }
                                // Stores the token both in this field, for openConfirmation, and
                                // in AppController, so it is kept beyond this activity.
                                fcmToken = task.getResult().getToken();
                                ((AppController) getApplicationContext()).saveDeviceId(fcmToken);
                            }
                        });
            } else {
                fcmToken = FirebaseInstanceId.getInstance().getToken();
                // The synchronous call can give null, so a fixed placeholder is used and the token
                // is never null on this branch.
                if (fcmToken == null) fcmToken = "fakeFCMToken";
            }
        }
        return fcmToken;
    }
    
    /**
     * Both checks run in order and the second sets or clears the error last, so its message wins.
     * Empty input has length 0, which also fails the range check, so the field shows "Between 6
     * and 10 numeric characters". "12345" (5) fails, "0712345678" (10) passes.
     */
    private boolean validateMobileNumber() {
        boolean isValid = true;
        
        String mobileNumber = mobileNumberInput.getText().toString();
        
        Drawable errorIcon = getResources().getDrawable(R.drawable.ic_action_error_red);
        // setError with a drawable needs bounds set, or the icon is not drawn.
        errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
        
        if (mobileNumber.isEmpty()) {
            mobileNumberInput.setError("Enter a valid phone number", errorIcon);
            isValid = false;
        } else {
            mobileNumberInput.setError(null);
        }
        
        if (mobileNumber.length() < 6 || mobileNumber.length() > 10) {
            mobileNumberInput.setError("Between 6 and 10 numeric characters", errorIcon);
            isValid = false;
        } else {
            mobileNumberInput.setError(null);
        }
        
        
        return isValid;
    }
    
    /**
     * Takes the window token from the focused view; with no focused view nothing is hidden, and a
     * null-pointer failure during the lookup is caught and ignored.
     */
    public void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            try {
                //Find the currently focused view, so we can grab the correct
                // window token from it.
                View view = activity.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }
            } catch (NullPointerException ne) {
            }
        }
    }
    
    @Override
    public void onResponse(String response, String requestTag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) progressDialog.dismissDialog();
            }
        });
        
        try {
            JSONObject serverResult = new JSONObject(response);
            final int statusCode = serverResult.getInt("statusCode");
            final String message = serverResult.getString("message");
            
            if (statusCode != 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog messageDialog = new MessageDialog(Login.this, "Alert!", message);
                        messageDialog.show();
                    }
                });
            } else {
                if (requestTag.equals("signIn")) {
                    // Parsed here, off the UI thread, so the Runnable only starts the activity;
                    // the same object is also placed in ApiConstants.currentUser, which
                    // MainActivity requires at start.
                    final UserInfo userInfo = new JsonParser().parseUserInfo(response);
                    
                    ((AppController) getApplicationContext()).saveVerified(true);
                    ((AppController) getApplicationContext()).saveMobileNo(mobileNumberInput.getText().toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                            mainIntent.putExtra("userInfo", userInfo);
                            ApiConstants.currentUser = userInfo;
                            
                            startActivity(mainIntent);
                            // Finishing keeps Login out of the back stack once signed in.
                            finish();
                            
                            overridePendingTransition(R.anim.left_in, R.anim.right_out);
                        }
                    });
                    
                }
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onError(final String message, final String requestTag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) progressDialog.dismissDialog();
                Toast.makeText(Login.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * A code shorter than 5 characters, including the empty default, is replaced by a new one from
     * RandomHelper; a code of 5 or more characters from the intent is kept, so returning to this
     * screen does not change the code.
     */
    public void requestOtp() {
        
        boolean isValidNumber = validateMobileNumber();
        if (!isValidNumber) {
            showVerificationFailed();
            return;
        }
        
        if (otp.length() < 5) {
            RandomHelper randomHelper = new RandomHelper();
            
            int randomOtp = randomHelper.generateOtp();
            otp = String.valueOf(randomOtp);
            
        }
        
        openConfirmation();
        
    }
    
    /**
     * Passes the code, the typed number and the current token; finishing Login means going back
     * from the confirmation screen does not land here.
     */
    public void openConfirmation() {
        Intent intent = new Intent(getApplicationContext(), ConfirmationActivity.class);
        intent.putExtra("otp", otp);
        intent.putExtra("mobileNo", mobileNumberInput.getText().toString());
        intent.putExtra("FCMToken", fcmToken);
        nextButton.setEnabled(true);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    public void showVerificationFailed(){
        Toast.makeText(getBaseContext(), "Verification failed", Toast.LENGTH_LONG).show();
        nextButton.setEnabled(true);
    }
    
    @Override
    public void onBackPressed() {
        // Sends the whole task to the background rather than finishing, so back never returns to
        // an earlier screen from here.
        moveTaskToBack(true);
    }
    
    @Override
    public void onClick(View view) {
        // Only the next button is handled; other ids fall through with no effect.
        switch (view.getId()) {
            case R.id.llNextButton:
                requestOtp();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though the number field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        setContentView(R.layout.activity_login1);
        
        initViews();
        
        if(getIntent().hasExtra("mobileNo")){
            mobileNo = getIntent().getStringExtra("mobileNo");
            mobileNumberInput.setText(mobileNo);
            // Puts the cursor after the pre-filled number so typing continues at its end.
            mobileNumberInput.setSelection(mobileNo.length());
        }
        if(getIntent().hasExtra("otp")){
            otp = getIntent().getStringExtra("otp");
        }
        
        
        
        // Called for its side effect; the result is read later through the fcmToken field.
        getFcmToken();
    }
    
    /**
     * Walks the view tree recursively from the given view; every view that is not an EditText
     * hides the keyboard on touch.
     */
    public void setupUI(View view) {
        
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            
            view.setOnTouchListener(new View.OnTouchListener() {
                
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(Login.this);
                    // Returning false leaves the touch unconsumed, so clicks and scrolling on that
                    // view still work.
                    return false;
                }
                
            });
        }
        
        //If a layout container, iterate over children e.g. a list view
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                
                View innerView = ((ViewGroup) view).getChildAt(i);
                
                setupUI(innerView);
            }
        }
    }
}
