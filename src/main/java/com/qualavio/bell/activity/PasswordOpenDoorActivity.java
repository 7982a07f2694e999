/*
 * Menu screen for door passwords. Tapping the permanent-password row opens PermanentPwdActivity,
 * and tapping the visitor row opens VisitorPwdActivity. Each opens on top of this screen, which
 * stays on the back stack.
 */
package com.qualavio.bell.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qualavio.bell.R;
import com.jaeger.library.StatusBarUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

/**
 * 密码开门界面
 */
@ContentView(R.layout.activity_password_open_door)
public class PasswordOpenDoorActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection sets the layout named by @ContentView and attaches the @Event methods as click
        // listeners. Without this call the rows do nothing.
        x.view().inject(this);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitleText("密码设置");

    }

    @Event(value = R.id.ll_permanent, type = View.OnClickListener.class)
    private void ll_permanentClick(View view){
        startActivity(new Intent(this, PermanentPwdActivity.class));
    }

    @Event(value = R.id.ll_visitor, type = View.OnClickListener.class)
    private void ll_visitorClick(View view){
        startActivity(new Intent(this, VisitorPwdActivity.class));
    }

    @Event(value = R.id.ll_coercion, type = View.OnClickListener.class)
    private void ll_coercionClick(View view){

    }
}
