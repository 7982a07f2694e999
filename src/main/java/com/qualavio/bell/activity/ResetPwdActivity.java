/*
 * Changes the logged-in user's password by checking the old one. The confirm tap checks that the
 * old password is not blank, that the new one has at least 6 characters and that both new entries
 * match. It then adds userId and MD5 hashes of both passwords to the token JSON from
 * JsonUtils.buildTokenJson. It shows a loading dialog and posts the body. On success it clears the
 * stored user, closes the activities held by ActivityStack and opens LoginSynthesizeActivity.
 * loadingDialog is shared with onFinished, which dismisses it.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.app.ActivityStack;
import com.qualavio.bell.app.App;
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

/**
 * desc   :  修改密码
 */
@ContentView(R.layout.activity_reset_pwd)
public class ResetPwdActivity extends BaseActivity {

    @ViewInject(R.id.et_oldpwd)
    EditText oldPwdEdit;
    @ViewInject(R.id.et_newpwd)
    EditText newPwdEdit;
    @ViewInject(R.id.et_newpwd2)
    EditText newPwdConfirmEdit;

    Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        if (!AccountUtils.isLoggedIn()) {
            ToastUtils.showShort("请先登录");
            finish();
        }
    }

    @Event(R.id.btn_sure)
    private void btn_sureClick(View view) {
        String oldPwd = oldPwdEdit.getText().toString();
        if (StringUtils.isTrimEmpty(oldPwd)) {
            ToastUtils.showShort("请输入原密码");
        } else {
            String newPwd = newPwdEdit.getText().toString();
            // Sets a minimum of 6 characters and no maximum, unlike the 6–15 range used at
            // registration.
            if (StringUtils.isTrimEmpty(newPwd) || newPwd.length() < 6) {
                ToastUtils.showShort("请输入6位以上新密码");
            } else {
                String newPwd2 = newPwdConfirmEdit.getText().toString();
                // An exact comparison, so any difference in case or whitespace between the two
                // entries is rejected.
                if (!newPwd.equals(newPwd2)) {
                    ToastUtils.showShort("两次密码输入不一致，请重新输入");
                } else {
                    JSONObject json = JsonUtils.buildTokenJson();
                    try {
                        // A null token object goes to the same catch as a failed put, so the user
                        // sees one message.
                        if (json == null) {
                            throw new JSONException("");
                        }
                        json.put("userId", App.instance.getLoginUser().getId());
                        json.put("password", EncryptUtils.encryptMD5ToString(oldPwd).toLowerCase());
                        json.put("newPassword", EncryptUtils.encryptMD5ToString(newPwd).toLowerCase());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
                        // Returning here means no request goes out with an incomplete body, and no
                        // loading dialog is ever opened.
                        return;
                    }

                    loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, true);

                    RequestParams params = new RequestParams("https://api.example/service/rest/user/resetPwdByOldPwd");
                    params.setAsJsonContent(true);
                    params.setBodyContent(json.toString());
                    x.http().post(params, new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String status = JsonUtils.getStringOrEmpty(jsonObject, "status");
                                String message = JsonUtils.getStringOrEmpty(jsonObject, "message");
                                if ("2000".equals(status)) {
                                    ToastUtils.showShort("密码修改成功");
                                    // The stored user is cleared first, then the tracked
                                    // activities are closed, and only then is the login screen
                                    // started.
                                    App.instance.setUser(null);
                                    ActivityStack.getInstance().finishAllActivities();
                                    startActivity(new Intent(ResetPwdActivity.this, LoginSynthesizeActivity.class));
                                } else {
                                    ToastUtils.showShort(message);
                                }
                            } catch (JSONException e) {
                                // A reply that cannot be parsed is only logged, and no toast is
                                // shown.
                                e.printStackTrace();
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
                            // xUtils calls onFinished after success, error or cancel, so
                            // dismissing here closes the dialog in every case.
                            DialogUtils.dismissDialog(loadingDialog);
                        }
                    });
                }
            }
        }
    }

}
