package com.nortedor.nortedor_prod.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.nortedor.nortedor_prod.R;

/**
 * A spinner that blocks the screen while a request runs. One instance may be shown, dismissed and
 * shown again; the dismiss methods all do the same thing and are safe to call when not showing.
 */
public class LoadingDialog extends Dialog {

    private Context context;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        // A finishing activity has no window to show the dialog in.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        if (isShowing()) return;
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the dialog ready to be shown again.
     */
    public void reset() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void resetLoader() {
        reset();
    }

    public void dismissDialog() {
        if (isShowing()) {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismissLoading() {
        dismissDialog();
    }

    public void dismissLoader() {
        dismissDialog();
    }

    public void hideLoading() {
        dismissDialog();
    }
}
