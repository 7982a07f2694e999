/*
 * A title-less confirm/cancel dialog fragment with a transparent window background, showing one
 * message text. Callers set the message and the listener before showing it. Either button first
 * calls the matching listener method, if one is set, and then dismisses the dialog.
 */
package com.qualavio.bell.util;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.qualavio.bell.R;

/**
 * Description :自定义确定|取消Dialog,用来封装弹出框，解耦
 */

public class ConfirmDialog extends DialogFragment {

    private TextView mContent;
    /**
     * Default text used when setMessage is not called before the view is created.
     */
    private String message = "您确认执行此操作吗？";

    private View rootView;
    private ConfirmListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is added, so this comes
        // before inflating.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.custom_alert_dialog, container);
        // A transparent window lets the layout's own background and corners show instead of the
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        initViews();
        return rootView;
    }

    private void initViews() {
        TextView sureView = (TextView) rootView.findViewById(R.id.tv_sure);
        TextView cancelView = (TextView) rootView.findViewById(R.id.tv_cancel);
        mContent=(TextView) rootView.findViewById(R.id.tv_dialog_make_sure_content);
        // The message is read only here, so setMessage after the view exists does not change the
        // displayed text.
        mContent.setText(message);
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                // The dialog closes whether or not a listener is set.
                ConfirmDialog.this.dismiss();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                ConfirmDialog.this.dismiss();
            }
        });
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
