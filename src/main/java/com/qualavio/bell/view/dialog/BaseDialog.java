/*
 * Each constructor calls initWindow right after super, so every instance loses its title feature
 * and gets a transparent background before any content is set.
 */
package com.qualavio.bell.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * Dialog without a title bar and with a transparent window, for dialogs that bring their own card
 * layout.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        initWindow();
    }

    public BaseDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initWindow();
    }

    public BaseDialog(Context context) {
        super(context);
        initWindow();
    }

    public BaseDialog(Context context, float dimAmount, int gravity) {
        super(context);
        initWindow();
        // This form also sets how dark the screen behind the dialog gets, from 0 for none to 1 for
        // opaque, and where the window sits.
        getWindow().setDimAmount(dimAmount);
        getWindow().setGravity(gravity);
    }

    private void initWindow() {
        // requestWindowFeature only works before content is added, which is why this runs in the
        // constructors and not later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
