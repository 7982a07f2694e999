/*
 * Dialog with a title, a selectable content text, and sure and cancel buttons, built on
 * BaseDialog. Every constructor passes its arguments to BaseDialog and then calls initView.
 * initView inflates dialog_sure_cancel, keeps the four text views and sets the layout as the
 * dialog's content. The setters and getters act directly on those views, so they work as soon as
 * the constructor returns and take effect immediately.
 */
package com.qualavio.bell.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;

public class SureCancelDialog extends BaseDialog {
    private TextView sureView, cancelView, contentView, titleView;

    public void setTitle(String title){
        titleView.setText(title);
    }
    public TextView getTitleView(){
        return titleView;
    }

    public void setContent(String content){
        contentView.setText(content);
    }
    public TextView getContentView(){
        return contentView;
    }

    public void setSureText(String s){
        sureView.setText(s);
    }
    public TextView getSureView(){
        return sureView;
    }

    public void setCancelText(String s){
        cancelView.setText(s);
    }
    public TextView getCancelView(){
        return cancelView;
    }

    /**
     * This replaces any earlier click handler. Nothing in this class dismisses the dialog on a
     * click, so the listener must do that itself if it is needed.
     */
    public void setSureListener(View.OnClickListener listener){
        sureView.setOnClickListener(listener);
    }
    public void setCancelListener(View.OnClickListener listener){
        cancelView.setOnClickListener(listener);
    }
    
    private void initView(String content) {
        // With a null parent, the layout_* attributes on the layout's root element are not
        // applied.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sure_cancel, null);
        sureView = (TextView) view.findViewById(R.id.tv_sure);
        cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        contentView = (TextView) view.findViewById(R.id.tv_content);
        contentView.setTextIsSelectable(true);
        // StringUtils.isEmpty is true for both null and an empty string. Every constructor except
        // the Activity-and-content one passes null, so those keep the layout's own text.
        if (!StringUtils.isEmpty(content)) {
            contentView.setText(content);
        }
        titleView = (TextView) view.findViewById(R.id.tv_title);
        setContentView(view);
    }

    public SureCancelDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(null);
    }

    public SureCancelDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(null);
    }

    public SureCancelDialog(Context context) {
        super(context);
        initView(null);
    }

    public SureCancelDialog(Activity activity) {
        super(activity);
        initView(null);
    }

    public SureCancelDialog(Activity activity, String content) {
        super(activity);
        initView(content);
    }

    public SureCancelDialog(Context context, float dimAmount, int gravity) {
        super(context, dimAmount, gravity);
        initView(null);
    }
}
