/*
 * Resets the logged-in user's password with an SMS code sent to the phone number stored on the
 * account. onCreate reads that number from App's login user and shows it in the hint text. The
 * code tap posts codeType "3" behind a loading dialog and starts a 60-second SmsCodeTimer once the
 * server accepts. The confirm tap checks the code, the new password and its confirmation, then
 * posts the phone, the code and an MD5 hash of the new password. On success it opens
 * LoginSynthesizeActivity and finishes. Each request has its own dialog field, dismissed in that
 * request's onFinished, and onDestroy cancels any running countdown.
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
import com.qualavio.bell.R;
import com.qualavio.bell.app.App;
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
 * desc   : 验证码重置密码
 */
@ContentView(R.layout.activity_reset_pwd_by_sms_code)
public class ResetPwdBySmsCodeActivity extends BaseActivity {

    @ViewInject(R.id.tv_sms_code)
    private TextView smsCodeText;
    @ViewInject(R.id.et_smsCode)
    private EditText smsCodeEdit;
    @ViewInject(R.id.et_newpwd)
    private EditText newPwdEdit;
    @ViewInject(R.id.et_newpwd2)
    private EditText newPwdConfirmEdit; //确认新密码
    @ViewInject(R.id.tv_phone)
    private TextView phoneText;

    /**
     * Null until the server first accepts a code request; onDestroy checks for null before
     * cancelling.
     */
    SmsCodeTimer countDownTimer;

    /**
     * Kept apart from resetDialog so each request's onFinished dismisses only its own dialog.
     */
    private Dialog sendCodeDialog;
    private Dialog resetDialog;

    /**
     * Filled in onCreate from the logged-in user; both requests read it rather than any user
     * input.
     */
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitleText("重置密码");
        // The number comes from the stored login user, so this screen has no phone field to check.
        phone = App.instance.getLoginUser().getMobilePhone();
        if (StringUtils.isTrimEmpty(phone)) {
            ToastUtils.showShort("缺少用户信息，请重新登录");
            finish();
        }
        // The %s is replaced by the stored number so the user can see where the code will be sent.
        phoneText.setText(String.format("*系统将向绑定的手机号%s发送验证码", phone));
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Event(R.id.tv_sms_code)
    private void tv_sms_codeClick(View view) {
        // Locked so the request cannot be sent twice in parallel; unlocked in the finally block or
        // in onError.
        smsCodeText.setClickable(false);

        JSONObject json = new JSONObject();
        try {
            json.put("mobilePhone", phone);
            // This screen sends codeType "3", where registration sends "1".
            json.put("codeType", "3");
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
        }


        RequestParams params = new RequestParams("https://api.example/service/rest/user/getSmsCode");
        params.setAsJsonContent(true);
        params.setBodyContent(json.toString());

        // The dialog is opened only after the body is built and is closed in this request's
        // onFinished.
        sendCodeDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, true);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(jsonObject, "status");
                    String message = JsonUtils.getStringOrEmpty(jsonObject, "message");
                    // As in the other screens, only the status string "2000" starts the countdown.
                    if ("2000".equals(status)) {
                        countDownTimer = new SmsCodeTimer(60000, 1000);
                        countDownTimer.start();//倒计时开始
                        ToastUtils.showShort(message);
                    } else {
                        ToastUtils.showShort("短信验证码发送失败" + message);
                    }
                } catch (Exception e) {//未拿到服务器正确返回数据
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                } finally {
                    // Lets the user try again after a failure; once the timer runs, each onTick
                    // locks the label again.
                    smsCodeText.setClickable(true);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                //HTTP请求错误无网络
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
                DialogUtils.dismissDialog(sendCodeDialog);
            }
        });
    }

    @Event(R.id.btn_sure)
    private void btn_sureClick(View view) {
        String code = smsCodeEdit.getText().toString();
        // Same code rule as registration: non-blank and at most 6 characters.
        if (StringUtils.isTrimEmpty(code) || code.length() > 6) {
            ToastUtils.showShort("请输入正确的短信验证码");
        } else {
            String newPwd = newPwdEdit.getText().toString();
            // Only a minimum of 6 characters; there is no upper limit on this screen.
            if (StringUtils.isTrimEmpty(newPwd) || newPwd.length() < 6) {
                ToastUtils.showShort("请输入6位以上新密码");
            } else {
                String newPwd2 = newPwdConfirmEdit.getText().toString();
                // Both entries must match exactly before anything is hashed or sent.
                if (!newPwd.equals(newPwd2)) {
                    ToastUtils.showShort("两次密码输入不一致，请重新输入");
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("mobilePhone", phone);
                        json.put("smsCode", code);
                        // The hash is sent under the key "newPwd", while the
                        // change-by-old-password screen uses "newPassword"; each key goes with its
                        // own endpoint.
                        json.put("newPwd", EncryptUtils.encryptMD5ToString(newPwd).toLowerCase());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
                    }
                    RequestParams params = new RequestParams("https://api.example/service/rest/user/resetPwdBySmsCode");
                    params.setAsJsonContent(true);
                    params.setBodyContent(json.toString());

                    resetDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);

                    x.http().post(params, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                Log.i("ResponseInfo:", jsonObject.toString());
                                String status = JsonUtils.getStringOrEmpty(jsonObject, "status");
                                String message = JsonUtils.getStringOrEmpty(jsonObject, "message");
                                // On success the user is sent to the login screen, and finish
                                // keeps Back from returning to this form.
                                if ("2000".equals(status)) {
                                    ToastUtils.showShort("重置密码成功");
                                    startActivity(new Intent(ResetPwdBySmsCodeActivity.this, LoginSynthesizeActivity.class));
                                    finish();
                                } else {
                                    ToastUtils.showShort("重置密码失败：" + message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.showShort("服务器返回数据格式异常");
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            //网络请求异常，多数为请求地址错误、无网络或后台出错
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
                            // Runs after success, error or cancel, so resetDialog is closed on
                            // every path.
                            DialogUtils.dismissDialog(resetDialog);
                        }
                    });
                }
            }
        }
    }

    @Event(R.id.iv_back)
    private void iv_backClick(View view) {
        finish();
    }

    /**
     * 倒计时计时器
     */
    class SmsCodeTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public SmsCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The countdown is over, so the label offers another code and accepts taps again.
            smsCodeText.setText("重新获取");
            smsCodeText.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            smsCodeText.setClickable(false);
            // For example, 30999 ms left gives 30999 / 1000 = 30, and the label reads "30s重新获取".
            smsCodeText.setText(millisUntilFinished / 1000 + "s重新获取");
        }
    }

}
