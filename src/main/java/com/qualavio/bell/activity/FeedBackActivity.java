/*
 * Collects a feedback message and a contact phone from a logged-in user and posts them as JSON to
 * the feedback endpoint, together with the app version, phone model and OS version. onCreate stops
 * early without a login; otherwise initRootLayout pre-fills the phone from the logged-in user and
 * caches the three device strings in fields. The save handler later copies those fields into the
 * request body. The save click validates the input, builds the token JSON, shows a loading dialog
 * and posts, and the callback toasts the outcome.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.app.App;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DeviceUtils;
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
 * 意见反馈
 */
@ContentView(R.layout.activity_feed_back)
public class FeedBackActivity extends BaseActivity {
    @ViewInject(R.id.et_msg)
    private EditText msgEdit;//意见描述
    @ViewInject(R.id.et_phone)
    private EditText phoneEdit;//手机号
    @ViewInject(R.id.tv_app_version)
    private TextView appVersionText;//应用版本
    @ViewInject(R.id.tv_phone_model)
    private TextView phoneModelText;//手机型号
    @ViewInject(R.id.tv_phone_sys)
    private TextView sysVersionText;//系统版本

    /**
     * The three device strings start empty and are filled by initRootLayout; the save handler
     * sends whatever they hold at click time.
     */
    private String appVersion = "";
    private String phoneModel = "";
    private String sysVersion = "";
    private Dialog loadingDialog;//加载提示框
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);//初始化视图
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitle("意见反馈");
        // The login check must run before initRootLayout, which reads the logged-in user's phone
        // number; returning right after finish keeps that call from running.
        if (!AccountUtils.isLoggedIn()) {
            ToastUtils.showShort("请先登录");
            finish();
            return;
        }
        initRootLayout();
    }

    private void initRootLayout() {
        String phone = App.instance.getLoginUser().getMobilePhone();  //手机号
        // The version name gets a "V " prefix, so a version name of 1.2.0 is both shown and sent
        // as "V 1.2.0".
        appVersion = "V "+ AppUtils.getAppVersionName(); //应用版本号
        phoneModel = DeviceUtils.getPhoneModel();//手机型号
        sysVersion = DeviceUtils.getSysVersion();//系统版本
        phoneEdit.setText(phone);
        appVersionText.setText("应用版本："+appVersion);
        phoneModelText.setText("手机型号："+phoneModel);
        sysVersionText.setText("系统版本："+sysVersion);
        // Puts the cursor at the start of the message box.
        msgEdit.setSelection(0);
    }

    @Event(R.id.btn_save)
    private void btn_saveClick(View view) {
        String msg = msgEdit.getText().toString();
        // Empty text and text over 200 characters get the same hint: 200 characters pass, 201 are
        // rejected.
        if (StringUtils.isEmpty(msg)) {
            ToastUtils.showShort("请输入小于200字的意见");
            return;
        }else if(msg.length() > 200){
            ToastUtils.showShort("请输入小于200字的意见");
            return;
        }
        String phone = phoneEdit.getText().toString();
        // The phone must match RegexUtils' exact mobile-number pattern, so a prefilled number that
        // does not match blocks submission until the user edits it.
        if (!RegexUtils.isMobileExact(phone)) {
            ToastUtils.showShort("请输入正确的手机号");
            return;
        }


        JSONObject jsonObject = JsonUtils.buildTokenJson();
        try {
            // A missing token JSON is turned into a JSONException so it shares the catch branch's
            // toast and early return; no dialog or request is started in that case.
            if (jsonObject == null) {
                throw new JSONException("");
            }
            jsonObject.put("msg", msg);
            jsonObject.put("phone", phone);
            jsonObject.put("platform", "Android");
            jsonObject.put("appVersion", appVersion);
            jsonObject.put("phoneModel", phoneModel);
            jsonObject.put("sysVersion", sysVersion);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }
        // The dialog is created only after every check has passed, so none of the early returns
        // above leaves a dialog to dismiss.
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, true);

        RequestParams params = new RequestParams("https://server.example/api/rest/user/feedback");
        params.setAsJsonContent(true);
        params.setBodyContent(jsonObject.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = JsonUtils.getStringOrEmpty(jsonObject, "status");
                    String msg = JsonUtils.getStringOrEmpty(jsonObject, "message");
                    // Status "2000" reports RESULT_OK to the caller and closes the screen, "4000"
                    // hands off to logoutAndRedirect, and any other status shows the server's
                    // message text.
                    if ("2000".equals(code)) {
                        ToastUtils.showShort("提交成功");
                        FeedBackActivity.this.setResult(RESULT_OK);
                        finish();
                    }else if ("4000".equals(code)) {
                        AccountUtils.logoutAndRedirect(FeedBackActivity.this);
                    } else {
                        ToastUtils.showShort(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("提交失败，请稍候再试");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The flag separates a failed request from an exception thrown inside onSuccess,
                // and each case gets its own toast.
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
                // xUtils calls onFinished after success, error or cancellation, so the loading
                // dialog is dismissed on every path.
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }
}
