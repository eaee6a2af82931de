/*
 * Prompts for a user name, rejects a blank one, shows a LoadingDialog and posts the name to the
 * profile-update endpoint through ApiClient, with this dialog as the ResponseListener. The reply
 * is handled on the UI thread. Status 0 hands the saved name to the MainMenuListener and closes
 * the dialog, any other status shows the server's message, and an unparsable reply or a network
 * error shows an error while the dialog stays open.
 */
package com.nortedor.nortedor_prod.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.activities.MainActivity;
import com.nortedor.nortedor_prod.listener.MainMenuListener;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.utilities.ApiConstants;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;

/**
 * Asks the user's name when the server has none, and saves it with UpdateUserProfile.
 */
public class ConfirmDialog extends Dialog implements ResponseListener {

    private MainActivity activity;
    private MainMenuListener listener;
    private EditText nameField;
    private LoadingDialog loadingDialog;
    /**
     * Set just before the request so onResponse reports the name that was sent rather than
     * re-reading the field.
     */
    private String enteredName;

    public ConfirmDialog(MainActivity activity, MainMenuListener listener) {
        super(activity, R.style.DialogTheme);
        this.activity = activity;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm_name);

        nameField = (EditText) findViewById(R.id.etConfirmUserName);
        Button okButton = (Button) findViewById(R.id.btnConfirmNameOk);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });
    }

    private void saveName() {
        // Trimmed, so a name made only of spaces counts as empty and gets the field error instead
        // of a request.
        String name = nameField.getText().toString().trim();
        if (name.length() == 0) {
            nameField.setError(activity.getResources().getString(R.string.dialogEnterNameTitle));
            nameField.requestFocus();
            return;
        }
        enteredName = name;

        // One LoadingDialog is reused across retries; reset prepares it before it is shown again.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        } else {
            loadingDialog.reset();
        }
        loadingDialog.show();

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("userName", name);
        // The tag "updateUserName" comes back in onResponse and onError but is not checked there,
        // since this dialog sends only this one request.
        new ApiClient().postForm(ApiConstants.updateUserProfileUrl, ApiConstants.currentUser.getUserId(),
                formBody, "updateUserName", this);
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
                        listener.updateUserName(enteredName);
                        dismiss();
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
    public void onError(final String message, String tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) loadingDialog.dismissDialog();
                // The error text is shown as is and this dialog stays open, so the user can press
                // OK to send again.
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
