package com.qualavio.bell.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading dialog shown while a request runs.
 */
public class DialogUtils {

    /**
     * Shows a loading dialog with the message and returns it.
     */
    public static Dialog showLoadingDialog(Context context, String msg, boolean cancelable, boolean canceledOnTouchOutside) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
        return dialog;
    }

    /**
     * Closes the dialog if it is still showing; callers may call it twice, or after their screen
     * has gone.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // the window it belonged to is already gone
        }
    }
}
