/*
 * Shows a dialog fragment with no title, a message and two buttons, confirm and cancel. Set the
 * message and the listener before the view is created. onCreateView inflates the layout, makes the
 * window background transparent and calls bindViews, which writes the message into the layout and
 * wires both buttons. Either button first tells the listener, if one is set, and then dismisses
 * the dialog.
 */
package com.qualavio.bell.view;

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

public class ConfirmDialog extends DialogFragment {

    private View rootView;
    private TextView messageView;
    private String message = "您确认执行此操作吗？";
    private ConfirmListener listener;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog's content is set, so this call
        // comes first.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.custom_alert_dialog, container);
        // Clears the window's default frame, so only the inflated layout's own background is
        // drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        bindViews();


        return rootView;

    }

    private void bindViews() {
        TextView sureView = (TextView) rootView.findViewById(R.id.tv_sure);
        TextView cancelView = (TextView) rootView.findViewById(R.id.tv_cancel);
        messageView = (TextView) rootView.findViewById(R.id.tv_dialog_make_sure_content);
        messageView.setText(message);

        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });

    }

    /**
     * The message is read only in bindViews, so calling this after the view exists does not change
     * the text already shown.
     */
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
