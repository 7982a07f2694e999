/*
 * Lets the user set a new four-digit common password for one house and posts it to the server.
 * onCreate reads the house id and display name from the launching Intent and closes the screen
 * when the id is missing. A delayed Handler message moves focus and the soft keyboard onto the
 * password grid whenever window focus changes. The save handler checks the digits, shows a loading
 * dialog and sends token JSON plus houseId and password; the reply then finishes with RESULT_OK,
 * logs out on status "4000", or shows the server message.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.jaeger.library.StatusBarUtil;
import com.jungly.gridpasswordview.GridPasswordView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 重设常用密码Activity
 * 页面：重设常用密码
 */
@ContentView(R.layout.activity_permanent_reset)
public class PermanentResetActivity extends BaseActivity {

    @ViewInject(R.id.tv_house_name)
    TextView houseNameView;

    @ViewInject(R.id.pswView)
    GridPasswordView passwordView;

    /**
     * Filled from the "hid" extra and sent as houseId in the save request.
     */
    private String houseId = "";

    Dialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        StatusBarUtil.setColor(this,this.getResources().getColor(R.color.colorPrimary),0);
        setTitle("重设常用密码");


        this.houseId = this.getIntent().getStringExtra("hid");
        this.houseNameView.setText(this.getIntent().getStringExtra("hname"));

        // StringUtils.isEmpty is true for both null and "", so a launch without the "hid" extra
        // ends here with a toast.
        if(StringUtils.isEmpty(houseId)){
            ToastUtils.showShort("缺少必要的数据");
            this.finish();
        }

        // Shows the typed digits in plain text instead of masked.
        this.passwordView.setPasswordVisibility(true);
    }


    /**
     * Created on the activity's thread, so handleMessage runs on the UI thread and may touch
     * views; it focuses the grid's first child and asks the input method to show the keyboard for
     * that child.
     */
    Handler focusHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            passwordView.getChildAt(0).setFocusable(true);
            passwordView.getChildAt(0).setFocusableInTouchMode(true);
            passwordView.getChildAt(0).requestFocus();
            InputMethodManager imm = (InputMethodManager) passwordView.getChildAt(0).getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(passwordView.getChildAt(0), 0);
        }

    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Posts the focus request to run 10 ms later rather than calling it inline, and does so on
        // every focus change, gained or lost.
        focusHandler.sendEmptyMessageDelayed(0, 10);
    }

    @Event(R.id.btn_save)
    private void btn_saveClick(View view) {
        String psw = passwordView.getPassWord();
        // Exactly four characters are required: "123" or "12345" is rejected with a toast before
        // any dialog or request starts.
        if (StringUtils.isEmpty(psw) || psw.length() != 4) {
            ToastUtils.showShort("请输入正确的4位数密码");
            return;
        }

        this.loadingDialog = DialogUtils.showLoadingDialog(this,"加载中...",true,false);

        JSONObject json = JsonUtils.buildTokenJson();
        try {
            // The loading dialog is already showing here, so a null token JSON is turned into a
            // JSONException to share the catch block, which toasts and dismisses that dialog.
            if (json == null) {
                throw new JSONException("");
            }
            json.put("houseId", this.houseId);
            json.put("password", psw);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            DialogUtils.dismissDialog(loadingDialog);
            return;
        }

        String uri = "https://server.example/api/rest/accessControl/setCommonPwd";
        RequestParams params = new RequestParams(uri);
        params.setAsJsonContent(true);
        params.setBodyContent(json.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(json, "status");
                    String message = JsonUtils.getStringOrEmpty(json, "message");
                    // Only status "2000" counts as success; RESULT_OK tells the caller the change
                    // went through.
                    if ("2000".equals(status)) {
                        ToastUtils.showShort("密码修改成功");
                        setResult(RESULT_OK);
                        finish();
                    }
                    else if ("4000".equals(status)) {
                        AccountUtils.logoutAndRedirect(PermanentResetActivity.this);
                    } else {
                        ToastUtils.showShort(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // isOnCallback separates an exception raised inside onSuccess from a failed
                // request, so each case gets its own toast.
                if(!isOnCallback){
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                }else{
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the loading dialog is closed on every
                // outcome.
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    @Event(R.id.iv_left_btn)
    private void iv_left_btnClick(View view) {
        // Back sets RESULT_CANCELED explicitly so the caller can tell it apart from a saved
        // change.
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

}
