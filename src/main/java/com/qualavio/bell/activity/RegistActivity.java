/*
 * Registers a new account from a phone number, an SMS code and a password. The SMS-code tap checks
 * the phone number and locks the code label. It then posts a JSON body with codeType "1", and on a
 * success status starts a 60-second SmsCodeTimer that keeps the label locked and shows the seconds
 * left. The register tap checks all three fields in turn and sends the password only as a
 * lowercase MD5 hex string. On success it opens LoginSynthesizeActivity and closes itself. The
 * countDownTimer field links the request callback to onDestroy, which cancels any running
 * countdown.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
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
import com.qualavio.bell.app.ActivityStack;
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

@ContentView(R.layout.activity_regist)
public class RegistActivity extends Activity {

    /**
     * These views are set by x.view().inject in onCreate and are null until it runs.
     */
    @ViewInject(R.id.tv_regist_title)
    TextView titleText;
    @ViewInject(R.id.tv_sms_code)
    TextView smsCodeText;
    @ViewInject(R.id.et_phone)
    EditText phoneEdit;
    @ViewInject(R.id.et_login_code)
    EditText smsCodeEdit;
    @ViewInject(R.id.et_new_pwd)
    EditText newPwdEdit;

    /**
     * Null until the first SMS request that the server accepts; each accepted request replaces it
     * with a new timer.
     */
    SmsCodeTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run before any @ViewInject field is read; the next two lines already
        // use titleText.
        x.view().inject(this);
        ActivityStack.getInstance().addActivity(this);
        // Makes the status bar fully transparent (alpha 0) and offsets titleText so the title is
        // not drawn under it.
        StatusBarUtil.setTranslucentForImageView(this, 0, titleText);
    }

    @Override
    protected void onDestroy() {
        // No timer exists if a code was never sent, so the cancel is guarded.
        if (countDownTimer != null) {
            // Cancelling stops onTick from writing to smsCodeText after the screen is destroyed.
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Event(R.id.tv_sms_code)
    private void tv_sms_codeClick(View view) {
        String phone = phoneEdit.getText().toString();
        // A blank or badly formed number stops here with a toast, before any request is sent.
        if (!RegexUtils.isMobileExact(phone)) {
            ToastUtils.showShort("请输入正确的手机号");
        } else {
            // Locked so repeated taps cannot start parallel requests; the finally block or onError
            // unlocks it again.
            smsCodeText.setClickable(false);
            JSONObject json = new JSONObject();
            try {
                json.put("mobilePhone", phone);
                json.put("codeType", "1");
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            }
            RequestParams params = new RequestParams("https://api.example/service/rest/user/getSmsCode");
            // Sends the body below as JSON content instead of form fields.
            params.setAsJsonContent(true);
            params.setBodyContent(json.toString());
            // The callbacks below touch views and show toasts directly, which relies on xUtils
            // calling them on the main thread.
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.i("getCodeResponseInfo:", jsonObject.toString());
                        String status = JsonUtils.getStringOrEmpty(jsonObject, "status");
                        String message = JsonUtils.getStringOrEmpty(jsonObject, "message");
                        // Only the status string "2000" counts as success; any other value, such
                        // as "4001", shows the failure toast with the server's message appended.
                        if ("2000".equals(status)) {
                            // 60000 ms in total with a tick every 1000 ms gives about sixty label
                            // updates before onFinish.
                            countDownTimer = new SmsCodeTimer(60000, 1000);
                            countDownTimer.start();//倒计时开始
                            ToastUtils.showShort(message);
                        } else {
                            ToastUtils.showShort("短信验证码发送失败" + message);
                        }
                    } catch (Exception e) {//未拿到服务器正确返回数据
                        ToastUtils.showShort("服务器繁忙，请稍候再试");
                    } finally {
                        // Unlocks the label whatever the outcome so a failed send can be retried;
                        // when the timer started, the next onTick locks it again.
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
                }
            });
        }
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
            // The countdown is over, so the label offers a resend and accepts taps again.
            smsCodeText.setText("重新获取");
            smsCodeText.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            smsCodeText.setClickable(false);
            // Integer division drops the fraction, for example 59400 ms left gives 59400 / 1000 =
            // 59 and the label reads "59s重新获取".
            smsCodeText.setText(millisUntilFinished / 1000 + "s重新获取");
        }
    }

    @Event(R.id.iv_back)
    private void iv_backClick(View view) {
        finish();
    }

    @Event(R.id.btn_regist)
    private void btn_registClick(View view) {
        String phone = phoneEdit.getText().toString();
        // The number is checked again because it may have been edited after the code was
        // requested.
        if (!RegexUtils.isMobileExact(phone)) {
            ToastUtils.showShort("请输入正确的手机号");
        } else {
            String code = smsCodeEdit.getText().toString();
            // The code must be non-blank and no longer than 6 characters; there is no minimum
            // length, so "12" passes.
            if (StringUtils.isTrimEmpty(code) || code.length() > 6) {
                ToastUtils.showShort("请输入正确的短信验证码");
            } else {
                String newPwd = newPwdEdit.getText().toString();
                // Length is counted on the raw text and must be between 6 and 15 inclusive, for
                // example "abc12" (5) fails and "abc123" (6) passes.
                if (StringUtils.isTrimEmpty(newPwd) || newPwd.length() < 6 || newPwd.length() > 15) {
                    ToastUtils.showShort("请输入6至15位的密码");
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("mobilePhone", phone);
                        json.put("smsCode", code);
                        // The library returns upper-case hex, which is lowercased here, so the
                        // server gets a 32-character lowercase digest and never the plain
                        // password.
                        json.put("passWord", EncryptUtils.encryptMD5ToString(newPwd).toLowerCase());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
                    }
                    RequestParams params = new RequestParams("https://api.example/service/rest/user/register");
                    params.setAsJsonContent(true);
                    params.setBodyContent(json.toString());
                    x.http().post(params, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                Log.i("ResponseInfo:", jsonObject.toString());
                                String status = JsonUtils.getStringOrEmpty(jsonObject, "status");
                                String message = JsonUtils.getStringOrEmpty(jsonObject, "message");
                                if ("2000".equals(status)) {
                                    ToastUtils.showShort("注册成功");
                                    // Opening the login screen and then finishing means Back will
                                    // not return to the registration form.
                                    startActivity(new Intent(RegistActivity.this, LoginSynthesizeActivity.class));
                                    finish();
                                } else {
                                    ToastUtils.showShort("注册失败：" + message);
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
                        }
                    });
                }
            }
        }
    }
}
