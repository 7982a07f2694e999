/*
 * Shows a consent dialog with no title. Its body text comes from the login_desc string and carries
 * three colored, tappable ranges, each of which opens WebCommonActivity with a different type
 * extra. onCreateView inflates the layout, clears the window background and calls initViews, which
 * builds that text and wires the buttons. Confirm and cancel each notify the listener, if it is
 * set, and then dismiss the dialog.
 */
package com.qualavio.bell.view;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.qualavio.bell.R;
import com.qualavio.bell.activity.WebCommonActivity;

public class PolicyConfirmDialog extends DialogFragment {

    private View rootView;
    private TextView contentView;
    private PolicyConfirmListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature has to be requested before the dialog's content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.policy_confirm_dialog, container);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        initViews();
        return rootView;
    }

    private void initViews() {
        TextView sureView = (TextView) rootView.findViewById(R.id.tv_sure);
        TextView cancelView = (TextView) rootView.findViewById(R.id.tv_cancel);
        contentView = (TextView) rootView.findViewById(R.id.tv_dialog_make_sure_content);
        setupSpannableContent();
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
     * The offsets 62–68, 69–77 and 78–86 are fixed positions in login_desc. The string must
     * therefore be at least 86 characters long, or setSpan throws IndexOutOfBoundsException, and
     * any change to its wording must move these numbers with it. Each range gets one ClickableSpan
     * and one ForegroundColorSpan with the same bounds.
     */
    private void setupSpannableContent() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getResources().getString(R.string.login_desc));
        // End offsets are exclusive, so 62 to 68 covers characters 62 through 67, six in all.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // getActivity() is read at tap time, so the fragment must still be attached to an
                // activity when the range is tapped.
                startActivity(new Intent(getActivity(), WebCommonActivity.class).putExtra("type", "privacyPolicy"));
            }
        }, 62, 68, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.setText(spannableStringBuilder);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), WebCommonActivity.class).putExtra("type", "platformAgreement"));
            }
        }, 69, 77, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.setText(spannableStringBuilder);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), WebCommonActivity.class).putExtra("type", "accessontrolAgreement"));
            }
        }, 78, 86, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.setText(spannableStringBuilder);
        // The color spans reuse exactly the click ranges, so each tappable stretch is also the
        // stretch drawn in the orange_setting color.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_setting)), 62, 68, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_setting)), 69, 77, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_setting)), 78, 86, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpans, and none
        // of the three ranges would open anything.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        // This final setText shows the text with all six spans in place.
        contentView.setText(spannableStringBuilder);
        // The size is in scaled pixels, so it follows the user's font-scale setting.
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

    }


    public void setListener(PolicyConfirmListener listener) {
        this.listener = listener;
    }

    public interface PolicyConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
