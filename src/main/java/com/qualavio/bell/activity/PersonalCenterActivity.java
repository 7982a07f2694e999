/*
 * Shows the signed-in user's avatar and nickname and opens the profile, house management and about
 * screens. onCreate registers the activity in ActivityStack and paints the header from the cached
 * LoginUser. It then fetches fresh details from the server; a successful reply overwrites the
 * shared LoginUser in App.instance and repaints the header. Screens started with request code 1
 * trigger another fetch when they return RESULT_OK. When a permission result with code 1 arrives
 * granted, the update check reads the server's version data into fields and compares it with the
 * installed version code.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.app.ActivityStack;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.LoginUser;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.ImageUtils2;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.view.dialog.SureCancelDialog;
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
 * 个人中心，带底部导航栏，是导航栏的4个页面之一
 * 页面：个人中心
 */
@ContentView(R.layout.activity_personal_center)
public class PersonalCenterActivity extends Activity {

    @ViewInject(R.id.tv_nickname)
    TextView nicknameView;
    @ViewInject(R.id.iv_photo)
    ImageView avatarView;

    Dialog loadingDialog;

    /**
     * These four fields carry the server's version data from checkUpdate's reply to
     * showUpdateDialog; they are filled only on a "2000" reply that has a data object.
     */
    private int verNum ;//版本号
    private String verName ;//版本名称
    private String apkUrl ;//APK文件下载地址
    private String updateContent ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        // Registering here lets ActivityStack.finishAllActivities, called on logout from
        // PersonalDetailActivity, close this screen too.
        ActivityStack.getInstance().addActivity(this);
        StatusBarUtil.setTranslucentForImageView(this,0,nicknameView);

        // The cached user is drawn first so the header is filled before the network reply arrives;
        // fetchUserDetail repaints it afterwards.
        refreshUserInfo();
        fetchUserDetail();
    }

    private void refreshUserInfo() {
        // When logged out, a placeholder nickname and the app drawable, rounded with a corner
        // radius of 50, stand in for the user's data.
        if (AccountUtils.isLoggedIn()) {
            LoginUser user = App.instance.getLoginUser();
            x.image().bind(avatarView, user.getImage(), ImageUtils2.avatarImageOptions());
            this.nicknameView.setText(user.getUserName());
        } else {
            this.nicknameView.setText("昵称");
            Bitmap avatarBitmap = ImageUtils.toRoundCorner(ImageUtils.getBitmap(R.drawable.app_img), 50.0F);
            avatarView.setImageBitmap(avatarBitmap);
        }
    }

    @Event(R.id.iv_photo)
    private void iv_photoClick(View view) {
        // Request code 1 is the code onActivityResult watches, so a profile edit that ends with
        // RESULT_OK refreshes this header.
        this.startActivityForResult(new Intent(this, PersonalDetailActivity.class), 1);
    }

    @Event(R.id.tv_nickname)
    private void tv_nicknameClick(View view) {
        this.startActivityForResult(new Intent(this, PersonalDetailActivity.class), 1);
    }

    @Event(R.id.iv_back)
    private void iv_backClick(View view) {
        this.finish();
    }

    @Event(R.id.rl_update)
    private void rl_updateClick(View view) {
        this.startActivity(new Intent(this, AboutActivity.class));
    }


    //获取版本信息
    private void checkUpdate() {
        this.loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);

        String uri = "https://server.example/api/rest/user/update";
        RequestParams params = new RequestParams(uri);
        params.setAsJsonContent(true);
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(json, "status");
                    String message = JsonUtils.getStringOrEmpty(json, "message");
                    // Unlike the other replies, status is trimmed here before comparing, so " 2000
                    // " also passes.
                    if ("2000".equals(status.trim())) {
                        JSONObject dataObj = JsonUtils.getJsonObject(json, "data");
                        if (dataObj != null) {
                            verNum = JsonUtils.getIntOrDefault(dataObj, "verNum");
                            verName = JsonUtils.getStringOrEmpty(dataObj, "verName");
                            apkUrl = JsonUtils.getStringOrEmpty(dataObj, "apkFileUrl");
                            updateContent = JsonUtils.getStringOrEmpty(dataObj, "content");

                            showUpdateDialog();
                        } else {
                            // A success status without a data object only shows the literal text
                            // "3001".
                            ToastUtils.showShort("3001");
                        }
                    } else {
                        ToastUtils.showShort(message);
                    }
                } catch (JSONException e) {
                    // A malformed body is only printed here, with no toast, while onFinished still
                    // closes the loading dialog.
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
                DialogUtils.dismissDialog(loadingDialog);
            }
        });

    }

    private void showUpdateDialog() {
        int curVerNum = AppUtils.getAppVersionCode();
        // Any difference starts the update flow: installed 7 against server 8 updates, while 8
        // against 8 shows the already-latest toast.
        if(curVerNum != verNum) {
            util.UpdateAppUtils.from(this)
            .serverVersionCode(verNum)
            .serverVersionName(verName)
            .apkPath(apkUrl)
            .updateInfo(updateContent)
            .update();
        } else {
            ToastUtils.showShort("当前已是最新版本");
        }
    }

    private int pendingFlag = 0x00;
    /**
     * Must stay a compile-time constant because onRequestPermissionsResult uses it as a case
     * label.
     */
    private final int permissionRequestCode = 1;


    //网络请求获取用户信息
    private void fetchUserDetail() {
        // A null token JSON stops here with a toast and no request, leaving the cached user on
        // screen.
        JSONObject json = JsonUtils.buildTokenJson();
        if (json == null) {
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        String uri = "https://server.example/api/rest/user/getUserDetail";
        RequestParams params = new RequestParams(uri);
        params.setAsJsonContent(true);
        params.setBodyContent(json.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    Log.i("getUserInfo:",json.toString());
                    String status = JsonUtils.getStringOrEmpty(json, "status");
                    String message = JsonUtils.getStringOrEmpty(json, "message");
                    if ("2000".equals(status)) {
                        JSONObject dataObj = JsonUtils.getJsonObject(json, "data");
                        if (dataObj != null) {
                            // The fields are written into the same LoginUser instance App.instance
                            // holds, stored back with setUser, and then refreshUserInfo redraws
                            // the header from it.
                            LoginUser loginUser = App.instance.getLoginUser();
                            loginUser.setMobilePhone(JsonUtils.getStringOrEmpty(dataObj, "mobilePhone"));
                            loginUser.setUserName(JsonUtils.getStringOrEmpty(dataObj, "userName"));
                            loginUser.setImage(JsonUtils.getStringOrEmpty(dataObj, "image"));
                            loginUser.setHouseId(JsonUtils.getStringOrEmpty(dataObj, "houseId"));
                            loginUser.setHouseName(JsonUtils.getStringOrEmpty(dataObj, "houseName"));
                            loginUser.setReceCall(JsonUtils.getIntOrDefault(dataObj, "receCall"));
                            loginUser.setUserType(JsonUtils.getIntOrDefault(dataObj, "userType"));
                            App.instance.setUser(loginUser);
                            refreshUserInfo();
                        } else {
                            ToastUtils.showShort("获取信息失败，请稍候再试");
                        }
                    }
                    else if ("4000".equals(status)) {
                        // Status "4000" leaves this screen through AccountUtils.logoutAndRedirect
                        // instead of showing a message.
                        AccountUtils.logoutAndRedirect(PersonalCenterActivity.this);
                    } else {
                        ToastUtils.showShort("获取信息失败：" + message);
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

            // No dialog is shown for this request, so onFinished has nothing to close.
            @Override
            public void onFinished() {

            }
        });
    }

    /*--------------------------已认证房屋开始-------------------------------------*/

    @Event(R.id.rl_house_manage)
    private void rl_house_manageClick(View view) {
        // The house list opens only when AccountUtils.isProfileComplete is true; otherwise a
        // confirm dialog offers house authentication instead.
        if (AccountUtils.isProfileComplete()) {
            this.startActivity(new Intent(this, HouseManageActivity.class));
        } else {
            final SureCancelDialog dialog = new SureCancelDialog(this);
            dialog.getContentView().setText("您未认证房屋，立即认证？");
            dialog.getSureView().setText("去认证");
            dialog.getSureView().setTextColor(Color.RED);
            dialog.getCancelView().setText("取消");
            dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is cancelled before launching so it does not stay behind;
                    // AuthHouseActivity gets request code 1, so returning RESULT_OK refetches the
                    // user and picks up the new house fields.
                    dialog.cancel();
                    startActivityForResult(new Intent(PersonalCenterActivity.this, AuthHouseActivity.class), 1);
                }
            });
            dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    /*--------------------------已认证房屋结束-------------------------------------*/

    @Event(R.id.rl_open_record)
    private void rl_open_recordClick(View view) {

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Both PersonalDetailActivity and AuthHouseActivity are started with code 1, so either
        // returning RESULT_OK reloads the user; PersonalDetailActivity sets RESULT_OK whenever it
        // refetches after an edit.
        if (resultCode == RESULT_OK && requestCode == 1) {
            fetchUserDetail();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /*--------------------------权限请求结果回调开始-------------------------------------*/

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,grantResults);
        switch (requestCode) {
            // A grant goes straight to checkUpdate; a denial shows a settings prompt in which
            // button index 1 opens this app's system details page.
            case permissionRequestCode:
                //读写SD卡权限
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { //若已授权，则检查更新
                    checkUpdate();

                }
                else{
                    dialog.SettingsPromptDialog settingsPromptDialog = new dialog.SettingsPromptDialog(this,
                            new listener.OnDialogClickListener() {


                    @Override
                    public void onClick(int btnIDx) {
                        if(btnIDx == 1 ){
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            // The "package:" URI plus this app's package name points the settings
                            // screen at this app.
                            Uri uri = Uri.parse("package:"+getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }

                });
                    settingsPromptDialog.setMessage("暂无读写SD卡权限\n是否前往设置？").show();

                }

                break;
            default:
                break;
        }
    }

    /*--------------------------权限请求结果回调结束-------------------------------------*/

}
