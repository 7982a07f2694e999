/*
 * Runs the incoming video-call screen for a door unit. It registers a call-state listener and a
 * chat message listener with the Hyphenate SDK, loops a ringtone, and shows the remote video, the
 * caller image and the device name. Call-state callbacks are forwarded as MSG_* codes to
 * callHandler, which updates the views and finishes the screen on disconnect. Answering is split
 * between the answer tap and the CONNECTED state: whichever comes second calls answerCall,
 * coordinated through answerRequested and callAnswered. The open-door button sends a command to
 * the caller, whose reply arrives in messageListener, and onDestroy unregisters both listeners and
 * releases audio and rendering.
 */
package com.qualavio.bell.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.util.BitmapCache;
import com.qualavio.bell.util.ImagePathUtil;
import com.qualavio.bell.util.ImageUtils2;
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

@ContentView(R.layout.activity_video_call_receiver)
public class VideoCallReceiverActivity extends Activity {

    @ViewInject(R.id.iv_call_img)
    private ImageView callImage;
    @ViewInject(R.id.rl_answer)
    private RelativeLayout answerLayout;
    @ViewInject(R.id.iv_answer)
    private ImageView answerButton;
    @ViewInject(R.id.iv_reject)
    private Button rejectButton;
    @ViewInject(R.id.ll_answer_reject)
    private LinearLayout answerRejectLayout;
    @ViewInject(R.id.ll_answered)
    private LinearLayout answeredLayout;
    @ViewInject(R.id.ll_menu)
    private LinearLayout menuLayout;
    @ViewInject(R.id.tv_unit_device_name)
    private TextView deviceNameText;
    @ViewInject(R.id.tv_state)
    private TextView stateText;
    @ViewInject(R.id.iv_handfree)
    private ImageView handfreeButton;
    @ViewInject(R.id.opposite_surface)
    private EMCallSurfaceView oppositeSurface;
    @ViewInject(R.id.tv_loading_call_img)
    private TextView loadingText;

    /**
     * Codes the call-state listener posts to callHandler, whose handleMessage dispatches on
     * msg.what.
     */
    private final int MSG_RINGING = 1001;
    private final int MSG_CONNECTING = 1002;
    private final int MSG_CONNECTED = 1003;
    private final int MSG_ACCEPTED = 1004;
    private final int MSG_DISCONNECTED = 1005;
    private final int MSG_NETWORK_UNSTABLE = 1006;
    private final int MSG_IDLE = 1007;

    /**
     * Read from the "from" intent extra; it is the recipient of the open-door command, and an
     * empty value closes the screen in onCreate.
     */
    private String peerName = ""; // 门口机环信用户名

    private boolean handsFree = false; // 是否免提
    /**
     * Set when the user taps answer before CONNECTED has been handled; the MSG_CONNECTED branch
     * then makes the deferred answerCall. Reset in onDestroy.
     */
    private boolean answerRequested = false; // 是否已经请求接听
    /**
     * Set only in the MSG_CONNECTED branch; once true, the answer tap calls answerCall directly
     * instead of deferring. Reset in onDestroy.
     */
    private boolean callAnswered = false; // 双方是否已建立连接

    protected AudioManager audioManager; // 语音管理器

    private String pendingState = "";

    /**
     * Body of the most recent call_img message; each new one replaces it, and the download task
     * reads this field when it runs, not when it was started.
     */
    private EMImageMessageBody callImageBody;
    AsyncPlayer ringPlayer; // 播放铃声
    private EMCallStateChangeListener callStateListener; // 通话状态监听，onDestroy时移除

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 点亮屏幕并在锁屏上显示通话界面
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Applies the @ContentView layout and fills the injected view fields; all view access
        // below depends on it.
        x.view().inject(this);
        StatusBarUtil.setTranslucentForImageView(this, 0, deviceNameText);

        // 从intent里获取门口机环信用户名
        peerName = getIntent().getStringExtra("from");
        // Checked before any listener, audio manager or ring player is set up, so a screen closed
        // here reaches onDestroy with callStateListener, audioManager and ringPlayer all null.
        if (StringUtils.isEmpty(peerName)) {
            ToastUtils.showShort("缺少必要数据");
            finish(); // 数据有误，关闭视频通话页面
            return;
        }

        // 申请麦克风权限
        AndPermission.with(this).permission(Manifest.permission.RECORD_AUDIO)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> data) {
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> data) {
                        // The call flow in onCreate goes on whether or not the microphone is
                        // granted; a denial only produces a toast, and only when the user has
                        // blocked further prompts.
                        if (AndPermission.hasAlwaysDeniedPermission(VideoCallReceiverActivity.this, data)) {
                            ToastUtils.showShort("请允许使用麦克风权限");
                        }
                    }
                })
                .start();

        // 设置通话的监听
        EMClient.getInstance().callManager().addCallStateChangeListener(callStateListener = new EMCallStateChangeListener() {

            // Kept in callStateListener so onDestroy can remove this same instance. The callback
            // does no view work itself: it posts codes to callHandler, whose handleMessage runs on
            // the main thread the Handler was created on. The ringtone is stopped here directly,
            // before the posted message is handled.
            @Override
            public void onCallStateChanged(CallState callState, CallError error) {
                switch (callState) {

                    case CONNECTING: // 正在连接对方
                        callHandler.sendEmptyMessage(MSG_CONNECTING);
                        break;
                    case CONNECTED: // 双方已经建立连接
                        callHandler.sendEmptyMessage(MSG_CONNECTED);
                        break;
                    case ACCEPTED: // 电话接通成功
                        stopRingtone(); // 结束铃声
                        callHandler.sendEmptyMessage(MSG_ACCEPTED);
                        break;
                    case DISCONNECTED: // 电话断了
                        stopRingtone(); // 结束铃声
                        callHandler.sendEmptyMessage(MSG_DISCONNECTED);
                        break;
                    case NETWORK_UNSTABLE: //网络不稳定
                        // Only ERROR_NO_DATA reaches the user as a toast; NETWORK_UNSTABLE with
                        // any other error is ignored.
                        if (error == CallError.ERROR_NO_DATA) {
                            //无通话数据
                            callHandler.sendEmptyMessage(MSG_NETWORK_UNSTABLE);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // 门口机在页面创建前已挂断
        if (EMClient.getInstance().callManager().getCurrentCallSession() == null) {
            // The call-state listener is already registered at this point, so closing here still
            // relies on onDestroy to remove it.
            finish();
            return;
        }
        // 从通话扩展信息中获取门口机设备名称
        String deviceName = EMClient.getInstance().callManager().getCurrentCallSession().getExt();
        if (StringUtils.isEmpty(deviceName)) {
            deviceName = "未知";
        }

        // 在用户界面标题处显示设备名称
        deviceNameText.setText(deviceName);

        //初始化audiomanager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // 设置显示方式
        EMClient.getInstance().callManager().setSurfaceView(null, oppositeSurface);

        // Receives caller images and open-door replies for this screen; removed again in
        // onDestroy.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);

        // Must exist before playRingtone runs; it is the object stopRingtone stops.
        ringPlayer = new AsyncPlayer("ring");
        playRingtone(); // 播放铃声
    }

    // 播放铃声
    private void playRingtone() {
        // Loops the bundled em_incomingcall raw resource (looping is true) on the ring stream
        // until stopRingtone; the android.resource URI is built from the package name and the
        // resource id.
        ringPlayer.play(VideoCallReceiverActivity.this,
                Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.em_incomingcall), true,
                AudioManager.STREAM_RING);
    }

    // 结束播放铃声
    private void stopRingtone() {
        // ringPlayer is null when onCreate returned early, and onDestroy still calls this method.
        if (ringPlayer != null) {
            ringPlayer.stop();
        }
    }

    /**
     * Turns the speaker on only if it is off and sets communication mode; exceptions are printed,
     * and the caller flips handsFree either way.
     */
    protected void enableSpeakerphone() {
        try {
            if (!audioManager.isSpeakerphoneOn())
                audioManager.setSpeakerphoneOn(true);

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns only the speaker off; the mode is left at MODE_IN_COMMUNICATION, and MODE_NORMAL is
     * restored only in onDestroy.
     */
    protected void disableSpeakerphone() {
        try {
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn())
                    audioManager.setSpeakerphoneOn(false);

                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answering depends on order: if CONNECTED was already handled, answerCall runs now; otherwise
     * answerRequested is set and MSG_CONNECTED calls answerCall later. Example: tap before
     * connection, so the flag is set and the layouts switch; CONNECTED then arrives and answers.
     * If answerCall throws, the text and layout steps after it in the try are skipped, so the
     * answer and reject buttons stay visible.
     */
    @Event(R.id.rl_answer)
    private void rl_answerClick(View view) {
        try {
            //接听
            stopRingtone(); // 停止铃声

            if (callAnswered) {
                // 接听与我通话的视频电话
                EMClient.getInstance().callManager().answerCall();
            } else {
                answerRequested = true;
            }

            stateText.setText("正在通话");
            answerRejectLayout.setVisibility(View.GONE); // 隐藏接听拒绝按钮
            answeredLayout.setVisibility(View.VISIBLE); // 显示已接听布局
            menuLayout.setVisibility(View.VISIBLE); // 显示功能菜单

        } catch (EMNoActiveCallException e) {
            Log.e("hxCallError", "EMNoActiveCallException," + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e1) {
            Log.e("hxCallError", "Exception," + e1.getLocalizedMessage());
            e1.printStackTrace();
        }
    }

    /**
     * stopRingtone is reached only when rejectCall returns without throwing. Nothing here finishes
     * the activity; on a live call only the MSG_DISCONNECTED branch does that.
     */
    @Event(R.id.iv_reject)
    private void iv_rejectClick(View view) {
        try {
            EMClient.getInstance().callManager().rejectCall();
            stopRingtone(); // 停止铃声
        } catch (EMNoActiveCallException e) {
            e.printStackTrace();
            Log.e("通话", "拒绝接听失败(" + e.getMessage() + ")");
        }
    }

    /**
     * If endCall throws EMNoActiveCallException, the ringtone and speaker steps after it are
     * skipped and only a log line is written.
     */
    @Event(R.id.iv_hang_up)
    private void iv_hang_upClick(View view) {
        try {
            EMClient.getInstance().callManager().endCall();
            stopRingtone(); // 停止铃声
            disableSpeakerphone(); // 关闭免提
        } catch (EMNoActiveCallException e) {
            Log.e("通话：", "挂断失败(" + e.getMessage() + ")");
        }
    }

    /**
     * Sends a CMD message with action open_exe to the door unit named by peerName; the outcome
     * comes back as open_success or open_fail in onCmdMessageReceived. 开门失败 is shown here only
     * when building or sending throws.
     */
    @Event(R.id.iv_open_door)
    private void iv_open_doorClick(View view) {
        try {
            Log.i("环信开门:", peerName);
            EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
            EMCmdMessageBody cmdBody = new EMCmdMessageBody("open_exe");
            cmdMsg.setTo(peerName);
            cmdMsg.addBody(cmdBody);
            EMClient.getInstance().chatManager().sendMessage(cmdMsg);
        } catch (Exception e) {
            ToastUtils.showShort("开门失败");
        }
    }

    /**
     * handsFree holds the current state; each tap swaps the icon, switches the speaker and flips
     * the flag. It starts false, so the first tap turns the speaker on.
     */
    @Event(R.id.iv_handfree)
    private void iv_handfreeClick(View view) {

        if (handsFree) {
            // 关闭免提图标
            handfreeButton.setImageResource(R.drawable.handfree_close_img);
            disableSpeakerphone(); // 关闭扬声器
            handsFree = false;
        } else {
            // 打开免提图
            handfreeButton.setImageResource(R.drawable.handfree_open_img);
            enableSpeakerphone(); // 打开扬声器
            handsFree = true;
        }
    }

    // 接收呼叫图片消息与开门结果消息
    EMMessageListener messageListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            // Only the first message of each batch is examined; the "" default keeps equals from
            // running on null when the action attribute is absent. A call_img message's body is
            // taken as an image body and its remote URL is downloaded.
            EMMessage message = messages.get(0);
            String actionAttribute = message.getStringAttribute("action", "");
            if (actionAttribute.equals("call_img")) {
                callImageBody = (EMImageMessageBody) message.getBody();

                // Runs on the parallel executor, so the download happens off the main thread;
                // onPostExecute runs on the main thread and replaces callImage only with a
                // non-null bitmap, otherwise the previous image stays.
                AsyncTaskCompat.executeParallel(new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return loadImage(params);
                    }

                    @Override
                    protected void onPostExecute(Object bitmap) {
                        showImage((Bitmap)bitmap);
                    }

                    protected Bitmap loadImage(Object[] params) {
                        return ImageUtils2.downloadImage(callImageBody.getRemoteUrl());
                    }

                    protected void showImage(Bitmap bitmap) {
                        if (bitmap != null) {
                            callImage.setImageBitmap(bitmap);
                        }
                    }

                });
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> list) {
            // Only the first command of a non-empty batch is checked; actions other than
            // open_success and open_fail are ignored.
            if (list != null && list.size() > 0) {
                EMMessage message = list.get(0);
                EMCmdMessageBody cmdMsgBody = (EMCmdMessageBody)message.getBody();
                if (cmdMsgBody.action().equals("open_success")) {
                    ToastUtils.showShort("门已打开");
                } else if (cmdMsgBody.action().equals("open_fail")) {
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

    protected void handleCallImage(EMMessage message) {
        if (message.direct() == EMMessage.Direct.SEND) {
            boolean needDownload = EMClient.getInstance().getOptions().getAutodownloadThumbnail();
            if (needDownload) {
                showThumbnail(ImagePathUtil.getThumbImagePath(callImageBody.getLocalUrl()), callImageBody.getLocalUrl(), message);
            } else {
                loadingText.setVisibility(View.GONE);
                if (callImageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING
                        || callImageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING
                        || callImageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.FAILED) {
                    return;
                } else {
                    String thumbPath = callImageBody.thumbnailLocalPath();
                    if (!new File(thumbPath).exists()) {
                        // 本地缩略图不存在时改用原图对应的缩略图路径
                        thumbPath = ImagePathUtil.getThumbImagePath(callImageBody.getLocalUrl());
                    }
                    showThumbnail(thumbPath, callImageBody.getLocalUrl(), message);
                }
            }
        } else {
            if (callImageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING
                    || callImageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING) {
                boolean autoDownload = EMClient.getInstance().getOptions().getAutodownloadThumbnail();
                if (autoDownload) {
                    return;
                } else {
                }
            }else if (callImageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.FAILED) {
                ToastUtils.showShort("呼叫图片获取失败");
            }else {
                String thumbPath = callImageBody.thumbnailLocalPath();
                if (!new File(thumbPath).exists()) {
                    // 本地缩略图不存在时改用原图对应的缩略图路径
                    thumbPath = ImagePathUtil.getThumbImagePath(callImageBody.getLocalUrl());
                }
                showThumbnail(thumbPath, callImageBody.getLocalUrl(), message);
            }
        }
    }

    // show the image
    private void showThumbnail(final String path, final String localUrl, final EMMessage message) {
        Bitmap bitmap = BitmapCache.getInstance().getBitmap(path);
        if (bitmap != null) {
            // thumbnail image is already loaded, reuse the bitmap
            callImage.setImageBitmap(bitmap);
            callImage.setVisibility(answerRequested ? View.GONE : View.VISIBLE);

        } else {
            AsyncTaskCompat.executeParallel(new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    return loadThumbnail(params);
                }

                @Override
                protected void onPostExecute(Object bitmap) {
                    applyThumbnail((Bitmap)bitmap);
                }

                protected Bitmap loadThumbnail(Object[] params) {
                    Bitmap bmp = null;
                    if (new File(path).exists()) {
                        // thumbnail image is already downloaded for sent image
                        bmp = ImagePathUtil.decodeScaleImage(path, 160, 160);
                    } else if (new File(callImageBody.thumbnailLocalPath()).exists()) {
                        // thumbnail image is already downloaded for received image
                        bmp = ImagePathUtil.decodeScaleImage(callImageBody.thumbnailLocalPath(), 160, 160);
                    } else if (message.direct() == EMMessage.Direct.SEND && localUrl != null && new File(localUrl).exists()) {
                        bmp = ImagePathUtil.decodeScaleImage(localUrl, 160, 160);
                    }
                    return bmp;
                }

                protected void applyThumbnail(Bitmap bitmap) {
                    if (bitmap != null) {
                        callImage.setImageBitmap(bitmap);
                        callImage.setVisibility(answerRequested ? View.GONE : View.VISIBLE);

                        // cache the image
                        BitmapCache.getInstance().addBitmap(path, bitmap);
                    }
                }

            });
        }
    }

    @Override
    protected void onDestroy() {
        // All release steps share one try with an empty catch, so the first exception skips the
        // steps after it while super.onDestroy still runs. endCall comes last, so its failure
        // cannot skip any other release.
        try {
            answerRequested = false;
            callAnswered = false;
            // Removed first: a screen closed early in onCreate has no audioManager for the step below.
            EMClient.getInstance().callManager().removeCallStateChangeListener(callStateListener);

            audioManager.setMode(AudioManager.MODE_NORMAL);
            EMClient.getInstance().chatManager().removeMessageListener(messageListener);
            // 释放渲染资源
            oppositeSurface.getRenderer().dispose();
            oppositeSurface = null;
            stopRingtone(); // 结束铃声
            EMClient.getInstance().callManager().endCall();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    // 子线程在主线程更新UI的方法
    Handler callHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_CONNECTING:
                    stateText.setText("连接中");
                    break;
                // Marks the connection ready and makes the deferred answerCall if the user already
                // tapped answer. The state text then becomes 正在接通 in both cases, replacing 正在通话 if
                // an earlier tap set it.
                case MSG_CONNECTED:
                    callAnswered = true;
                    if (answerRequested) {
                        // 接听与我通话的视频电话
                        try {
                            EMClient.getInstance().callManager().answerCall();
                        } catch (EMNoActiveCallException e) {
                            e.printStackTrace();
                        }
                    }
                    stateText.setText("正在接通");
                    break;
                // Only the image and loading text are hidden; the state text and layouts were
                // already switched by the answer tap.
                case MSG_ACCEPTED:
                    callImage.setVisibility(View.GONE); // 隐藏当前图片
                    loadingText.setVisibility(View.GONE); // 隐藏加载字符
                    break;

                // finish leads to onDestroy, which removes both listeners and releases audio, the
                // surface renderer and the ring player.
                case MSG_DISCONNECTED:
                    stateText.setText("通话结束");
                    finish(); // 结束当前activity
                    break;
                case MSG_NETWORK_UNSTABLE:
                    ToastUtils.showShort("当前网络不稳定");
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
