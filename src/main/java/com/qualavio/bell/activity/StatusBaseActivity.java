/*
 * Base screen that sets the status layout, registers itself with ActivityStack and paints the
 * status bar white; any subclass calling super.onCreate gets all three.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.qualavio.bell.R;
import com.qualavio.bell.app.ActivityStack;
import com.jaeger.library.StatusBarUtil;

/**
 * desc   : 白色状态栏
 */

public class StatusBaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_base);
        ActivityStack.getInstance().addActivity(this);
        StatusBarUtil.setColor(this, Color.WHITE);
    }
}
