/*
 * Main screen that loads the signed-in user's profile from the server and, once it arrives, either
 * sets up calling or sends the user to house authentication. Setting up calling means asking for
 * the microphone and overlay permissions and signing the chat client in with the user's token.
 * When started with a call-resume extra, it also resumes a pending video or voice transfer behind
 * a dialog. That dialog closes on a ten-second timer, a finish event, or onPause, and the event
 * only arrives while the activity is registered between onStart and onStop. A granted storage
 * permission triggers an update check, and every onResume refreshes the unread-notice dot.
 */
package com.qualavio.bell.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.app.App;
import com.qualavio.bell.app.ActivityStack;
import com.qualavio.bell.model.LoginUser;
import com.qualavio.bell.model.MessageEvent;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DeviceUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.view.dialog.SureCancelDialog;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.jaeger.library.StatusBarUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import util.UpdateDialogBuilder;

/**
 * 主页
 */

@ContentView(R.layout.activity_main)
public class MainActivity extends Activity {
    /**
     * Assigned in onCreate, so it refers to the most recently created MainActivity.
     */
    public static MainActivity instance = null;
    @ViewInject(R.id.tv_main_title)
    TextView titleView;
    @ViewInject(R.id.tv_house_name)
    TextView houseNameView;
    @ViewInject(R.id.tv_point)
    private TextView pointView;
    /**
     * The four update fields are written by checkAppUpdate from the response data and read right
     * after by showUpdateDialog.
     */
    private int versionCode;
    private String versionName;
    private String apkUrl;
    private String updateContent;
    /**
     * Shown by fetchUserDetail and dismissed either in that request's onFinished or in onPause,
     * whichever comes first.
     */
    private Dialog loadingDialog;
    /**
     * Only created when the activity starts with a call-resume action; closed by the ten-second
     * timer, the finish event, or onPause.
     */
    private Dialog callResumeDialog;
    /**
     * Passed to AuthHouseActivity so that a RESULT_OK return makes onActivityResult fetch the
     * profile again.
     */
    private final int REQUEST_AUTH_HOUSE = 1001;
    /**
     * Tags the overlay settings screen, so onActivityResult can check the permission again when
     * the user comes back.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 1002;
    private static final int REQUEST_CODE_EXTRA = 1003;
    private boolean hasRequestedOnce = false;
    /**
     * Read from the "startContinue" extra; it is null when the extra is absent, which is why the
     * isEmpty check comes before the equals calls.
     */
    private String startContinueAction = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before titleView is used on the next lines, or the injected fields
        // would still be null.
        x.view().inject(this);
        ActivityStack.getInstance().addActivity(this);
        StatusBarUtil.setTranslucentForImageView(this, 0, titleView);
        instance = this;
        startContinueAction = getIntent().getStringExtra("startContinue");

        //判断是否为华为手机，如果是则继续接口初始化
        if (DeviceUtils.isHuaweiDevice(MainActivity.this)) {
            // The connect and token results are only logged; nothing else in this class waits on
            // them.
            HMSAgent.connect(this, new ConnectHandler() {
                @Override
                public void onConnect(int rst) {
                    Log.i("HMS connect end:", rst + "");
                }
            });

            HMSAgent.Push.getToken(new GetTokenHandler() {
                @Override
                public void onResult(int rtnCode) {
                    Log.i("get token: end", rtnCode + "");
                }
            });
        }

        // Only the two resume actions enter this block; a missing extra or any other value goes
        // straight on to the profile fetch.
        if (!StringUtils.isEmpty(startContinueAction) && (startContinueAction.equals("hx_vedio_call_resume") || startContinueAction.equals("hx_voice_call_resume"))) {
            try {
                // The dialog is created before the resume call, so the timer in finally has a
                // dialog to close even if the resume throws.
                callResumeDialog = DialogUtils.showLoadingDialog(this, "建立呼叫通讯", true, true);
                switch (startContinueAction) {
                    case "hx_vedio_call_resume":
                        EMClient.getInstance().callManager().resumeVideoTransfer();
                        break;
                    case "hx_voice_call_resume":
                        EMClient.getInstance().callManager().resumeVoiceTransfer();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                ToastUtils.showShort("语音呼叫恢复失败");
            } finally {
                // Runs whether the resume succeeded or threw, and closes the dialog after 10 *
                // 1000 ms = 10 s in case the finish event never arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callResumeDialog.dismiss();
                    }
                }, 10 * 1000);
            }
        }

        // The profile fetch is asynchronous, so the storage permission prompt and the battery
        // prompt can appear while it is still loading.
        fetchUserDetail();
        checkStoragePermission();
        requestIgnoreBatteryOptimization(this);//忽略电池优化
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on every return to this screen, for example from
        // NoticesActivity, so the dot tracks the latest count.
        fetchUnreadNoticeCount();
    }

    //已认证房屋则申请权限并登录对讲服务，否则跳转认证房屋
    private void checkHouseAuthAndLogin() {
        // Called only after fetchUserDetail has stored the server profile, so the completeness
        // check and the house name below use fresh data. On denial the microphone request shows a
        // toast only when the permission is denied permanently; a plain denial is silent.
        if (AccountUtils.isProfileComplete()) {//已认证房屋
            AndPermission.with(MainActivity.this).permission(Manifest.permission.RECORD_AUDIO)//麦克风权限
                    .onGranted(new Action() {
                        @Override
                        public void onAction(List<String> permissions) {
                        }
                    }).onDenied(new Action() {
                @Override
                public void onAction(List<String> permissions) {
                    if (AndPermission.hasAlwaysDeniedPermission(MainActivity.this, permissions)) {
                        ToastUtils.showShort("未获取麦克风权限可能无法通话");
                    }
                }
            }).start();
            // Neither permission callback calls this, so the overlay request runs whatever the
            // microphone outcome is.
            requestOverlayPermission(MainActivity.this);
            //显示房屋名称
            houseNameView.setText(App.instance.getLoginUser().getHouseName());
            //同一手机登录不同账号时，退出之前的环信账号登录现在的
            if (!App.instance.getLoginUser().getToken().equals(EMClient.getInstance().getCurrentUser())) {
                EMClient.getInstance().logout(true);
                EMClient.getInstance().login(App.instance.getLoginUser().getToken(), App.instance.getLoginUser().getToken(), new EMCallBack() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onProgress(int i, String s) {

                    }

                    @Override
                    public void onError(int i, String s) {
                        // A failed login only shows a toast; there is no retry here, and the next
                        // profile fetch will try again.
                        ToastUtils.showShort("对讲服务初始化失败");
                    }
                });
            }
        } else {
            // Uses REQUEST_AUTH_HOUSE so that a successful authentication refetches the profile
            // and runs this check again.
            startActivityForResult(new Intent(this, AuthHouseActivity.class), REQUEST_AUTH_HOUSE);
            houseNameView.setText("立即认证房屋");
        }
    }

    @Event(R.id.tv_house_name)
    private void tv_house_nameClick(View view) {
        if (!AccountUtils.isProfileComplete()) {
        }
    }

    /**
     * This view and rl_person_center open the same screen.
     */
    @Event(R.id.ll_my)
    private void ll_myClick(View view) {
        startActivity(new Intent(this, PersonalCenterActivity.class));
    }

    @Event(R.id.rl_person_center)
    private void rl_person_centerClick(View view) {
        startActivity(new Intent(this, PersonalCenterActivity.class));
    }

    /**
     * This view and rl_msg both open the notices list.
     */
    @Event(R.id.ll_msg)
    private void ll_msgClick(View view) {
        startActivity(new Intent(this, NoticesActivity.class));
    }

    @Event(R.id.rl_msg)
    private void rl_msgClick(View view) {
        startActivity(new Intent(this, NoticesActivity.class));
    }

    /**
     * Opens the password door screen for authenticated users; everyone else gets a confirm dialog
     * that can start authentication with REQUEST_AUTH_HOUSE.
     */
    @Event(R.id.rl_password_open_door)
    private void rl_password_open_doorClick(View view) {
        if (AccountUtils.isProfileComplete()) {
            startActivity(new Intent(this, PasswordOpenDoorActivity.class));
        } else {
            final SureCancelDialog dialog = new SureCancelDialog(this);
            dialog.getContentView().setText("您未认证房屋，立即认证？");
            dialog.getSureView().setText("去认证");
            dialog.getSureView().setTextColor(Color.RED);
            dialog.getCancelView().setText("取消");
            dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    startActivityForResult(new Intent(MainActivity.this, AuthHouseActivity.class), REQUEST_AUTH_HOUSE);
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

    /**
     * Uses the same authentication gate as the password door handler, but leads to call
     * management.
     */
    @Event(R.id.rl_intercom)
    private void rl_intercomClick(View view) {
        if (AccountUtils.isProfileComplete()) {
            startActivity(new Intent(this, ReceCallManageActivity.class));
        } else {
            final SureCancelDialog dialog = new SureCancelDialog(this);
            dialog.getContentView().setText("您未认证房屋，立即认证？");
            dialog.getSureView().setText("去认证");
            dialog.getSureView().setTextColor(Color.RED);
            dialog.getCancelView().setText("取消");
            dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    startActivityForResult(new Intent(MainActivity.this, AuthHouseActivity.class), REQUEST_AUTH_HOUSE);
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

    @Event(R.id.rl_use_tips)
    private void rl_use_tipsClick(View view) {
        // Passes type "guide" to the shared web page activity.
        startActivity(new Intent(this, WebCommonActivity.class).putExtra("type", "guide"));
    }

    //获取用户信息
    private void fetchUserDetail() {
        // A null token body stops here, before any request is sent or loading dialog is shown.
        JSONObject jsonObject = JsonUtils.buildTokenJson();
        if (jsonObject == null) {
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }
        RequestParams params = new RequestParams("https://api.intercom.example/app/rest/user/getUserDetail");
        params.setAsJsonContent(true);
        params.setBodyContent(jsonObject.toString());
        //显示加载中...
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObjectResult = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(jsonObjectResult, "status");
                    String message = JsonUtils.getStringOrEmpty(jsonObjectResult, "message");

                    // Status is compared as a string: "2000" stores the profile, "4000" logs out
                    // and redirects, and any other value shows the server message.
                    if ("2000".equals(status)) {
                        //请求成功
                        JSONObject json = JsonUtils.getJsonObject(jsonObjectResult, "data");
                        if (json != null) {
                            // Updates the existing LoginUser object in place, then hands it back
                            // through setUser.
                            LoginUser user = App.instance.getLoginUser();
                            user.setId(JsonUtils.getStringOrEmpty(json, "id"));
                            user.setMobilePhone(JsonUtils.getStringOrEmpty(json, "mobilePhone"));
                            user.setUserName(JsonUtils.getStringOrEmpty(json, "userName"));
                            user.setImage(JsonUtils.getStringOrEmpty(json, "image"));
                            user.setHouseId(JsonUtils.getStringOrEmpty(json, "houseId"));
                            user.setHouseName(JsonUtils.getStringOrEmpty(json, "houseName"));
                            user.setReceCall(JsonUtils.getIntOrDefault(json, "receCall"));
                            user.setUserType(JsonUtils.getIntOrDefault(json, "userType"));
                            App.instance.setUser(user);
                            // Runs only after setUser, so checkHouseAuthAndLogin sees the values
                            // just received.
                            checkHouseAuthAndLogin();
                        } else {
                            ToastUtils.showShort("获取信息失败，请稍候再试");
                        }
                    } else if ("4000".equals(status)) {
                        //TOKEN异常
                        AccountUtils.logoutAndRedirect(MainActivity.this);
                    } else {
                        //其它异常
                        ToastUtils.showShort("获取信息失败(" + message + ")");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // When isOnCallback is false the request itself failed; when it is true an
                // exception escaped this callback's own handling, which is reported as a
                // data-format problem.
                if (!isOnCallback) {
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                } else {
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    //获取未读通知数量
    private void fetchUnreadNoticeCount() {
        JSONObject jsonObject = JsonUtils.buildTokenJson();
        if (jsonObject == null) {
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }
        RequestParams params = new RequestParams("https://api.intercom.example/app/rest/notice/getUnreadNoticeNum");
        params.setAsJsonContent(true);
        params.setBodyContent(jsonObject.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Hiding the dot first means any later failure leaves it hidden. That covers a
                    // non-success status, missing data, or a JSONException from the next line.
                    pointView.setVisibility(View.GONE);//默认会先隐藏
                    JSONObject jsonObjectResult = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(jsonObjectResult, "status");
                    String message = JsonUtils.getStringOrEmpty(jsonObjectResult, "message");

                    if ("2000".equals(status)) {
                        //请求成功
                        JSONObject json = JsonUtils.getJsonObject(jsonObjectResult, "data");
                        if (json != null) {
                            int unReadNum = JsonUtils.getIntOrDefault(json, "noticeNum");
                            // For example, noticeNum 3 shows the dot, while 0 or a negative count
                            // hides it.
                            pointView.setVisibility(unReadNum > 0 ? View.VISIBLE : View.GONE);
                        }
                    } else if ("4000".equals(status)) {
                        //TOKEN异常
                        AccountUtils.logoutAndRedirect(MainActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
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
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the authentication request acts on RESULT_OK; other request codes fall through to
        // the overlay check.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_AUTH_HOUSE:
                    fetchUserDetail();//重新获取信息
                    break;
            }
        }
        // Checks the actual overlay state rather than resultCode, so the toast depends only on
        // whether the permission is now granted.
        if (requestCode == REQUEST_OVERLAY_PERMISSION && Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                ToastUtils.showShort("未获取权限可能无法收到呼叫");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //检测存储权限后检测更新
    private void checkStoragePermission() {
        // Below API 23 permissions are granted at install, so the update check runs directly.
        if (Build.VERSION.SDK_INT < 23) {
            checkAppUpdate();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is matched in onRequestPermissionsResult; if the user denies it,
                // no update check happens on this launch.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                checkAppUpdate();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so the length check comes
        // before reading the first entry.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkAppUpdate();
        }
    }

    // 检查版本信息
    private void checkAppUpdate() {
        // Unlike the other two requests, this is a GET with no token body.
        RequestParams params = new RequestParams("https://api.intercom.example/app/rest/user/update");
        params.setAsJsonContent(true);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObjectResult = new JSONObject(result);
                    Log.i("responseInfo:", jsonObjectResult.toString());
                    String status = JsonUtils.getStringOrEmpty(jsonObjectResult, "status");
                    String message = JsonUtils.getStringOrEmpty(jsonObjectResult, "message");

                    // The status is trimmed here, so " 2000" with surrounding spaces also counts
                    // as success.
                    if ("2000".equals(status.trim())) {
                        //请求成功
                        JSONObject json = JsonUtils.getJsonObject(jsonObjectResult, "data");
                        if (json != null) {
                            versionCode = JsonUtils.getIntOrDefault(json, "verNum");
                            versionName = JsonUtils.getStringOrEmpty(json, "verName");
                            apkUrl = JsonUtils.getStringOrEmpty(json, "apkFileUrl");
                            updateContent = JsonUtils.getStringOrEmpty(json, "content");
                            // No version comparison happens here; every "2000" response that
                            // carries data reaches showUpdateDialog.
                            showUpdateDialog();
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed; the user sees no toast for a bad update
                    // response.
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
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    @Subscribe
    public void onMessageEvent(MessageEvent evt) {
        // Only HX_VEDIO_CALL_RESUM_FINISH is handled; it closes the resume dialog before the
        // ten-second timer would.
        if (evt != null) {
            switch (evt.getType()) {
                case HX_VEDIO_CALL_RESUM_FINISH:
                    if (callResumeDialog != null && callResumeDialog.isShowing()) {
                        callResumeDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events posted while the
        // activity is stopped do not reach onMessageEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Uses the fields most recently filled by checkAppUpdate.
     */
    private void showUpdateDialog() {
        UpdateDialogBuilder.with(this)
                .setVersionCode(versionCode)
                .setVersionName(versionName)
                .setApkUrl(apkUrl)
                .setContent(updateContent)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so this activity and its state
        // stay alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //移除加载框
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (callResumeDialog != null && callResumeDialog.isShowing()) {
            callResumeDialog.dismiss();
        }
    }

    private void requestIgnoreBatteryOptimization(Activity activity) {
        // Only API 23 and above offer the battery whitelist, and the system prompt opens only when
        // the app is not already exempt. Any exception, such as no activity handling the intent,
        // is swallowed so startup continues.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                boolean isIgnoreOptimization = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
                if (!isIgnoreOptimization) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    startActivity(intent);
                }
            } catch (Exception e) {

            }
        }
    }

    private void requestOverlayPermission(final Activity activity) {
        // Only asks on API 23 and above, and only when the overlay permission is missing.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(activity)) {
                final SureCancelDialog dialog = new SureCancelDialog(this);
                dialog.getContentView().setText("接收呼叫需要上层显示权限");
                dialog.getSureView().setText("去通过");
                dialog.getCancelView().setText("不需要");
                dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        // The caller passes MainActivity.this, so the result returns to this
                        // activity's onActivityResult under REQUEST_OVERLAY_PERMISSION.
                        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())), REQUEST_OVERLAY_PERMISSION);
                    }
                });
                dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        // Declining shows the same warning that onActivityResult shows when the
                        // permission is still missing.
                        ToastUtils.showShort("未获取权限可能无法收到呼叫");
                    }
                });
                dialog.show();
            }
        }
    }
}
