/*
 * Guide screen where the user chooses how to authenticate. The owner row opens AuthHouseActivity
 * and closes this screen; the member row only shows a toast.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.app.ActivityStack;
import com.jaeger.library.StatusBarUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 认证指引页面
 */
@ContentView(R.layout.activity_auth_guide)
public class AuthGuideActivity extends Activity {

    @ViewInject(R.id.rl_owner)
    private RelativeLayout ownerLayout;
    @ViewInject(R.id.rl_member)
    private RelativeLayout memberLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        ActivityStack.getInstance().addActivity(this);
    }

    @Event(R.id.iv_back)
    private void iv_backClick(View v) {
        finish();
    }

    @Event(R.id.rl_owner)
    private void rl_ownerClick(View v) {
        startActivity(new Intent(this, AuthHouseActivity.class));
        // Because this screen finishes right after the start, Back from AuthHouseActivity skips
        // the guide.
        finish();
    }

    @Event(R.id.rl_member)
    private void rl_memberClick(View v) {
        // Members cannot authenticate themselves here; the toast tells them to ask a user already
        // bound to the house for an invitation.
        ToastUtils.showShort("如果您想绑定至房屋中的成员，请联系已绑定房屋的用户向您发起邀请。");
    }
}
