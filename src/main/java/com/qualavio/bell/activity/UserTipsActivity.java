/*
 * Shows a fixed help screen of three formatted paragraphs: house verification by owners, the
 * permanent and temporary visitor passwords, and visitor voice calls to the app. The back button
 * closes it.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavio.bell.R;
import com.qualavio.bell.app.ActivityStack;
import com.jaeger.library.StatusBarUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_user_tips)
public class UserTipsActivity extends Activity {

    @ViewInject(R.id.tv_pwd_desc)
    private TextView tvPwdDesc;
    @ViewInject(R.id.tv_voice_desc)
    private TextView tvVoiceDesc;
    @ViewInject(R.id.tv_house_desc)
    private TextView tvHouseDesc;
    @ViewInject(R.id.ll_bg)
    LinearLayout llBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The @ViewInject fields stay null until this runs, so injection must come before the
        // status bar call and the setText calls below.
        x.view().inject(this);
        // Registers the screen with the app-wide ActivityStack.
        ActivityStack.getInstance().addActivity(UserTipsActivity.this);
        StatusBarUtil.setTranslucentForImageView(UserTipsActivity.this, 0, llBg);
        // Html.fromHtml turns the <b> tags in these texts into bold spans.
        tvPwdDesc.setText(Html.fromHtml("您（<b>认证房屋</b>）之后会拥有一个属于您自己的4位（<b>常设密码</b>）。您也可以随机生成（<b>访客临时密码</b>）" +
                "并分享给你您的访客，在限定的有效期内和限定的次数内访客可以使用此密码。"));
        tvVoiceDesc.setText(Html.fromHtml("访客可以向您手机app发起语音呼叫请求您开门，您也可以在（<b>对讲开门</b>）区设置是否接收呼叫，目前，每户只能有一位用户接收呼叫噢"));
        tvHouseDesc.setText(Html.fromHtml("您作为业主首先需要在app中注册账号，并使用小铃铛认证短信中的房屋认证码来（<b>认证房屋</b>）。" +
                "您可以邀请其他手机注册用户成为您的家庭成员，成员不需要认证。"));
    }

    /**
     * Wired by xUtils as the click handler of the back button.
     */
    @Event(R.id.iv_left_btn)
    private void iv_left_btnClick(View view) {
        finish();
    }
}
