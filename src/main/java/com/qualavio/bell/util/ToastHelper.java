/*
 * Builds Toast objects with a custom view that share one layout and differ only in the background
 * drawable, blue or red. Each call inflates toast_color_layout, sets the message text and returns
 * the toast without showing it, so the caller must call show().
 */
package com.qualavio.bell.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualavio.bell.R;
import com.qualavio.bell.adapter.ViewHolderUtils;

public class ToastHelper {

    public static Toast createBlueToast(Context context, String msg, int offsetY) {
        Toast toast = new Toast(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.toast_color_layout, null);
        LinearLayout llContent = (LinearLayout) ViewHolderUtils.findView(v, R.id.ll_content);
        llContent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ll_toast_blue_bg));

        TextView tvMessage = (TextView) ViewHolderUtils.findView(v, R.id.tv_message);
        tvMessage.setText(msg);
        // Zero or a negative offset keeps the default toast position; a positive one pins the
        // toast to the top, with offsetY passed through DensityUtil.dp2px to give the y offset.
        if (offsetY > 0) {
            toast.setGravity(Gravity.TOP, 0, DensityUtil.dp2px(offsetY, context));
        }
        toast.setView(v);
        return toast;
    }

    public static Toast createRedToast(Context context, String msg, int offsetY) {
        Toast toast = new Toast(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.toast_color_layout, null);
        LinearLayout llContent = (LinearLayout) ViewHolderUtils.findView(v, R.id.ll_content);
        llContent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ll_toast_red_bg));

        TextView tvMessage = (TextView) ViewHolderUtils.findView(v, R.id.tv_message);
        tvMessage.setText(msg);
        if (offsetY > 0) {
            // Same offset rule as the blue toast.
            toast.setGravity(Gravity.TOP, 0, DensityUtil.dp2px(offsetY, context));
        }
        toast.setView(v);
        return toast;
    }
}
