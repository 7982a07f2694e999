/*
 * Lets a logged-in user edit the nickname. The field is prefilled from the App's logged-in user.
 * Saving posts the new name with the session token and returns RESULT_OK when the server answers
 * 2000. A logged-out user gets a toast and the screen closes, and status 4000 logs the user out.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;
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

@ContentView(R.layout.activity_nick_name)
public class NickNameActivity extends BaseActivity {

    @ViewInject(R.id.et_nickname)
    EditText nickNameInput;

    Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        //设置状态栏
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);

        setTitle("修改昵称");

        // Only logged-in users may edit; otherwise a toast is shown and finish() is called.
        if(!AccountUtils.isLoggedIn()){
            ToastUtils.showShort("请先登录");
            finish();
        }

        String nickName = App.instance.getLoginUser().getUserName();
        nickNameInput.setText(nickName);
        // Places the cursor after the existing name so typing continues from its end.
        nickNameInput.setSelection(nickName.length());
    }

    /**
     * 修改昵称
     */
    @Event(R.id.btn_save)
    private void btn_saveClick(View v){
        //验证昵称合法性
        String nickName = nickNameInput.getText().toString();
        // The name must hold 1 to 20 characters; an empty field or 21 characters stops here with a
        // toast.
        if(StringUtils.isEmpty(nickName) || nickName.length()>20){
            ToastUtils.showShort("请输入小于20字的昵称");
            return;
        }

        JSONObject params = JsonUtils.buildTokenJson();
        try {
            // A null token object is raised as a JSONException so it shares the catch branch: a
            // toast and no request.
            if (params == null) throw new JSONException("");
            params.put("nickName", nickName);
            // The other profile fields are sent as empty strings next to the nickname.
            params.put("image", "");
            params.put("imgFormat", "");
            params.put("isReceive", "");
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        Log.i("params:", params.toString());

        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, true);
        RequestParams request = new RequestParams("https://api.example/app/rest/user/editUserInfo");
        request.setAsJsonContent(true);
        request.setBodyContent(params.toString());
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject responseInfo = new JSONObject(s);
                    String responseStatus = JsonUtils.getStringOrEmpty(responseInfo, "status");
                    String responseMessage = JsonUtils.getStringOrEmpty(responseInfo, "message");

                    // Success returns RESULT_OK without a toast so the caller can refresh its
                    // display; 4000 logs out; other statuses show the server's message.
                    if("2000".equals(responseStatus)){
                        setResult(Activity.RESULT_OK);
                        finish();
                    }else if("4000".equals(responseStatus)){
                        AccountUtils.logoutAndRedirect(NickNameActivity.this);
                    }else{
                        ToastUtils.showShort(responseMessage);
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is reported as a failed nickname change.
                    e.printStackTrace();
                    ToastUtils.showShort("设置昵称失败，请稍候再试");
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // isOnCallback is true when the exception came from inside onSuccess, false when
                // the request itself failed.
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
                // Called on every outcome, so the loading dialog is always closed.
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }
}
