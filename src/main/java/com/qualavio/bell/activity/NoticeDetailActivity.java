/*
 * Shows one notice. onCreate reads the noticeId extra and closes the screen when it is missing,
 * then initRootLayout posts the session token with that id to the notice-content endpoint. A 2000
 * reply fills the date and content views from its data object. A 4000 reply logs the user out, and
 * other statuses or a malformed reply show a toast and close the screen.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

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
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_notice_detail)
public class NoticeDetailActivity extends BaseActivity {

    @ViewInject(R.id.tv_title)
    private TextView titleView2;
    @ViewInject(R.id.tv_date)
    private TextView dateView;
    @ViewInject(R.id.tv_content)
    private TextView contentView;

    /**
     * Set from the launching intent's "noticeId" extra, which NoticesActivity supplies for type-1
     * notices.
     */
    private String noticeId = "";

    Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        //设置状态栏
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitle("通知");

        this.noticeId = getIntent().getStringExtra("noticeId");
        // isEmpty treats both a missing extra (null) and an empty string as missing.
        if(StringUtils.isEmpty(noticeId)){
            ToastUtils.showShort("缺少必要参数");
            finish();
        }

        initRootLayout();
    }

    /**
     * 触发网络请求获取通知
     */
    private void initRootLayout(){
        JSONObject params = JsonUtils.buildTokenJson();
        // Without a token object no request is made and no dialog is shown.
        if(params == null){
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        RequestParams request = new RequestParams("https://api.example/app/rest/notice/getContentNotice");
        // The id goes as a request parameter, apart from the JSON body that carries the token.
        request.addParameter("noticeId", noticeId);
        request.setAsJsonContent(true);
        request.setBodyContent(params.toString());

        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, true);
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject responseInfo = new JSONObject(s);
                    String responseStatus = JsonUtils.getStringOrEmpty(responseInfo, "status");
                    String responseMessage = JsonUtils.getStringOrEmpty(responseInfo, "message");

                    if("2000".equals(responseStatus)){
                        // A 2000 reply without a data object shows an error but leaves the screen
                        // open, unlike the other failure paths.
                        JSONObject dataObject = JsonUtils.getJsonObject(responseInfo, "data");
                        if(dataObject != null){
                            String content = JsonUtils.getStringOrEmpty(dataObject, "noticeDetail");
                            String date = JsonUtils.getStringOrEmpty(dataObject, "createDate");

                            // Missing keys come back as empty strings from getStringOrEmpty, so
                            // the views show blanks rather than failing.
                            dateView.setText(date);
                            contentView.setText(content);
                        }else{
                            ToastUtils.showShort("获取通知出错，请稍候再试");
                        }
                    }else if("4000".equals(responseStatus)){
                        AccountUtils.logoutAndRedirect(NoticeDetailActivity.this);
                    }else{
                        // Other statuses show the server message and close the screen, since there
                        // is nothing to display.
                        ToastUtils.showShort("获取通知错误："+responseMessage);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                    finish();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // isOnCallback separates a failed request (false) from an exception thrown inside
                // onSuccess (true).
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
                // Runs after every outcome, so the loading dialog is closed even when the screen
                // stays open.
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }
}
