/*
 * Lets the user change the account's phone number. The save handler checks the current password,
 * the new number and the SMS code, then posts them with the session token and closes the screen
 * with RESULT_OK when the server answers status 2000. The SMS button posts the number to ask for a
 * code and starts a 60-second SmsCountDownTimer that locks the button and shows the seconds left;
 * a rejected or unreadable reply stops the timer early. In the update call, status 4000 logs the
 * user out and redirects.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.util.AccountUtils;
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

@ContentView(R.layout.activity_mobile_phone)
public class MobilePhoneActivity extends BaseActivity {

    @ViewInject(R.id.et_pwd)
    EditText passwordInput;
    @ViewInject(R.id.et_mobilePhone)
    EditText mobilePhoneInput;
    @ViewInject(R.id.et_smsCode)
    EditText smsCodeInput;
    @ViewInject(R.id.tv_sms_code)
    TextView smsCodeButton;

    /**
     * Holds the loading dialog shown last; both requests assign it and dismiss it in onFinished.
     */
    Dialog loadingDialog;
    /**
     * Created on the first code request and reused afterwards; each start() restarts the countdown
     * from the full 60 seconds.
     */
    private SmsCountDownTimer smsTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewInject fields and @Event handlers; the inputs stay null until this runs.
        x.view().inject(this);

        //设置状态栏
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitle("修改手机号");
    }

    /**
     * 完成
     */
    @Event(R.id.btn_save)
    private void btn_saveClick(View v){
        //判断密码
        String password = passwordInput.getText().toString();
        // The current password must be 6 to 20 characters; anything else stops here with a toast
        // and no request.
        if(StringUtils.isEmpty(password) || password.length()<6 || password.length()>20){
            ToastUtils.showShort("请输入正确的原密码");
            return;
        }

        //判断手机号合法性
        String mobilePhone = mobilePhoneInput.getText().toString();
        if(!RegexUtils.isMobileExact(mobilePhone)){
            ToastUtils.showShort("请输入正确的手机号");
            return;
        }

        //判断smsCode不能为空
        String smsCode = smsCodeInput.getText().toString();
        // The code is accepted only with 4 to 10 characters, so an empty field also stops here.
        if(StringUtils.isEmpty(smsCode) || smsCode.length()<4 || smsCode.length()>10){
            ToastUtils.showShort("请输入正确的短信验证码");
            return;
        }

        JSONObject params = JsonUtils.buildTokenJson();
        try {
            // A null token object is turned into a JSONException so it shares the catch branch
            // below: a toast and no request.
            if (params == null) throw new JSONException("");
            params.put("mobilePhone", mobilePhone);
            params.put("smsCode", smsCode);
            // The password is sent as its lowercase hex MD5 digest rather than the typed text.
            params.put("passWord", EncryptUtils.encryptMD5ToString(password).toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, true);

        RequestParams request = new RequestParams("https://api.example/app/rest/user/updatePhone");
        request.setAsJsonContent(true);
        request.setBodyContent(params.toString());
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try{
                    JSONObject responseInfo = new JSONObject(s);
                    String responseStatus = JsonUtils.getStringOrEmpty(responseInfo, "status");
                    String responseMessage = JsonUtils.getStringOrEmpty(responseInfo, "message");

                    // 2000 means success, and RESULT_OK tells the caller the number changed before
                    // this screen closes; 4000 is treated as an expired login; any other status
                    // shows the server's own message.
                    if("2000".equals(responseStatus)){
                        ToastUtils.showShort("修改成功");
                        setResult(Activity.RESULT_OK);
                        finish();
                    }else if("4000".equals(responseStatus)){
                        AccountUtils.logoutAndRedirect(MobilePhoneActivity.this);
                    }else{
                        ToastUtils.showShort(responseMessage);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // isOnCallback is false when the request itself failed and true when the exception
                // came from inside onSuccess, hence the two messages.
                if(!isOnCallback){
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                }else{
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the dialog is dismissed whatever the
                // outcome.
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    /**
     * 获取短信验证码
     */
    @Event(R.id.tv_sms_code)
    private void tv_sms_codeClick(View v){
        String mobilePhone = mobilePhoneInput.getText().toString();
        if(!RegexUtils.isMobileExact(mobilePhone)){
            ToastUtils.showShort("请输入正确的手机号");
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("mobilePhone", mobilePhone);
            params.put("codeType", "4");
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        // The countdown starts before the request is sent, so the button is disabled from the
        // first tick while the code is being requested.
        if(smsTimer == null)
            smsTimer = new SmsCountDownTimer(60*1000, 1000);
        smsTimer.start();

        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);
        RequestParams request = new RequestParams("https://api.example/app/rest/user/getSmsCode");
        request.setAsJsonContent(true);
        request.setBodyContent(params.toString());
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject responseInfo = new JSONObject(s);
                    Log.i("getCodeResponseInfo:", responseInfo.toString());
                    String responseStatus = JsonUtils.getStringOrEmpty(responseInfo, "status");
                    String responseMessage = JsonUtils.getStringOrEmpty(responseInfo, "message");

                    // On a non-2000 status or an unreadable reply the timer is cancelled and
                    // onFinish is called by hand, because cancel() alone would leave the button
                    // disabled with its countdown text.
                    if("2000".equals(responseStatus)){
                        ToastUtils.showShort("短信验证码已发送");
                    }else{
                        ToastUtils.showShort("短信验证码发送失败("+responseMessage+")");
                        smsTimer.cancel();
                        smsTimer.onFinish();
                    }
                } catch (Exception e) {
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                    smsTimer.cancel();
                    smsTimer.onFinish();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                if(!isOnCallback)
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                else
                    ToastUtils.showShort("服务器返回数据格式异常");
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(loadingDialog);
            }
        });

    }

    /**
     * Drives the SMS button: each tick disables it and shows whole seconds left, and the finish
     * restores the retry label, clickability and white text.
     */
    class SmsCountDownTimer extends CountDownTimer{

        public SmsCountDownTimer(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            smsCodeButton.setText("重新获取");
            smsCodeButton.setClickable(true);
            smsCodeButton.setTextColor(Color.WHITE);
        }

        @Override
        public void onTick(long l) {
            smsCodeButton.setClickable(false);
            // l is milliseconds left, truncated to seconds: 59,400 ms shows as "59s".
            smsCodeButton.setText(l/1000+"s重新获取");
            smsCodeButton.setTextColor(getResources().getColor(R.color.default_gray_color));
        }
    }
}
