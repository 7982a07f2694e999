/*
 * Runs the login screen, with two tabs: password login and SMS-code login. onCreate injects the
 * views, wires the tab switch and the keyboard Done actions, and builds a policy text with
 * clickable links. The login button and both Done actions go through performLogin, which picks the
 * path by the selected tab. Each path checks the agreement box and the inputs, posts a JSON body
 * with xUtils, and on a "2000" status builds a LoginUser from the data object, stores it on
 * App.instance, sets the JPush alias and opens MainTabActivity. A separate request sends the SMS
 * code and starts SmsCountDownTimer, which locks the send button for 60 seconds until onDestroy or
 * the timer's end.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TabLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.app.ActivityStack;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.LoginUser;
import com.qualavio.bell.util.Constants;
import com.qualavio.bell.util.DeviceUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_login_synthesize)
public class LoginSynthesizeActivity extends Activity {
    /**
     * Both login paths stop with a toast while this box is unchecked, so no request is sent
     * without it.
     */
    @ViewInject(R.id.cb_agree)
    CheckBox agreeCheckBox;// 勾选隐私政策和协议
    /**
     * Tab position 0 is password login and any other position is SMS-code login; both
     * onTabSelected and performLogin read the position this way.
     */
    @ViewInject(R.id.tl_main)
    private TabLayout loginTabLayout;//登录方式切换：账号和手机号登录
    @ViewInject(R.id.ll_login_by_code)
    private LinearLayout codeLoginLayout;// 短信验证码登录页面
    @ViewInject(R.id.ll_login_by_pwd)
    private LinearLayout pwdLoginLayout;// 账号密码登录页面
    @ViewInject(R.id.et_by_pwd_phone)
    private EditText pwdPhoneInput;// 输入手机号
    @ViewInject(R.id.et_by_pwd_pwd)
    private EditText pwdInput;// 输入密码
    @ViewInject(R.id.et_by_code_phone)
    private EditText codePhoneInput;// 输入手机号
    @ViewInject(R.id.et_by_code_code)
    private EditText smsCodeInput;// 输入验证码
    @ViewInject(R.id.tv_sms_code)
    private TextView smsCodeView;// 获取短信验证码按钮
    @ViewInject(R.id.tv_login_policy)
    private TextView policyText;// 同意用户协议文字
    @ViewInject(R.id.btn_login)
    private Button loginButton;
    /**
     * Created anew after each successful send; it stays null until the first code is sent, which
     * is why onDestroy checks it.
     */
    SmsCountDownTimer countDownTimer;// 短信验证码定时器

    /**
     * Also reused by the SMS-send request, so a send and a password login running at once share
     * this one reference.
     */
    private Dialog pwdLoadingDialog;//加载框
    private Dialog codeLoadingDialog;
    /**
     * Replaced in onCreate with JPush's registration id and sent as regId in both login bodies.
     */
    private String registrationId = "";//极光推送注册Id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any injected field is used: it sets the layout from @ContentView, fills
        // the @ViewInject fields and binds the @Event click handlers, so every view field is null
        // before this line.
        x.view().inject(this);
        ActivityStack.getInstance().addActivity(this);
        // Phones are locked to portrait, while tablets keep the system's rotation.
        if (!DeviceUtils.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        registrationId = JPushInterface.getRegistrationID(this);
        loginTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the layouts and the button label change; the input fields keep their text,
                // so switching tabs and back does not clear what was typed.
                if (tab.getPosition() == 0) {//密码登录
                    pwdLoginLayout.setVisibility(View.VISIBLE);
                    codeLoginLayout.setVisibility(View.GONE);
                    loginButton.setText("登录");
                } else {//短信验证码登录
                    pwdLoginLayout.setVisibility(View.GONE);
                    codeLoginLayout.setVisibility(View.VISIBLE);
                    loginButton.setText("同意协议并登录注册");
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        pwdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 is EditorInfo.IME_ACTION_DONE; returning false lets the framework still run
                // its default handling of the action after the login starts.
                if (actionId == 6) {
                    performLogin();
                }
                return false;
            }
        });

        smsCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same Done handling as the password field, so pressing Done in either tab goes
                // through performLogin, which reads the selected tab again.
                if (actionId == 6) {
                    performLogin();
                }
                return false;
            }
        });

        initPolicyText();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so onTick and onFinish no longer update smsCodeView after the
        // activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Turns three ranges of the login_desc string into orange, clickable links that open
     * WebCommonActivity with a different "type" extra each.
     */
    private void initPolicyText() {
        SpannableStringBuilder textSpann = new SpannableStringBuilder();
        textSpann.append(getResources().getString(R.string.login_desc));
        textSpann.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 隐私政策
                Intent intent = new Intent(LoginSynthesizeActivity.this, WebCommonActivity.class);
                intent.putExtra("type", "privacyPolicy");
                startActivity(intent);
            }
        }, 62, 68, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyText.setText(textSpann);
        textSpann.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 用户服务协议
                Intent intent = new Intent(LoginSynthesizeActivity.this, WebCommonActivity.class);
                intent.putExtra("type", "platformAgreement");
                startActivity(intent);
            }
        }, 69, 77, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyText.setText(textSpann);

        textSpann.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 门禁用户协议
                Intent intent = new Intent(LoginSynthesizeActivity.this, WebCommonActivity.class);
                intent.putExtra("type", "accessontrolAgreement");
                startActivity(intent);
            }
        }, 78, 86, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyText.setText(textSpann);

        // The colour spans reuse the exact ranges of the three ClickableSpans, so each link's
        // colour matches its tap area.
        textSpann.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_setting))
                , 62, 68, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textSpann.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_setting))
                , 69, 77, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textSpann.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_setting))
                , 78, 86, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // ClickableSpan only reacts to taps when the TextView has LinkMovementMethod; this last
        // setText shows the text with all six spans in place.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        policyText.setText(textSpann);
        policyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

    }

    //点击登录按钮
    @Event(R.id.btn_login)
    private void btn_loginClick(View v) {
        performLogin();
    }

    /**
     * 执行登录
     */
    private void performLogin() {
        // getSelectedTabPosition returns -1 when no tab is selected, which lands in the final else
        // branch.
        int i = loginTabLayout.getSelectedTabPosition();
        if (i == 0) {//密码登录
            loginByPassword();
        } else if (i == 1) {//短信验证码登录
            loginBySmsCode();
        } else {
            ToastUtils.showShort("异常登录");
        }
    }

    /**
     * 密码登录
     */
    private void loginByPassword() {
        if (!agreeCheckBox.isChecked()) {
            ToastUtils.showShort("请阅读并同意隐私政策及协议");
            return;
        }

        String phone = pwdPhoneInput.getText().toString();
        // The phone is checked before the password, so with both wrong only the phone toast is
        // shown.
        if (!RegexUtils.isMobileExact(phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        String pwd = pwdInput.getText().toString();
        // Accepts 6 to 15 characters inclusive: "abc12" (5) and a 16-character password are
        // rejected, while "abc123" passes.
        if (StringUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 15) {
            Toast.makeText(this, "请输入正确的密码", Toast.LENGTH_SHORT).show();
            return;
        }
        //请求login接口
        JSONObject body = new JSONObject();
        try {
            body.put("mobilePhone", phone);
            // The plain password is never put in the body; it is sent as its hex MD5 digest,
            // lowercased.
            body.put("passWord", EncryptUtils.encryptMD5ToString(pwd).toLowerCase());
            body.put("regId", registrationId);//极光推送注册Id
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
        }
        RequestParams params = new RequestParams("https://bell-server.example/api/rest/user/login");
        params.setAsJsonContent(true);
        params.setBodyContent(body.toString());
        // The dialog is closed in onFinished, which xUtils runs after success, error or cancel, so
        // every outcome dismisses it.
        pwdLoadingDialog = DialogUtils.showLoadingDialog(LoginSynthesizeActivity.this, "加载中...", true,
                false);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // 不记录含令牌的完整响应
                    Log.i("loginResponseInfo:", "status=" + json.optString("status"));
                    String status = JsonUtils.getStringOrEmpty(json, "status");
                    String msg = JsonUtils.getStringOrEmpty(json, "message");
                    // Only the string status "2000" counts as success; any other status, including
                    // a missing one read as empty, shows the server's message.
                    if ("2000".equals(status)) {
                        // A success status without a data object is treated as a failed login, and
                        // no user is stored.
                        JSONObject dataJson = JsonUtils.getJsonObject(json, "data");
                        if (dataJson != null) {
                            // Maps the same fields as the SMS-code path; a change to one mapping
                            // needs the same change in the other.
                            LoginUser loginUser = new LoginUser();
                            loginUser.setId(JsonUtils.getStringOrEmpty(dataJson, "id"));
                            loginUser.setToken(JsonUtils.getStringOrEmpty(dataJson, "token"));
                            loginUser.setMobilePhone(JsonUtils.getStringOrEmpty(dataJson, "mobilePhone"));
                            loginUser.setUserName(JsonUtils.getStringOrEmpty(dataJson, "userName"));
                            loginUser.setImage(JsonUtils.getStringOrEmpty(dataJson, "image"));
                            loginUser.setHouseId(JsonUtils.getStringOrEmpty(dataJson, "houseId"));
                            loginUser.setHouseName(JsonUtils.getStringOrEmpty(dataJson, "houseName"));//房屋名称
                            loginUser.setReceCall(JsonUtils.getIntOrDefault(dataJson, "receCall"));//接收方式
                            loginUser.setUserType(JsonUtils.getIntOrDefault(dataJson, "userType"));
                            //存储用户信息
                            App.instance.setUser(loginUser);
                            // The second argument is JPush's sequence number for this alias call,
                            // not an alias value.
                            JPushInterface.setAlias(LoginSynthesizeActivity.this, Constants.ResultCodes.RESULT_CODE, loginUser.getAlias());
                            startActivity(new Intent(LoginSynthesizeActivity.this, MainTabActivity.class));
                            // Finishing here removes the login screen, so Back from
                            // MainTabActivity does not return to it.
                            finish();
                        } else {
                            ToastUtils.showShort("登录异常，请稍候再试");
                        }
                    } else {
                        ToastUtils.showShort("登录失败：" + msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // isOnCallback is true when the error was thrown inside this callback's own code,
                // shown as a format problem; otherwise it is a network or server failure.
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
                DialogUtils.dismissDialog(pwdLoadingDialog);
            }
        });
    }

    /**
     * 获取短信验证码
     */
    @Event(R.id.tv_sms_code)
    private void tv_sms_codeClick(View v) {
        String phone = codePhoneInput.getText().toString();
        if (!RegexUtils.isMobileExact(phone)) {
            ToastUtils.showShort("请输入正确的手机号");
            return;
        }
        // Disabled before the request so repeated taps cannot send several codes; onFinished turns
        // it back on whatever the result.
        smsCodeView.setClickable(false);
        JSONObject body = new JSONObject();
        try {
            body.put("mobilePhone", phone);
            // Sent as the string "2", not a number, and it is the only code type this screen
            // requests.
            body.put("codeType", "2");
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
        }
        RequestParams params = new RequestParams("https://bell-server.example/api/rest/user/getSmsCode");
        params.setAsJsonContent(true);
        params.setBodyContent(body.toString());
        pwdLoadingDialog = DialogUtils.showLoadingDialog(LoginSynthesizeActivity.this, "加载中...", true,
                true);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    Log.i("getCodeResponseInfo:", json.toString());
                    String status = JsonUtils.getStringOrEmpty(json, "status");
                    String msg = JsonUtils.getStringOrEmpty(json, "message");
                    if ("2000".equals(status)) {
                        ToastUtils.showShort("短信验证码已发送");
                        // 60000 ms with a 1000 ms step gives one tick per second for a minute; a
                        // new timer is made on each successful send.
                        countDownTimer = new SmsCountDownTimer(60000, 1000);
                        countDownTimer.start();
                    } else {
                        ToastUtils.showShort("短信验证码发送失败" + msg);
                    }
                } catch (Exception e) {
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                } finally {
                    // Turned back on here, but each tick of the timer started above turns it off
                    // again until onFinish.
                    smsCodeView.setClickable(true);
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
                // Runs after success, error and cancel alike, so the button never stays disabled
                // when no countdown is running.
                DialogUtils.dismissDialog(pwdLoadingDialog);
                // 请求失败或取消时也恢复按钮
                smsCodeView.setClickable(true);
            }
        });
    }

    /**
     * 短信验证码登录
     */
    private void loginBySmsCode() {
        if (!agreeCheckBox.isChecked()) {
            ToastUtils.showShort("请阅读并同意隐私政策及协议");
            return;
        }
        String phone = codePhoneInput.getText().toString();
        if (!RegexUtils.isMobileExact(phone)) {
            ToastUtils.showShort("请输入正确的手机号");
            return;
        }

        String smsCode = smsCodeInput.getText().toString();
        // Rejects blank or whitespace-only input and anything longer than 6 characters; "1234567"
        // fails, while shorter codes such as "1234" pass to the server.
        if (StringUtils.isTrimEmpty(smsCode) || smsCode.length() > 6) {
            ToastUtils.showShort("请输入正确的短信验证码");
            return;
        }
        //请求login接口
        JSONObject body = new JSONObject();
        try {
            body.put("mobilePhone", phone);
            // The code is sent as typed, without trimming, so surrounding spaces reach the server.
            body.put("smsCode", smsCode);
            body.put("regId", registrationId);//极光推送注册Id
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
        }
        RequestParams params = new RequestParams("https://bell-server.example/api/rest/user/smsCodeLogin");
        params.setAsJsonContent(true);
        params.setBodyContent(body.toString());
        // Has its own dialog field, so this login and an SMS send running at once dismiss
        // different dialogs.
        codeLoadingDialog = DialogUtils.showLoadingDialog(LoginSynthesizeActivity.this, "加载中...",
                true, false);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // 不记录含令牌的完整响应
                    Log.i("loginResponseInfo:", "status=" + json.optString("status"));
                    String status = JsonUtils.getStringOrEmpty(json, "status");
                    String msg = JsonUtils.getStringOrEmpty(json, "message");
                    // Same success rule as password login: only status "2000" with a data object
                    // stores the user and opens the main screen.
                    if ("2000".equals(status)) {
                        JSONObject dataJson = JsonUtils.getJsonObject(json, "data");
                        if (dataJson != null) {
                            LoginUser loginUser = new LoginUser();
                            loginUser.setId(JsonUtils.getStringOrEmpty(dataJson, "id"));
                            loginUser.setToken(JsonUtils.getStringOrEmpty(dataJson, "token"));
                            loginUser.setMobilePhone(JsonUtils.getStringOrEmpty(dataJson, "mobilePhone"));
                            loginUser.setUserName(JsonUtils.getStringOrEmpty(dataJson, "userName"));
                            loginUser.setImage(JsonUtils.getStringOrEmpty(dataJson, "image"));
                            loginUser.setHouseId(JsonUtils.getStringOrEmpty(dataJson, "houseId"));
                            loginUser.setHouseName(JsonUtils.getStringOrEmpty(dataJson, "houseName"));//房屋名称
                            loginUser.setReceCall(JsonUtils.getIntOrDefault(dataJson, "receCall"));//接收方式
                            loginUser.setUserType(JsonUtils.getIntOrDefault(dataJson, "userType"));//用户类型
                            //存储用户信息
                            App.instance.setUser(loginUser);
                            JPushInterface.setAlias(LoginSynthesizeActivity.this, Constants.ResultCodes.RESULT_CODE, loginUser.getAlias());
                            startActivity(new Intent(LoginSynthesizeActivity.this, MainTabActivity.class));
                            finish();
                        } else {
                            ToastUtils.showShort("登录异常，请稍候再试");
                        }
                    } else {
                        ToastUtils.showShort("登录失败：" + msg);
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
                DialogUtils.dismissDialog(codeLoadingDialog);
            }
        });
    }

    /**
     * 隐私政策
     */
    @Event(R.id.tv_privacy_policy)
    private void tv_privacy_policyClick(View v) {
        // Same "type" value as the first clickable span in initPolicyText, so both open the same
        // page.
        startActivity(new Intent(this, WebCommonActivity.class).putExtra("type", "privacyPolicy"));
    }

    /**
     * 用户协议
     */
    @Event(R.id.tv_platform_agreement)
    private void tv_platform_agreementClick(View v) {
        // Matches the "type" of the second clickable span in initPolicyText.
        startActivity(new Intent(this, WebCommonActivity.class).putExtra("type", "platformAgreement"));
    }

    /**
     * 门禁服务协议
     */
    @Event(R.id.tv_access_control_agreement)
    private void tv_access_control_agreementClick(View v) {
        // The extra value is spelled exactly as in the third clickable span of initPolicyText;
        // both must stay identical.
        startActivity(new Intent(this, WebCommonActivity.class).putExtra("type", "accessontrolAgreement"));
    }

    /**
     * 忘记密码
     */
    @Event(R.id.tv_forget_pwd)
    private void tv_forget_pwdClick(View v) {
        startActivity(new Intent(this, ForgetpwdActivity.class));

    }

    /**
     * Inner class so it can update smsCodeView directly; it keeps a reference to the activity,
     * which is why onDestroy cancels it.
     */
    class SmsCountDownTimer extends CountDownTimer {

        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Re-enables sending once the minute ends and replaces the countdown label.
            smsCodeView.setText("重新获取");
            smsCodeView.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabled on every tick, so the finally block in the send callback cannot leave the
            // button usable during the countdown.
            smsCodeView.setClickable(false);
            // Whole seconds by integer division: 42500 ms left gives 42 and shows "42s重新获取".
            smsCodeView.setText((millisUntilFinished / 1000) + "s重新获取");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only forwards to the superclass; no layout is rebuilt here.
        super.onConfigurationChanged(newConfig);
    }
}
