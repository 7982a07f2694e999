/*
 * Shows and edits the signed-in user's avatar, nickname and phone, and handles logout. The screen
 * is filled from the LoginUser in App.instance; nickname and phone edits happen in child screens
 * started for a result, each followed by a detail refetch. A cropped avatar returned to
 * onActivityResult is compressed, sent as base64, and then also followed by a refetch. Every
 * refetch first sets RESULT_OK, so PersonalCenterActivity reloads too when this screen closes.
 * Logout signs out of the Hyphenate client and posts an exit request; when that request finishes,
 * the app clears the user, closes all stacked activities and opens the login screen.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.app.ActivityStack;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.LoginUser;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.ConfirmDialog;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.ImageUtils2;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.util.PhotoHelper;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.jaeger.library.StatusBarUtil;

import me.iwf.photopicker.PhotoPicker;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 个人详情
 */
@ContentView(R.layout.activity_personal_detail)
public class PersonalDetailActivity extends BaseActivity{

    @ViewInject(R.id.iv_photos)
    ImageView photosView;
    @ViewInject(R.id.tv_nickname)
    TextView nicknameView;
    @ViewInject(R.id.tv_phone)
    TextView phoneView;

    /**
     * Two dialog fields are kept because a successful upload starts fetchUserDetail while the
     * upload request is still finishing; each request's onFinished closes only its own dialog.
     */
    Dialog loadingDialog;
    Dialog uploadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this,this.getResources().getColor(R.color.colorPrimary),0);


        this.setTitle("个人信息");

        this.initRootLayout();

    }

    /**
     * Called again after each successful refetch so the screen mirrors the updated shared user.
     */
    private void initRootLayout() {
        LoginUser user = App.instance.getLoginUser();
        x.image().bind(photosView, user.getImage(), ImageUtils2.avatarImageOptions());
        this.nicknameView.setText(user.getUserName());
        this.phoneView.setText(user.getMobilePhone());
    }

    @Event(R.id.iv_photos)
    private void iv_photoClick(View view) {
        // Picks one photo with no preview and crops it to a 1:1 square, using the app's primary
        // colors for the crop screen.
        PhotoPicker.builder()
                .setPhotoCount(1)
                .setPreviewEnabled(false)
                .setCrop(true)
                .setCropXY(1, 1)
                .setCropColors(R.color.colorPrimary, R.color.colorPrimaryDark)
                .start(this);
    }

    /**
     * Matches the check in onActivityResult, so a RESULT_OK from the nickname screen triggers a
     * refetch.
     */
    private final int requestCodeNickname = 1;

    @Event(R.id.rl_nickname)
    private void rl_nicknameClick(View view) {
        this.startActivityForResult(new Intent(this, NickNameActivity.class), requestCodeNickname);
    }

    /**
     * Matches the check in onActivityResult, so a RESULT_OK from the phone screen triggers a
     * refetch.
     */
    private final int requestCodePhone = 2;

    @Event(R.id.rl_phone)
    private void rl_phoneClick(View view) {
        this.startActivityForResult(new Intent(this, MobilePhoneActivity.class), requestCodePhone);
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK with request code 101 is handled as the picker result, and its CAMEAR_PATH
        // extra is uploaded.
        if (resultCode == RESULT_OK && requestCode == 101) {
            this.uploadAvatar(data.getStringExtra("CAMEAR_PATH"));
        } else if (resultCode == RESULT_OK && (requestCode == 1 || requestCode == 2)) {
            //获取用户信息
            fetchUserDetail();
        }
    }

    private void uploadAvatar(String imagePath) {
        // isTrimEmpty rejects null, empty or whitespace-only paths before any compression runs.
        if (StringUtils.isTrimEmpty(imagePath)) {
            ToastUtils.showShort("请选择图片");
            return;
        }

        String base64 = PhotoHelper.compressImage(imagePath);
        // The extension is whatever follows the last dot: "/x/avatar.jpg" gives "jpg", while a
        // path with no dot gives lastIndexOf -1, so the substring starts at 0 and the whole path
        // is sent.
        String imageExt = imagePath.substring(imagePath.lastIndexOf(".") + 1, imagePath.length());

        JSONObject json = JsonUtils.buildTokenJson();
        try {
            if (json == null) {
                throw new JSONException("");
            }

            // nickName and isReceive go out empty alongside the image in this request.
            json.put("nickName", "");
            json.put("image", base64);
            json.put("imgFormat", imageExt);
            json.put("isReceive", "");

        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        // The dialog appears only after the body is built, so the early returns above have nothing
        // to dismiss.
        this.uploadDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, true);

        String uri = "https://server.example/api/rest/user/editUserInfo";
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
                    if ("2000".equals(status)) {
                        // After a success the profile is refetched so the new image URL replaces
                        // the cached one.
                        ToastUtils.showShort("修改成功");
                        //修改头像成功后刷新用户信息
                        fetchUserDetail();

                    }
                    else if ("4000".equals(status)) {
                        AccountUtils.logoutAndRedirect(PersonalDetailActivity.this);
                    } else {
                        ToastUtils.showShort(message);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed, with no toast, while onFinished still
                    // closes the upload dialog.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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
                DialogUtils.dismissDialog(uploadDialog);
            }
        });

    }

    //获取用户信息
    private void fetchUserDetail() {
        // RESULT_OK is set before the request, so the caller refreshes on return even when this
        // fetch fails or stops at the null-token check below.
        setResult(RESULT_OK);
        JSONObject json = JsonUtils.buildTokenJson();
        if (json == null) {
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        String uri = "https://server.example/api/rest/user/getUserDetail";
        RequestParams params = new RequestParams(uri);
        params.setAsJsonContent(true);
        params.setBodyContent(json.toString());
        // The loading dialog opens only after the null-token check, so that early return leaves no
        // dialog open.
        this.loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, true);
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(json, "status");
                    String message = JsonUtils.getStringOrEmpty(json, "message");
                    if ("2000".equals(status)) {
                        JSONObject dataObj = JsonUtils.getJsonObject(json, "data");
                        if (dataObj != null) {
                            // Fields are written into the instance App.instance already holds and
                            // stored back with setUser, then initRootLayout redraws the screen
                            // from it.
                            LoginUser loginUser = App.instance.getLoginUser();
                            loginUser.setMobilePhone(JsonUtils.getStringOrEmpty(dataObj, "mobilePhone"));
                            loginUser.setUserName(JsonUtils.getStringOrEmpty(dataObj, "userName"));
                            loginUser.setImage(JsonUtils.getStringOrEmpty(dataObj, "image"));
                            loginUser.setHouseId(JsonUtils.getStringOrEmpty(dataObj, "houseId"));
                            loginUser.setHouseName(JsonUtils.getStringOrEmpty(dataObj, "houseName"));
                            loginUser.setReceCall(JsonUtils.getIntOrDefault(dataObj, "receCall"));
                            loginUser.setUserType(JsonUtils.getIntOrDefault(dataObj, "userType"));
                            App.instance.setUser(loginUser);
                            initRootLayout();
                        } else {
                            ToastUtils.showShort("登录异常，请稍候再试");
                        }
                    } else if ("4000".equals(status)) {
                        AccountUtils.logoutAndRedirect(PersonalDetailActivity.this);
                    } else {
                        ToastUtils.showShort("登录失败：" + message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    /**
     * The Hyphenate logout has empty callbacks, so the server exit request below starts without
     * waiting for it to finish.
     */
    private void logout2() {
        //退出环信登录
        EMClient.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onProgress(int i, String s) {

            }

            @Override
            public void onError(int i, String s) {

            }
        });

        JSONObject json = JsonUtils.buildTokenJson();
        // With a null token the method returns here, after the chat logout but before the local
        // user is cleared or any screen is closed.
        if (json == null) {
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        String uri = "https://server.example/api/rest/user/exit";
        RequestParams params = new RequestParams(uri);
        params.setAsJsonContent(true);
        params.setBodyContent(json.toString());
        loadingDialog = DialogUtils.showLoadingDialog(this,"加载中...",true,true);
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // onFinished runs on success, error or cancel, so the local user is cleared and
                // every activity in ActivityStack is finished whatever the server answers; the
                // login screen is then started from this activity.
                DialogUtils.dismissDialog(loadingDialog);
                App.instance.setUser(null);
                ActivityStack.getInstance().finishAllActivities();
                startActivity(new Intent(PersonalDetailActivity.this, LoginSynthesizeActivity.class));
            }
        });

    }

    @Event(R.id.btn_exit)
    private void btn_exitClick(View view) {
        final ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setMessage("确定要退出吗？");
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Confirming runs logout2; only the cancel path dismisses the dialog itself.
                logout2();
            }

            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show(this.getFragmentManager(), "");
    }

    @Event(R.id.iv_left_btn)
    private void iv_left_btnClick(View view) {
        // Finishing without setResult keeps the RESULT_OK that fetchUserDetail set, or the default
        // cancelled result if no refetch happened.
        this.finish();
    }

}
