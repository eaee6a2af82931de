/*
 * Shows a title and a message with No always present and Yes only for one type. The press is
 * reported to an ApiCallback together with the caller's tag, so one callback can tell several
 * questions apart.
 */
package com.nortedor.nortedor_prod.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.listener.ApiCallback;

/**
 * Asks a yes/no question. The answer goes back as onConfirmed("yes" or "no", tag). The Yes button
 * is shown only for the type "showYesButton".
 */
public class ConfirmationDialog extends Dialog {

    public ConfirmationDialog(Activity activity, String type, final String tag, String title, String message, final ApiCallback callback) {
        super(activity, R.style.DialogTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirmation);

        TextView titleView = (TextView) findViewById(R.id.tvConfirmationTitle);
        TextView messageView = (TextView) findViewById(R.id.tvConfirmationMessage);
        Button yesButton = (Button) findViewById(R.id.btnConfirmationYes);
        Button noButton = (Button) findViewById(R.id.btnConfirmationNo);

        titleView.setText(title);
        messageView.setText(message);

        // Any other type, including null, hides Yes and leaves No as the only answer.
        if ("showYesButton".equals(type)) {
            yesButton.setVisibility(View.VISIBLE);
        } else {
            yesButton.setVisibility(View.GONE);
        }

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes first and then reports, so the callback always runs with this dialog
                // already dismissed.
                dismiss();
                callback.onConfirmed("yes", tag);
            }
        });

        // No reports "no". A back press or a touch outside closes the dialog without any callback,
        // because no cancel listener is set.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onConfirmed("no", tag);
            }
        });
    }
}
