/*
 * Shows a title and a message with a single OK button that closes the dialog. Callers create a new
 * one for each message and call show themselves.
 */
package com.nortedor.nortedor_prod.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.nortedor.nortedor_prod.R;

/**
 * A title, a message and an OK button that closes it.
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context, String title, String message) {
        super(context, R.style.DialogTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);

        TextView titleView = (TextView) findViewById(R.id.tvMessageDialogTitle);
        TextView messageView = (TextView) findViewById(R.id.tvMessageDialogText);
        Button okButton = (Button) findViewById(R.id.btnMessageDialogOk);

        titleView.setText(title);
        messageView.setText(message);

        // OK only closes the dialog and reports nothing back; a back press or an outside touch
        // also closes it, since the dialog keeps the default cancel behaviour.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
