/*
 * Shows one invitation to join another user's house, identified by the "invationId" extra, and
 * lets the user accept or refuse it. onCreate checks the id and calls initRootLayout, which posts
 * the token JSON with the invite id and sets the text and button visibility from inviteState.
 * Agree and refuse send the same handle request with state "2" or "3"; on success both reload the
 * invitation, and agreeing also calls loadUserInfo to rewrite the app-wide logged-in user from the
 * server. A status of "4000" in any of these responses goes to AccountUtils.logoutAndRedirect.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.LoginUser;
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
 * 邀请详细信息
 */

@ContentView(R.layout.activity_invation_detail)
public class InvationDetailActivity extends BaseActivity {
    @ViewInject(R.id.tv_info)
    private TextView inviteInfoView;
    @ViewInject(R.id.btn_agree)
    private Button agreeButton;
    @ViewInject(R.id.btn_refused)
    private Button refuseButton;
    /**
     * Set once in onCreate and included in the load and both handle requests.
     */
    private String inviteId = "";

    /**
     * Each request has its own dialog field: after agreeing, the reload and the user refresh run
     * at the same time, so loadingDialog and userDialog are both open and each onFinished closes
     * only its own.
     */
    private Dialog loadingDialog;
    private Dialog handleDialog;
    private Dialog userDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.colorPrimary), 0);
        setTitle("邀请");

        // The extra key is spelled "invationId"; callers must use the same spelling.
        inviteId = getIntent().getStringExtra("invationId");
        // StringUtils.isEmpty treats both null and "" as missing, so neither reaches a request.
        if (StringUtils.isEmpty(inviteId)){
            ToastUtils.showShort("缺少必要数据");
            finish();
            return;
        }

        initRootLayout();//初始化界面
    }

    /**
     * The dialog is shown only after the body is built, so the early return on a token or put
     * failure has nothing to dismiss.
     */
    private void initRootLayout(){
        RequestParams entity = null;
        JSONObject param = JsonUtils.buildTokenJson();
        try {
            if (param == null){
                throw new JSONException("");
            }
            param.put("inviteId",inviteId);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }
        entity = new RequestParams("https://api.service.example/app/rest/userRelation/getInviteDetail");
        entity.setAsJsonContent(true);
        entity.setBodyContent(param.toString());
        loadingDialog = DialogUtils.showLoadingDialog(InvationDetailActivity.this,"加载中...",true,true);
        x.http().post(entity, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    final JSONObject jsonObject = new JSONObject(result);
                    String errorCode = JsonUtils.getStringOrEmpty(jsonObject, "status");
                    String errorMessage = JsonUtils.getStringOrEmpty(jsonObject,"message");

                    // A "2000" status without a data object gets a toast and leaves the text and
                    // buttons as they were.
                    if ("2000".equals(errorCode)) {
                        JSONObject dataObj = JsonUtils.getJsonObject(jsonObject,"data");
                        if(dataObj != null) {
                            String nickName = JsonUtils.getStringOrEmpty(dataObj,"nickName");
                            String phone = JsonUtils.getStringOrEmpty(dataObj,"mobilePhone");
                            String state = JsonUtils.getStringOrEmpty(dataObj, "inviteState");
                            String houseName = JsonUtils.getStringOrEmpty(dataObj, "houseName");
                            // State "1" is pending and shows both buttons; "2" and "3" show the
                            // outcome and hide them; any other value hides the buttons and leaves
                            // the text unchanged. For nickName "A", phone "100" and houseName "B",
                            // state "1" gives "A(100)邀请您成为其房屋(B)的成员，是否同意？".
                            switch (state) {
                                case "1":
                                    inviteInfoView.setText(nickName + "(" + phone + ")邀请您成为其房屋(" + houseName + ")的成员，是否同意？");
                                    agreeButton.setVisibility(View.VISIBLE);
                                    refuseButton.setVisibility(View.VISIBLE);
                                    break;
                                case "2":
                                    inviteInfoView.setText(nickName + "(" + phone + ")邀请您成为其房屋(" + houseName + ")的成员。您已同意");
                                    agreeButton.setVisibility(View.GONE);
                                    refuseButton.setVisibility(View.GONE);
                                    break;
                                case "3":
                                    inviteInfoView.setText(nickName + "(" + phone + ")邀请您成为其房屋(" + houseName + ")的成员。您已拒绝");
                                    agreeButton.setVisibility(View.GONE);
                                    refuseButton.setVisibility(View.GONE);
                                    break;
                                default:
                                    agreeButton.setVisibility(View.GONE);
                                    refuseButton.setVisibility(View.GONE);
                            }
                        }else{
                            ToastUtils.showShort("获取信息出错，请稍候再试");
                        }
                    }
                    else if ("4000".equals(errorCode)){
                        AccountUtils.logoutAndRedirect(InvationDetailActivity.this);
                    }
                    else{
                        ToastUtils.showShort("获取通知错误：" + errorMessage);
                        InvationDetailActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback){
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                }
                else{
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    /**
     * Accepts the invitation and then refreshes both the invitation view and the local user
     * record.
     */
    @Event(value = R.id.btn_agree)
    private void btn_agreeClick(View view){
        RequestParams entity = null;
        JSONObject param = JsonUtils.buildTokenJson();
        try {
            if (param == null){
                throw new JSONException("");
            }
            param.put("inviteId",inviteId);
            // "2" is the same value that inviteState then reports, so the reload shows the
            // accepted text with the buttons hidden.
            param.put("state","2");
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }
        entity = new RequestParams("https://api.service.example/app/rest/userRelation/inviteHandle");
        entity.setAsJsonContent(true);
        entity.setBodyContent(param.toString());
        handleDialog = DialogUtils.showLoadingDialog(InvationDetailActivity.this,"加载中...",true,true);
        x.http().post(entity, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    final JSONObject jsonObject = new JSONObject(result);
                    String errorCode = JsonUtils.getStringOrEmpty(jsonObject, "status");
                    String errorMessage = JsonUtils.getStringOrEmpty(jsonObject,"message");

                    if ("2000".equals(errorCode)) {
                        ToastUtils.showShort("您已同意邀请");
                        // The two calls are both asynchronous and run at the same time; neither
                        // waits for the other. loadUserInfo rewrites houseId and houseName, among
                        // other fields, so the local user record follows the accepted invitation.
                        initRootLayout();
                        loadUserInfo();
                    }
                    else if ("4000".equals(errorCode)){
                        AccountUtils.logoutAndRedirect(InvationDetailActivity.this);
                    }
                    else{
                        ToastUtils.showShort("处理失败：" + errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback){
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                }
                else{
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // Runs on success, error and cancellation, so the handle dialog is always closed,
                // while the reload and the user refresh keep their own dialogs.
                DialogUtils.dismissDialog(handleDialog);
            }
        });

    }

    /**
     * Same request as agreeing but with state "3"; only the invitation is reloaded, because
     * refusing leaves the user record as it is.
     */
    @Event(value = R.id.btn_refused)
    private void btn_refusedClick(View view){
        RequestParams entity = null;
        JSONObject param = JsonUtils.buildTokenJson();
        try {
            if (param == null){
                throw new JSONException("");
            }
            param.put("inviteId",inviteId);
            param.put("state","3");
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }
        entity = new RequestParams("https://api.service.example/app/rest/userRelation/inviteHandle");
        entity.setAsJsonContent(true);
        entity.setBodyContent(param.toString());
        handleDialog = DialogUtils.showLoadingDialog(InvationDetailActivity.this,"加载中...",true,true);
        x.http().post(entity, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    final JSONObject jsonObject = new JSONObject(result);
                    String errorCode = JsonUtils.getStringOrEmpty(jsonObject, "status");
                    String errorMessage = JsonUtils.getStringOrEmpty(jsonObject,"message");

                    if ("2000".equals(errorCode)) {
                        ToastUtils.showShort("您已拒绝邀请");
                        initRootLayout();
                    }
                    else if ("4000".equals(errorCode)){
                        AccountUtils.logoutAndRedirect(InvationDetailActivity.this);
                    }
                    else{
                        ToastUtils.showShort("处理失败：" + errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback){
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                }
                else{
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(handleDialog);
            }
        });
    }

    //从服务器拉用户信息到本地
    private void loadUserInfo()  {
        // The body is only the token JSON; the server works out the user from it, with no house or
        // invite id. A null token ends here before any dialog is shown.
        JSONObject param = JsonUtils.buildTokenJson();
        if (param == null){
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }
        final RequestParams entity = new RequestParams("https://api.service.example/app/rest/user/getUserDetail");
        entity.setAsJsonContent(true);
        entity.setBodyContent(param.toString());
        userDialog = DialogUtils.showLoadingDialog(InvationDetailActivity.this,"加载中...",true,true);
        x.http().post(entity, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Log.i("getUserInfo:", jsonObject.toString());
                    String errorCode = JsonUtils.getStringOrEmpty(jsonObject, "status");
                    String errorMessage = JsonUtils.getStringOrEmpty(jsonObject,"message");
                    if ("2000".equals(errorCode)) {

                        JSONObject dataObject = JsonUtils.getJsonObject(jsonObject,"data");
                        if (dataObject != null){

                            // Response fields are stored under the setters named after their keys.
                            LoginUser user = App.instance.getLoginUser();
                            String phone = JsonUtils.getStringOrEmpty(dataObject,"mobilePhone");
                            user.setMobilePhone(phone);
                            String userName = JsonUtils.getStringOrEmpty(dataObject,"userName");
                            user.setUserName(userName);
                            String image = JsonUtils.getStringOrEmpty(dataObject, "image");
                            user.setImage(image);
                            String corpId = JsonUtils.getStringOrEmpty(dataObject,"houseId");
                            user.setHouseId(corpId);
                            String corpName = JsonUtils.getStringOrEmpty(dataObject,"houseName");
                            user.setHouseName(corpName);
                            // receCall and userType are read as ints; a missing key gives whatever
                            // default getIntOrDefault returns.
                            int role = JsonUtils.getIntOrDefault(dataObject,"receCall");
                            user.setReceCall(role);
                            int status = JsonUtils.getIntOrDefault(dataObject,"userType");
                            user.setUserType(status);

                            App.instance.setUser(user);
                        }else{
                            ToastUtils.showShort("获取信息失败，请稍候再试");
                        }
                    }
                    else if ("4000".equals(errorCode)){
                        AccountUtils.logoutAndRedirect(InvationDetailActivity.this);
                    }
                    else{
                        // Failure here only shows the message; the invitation itself has already
                        // been accepted by the earlier request.
                        ToastUtils.showShort("获取信息失败：" + errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback){
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                }
                else{
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(userDialog);
            }
        });
    }
}
