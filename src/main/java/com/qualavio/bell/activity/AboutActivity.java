/*
 * Shows the app's icon with rounded corners and the installed version name, opens the feedback and
 * agreement pages, and runs a manual update check. Tapping the update row first makes sure write
 * access to external storage is held on API 23 and above, asking for it with request code 1 when
 * it is missing. With the permission, initRootLayout sends a GET to the update endpoint, copies
 * the returned version fields into this activity's fields and calls showUpdateDialog, which hands
 * them to UpdateAppUtils. If the user refuses, a dialog can open this app's system settings page
 * instead.
 */
package com.qualavio.bell.activity;

import dialog.SettingsPromptDialog;
import listener.OnDialogClickListener;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.qualavio.bell.R;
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
 * 关于页面
 */
@ContentView(R.layout.activity_about)
public class AboutActivity extends BaseActivity {

    @ViewInject(R.id.iv_app)
    private ImageView appImage;
    @ViewInject(R.id.tv_version)
    TextView versionView;

    // 新版本号
    private int versionNumber;
    // 新版本名称
    private String versionName;
    /**
     * Download address and change notes of the server's version. Like the two fields above, they
     * are set only by a successful update response and read by showUpdateDialog right after.
     */
    private String apkUrl;
    private String updateContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewInject fields and @Event handlers; appImage and versionView stay null
        // until this runs.
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitleText("关于小铃铛");
        // Phones are locked to portrait, while tablets keep whatever orientation the system gives
        // them.
        if(!DeviceUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Rounds the corners of the bundled icon bitmap with a radius of 50 before showing it.
        appImage.setImageBitmap(ImageUtils.toRoundCorner(ImageUtils.getBitmap(R.drawable.app_img), 50.0F));
        versionView.setText("V " + AppUtils.getAppVersionName());
    }

    @Event(R.id.iv_left_btn)
    private void iv_left_btnClick(View v) {
        finish();
    }

    @Event(R.id.rl_update)
    private void rl_updateClick(View v) {
        // Below API 23, storage permission is granted at install time, so the check can run at
        // once. From 23 on, the permission must be held at run time.
        if (Build.VERSION.SDK_INT < 23) {
            initRootLayout();
        } else {
            // When the permission is not yet granted, the request is made with code 1, and the
            // check resumes in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                initRootLayout();
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Event(R.id.rl_feedback)
    private void rl_feedbackClick(View v) {
        startActivity(new Intent(this, FeedBackActivity.class));
    }

    @Event(R.id.tv_privacy_policy)
    private void tv_privacy_policyClick(View v) {
        // The three agreement rows open the same WebCommonActivity and differ only in the "type"
        // extra they pass.
        startActivity(new Intent(this, WebCommonActivity.class).putExtra("type", "privacyPolicy"));
    }

    @Event(R.id.tv_platform_agreement)
    private void tv_platform_agreementClick(View v) {
        startActivity(new Intent(this, WebCommonActivity.class).putExtra("type", "platformAgreement"));
    }

    @Event(R.id.tv_access_control_agreement)
    private void tv_access_control_agreementClick(View v) {
        startActivity(new Intent(this, WebCommonActivity.class).putExtra("type", "accessontrolAgreement"));
    }

    /**
     * Kept in a field so onFinished can dismiss it however the request ends.
     */
    Dialog loadingDialog;

    private void initRootLayout() {
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);
        RequestParams params = new RequestParams("https://doorbell.example/app/rest/user/update");
        params.setAsJsonContent(true);
        // onFinished runs after success, error and cancel alike, so the loading dialog is closed
        // in that one place.
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(response, "status");
                    String msg = JsonUtils.getStringOrEmpty(response, "message");
                    // Only a trimmed status of "2000" together with a data object leads to the
                    // update dialog. Any other status shows the server's message, and a JSON parse
                    // failure is only logged.
                    if ("2000".equals(status.trim())) {
                        JSONObject data = JsonUtils.getJsonObject(response, "data");
                        if(data != null) {
                            versionNumber = JsonUtils.getIntOrDefault(data, "verNum");
                            versionName = JsonUtils.getStringOrEmpty(data, "verName");
                            apkUrl = JsonUtils.getStringOrEmpty(data, "apkFileUrl");
                            updateContent = JsonUtils.getStringOrEmpty(data, "content");
                            showUpdateDialog();
                        }
                        else
                            ToastUtils.showShort("3001");
                    } else
                        ToastUtils.showShort(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback)
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                else
                    ToastUtils.showShort("服务器返回数据格式异常");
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
        // Any difference in version code, higher or lower, starts the update flow. For example,
        // installed 12 with server 13 updates, while server 12 shows the up-to-date toast.
        if (AppUtils.getAppVersionCode() != versionNumber)
            util.UpdateAppUtils.from(this)
                    .serverVersionCode(versionNumber)
                    .serverVersionName(versionName)
                    .apkPath(apkUrl)
                    .updateInfo(updateContent).update();
        else
            ToastUtils.showShort("当前已是最新版本");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Index 0 is the only permission asked for, and 0 is
                // PackageManager.PERMISSION_GRANTED. An empty result, as when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0)
                    initRootLayout();
                else {
                    new SettingsPromptDialog(this, new OnDialogClickListener() {
                        @Override
                        public void onClick(int which) {
                            // Only the choice reported as 1 opens the app details settings screen
                            // for this package; any other value does nothing here.
                            if (which == 1) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            }
                        }
                    }).setMessage("暂无读写SD卡权限\n是否前往设置？").show();
                }
                break;
        }
    }
}
