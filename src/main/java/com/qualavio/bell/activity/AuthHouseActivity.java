/*
 * Lets a house owner submit the house authentication code from their SMS. Submitting checks the
 * input, adds the code to the token JSON from JsonUtils and POSTs it to AUTH_HOUSE while a loading
 * dialog shows. The server's status string decides the outcome. 2000 returns RESULT_OK, posts
 * AUTH_HOUSE_SUCCESS and closes the screen. 4000 logs the user out. Any other status shows the
 * server's message. The dialog is kept in a field so the request's onFinished can dismiss it.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.model.EventMessage;
import com.qualavio.bell.model.EventType;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.Constants;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.jaeger.library.StatusBarUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 认证房屋：业主输入认证短信中的房屋认证码
 */
@ContentView(R.layout.activity_auth_house)
public class AuthHouseActivity extends BaseActivity {

    /**
     * Bound to et_auth_code by x.view().inject in onCreate, so it is null until that call has run.
     */
    @ViewInject(R.id.et_auth_code)
    EditText authCodeInput;

    /**
     * Replaced on each submission and dismissed in onFinished, which runs after success, error or
     * cancel alike.
     */
    Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's onCreate records this screen in ActivityStack, so a 4000 answer from any
        // screen can close it too.
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        // Must come after inject: BaseActivity.setTitle looks up tv_title, which does not exist
        // before the layout is set, and the header text would stay blank.
        setTitle("认证房屋");
    }

    @Event(R.id.btn_sure)
    private void btn_sureClick(View v) {
        String authCode = authCodeInput.getText().toString().trim();
        // The input is trimmed first, so input of only spaces such as "   " counts as empty and no
        // request is sent.
        if (authCode.length() == 0) {
            ToastUtils.showShort("请输入房屋认证码");
            return;
        }

        JSONObject params = JsonUtils.buildTokenJson();
        try {
            // A null token object is turned into a JSONException so it takes the same
            // toast-and-return path as a failed put.
            if (params == null) throw new JSONException("");
            params.put("authCode", authCode);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        loadingDialog = DialogUtils.showLoadingDialog(this, "正在提交...", true, false);
        RequestParams request = new RequestParams(Constants.ApiUrls.AUTH_HOUSE);
        // The parameters travel as a JSON body: the token object with "authCode" added, e.g. {...,
        // "authCode":"A1B2"}.
        request.setAsJsonContent(true);
        request.setBodyContent(params.toString());
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject responseInfo = new JSONObject(s);
                    String responseStatus = JsonUtils.getStringOrEmpty(responseInfo, "status");
                    String responseMessage = JsonUtils.getStringOrEmpty(responseInfo, "message");

                    // setResult runs before finish() so the calling screen receives RESULT_OK; the
                    // event informs subscribers that stay open.
                    if ("2000".equals(responseStatus)) {
                        ToastUtils.showShort("房屋认证成功");
                        setResult(Activity.RESULT_OK);
                        EventBus.getDefault().post(new EventMessage(EventType.AUTH_HOUSE_SUCCESS, "房屋认证成功"));
                        finish();
                    } else if ("4000".equals(responseStatus)) {
                        // Clears the stored user, closes every tracked screen including this one
                        // and opens the login screen.
                        AccountUtils.logoutAndRedirect(AuthHouseActivity.this);
                    } else {
                        ToastUtils.showShort(responseMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // isOnCallback is true when the exception came from the success handler rather
                // than the request, so it is reported as a bad answer instead of a busy server.
                if (!isOnCallback)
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
}
