package com.qualavio.bell.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualavio.bell.R;
import com.qualavio.bell.app.ActivityStack;

import org.xutils.view.annotation.Event;

/**
 * Base of the screens with the common header (back arrow iv_left_btn, title tv_title).
 * Subclasses inject their content view after super.onCreate, so the header is looked up
 * when a title is set.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setHeaderTitle(String title) {
        setTitle(title);
    }

    public void setTopTitle(String title) {
        setTitle(title);
    }

    @Event(R.id.iv_left_btn)
    private void baseBackClick(View v) {
        finish();
    }
}
