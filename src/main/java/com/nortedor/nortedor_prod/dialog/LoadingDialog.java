/*
 * A transparent, non-cancellable dialog that shows the loading layout. Callers create one on first
 * use, call reset before each later show, and close it with dismissDialog on the UI thread.
 */
package com.nortedor.nortedor_prod.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.nortedor.nortedor_prod.R;

/**
 * A spinner that blocks the screen while a request runs. One instance may be shown, dismissed and
 * shown again.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside touches are both blocked, so only dismissDialog closes it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Gets the dialog ready to be shown again.
     */
    public void reset() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void dismissDialog() {
        dismiss();
    }
}
