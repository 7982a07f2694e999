/*
 * Shows an incoming video call from a door unit on a phone or tablet. It lets the user answer,
 * reject, hang up, toggle the speaker and send a door-open command. onCreate checks the "from"
 * extra, registers a call state listener and a chat message listener with EMClient, binds the
 * remote video surface and starts a looping ringtone. SDK call states become Handler messages, so
 * UI changes run on the main thread, and the answerPending and callConnected flags let an answer
 * tap that arrives before CONNECTED be completed when CONNECTED is handled. onDestroy removes both
 * listeners, restores normal audio mode, disposes the renderer and ends the call.
 */
package com.qualavio.bell.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.model.EventMessage;
import com.qualavio.bell.model.EventType;
import com.qualavio.bell.util.BitmapCache;
import com.qualavio.bell.util.ImagePathUtil;
import com.qualavio.bell.util.ImageUtils2;
import com.qualavio.bell.util.DeviceUtils;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.EMNoActiveCallException;
import com.hyphenate.media.EMCallSurfaceView;
import com.jaeger.library.StatusBarUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * @Title VideoCallForPhoneActivity
 * @Description 手机版接听通话类
 */
@ContentView(R.layout.activity_video_call)
public class VideoCallForPhoneActivity extends Activity {
    /**
     * Message codes that the call state listener sends to handler; only codes with a case in
     * handleMessage change the screen, and every code then passes to the base handler.
     */
    private final int msgPrepare = 1001;
    private final int msgConnecting = 1002;
    private final int msgConnected = 1003;
    private final int msgAccepted = 1004;
    private final int msgDisconnected = 1005;
    private final int msgNetworkUnstable = 1006;
    private final int msgHangUp = 1007;

    // 远端视图 (显示访客远程图像)
    @ViewInject(R.id.opposite_surface)
    private EMCallSurfaceView oppositeSurface;

    /**
     * Answer and reject buttons, visible while ringing; ll_answerClick hides this layout and shows
     * answeredLayout in its place.
     */
    @ViewInject(R.id.ll_answer_reject)
    private LinearLayout answerRejectLayout;
    @ViewInject(R.id.ll_answered)
    private LinearLayout answeredLayout;

    // 单位门口机的name
    @ViewInject(R.id.tv_unit_device_name)
    private TextView deviceNameView;

    // 接听状态显示(正在通话or正在通话/语音聊天....)
    @ViewInject(R.id.tv_state)
    private TextView stateView;

    @ViewInject(R.id.iv_handfree)
    private ImageView handsFreeView;

    /**
     * Snapshot image from a call_img message; the ACCEPTED case hides it, and the thumbnail path
     * keeps it hidden while an answer is pending.
     */
    @ViewInject(R.id.iv_call_img)
    private ImageView callImage;
    /**
     * Loading label over the snapshot: made visible when CONNECTED is handled and hidden again on
     * ACCEPTED.
     */
    @ViewInject(R.id.tv_loading_call_img)
    private TextView loadingView;

    /**
     * Image body of the latest call_img message, set in the message callback; loadThumbnail and
     * the decode task read it, so such a message must have arrived first.
     */
    private EMImageMessageBody imageBody;

    // 拨打用户方的唯一标识ID
    private String remoteUser = "";

    // 检测扬声器是否开启
    private boolean handsFreeOn = false;

    /**
     * Set when the user taps answer before CONNECTED is handled. Example: ringing, tap answer ->
     * answerPending=true and no answerCall; CONNECTED arrives -> callConnected=true and the
     * msgConnected case calls answerCall itself.
     */
    private boolean answerPending = false;
    /**
     * Set on the main thread by the msgConnected case; ll_answerClick answers at once only when it
     * is true, and onDestroy resets both flags.
     */
    private boolean callConnected = false;

    // 拨打用户方备注信息(门口机名称)
    private String callExt = "";

    // 环信铃声
    AsyncPlayer ringPlayer;
    // 通话状态监听，onDestroy时移除
    private EMCallStateChangeListener callStateListener;

    /**
     * Created while the activity is constructed on the main thread, so its default looper is the
     * main one and each case below may touch views; the SDK listener only posts codes here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgConnecting:
                    stateView.setText("连接中");
                    break;
                case msgAccepted:
                    callImage.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    break;
                case msgNetworkUnstable:
                    ToastUtils.showShort("当前网络不稳定");
                    break;
                case msgDisconnected:
                    stateView.setText("通话结束");
                    // finish leads to onDestroy, whose cleanup also ends the call and restores the
                    // normal audio mode.
                    finish();
                    break;
                case msgConnected:
                    callConnected = true;
                    // Completes an answer deferred by ll_answerClick; an EMNoActiveCallException
                    // is only printed, and the label still changes below.
                    if(answerPending) {
                        try{
                            EMClient.getInstance().callManager().answerCall();
                        }catch (EMNoActiveCallException e) {
                            e.printStackTrace();
                        }
                    }
                    // The loading label stays until the ACCEPTED case hides it together with the
                    // snapshot.
                    loadingView.setVisibility(View.VISIBLE);
                    stateView.setText("正在接通");
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 保持屏幕长亮
        Window window = getWindow();
        // Lets the call screen turn the display on, appear over the lock screen and stay lit for
        // the length of the call.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // xUtils3初始化
        x.view().inject(this);

        // 设置状态栏透明(Activity最外层布局添加：android:fitsSystemWindows="true")
        StatusBarUtil.setTranslucentForImageView(this, 0, deviceNameView);

        // 根据设备动态设置横竖屏
        applyOrientation();

        // getIntent方法返回本次调用本活动的Intent对象
        remoteUser = getIntent().getStringExtra("from");
        // 断空判断
        if(StringUtils.isEmpty(remoteUser)) {
            // Without the caller id the door-open command would have no target, so the screen
            // closes before any listener is registered or the ringtone starts.
            ToastUtils.showShort("缺少必要数据");
            finish();
            return;
        }

        // Requests the microphone; a grant needs no action, and a denial shows a toast only when
        // the user chose never to be asked again, so setup goes on either way.
        AndPermission.with(this).permission(Manifest.permission.RECORD_AUDIO).onGranted(new Action() {
            @Override
            public void onAction(List<String> list) {
            }
        }).onDenied(new Action() {
            @Override
            public void onAction(List<String> list) {
                if(AndPermission.hasAlwaysDeniedPermission(VideoCallForPhoneActivity.this, list)) {
                    ToastUtils.showShort("请允许使用麦克风权限");
                }
            }
        }).start();

        /*
         * 监测通话状态：开始通话->连接中->连接成功->接通->通话结束
         */
        EMClient.getInstance().callManager().addCallStateChangeListener(callStateListener = new EMCallStateChangeListener() {
            @Override
            public void onCallStateChanged(CallState callState, CallError error) {
                // Any call state without a case here is ignored.
                switch (callState) {
                    case CONNECTING:
                        // 连接中
                        handler.sendEmptyMessage(msgConnecting);
                        break;
                    case CONNECTED:
                        // 连接成功
                        handler.sendEmptyMessage(msgConnected);
                        break;
                    case ACCEPTED: // 电话接通成功
                        stopRingtone();
                        handler.sendEmptyMessage(msgAccepted);
                        break;
                    // The ringtone stops here without waiting for the handler. The msgDisconnected
                    // case is the only place, besides an empty "from" extra or a call already gone
                    // in onCreate, that finishes this screen; reject and hang-up wait for this event.
                    case DISCONNECTED: // 电话断开连接
                        stopRingtone();
                        handler.sendEmptyMessage(msgDisconnected);
                        break;
                    case NETWORK_UNSTABLE:
                        // Only an unstable network reporting no data raises the toast; other
                        // errors under this state do nothing.
                        if (error == EMCallStateChangeListener.CallError.ERROR_NO_DATA) {
                            // 无通话数据
                            handler.sendEmptyMessage(msgNetworkUnstable);
                        }
                        break;
                }
            }
        });

        // 门口机在页面创建前已挂断
        if (EMClient.getInstance().callManager().getCurrentCallSession() == null) {
            // The call state listener is already registered at this point, so onDestroy has a
            // listener to remove; the ringtone has not started yet.
            finish();
            return;
        }
        // 获取门口机名称
        String tid = EMClient.getInstance().callManager().getCurrentCallSession().getExt();
        // The session ext is shown as the door unit's name, with 未知 when it is empty.
        if (StringUtils.isEmpty(tid)) {
            tid = "未知";
        }
        deviceNameView.setText(tid);

        /*
         * 获取系统音频管理器
         */
        audioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);

        // 绑定访客视图
        EMClient.getInstance().callManager().setSurfaceView(null, oppositeSurface);

        // 监听发来的图片
        EMClient.getInstance().chatManager().addMessageListener(messageListener);

        // 播放铃声
        ringPlayer = new AsyncPlayer("ring");
        // Started last, so none of the early exits above ever starts the ringtone.
        playRingtone();
    }

    private void playRingtone() {
        // Builds an android.resource URI for the bundled incoming-call sound; AsyncPlayer plays it
        // looping on the ring stream until stop is called.
        Uri u = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.em_incomingcall);
        ringPlayer.play(this, u, true, AudioManager.STREAM_RING);
    }

    // 关闭提示音
    private void stopRingtone() {
        // ringPlayer is created only at the end of onCreate, yet the listener callbacks and
        // onDestroy can run before that.
        if (ringPlayer != null) {
            ringPlayer.stop();
        }
    }

    /// 接听------------------------------------------------------------------------------------------
    protected AudioManager audioManager;
    /**
     * Stops the ringtone first, then answers at once if CONNECTED was already handled, or defers
     * through answerPending. The layout switches to the answered state in both cases, but an
     * exception from answerCall skips the switch and leaves the answer buttons visible.
     */
    @Event(R.id.ll_answer)
    private void ll_answerClick(View v) {
        try {
            // 关闭提示音
            stopRingtone();
            // EMClient接听呼叫
            if(callConnected) {
                EMClient.getInstance().callManager().answerCall();
            } else{
                answerPending = true;
            }

            stateView.setText("正在通话");
            answerRejectLayout.setVisibility(View.GONE);
            answeredLayout.setVisibility(View.VISIBLE);
        } catch (EMNoActiveCallException e) {
            Log.e("hxCallError", "EMNoActiveCallException," + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("hxCallError", "Exception," + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    // 拒绝接听
    @Event(R.id.iv_reject)
    private void iv_rejectClick(View v) {
        try {
            // The ringtone is stopped after rejectCall returns; on an EMNoActiveCallException only
            // a log entry is written.
            EMClient.getInstance().callManager().rejectCall();
            stopRingtone();
        } catch (EMNoActiveCallException e) {
            e.printStackTrace();
            Log.e("通话",  "拒绝接听失败(" + e.getMessage() + ")");
        }
    }

    /**
     * 挂断
     */
    @Event(R.id.iv_hang_up)
    private void iv_hang_upClick(View v) {
        try {
            // disableSpeaker leaves MODE_IN_COMMUNICATION in place; the normal mode comes back
            // only in onDestroy.
            EMClient.getInstance().callManager().endCall();
            stopRingtone();
            disableSpeaker();
        } catch (EMNoActiveCallException e) {
            Log.e("通话：", "挂断失败(" + e.getMessage() + ")");
        }
    }

    // 远程开门(向单位门口机发送消息)
    @Event(R.id.iv_open_door)
    private void iv_open_doorClick(View v) {
        try {
            Log.i("环信开门:", remoteUser);
            // 该cmd消息通知单位门口机开门
            EMMessage cmdMsg=EMMessage.createSendMessage(EMMessage.Type.CMD);
            EMCmdMessageBody cmdBody = new EMCmdMessageBody("open_exe");
            cmdMsg.setTo(remoteUser);
            cmdMsg.addBody(cmdBody);
            EMClient.getInstance().chatManager().sendMessage(cmdMsg);
        } catch (Exception e) {
            ToastUtils.showShort("开门失败");
        }
    }

    // 扬声器开启/关闭
    @Event(R.id.iv_handfree)
    private void iv_handfreeClick(View v) {
        // handsFreeOn follows the icon rather than querying audioManager, so it starts as off
        // whatever the device's speaker state is.
        if (handsFreeOn) {
            handsFreeView.setImageResource(R.drawable.speaker_img);
            disableSpeaker();
            handsFreeOn = false;
        } else {
            handsFreeView.setImageResource(R.drawable.speaker_selected_img);
            enableSpeaker();
            handsFreeOn = true;
        }
    }

    // 打开扬声器
    protected void enableSpeaker() {
        try {
            // Turns the speaker on only if it is off and sets the communication mode; any
            // exception is printed and the state stays as it was.
            if (!audioManager.isSpeakerphoneOn())
                audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 关闭扬声器
    protected void disableSpeaker() {
        try {
            // Turning the speaker off still keeps the communication mode, so only onDestroy
            // returns the audio to normal.
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn())
                    audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 加载缩略图
    protected void loadThumbnail(EMMessage message) {
        // Picks a thumbnail path for imageBody. Sent messages with auto-download on use the path
        // derived from the local file; otherwise the SDK thumbnail path is used, or the derived
        // path if that file is missing. Downloads still in progress show nothing, and a failed one
        // is skipped silently for sent messages but reported by toast for received ones.
        if (message.direct() == EMMessage.Direct.SEND) {
            if (EMClient.getInstance().getOptions().getAutodownloadThumbnail()) {
                showThumbnail(ImagePathUtil.getThumbImagePath(imageBody.getLocalUrl()), imageBody.getLocalUrl(), message);
            } else {
                loadingView.setVisibility(View.GONE);
                if (imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING ||
                        imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING ||
                        imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.FAILED) {
                    return;
                }
                String imgThumbPath = imageBody.thumbnailLocalPath();
                if (!new File(imgThumbPath).exists()) {
                    imgThumbPath = ImagePathUtil.getThumbImagePath(imageBody.getLocalUrl());
                }
                showThumbnail(imgThumbPath, imageBody.getLocalUrl(), message);
            }
        } else {
            if (imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING ||
                    imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING) {
                EMClient.getInstance().getOptions().getAutodownloadThumbnail();
            } else {
                if (imageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.FAILED) {
                    ToastUtils.showShort("呼叫图片获取失败");
                } else {
                    String imgThumbPath = imageBody.thumbnailLocalPath();
                    if (!new File(imgThumbPath).exists()) {
                        imgThumbPath = ImagePathUtil.getThumbImagePath(imageBody.getLocalUrl());
                    }
                    showThumbnail(imgThumbPath, imageBody.getLocalUrl(), message);
                }
            }
        }
    }

    private void showThumbnail(final String path, final String localUrl, final EMMessage message) {
        // A cached bitmap for the path is shown at once; otherwise a parallel AsyncTask decodes
        // one off the main thread and onPostExecute shows and caches it, hidden while an answer is
        // pending.
        Bitmap bitmap = BitmapCache.getInstance().getBitmap(path);
        if(bitmap != null) {
            callImage.setImageBitmap(bitmap);
            callImage.setVisibility(answerPending ? View.GONE : View.VISIBLE);
        } else {
            AsyncTaskCompat.executeParallel(new AsyncTask() {
                protected Object doInBackground(Object[] params) {

                    return decodeBitmap(params);
                }

                protected void onPostExecute(Object result) {

                    showBitmap((Bitmap) result);
                }

                protected Bitmap decodeBitmap(Object ... params) {
                    Bitmap bitmap = null;
                    // Tries the chosen path, then the SDK thumbnail path, then, only for sent
                    // messages, the full local file, passing 160 by 160 as the target size; if
                    // none exists the result is null and the view is left unchanged.
                    if (new File(path).exists()) {
                        bitmap = ImagePathUtil.decodeScaleImage(path, 160, 160);
                    } else if (new File(imageBody.thumbnailLocalPath()).exists()) {
                        bitmap = ImagePathUtil.decodeScaleImage(imageBody.thumbnailLocalPath(), 160, 160);
                    } else {
                        if (message.direct() == EMMessage.Direct.SEND) {
                            if (localUrl != null && new File(localUrl).exists()) {
                                bitmap = ImagePathUtil.decodeScaleImage(localUrl, 160, 160);
                            }
                        }
                    }
                    return bitmap;
                }

                protected void showBitmap(Bitmap bitmap) {
                    if(bitmap != null) {
                        callImage.setImageBitmap(bitmap);
                        callImage.setVisibility(answerPending ? View.GONE : View.VISIBLE);
                        // Cached only after a successful decode, so later calls for the same path
                        // skip the background task.
                        BitmapCache.getInstance().addBitmap(path, bitmap);
                    }
                }
            });
        }
    }

    EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> list) {
            // Only the first message of each batch is examined; its action attribute falls back to
            // an empty string when absent. For call_img the body is stored and the full remote
            // image is downloaded in the background, then shown without caching or a visibility
            // change.
            EMMessage emMsg = list.get(0);
            String action = emMsg.getStringAttribute("action", "");
            if(action.equals("call_img")) {
                // Assumes a call_img message carries an image body; any other body type makes this
                // cast throw.
                imageBody = (EMImageMessageBody) emMsg.getBody();
                AsyncTaskCompat.executeParallel(new AsyncTask() {
                    protected Object doInBackground(Object[] params) {

                        return downloadBitmap(params);
                    }

                    protected void onPostExecute(Object result) {
                        showBitmap((Bitmap) result);
                    }

                    protected Bitmap downloadBitmap(Object ... params) {
                        return ImageUtils2.downloadImage(imageBody.getRemoteUrl());
                    }

                    protected void showBitmap(Bitmap bitmap) {
                        if(bitmap != null) {
                            callImage.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> list) {
            // Handles replies to the open_exe command; only the first command of a batch is read,
            // and other actions are ignored.
            if(list != null && list.size() > 0) {
                EMCmdMessageBody body = (EMCmdMessageBody) list.get(0).getBody();
                if(body.action().equals("open_success")) {
                    ToastUtils.showShort("门已打开");
                } else if(body.action().equals("open_fail")) {
                    ToastUtils.showShort("开门失败");
                }
            }
        }

        @Override
        public void onMessageRead(List<EMMessage> list) {

        }

        @Override
        public void onMessageDelivered(List<EMMessage> list) {

        }

        @Override
        public void onMessageRecalled(List<EMMessage> list) {

        }

        @Override
        public void onMessageChanged(EMMessage emMessage, Object o) {

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 页面销毁
     */
    @Override
    protected void onDestroy() {
        // Posted first, so the event goes out even when a later cleanup step throws.
        try {
            // 发送启动呼叫模块消息
            org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage(EventType.CALL_ACTIVITY_STARTED, "呼叫模块启动成功"));

            // Cleanup order: stop listening for call states (first, as a screen closed early in onCreate
            // has no audioManager) and messages, release the renderer, then end the call.
            // An exception skips the remaining steps silently, but super.onDestroy still runs
            // because it is outside the try.
            answerPending = false;
            callConnected = false;
            EMClient.getInstance().callManager().removeCallStateChangeListener(callStateListener);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            EMClient.getInstance().chatManager().removeMessageListener(messageListener);
            oppositeSurface.getRenderer().dispose();
            oppositeSurface = null;
            stopRingtone();
            // 挂断电话
            EMClient.getInstance().callManager().endCall();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    // 根据设备变化横竖屏
    @SuppressLint("SourceLockedOrientationActivity")
    private void applyOrientation() {
        // Tablets lock to the orientation they had at creation, with an undefined one treated as
        // landscape; phones always lock to portrait. The lock is set once from onCreate, and
        // onConfigurationChanged only does the default handling.
        int rotation = getResources().getConfiguration().orientation;
        if(DeviceUtils.isTablet(this)) {
            // 平板
            if(rotation == Configuration.ORIENTATION_PORTRAIT) {
                // 竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if(rotation == Configuration.ORIENTATION_UNDEFINED || rotation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            // 手机
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
