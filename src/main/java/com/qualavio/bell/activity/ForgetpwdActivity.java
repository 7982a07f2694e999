/*
 * Resets a forgotten password in two steps, each a JSON post. The code button asks the server to
 * send an SMS code to a validated phone number. The confirm button sends the phone, that code and
 * an MD5 hash of the new password to the reset endpoint. A successful code request starts
 * SmsCodeTimer, a 60-second countdown that relabels the code button each second and re-enables it
 * at the end; onDestroy cancels it. A successful reset opens LoginSynthesizeActivity and closes
 * this screen.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.jaeger.library.StatusBarUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 忘记密码
 */
@ContentView(R.layout.activity_forgetpwd)
public class ForgetpwdActivity extends BaseActivity {

    @ViewInject(R.id.et_login_name)
    private EditText phoneEdit;         //手机号码
    @ViewInject(R.id.tv_sms_code)
    private TextView smsCodeText;       //获取验证码
    @ViewInject(R.id.et_login_code)
    private EditText smsCodeEdit;       //验证码
    @ViewInject(R.id.et_new_pwd)
    private EditText newPwdEdit;        //新密码

    /**
     * loadingDialog belongs to the SMS code request and resetDialog to the reset request, so each
     * onFinished dismisses only its own dialog.
     */
    private Dialog loadingDialog;       //加载提示框
    private Dialog resetDialog;         //加载提示框
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitle("忘记密码");
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps onTick and onFinish from touching the code button after the
        // activity is gone; the null check covers the case where no code request ever succeeded.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /*获取验证码*/
    @Event(R.id.tv_sms_code)
    private void tv_sms_codeClick(View view) {
        String phone = phoneEdit.getText().toString();
        if (!RegexUtils.isMobileExact(phone)) {
            ToastUtils.showShort("请输入正确的手机号");
            return;
        }
        // The button is disabled before the request so repeated taps cannot start parallel code
        // requests; onSuccess (in its finally block) and onError enable it again.
        smsCodeText.setClickable(false);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobilePhone", phone);
            // codeType is sent as the fixed string "3".
            jsonObject.put("codeType", "3");
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
        }

        RequestParams params = new RequestParams("https://server.example/api/rest/user/getSmsCode");
        params.setAsJsonContent(true);
        params.setBodyContent(jsonObject.toString());
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, true);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject1 = new JSONObject(result);
                    Log.i("getCodeResponseInfo:", jsonObject1.toString());
                    String code = JsonUtils.getStringOrEmpty(jsonObject1, "status");
                    String msg = JsonUtils.getStringOrEmpty(jsonObject1, "message");
                    if ("2000".equals(code)) {
                        //1分钟发送验证码
                        countDownTimer = new SmsCodeTimer(60 * 1000, 1000);
                        // Counts down 60,000 ms in 1,000 ms ticks, and is started only after
                        // status "2000".
                        countDownTimer.start();
                        ToastUtils.showShort(msg);
                    }else {
                        ToastUtils.showShort("短信验证码发送失败"+msg);
                    }
                } catch (Exception e) {
                    // Catches any exception, including a failed JSON parse, and shows a single
                    // generic busy message.
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                } finally {
                    // On success this runs after the timer has started, and the timer's onTick
                    // disables the button again on each tick.
                    smsCodeText.setClickable(true);
                }


            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback) {
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                } else {
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
                smsCodeText.setClickable(true);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(loadingDialog);
            }
        });

    }
    /**
     * Holds the current countdown so onDestroy can cancel it; it stays null until a code request
     * succeeds.
     */
    SmsCodeTimer countDownTimer;

    /**
     * An inner class so its callbacks can reach smsCodeText directly.
     */
    class SmsCodeTimer extends CountDownTimer {

        public SmsCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the label changes to the retry text and the button accepts
            // taps again.
            smsCodeText.setText("重新获取");
            smsCodeText.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            smsCodeText.setClickable(false);
            // Integer division drops the remainder, so 59,400 ms left shows 59 and 999 ms left
            // shows 0.
            smsCodeText.setText(millisUntilFinished / 1000 + "s重新获取");
        }
    }

    @Event(R.id.btn_sure)
    private void btn_sureClick(View view) {
        String phone = phoneEdit.getText().toString();
        if (!RegexUtils.isMobileExact(phone)) {
            ToastUtils.showShort("请输入正确的手机号");
            return;
        }
        String smsCode = smsCodeEdit.getText().toString();
        // The code must be non-blank and at most 6 characters long; shorter codes also pass this
        // check.
        if (StringUtils.isTrimEmpty(smsCode) || smsCode.length() > 6) {
            ToastUtils.showShort("请输入正确的短信验证码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString();
        // The password must be non-blank and 6 to 15 characters long, so "abcde" fails, "abcdef"
        // passes and 16 characters fail; the length counts the raw text, spaces included.
        if (StringUtils.isTrimEmpty(newPwd) || newPwd.length() < 6 || newPwd.length() > 15) {
            ToastUtils.showShort("请输入6至15位的密码");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobilePhone", phone);
            jsonObject.put("smsCode", smsCode);
            // Only the MD5 digest is sent, as 32 hex digits; EncryptUtils returns upper-case hex,
            // which is lowered here.
            jsonObject.put("newPwd", EncryptUtils.encryptMD5ToString(newPwd).toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
        }
        RequestParams params = new RequestParams("https://server.example/api/rest/user/resetPwdBySmsCode");
        params.setAsJsonContent(true);
        params.setBodyContent(jsonObject.toString());
        // Unlike the code request's dialog, this one is shown with its last flag set to false.
        resetDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject1 = new JSONObject(result);
                    Log.i("ResponseInfo:", jsonObject1.toString());
                    String code = JsonUtils.getStringOrEmpty(jsonObject1, "status");
                    String msg = JsonUtils.getStringOrEmpty(jsonObject1, "message");
                    // Status "2000" sends the user to the login screen; any other status shows the
                    // failure prefix followed by the server's message.
                    if ("2000".equals(code)) {
                        ToastUtils.showShort("重置密码成功");
                        Intent intent = new Intent(ForgetpwdActivity.this, LoginSynthesizeActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        ToastUtils.showShort("重置密码失败："+msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback) {
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                } else {
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancellation, so the reset dialog is always
                // dismissed.
                DialogUtils.dismissDialog(resetDialog);
            }
        });
    }
}
