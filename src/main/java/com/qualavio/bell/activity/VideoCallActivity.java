/*
 * Runs the incoming door-station video call screen. It reads the caller id from the intent,
 * registers call-state and chat listeners with the EMClient SDK, shows the remote video and loops
 * a ringtone. Call-state callbacks become handler messages, so view changes happen on the main
 * thread. The answer button, the CONNECTED state and the answerPending flag together decide when
 * answerCall runs. Chat messages bring a call image and the replies to the door-open command that
 * this screen sends to the caller. onDestroy removes the listeners, restores normal audio mode and
 * ends the call.
 */
package com.qualavio.bell.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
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

@ContentView(R.layout.activity_video_call)
public class VideoCallActivity extends Activity {
    @ViewInject(R.id.ll_answer_reject)
    private LinearLayout answerRejectLayout;//主界面接听拒绝布局
    @ViewInject(R.id.ll_answered)
    private LinearLayout answeredLayout;//已接通后的通话布局
    @ViewInject(R.id.tv_unit_device_name)
    private TextView unitDeviceNameText;//设备名,为单元xx
    @ViewInject(R.id.tv_state)
    private TextView stateText;//主界面设备状态文本视图
    @ViewInject(R.id.iv_call_img)
    private ImageView callImage;//呼叫图片
    @ViewInject(R.id.iv_handfree)
    private ImageView handsFreeImage;//免提按钮

    /**
     * Handed to the call manager as the remote view in onCreate; its renderer is disposed in
     * onDestroy, and the field is then set to null.
     */
    @ViewInject(R.id.opposite_surface)
    private EMCallSurfaceView oppositeSurface;//对端视频
    /**
     * Made visible once the call reaches CONNECTED and hidden again on ACCEPTED, together with the
     * call image.
     */
    @ViewInject(R.id.tv_loading_call_img)
    private TextView loadingCallImgText;

    /**
     * Only set after the session check in onCreate, so it is still null in a screen that closed
     * before that point; disableSpeaker checks for this.
     */
    protected AudioManager audioManager;
    /**
     * Created after the call-state listener is registered, so an ACCEPTED or DISCONNECTED callback
     * can arrive while this is still null; stopRingtone checks for that.
     */
    AsyncPlayer ringPlayer;
    private EMCallStateChangeListener callStateListener; // removed in onDestroy

    /**
     * Codes for Message.what. The call-state listener sends five of them, and the values only need
     * to be distinct.
     */
    private final int MSG_START = 1001;//呼入
    private final int MSG_CONNECTING = 1002;//连接中
    private final int MSG_CONNECTED = 1003;//已连接
    private final int MSG_ACCEPTED = 1004;//已接受
    private final int MSG_DISCONNECTED = 1005;//连接断开
    private final int MSG_NETWORK_UNSTABLE = 1006;//网络不稳定
    private final int MSG_UNUSED = 1007;
    /**
     * Holds the body of the latest call_img message. The image loaders read this field when they
     * run, not when they were started.
     */
    private EMImageMessageBody callImageBody;

    /**
     * 呼叫方ID
     */
    private String peerId = "";
    private String callExt = "";
    /**
     * 是否开启免提
     */
    private boolean handsFree = false;
    /**
     * 已点击接听但通话尚未连接
     */
    private boolean answerPending = false;
    /**
     * 通话是否已连接
     */
    private boolean callConnected = false;

    /**
     * Created on the main thread without an explicit looper, so handleMessage runs there; the SDK
     * callbacks post to it instead of touching views themselves.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTING:
                    stateText.setText("连接中");
                    break;
                case MSG_CONNECTED:
                    // Set before the pending check, so an answer tap after this point calls
                    // answerCall directly instead of waiting.
                    callConnected = true;
                    // Example: the user taps answer while the state is CONNECTING, so
                    // answerPending becomes true and nothing is sent; when CONNECTED arrives, this
                    // branch answers the call.
                    if (answerPending) {
                        try {
                            EMClient.getInstance().callManager().answerCall();
                        } catch (EMNoActiveCallException e) {
                            e.printStackTrace();
                        }
                    }
                    loadingCallImgText.setVisibility(View.VISIBLE);
                    stateText.setText("正在接通");
                    break;
                case MSG_ACCEPTED:
                    callImage.setVisibility(View.GONE);
                    loadingCallImgText.setVisibility(View.GONE);
                    break;
                case MSG_DISCONNECTED:
                    stateText.setText("通话结束");
                    // Finishing runs onDestroy, which removes both listeners and calls endCall.
                    VideoCallActivity.this.finish();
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
    //全局的消息监听
    EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            EMMessage message = messages.get(0);
            // The action attribute defaults to the empty string, so messages without it match
            // nothing.
            String action = message.getStringAttribute("action", "");
            if (action.equals("call_img")) {
                callImageBody = (EMImageMessageBody) message.getBody();
                // Downloads from the remote URL on a parallel AsyncTask, keeping the network call
                // off the callback thread. onPostExecute sets the image on the main thread; a null
                // result leaves the current image.
                AsyncTaskCompat.executeParallel(new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return fetchBitmap(params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        applyBitmap((Bitmap) result);
                    }

                    protected Bitmap fetchBitmap(Object... params) {
                        return ImageUtils2.downloadImage(callImageBody.getRemoteUrl());
                    }

                    protected void applyBitmap(Bitmap result) {
                        if (result != null) {
                            callImage.setImageBitmap(result);
                        }
                    }
                });
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            if (messages != null && messages.size() > 0) {
                EMCmdMessageBody body = (EMCmdMessageBody) messages.get(0).getBody();
                // open_success and open_fail are the replies to the open_exe command sent by
                // iv_open_doorClick; any other action is ignored.
                if (body.action().equals("open_success")) {
                    ToastUtils.showShort("门已打开");
                } else if (body.action().equals("open_fail")) {
                    ToastUtils.showShort("开门失败");
                }
            }
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {

        }

        @Override
        public void onMessageDelivered(List<EMMessage> message) {
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        // Keeps the screen on and lets the call appear over the lock screen, dismissing the
        // keyguard and waking the display, since a call can arrive while the phone is locked.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        x.view().inject(this);
        // Needs unitDeviceNameText, so it must follow injection.
        StatusBarUtil.setTranslucentForImageView(VideoCallActivity.this, 0, unitDeviceNameText);
        adjustOrientation();

        // The caller id is required because it is the target of the door-open command. Without it
        // the screen closes before any listener is registered.
        peerId = getIntent().getStringExtra("from");
        if (StringUtils.isEmpty(peerId)) {
            ToastUtils.showShort("缺少必要数据");
            finish();
            return;
        }
        // 申请麦克风权限
        AndPermission.with(VideoCallActivity.this).permission(Manifest.permission.RECORD_AUDIO).onGranted(new Action() {
            @Override
            public void onAction(List<String> list) {

            }
        }).onDenied(new Action() {
            @Override
            public void onAction(List<String> list) {
                if (AndPermission.hasAlwaysDeniedPermission(VideoCallActivity.this, list)) {
                    ToastUtils.showShort("请允许使用麦克风权限");
                }
            }
        }).start();
        // Kept in callStateListener so onDestroy can remove this same instance. It is added before
        // the session check, so it is registered even when that check closes the screen. The
        // ringtone is stopped directly in the callback; all view changes go through the handler.
        EMClient.getInstance().callManager().addCallStateChangeListener(callStateListener = new EMCallStateChangeListener() {
            @Override
            public void onCallStateChanged(CallState callState, CallError error) {
                switch (callState) {
                    case CONNECTING:
                        handler.sendEmptyMessage(MSG_CONNECTING);
                        break;
                    case CONNECTED:
                        handler.sendEmptyMessage(MSG_CONNECTED);
                        break;
                    case ACCEPTED:
                        stopRingtone();
                        handler.sendEmptyMessage(MSG_ACCEPTED);
                        break;
                    case DISCONNECTED:
                        stopRingtone();
                        handler.sendEmptyMessage(MSG_DISCONNECTED);
                        break;
                    case NETWORK_UNSTABLE:
                        // Unstable network shows a toast only for ERROR_NO_DATA; other errors in
                        // this state are ignored.
                        if (error == CallError.ERROR_NO_DATA) {
                            handler.sendEmptyMessage(MSG_NETWORK_UNSTABLE);
                        }
                        break;
                    default:
                        break;
                }

            }
        });
        // The door station hung up before this screen was made.
        if (EMClient.getInstance().callManager().getCurrentCallSession() == null) {
            finish();
            return;
        }
        // The session's ext string is shown as the device name, with 未知 when it is empty.
        String unitDevice = EMClient.getInstance().callManager().getCurrentCallSession().getExt();
        if (StringUtils.isEmpty(unitDevice)) unitDevice = "未知";
        unitDeviceNameText.setText(unitDevice);
        this.audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // Passing null as the local view means only the caller's video is rendered, into
        // oppositeSurface.
        EMClient.getInstance().callManager().setSurfaceView(null, oppositeSurface);
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        // 播放铃声
        ringPlayer = new AsyncPlayer("ring");
        playRingtone();
    }

    private void playRingtone() {
        // Plays the raw resource em_incomingcall through an android.resource URI, looped (the true
        // argument) on the ring stream until stopRingtone.
        ringPlayer.play(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.em_incomingcall),
                true, AudioManager.STREAM_RING);
    }

    private void stopRingtone() {
        if (ringPlayer != null) {
            ringPlayer.stop();
        }
    }

    /**
     * Turns the speaker on only if it is off, then puts audio into communication mode. Any failure
     * is printed and ignored.
     */
    protected void enableSpeaker() {
        try {
            if (!this.audioManager.isSpeakerphoneOn()) {
                this.audioManager.setSpeakerphoneOn(true);
            }

            this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * Turns the speaker off but keeps communication mode, so the call continues on the earpiece;
     * only onDestroy sets MODE_NORMAL.
     */
    protected void disableSpeaker() {
        try {
            if (this.audioManager != null) {
                if (this.audioManager.isSpeakerphoneOn()) {
                    this.audioManager.setSpeakerphoneOn(false);
                }
                this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers at once if the call is already connected; otherwise it records answerPending, so the
     * MSG_CONNECTED branch answers later. If answerCall throws, the text and layout lines after it
     * are skipped, so the answer/reject buttons stay.
     */
    @Event(R.id.ll_answer)
    private void ll_answerClick(View view) {
        try {
            stopRingtone();
            if (callConnected) {
                EMClient.getInstance().callManager().answerCall();
            } else {
                answerPending = true;
            }
            stateText.setText("正在通话");
            answerRejectLayout.setVisibility(View.GONE);
            answeredLayout.setVisibility(View.VISIBLE);
        } catch (EMNoActiveCallException error) {
            Log.e("hxCallError", "EMNoActiveCallException," + error.getLocalizedMessage());
            error.printStackTrace();
        } catch (Exception err) {
            Log.e("hxCallError", "Exception," + err.getLocalizedMessage());
            err.printStackTrace();
        }
    }

    /**
     * The screen is not finished here; it closes only when the handler receives MSG_DISCONNECTED.
     * With no active call, the exception skips stopRingtone and is only logged.
     */
    @Event(R.id.iv_reject)
    private void iv_rejectClick(View view) {
        // 拒绝通话
        try {
            EMClient.getInstance().callManager().rejectCall();
            stopRingtone();
        } catch (EMNoActiveCallException e) {
            e.printStackTrace();
            Log.e("通话", "拒绝接听失败(" + e.getMessage() + ")");
        }
    }

    /**
     * As with reject, closing is left to MSG_DISCONNECTED. A missing call skips both stopRingtone
     * and disableSpeaker.
     */
    @Event(R.id.iv_hang_up)
    private void iv_hang_upClick(View view) {
        try {
            EMClient.getInstance().callManager().endCall();
            stopRingtone();
            disableSpeaker();
        } catch (EMNoActiveCallException e) {
            Log.e("通话：", "挂断失败(" + e.getMessage() + ")");
        }
    }

    /**
     * Sends a CMD message with action open_exe to the caller. The result comes back as
     * open_success or open_fail in onCmdMessageReceived; any exception while building or sending
     * shows the failure toast.
     */
    @Event(R.id.iv_open_door)
    private void iv_open_doorClick(View view) {
        try {
            Log.i("环信开门:", peerId);
            EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.CMD);
            EMCmdMessageBody body = new EMCmdMessageBody("open_exe");
            emMessage.setTo(peerId);
            emMessage.addBody(body);
            EMClient.getInstance().chatManager().sendMessage(emMessage);
        } catch (Exception e) {
            ToastUtils.showShort("开门失败");
        }

    }

    /**
     * Changes the icon, the audio route and the handsFree flag together, so the next tap reverses
     * all three.
     */
    @Event(R.id.iv_handfree)
    private void iv_handfreeClick(View view) {
        if (this.handsFree == true) {
            handsFreeImage.setImageResource(R.drawable.speaker_img);
            this.disableSpeaker();
            this.handsFree = false;
        } else {
            handsFreeImage.setImageResource(R.drawable.speaker_selected_img);
            this.enableSpeaker();
            this.handsFree = true;
        }
    }

    /**
     * Requires callImageBody to be set. For a sent message with automatic thumbnail download, the
     * thumbnail path is derived from the local URL. Otherwise it returns while the thumbnail is
     * downloading or pending, and uses the SDK thumbnail path, falling back to the derived path
     * when that file is missing. A failed download returns silently for sent messages and shows a
     * toast for received ones.
     */
    protected void loadCallImage(EMMessage message) {
        //图片消息
        if (message.direct() == EMMessage.Direct.SEND) {
            //send img msg on UI
            if (EMClient.getInstance().getOptions().getAutodownloadThumbnail()) {
                showCallImage(ImagePathUtil.getThumbImagePath(callImageBody.getLocalUrl()), callImageBody.getLocalUrl(), message);
            } else {
                loadingCallImgText.setVisibility(View.GONE);
                if (callImageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING|| callImageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING
                        || callImageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.FAILED) {
                    return;
                }
                String path = callImageBody.thumbnailLocalPath();
                if (!new File(path).exists()) {
                    path = ImagePathUtil.getThumbImagePath(callImageBody.getLocalUrl());
                }
                showCallImage(path,callImageBody.getLocalUrl(), message);
            }
        } else {
            //send img msg on others UI
            if (callImageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING|| callImageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING) {
                return;
            } else if (callImageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.FAILED) {
                ToastUtils.showShort("呼叫图片获取失败");
                return;
            } else {
                String path = callImageBody.thumbnailLocalPath();
                if (!new File(path).exists()) {
                    path = ImagePathUtil.getThumbImagePath(callImageBody.getLocalUrl());
                }
                showCallImage(path,callImageBody.getLocalUrl(), message);
            }
        }
    }

    /**
     * Uses the bitmap cached under imagePath when present. On a miss it decodes in the background,
     * trying imagePath, then the body's thumbnail path, then the full picture for sent messages,
     * each scaled to 160 by 160, and caches the result under imagePath. Example: imagePath is
     * missing but the thumbnail exists, so the thumbnail is decoded and cached under imagePath,
     * and the next call with that path skips the disk.
     */
    private void showCallImage(final String imagePath,final String picPath,final EMMessage message) {
        final Bitmap bitmap = BitmapCache.getInstance().getBitmap(imagePath);
        if (bitmap != null) {
            callImage.setImageBitmap(bitmap);
            // The image stays hidden while an answer is pending.
            callImage.setVisibility(this.answerPending? View.GONE : View.VISIBLE);
        } else {
            AsyncTaskCompat.executeParallel(new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                return decodeBitmap(params);
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                applyBitmap((Bitmap) result);
                            }

                            protected Bitmap decodeBitmap(Object... params) {
                                Bitmap bitmap = null;
                                if (new File(imagePath).exists()) {
                                    bitmap = ImagePathUtil.decodeScaleImage(imagePath, 160, 160);
                                } else if (new File(callImageBody.thumbnailLocalPath()).exists()) {
                                    bitmap = ImagePathUtil.decodeScaleImage(callImageBody.thumbnailLocalPath(), 160, 160);
                                } else {
                                    if (message.direct() == EMMessage.Direct.SEND) {
                                        if (picPath != null && new File(picPath).exists()) {
                                            bitmap = ImagePathUtil.decodeScaleImage(picPath, 160, 160);
                                        }
                                    }
                                }

                                return bitmap;
                            }

                            protected void applyBitmap(Bitmap result) {
                                if (result != null) {
                                    callImage.setImageBitmap(result);
                                    callImage.setVisibility(VideoCallActivity.this.answerPending ? View.GONE : View.VISIBLE);
                                    BitmapCache.getInstance().addBitmap(imagePath, result);
                                }
                            }
                        }
            );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // All steps share one try whose exceptions are ignored, so a failing step skips the ones
        // after it, but super.onDestroy still runs.
        try {
            // Posts an EventMessage on the default EventBus as the screen closes, for whatever
            // subscribes to it.
            org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage(EventType.CALL_ACTIVITY_STARTED, "呼叫模块启动成功"));
            this.answerPending = false;
            this.callConnected = false;
            // Removed first: a screen closed early in onCreate has no audioManager for the step below.
            EMClient.getInstance().callManager().removeCallStateChangeListener(callStateListener);
            // Restores the normal audio mode that the speaker methods left in communication mode.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            EMClient.getInstance().chatManager().removeMessageListener(messageListener);
            oppositeSurface.getRenderer().dispose();
            oppositeSurface = null;
            stopRingtone();
            // Comes last, so if there is no active call, the exception it throws leaves no later
            // step skipped.
            EMClient.getInstance().callManager().endCall();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Locks the screen in its current orientation: portrait stays portrait, and undefined or
     * landscape becomes landscape. Any other value leaves the requested orientation unchanged.
     */
    private void adjustOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == Configuration.ORIENTATION_UNDEFINED || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
