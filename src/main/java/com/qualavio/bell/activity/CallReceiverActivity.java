/*
 * Runs the incoming-call screen for a call already held by the chat SDK's call manager, waking the
 * device over the lock screen and looping a ringtone until the call is answered, rejected or ends.
 * In onCreate it needs a non-empty "from" extra and an existing call session, or it finishes at
 * once. A call-state listener turns SDK states into message codes for uiHandler, which swaps the
 * button rows when the call is accepted and closes the screen when it disconnects. A chat listener
 * shows a picture that arrives with the "call_img" action and reports door-open results from
 * command messages. The buttons answer, reject, hang up, send an "open_exe" command to the caller
 * and toggle the speakerphone. onStop ends the call, resets the audio mode and removes the message
 * listener; onDestroy removes the call-state listener.
 */
package com.qualavio.bell.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.widget.TextView;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.util.BitmapCache;
import com.qualavio.bell.util.ImagePathUtil;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMCallStateChangeListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.EMNoActiveCallException;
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
 * The layout and the annotated view fields are bound by x.view().inject in onCreate, so no view
 * field may be used before that call.
 */
@ContentView(R.layout.activity_call_receiver)
public class CallReceiverActivity extends Activity {
    @ViewInject(R.id.iv_call_img)
    private ImageView callImage;
    @ViewInject(R.id.tv_loading_img)
    private TextView loadingText;

    @ViewInject(R.id.iv_answer)
    private ImageView answerImage;
    @ViewInject(R.id.iv_reject)
    private Button rejectButton;

    //通知播放器
    AsyncPlayer ringPlayer;
    //媒体播放器
    MediaPlayer mediaPlayer;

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
    private ImageView handfreeImage;

    /**
     * Set by messageListener when a "call_img" message arrives. It is read later by displayImage
     * and by the background decode task. A newer image message replaces it.
     */
    private EMImageMessageBody imageMessageBody;
    protected AudioManager audioManager;
    /**
     * Codes that the call-state listener posts to uiHandler. Each handled case in handleMessage
     * matches one code, so the values must stay distinct.
     */
    private final int msgInit=1001,msgConnecting=1002,msgConnected=1003,msgAccepted=1004,msgDisconnected= 1005;
    private final int msgUnused6=1006,msgUnused7=1007;
    /**
     * Peer id from the "from" extra. It is required in onCreate and is the recipient of the
     * open-door command.
     */
    private String fromUser = "";
    /**
     * Speakerphone toggle state. It starts off and is flipped together with the icon in
     * iv_handfreeClick.
     */
    private boolean handfreeOn = false;
    private String sessionExt = "";
    /**
     * Kept so that onDestroy can remove the same listener instance that onCreate registered.
     */
    private EMCallStateChangeListener callStateListener; // onDestroy时移除

    /**
     * Built while the activity is constructed, so the no-argument Handler binds to that thread's
     * looper. Listener callbacks post codes here and do not touch views themselves.
     */
    Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case msgInit:
                    break;
                case msgConnecting:
                    stateText.setText("正在接通");
                    break;
                case msgConnected:
                    stateText.setText("正在接通");
                    break;
                // An answered call hides the answer/reject row and shows the in-call controls and
                // the menu.
                case msgAccepted:
                    stateText.setText("正在通话");
                    answerRejectLayout.setVisibility(View.GONE);
                    answeredLayout.setVisibility(View.VISIBLE);
                    menuLayout.setVisibility(View.VISIBLE);
                    break;
                // Finishing closes the screen. The hang-up and listener cleanup in onStop and
                // onDestroy then run as the activity goes away.
                case msgDisconnected:
                    stateText.setText("通话结束");
                    finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messageList) {
            String action;
            // Only the first message of each batch is examined. Any other messages in the same
            // delivery are ignored.
            EMMessage eMessage = messageList.get(0);
            // The empty-string default makes a message without an "action" attribute fall through
            // to no action.
            action = eMessage.getStringAttribute("action", "");
            if (action.equals("call_img")) {
                // The body is cast to an image body on the strength of the action attribute alone.
                imageMessageBody = (EMImageMessageBody) eMessage.getBody();
                // The picture is shown only when the message status callback reports success.
                // runOnUiThread moves the view work onto the main thread.
                eMessage.setMessageStatusCallback(new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayImage(eMessage);
                            }
                        });
                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onProgress(int i, String s) {

                    }
                });
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messageList) {
            Log.i("收到环信透传消息", messageList.size() + "");
            // Only the first command message counts. "open_success" and "open_fail" are replies to
            // the command sent by iv_open_doorClick.
            if (messageList != null && messageList.size() > 0) {
                EMCmdMessageBody cmdMsgBody = (EMCmdMessageBody) messageList.get(0).getBody();
                if (cmdMsgBody.action().equals("open_success")) {
                    ToastUtils.showShort("门已打开");
                }else if (cmdMsgBody.action().equals("open_fail")){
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
        // These flags let the screen show over the keyguard, turn the display on and keep it on
        // while the call screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Injection must come first because the next line already uses deviceNameText.
        x.view().inject(this);
        StatusBarUtil.setTranslucentForImageView(this,0,deviceNameText);

        // A missing or empty caller id ends the screen before any listener, permission request or
        // ringtone is set up.
        fromUser = getIntent().getStringExtra("from");
        if (StringUtils.isEmpty(fromUser)){
            ToastUtils.showShort("缺少必要数据");
            finish();
            return;
        }
        // The permission request does not block: onCreate goes on at once. Granting does nothing
        // extra, and a toast appears only when the permission was denied for good.
        AndPermission.with(this)
                .permission(Manifest.permission.RECORD_AUDIO)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        //获取权限失败
                        if (AndPermission.hasAlwaysDeniedPermission(CallReceiverActivity.this, permissions)){
                            ToastUtils.showShort("请允许使用麦克风权限");
                        }
                    }
                })
                .start();

        // 门口机在页面创建前已挂断
        if (EMClient.getInstance().callManager().getCurrentCallSession() == null) {
            finish();
            return;
        }
        // The session's ext string is shown as the device name. An empty value shows "未知" instead.
        String getSessionExt = EMClient.getInstance().callManager().getCurrentCallSession().getExt();
        if (StringUtils.isEmpty(getSessionExt)){
            getSessionExt = "未知";
        }
        deviceNameText.setText(getSessionExt);

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        EMClient.getInstance().chatManager().addMessageListener(messageListener);

        // The assignment inside the call keeps the registered instance in callStateListener for
        // later removal.
        EMClient.getInstance().callManager().addCallStateChangeListener(callStateListener = new EMCallStateChangeListener() {
            @Override
            public void onCallStateChanged(CallState callState, CallError error) {
                switch (callState) {
                    case CONNECTING: // 正在连接对方
                        uiHandler.sendEmptyMessage(msgConnecting);
                        break;
                    case CONNECTED: // 双方已经建立连接
                        uiHandler.sendEmptyMessage(msgConnected);
                        break;
                    case ACCEPTED: // 电话接通成功
                        // The ringtone is stopped on both ACCEPTED and DISCONNECTED. It is also
                        // stopped by the buttons, and stopRingtone tolerates repeated calls.
                        stopRingtone();
                        uiHandler.sendEmptyMessage(msgAccepted);
                        break;
                    case DISCONNECTED: // 电话断了
                        stopRingtone();
                        uiHandler.sendEmptyMessage(msgDisconnected);
                        break;
                    case NETWORK_UNSTABLE:
                        if (error == CallError.ERROR_NO_DATA) {
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // AsyncPlayer plays on its own worker thread. "ring" is only its logging tag.
        ringPlayer = new AsyncPlayer("ring");
        playRingtone();
    }

    private void playRingtone() {
        ringPlayer.play(this, Uri.parse("android.resource://" +
                getPackageName() + "/" + R.raw.em_incomingcall), true, AudioManager.STREAM_RING);
    }
    private void stopRingtone() {
        if(ringPlayer != null){
            ringPlayer.stop();
        }
    }

    /**
     * The speaker is switched on only if it is off. The mode is then set to in-communication, and
     * any exception is printed and not rethrown.
     */
    protected void enableSpeakerphone() {
        try {
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            }
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guards against a null audioManager and turns the speaker off if it is on. The
     * in-communication mode is kept, because the call may still be running.
     */
    protected void disableSpeakerphone() {
        try {
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                }
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ringtone stops before answerCall, so ringing ends even if answering throws. The button
     * rows switch only when ACCEPTED arrives.
     */
    @Event(R.id.iv_answer)
    private void iv_answerClick(View view) {
        try {
            stopRingtone();
            EMClient.getInstance().callManager().answerCall();//接听通话
        } catch (EMNoActiveCallException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stopRingtone runs only after rejectCall returns without an exception. Closing the screen is
     * left to the DISCONNECTED state.
     */
    @Event(R.id.iv_reject)
    private void iv_rejectClick(View view) {
        try {
            EMClient.getInstance().callManager().rejectCall();//拒绝通话
            stopRingtone();
        } catch (EMNoActiveCallException e) {
            e.printStackTrace();
            Log.e("通话", "拒绝接听失败(" + e.getMessage() + ")");
        }
    }

    /**
     * After ending the call, the ringtone is stopped and the speaker is turned off. A missing
     * active call only logs.
     */
    @Event(R.id.iv_hang_up)
    private void iv_hang_upClick(View view) {
        try {
            EMClient.getInstance().callManager().endCall();//挂断通话
            stopRingtone();
            disableSpeakerphone();
        } catch (EMNoActiveCallException e) {
            Log.e("通话：", "挂断失败(" + e.getMessage() + ")");
        }
    }

    /**
     * Sends a command message with action "open_exe" to the caller. The outcome arrives later as
     * an "open_success" or "open_fail" command in onCmdMessageReceived; the catch only covers
     * exceptions thrown while building or sending the message.
     */
    @Event(R.id.iv_open_door)
    private void iv_open_doorClick(View view) {
        try {
            Log.i("环信开门:", fromUser);
            EMMessage cmdMessage = EMMessage.createSendMessage(EMMessage.Type.CMD);
            EMCmdMessageBody cmdBody = new EMCmdMessageBody("open_exe");
            //设置消息body
            cmdMessage.setTo(fromUser);
            cmdMessage.addBody(cmdBody);
            EMClient.getInstance().chatManager().sendMessage(cmdMessage);
        }catch (Exception e){
            ToastUtils.showShort("开门失败");
        }
    }

    @Event(R.id.iv_handfree)
    private void iv_handfreeClick(View view) {
        // The icon and the speaker route change together, so the icon shows the state in
        // handfreeOn.
        if (handfreeOn){
            handfreeImage.setImageResource(R.drawable.handfree_close_img);
            disableSpeakerphone();
            handfreeOn = false;
        }else {
            handfreeImage.setImageResource(R.drawable.handfree_open_img);
            enableSpeakerphone();
            handfreeOn = true;
        }
    }

    /**
     * Picks a thumbnail source from the message direction and the thumbnail download status.
     * Pending or downloading states show the placeholder, and a failed download on a received
     * message shows a toast. Otherwise it prefers thumbnailLocalPath, falls back to the path
     * derived from the local URL when that file does not exist, and hands the result to
     * loadImageThumbnail.
     */
    protected void displayImage(final EMMessage message) {
        // show image thumbnail
        if (message.direct() == EMMessage.Direct.SEND) {
            // else show sent image
            if (EMClient.getInstance().getOptions().getAutodownloadThumbnail()) {
                // A sent message with auto-download on goes straight to the path derived from the
                // image's local URL.
                loadImageThumbnail(ImagePathUtil.getThumbImagePath(imageMessageBody.getLocalUrl()), imageMessageBody.getLocalUrl(), message);
            } else if (imageMessageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING || imageMessageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING
                    || imageMessageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.FAILED) {
                callImage.setImageResource(R.drawable.app_img);
            } else {
                callImage.setImageResource(R.drawable.app_img);
                String thumbPath = imageMessageBody.thumbnailLocalPath();
                if (!new File(thumbPath).exists()) {
                    thumbPath = ImagePathUtil.getThumbImagePath(imageMessageBody.getLocalUrl());
                }
                loadImageThumbnail(thumbPath, imageMessageBody.getLocalUrl(), message);
            }
        } else {
            // Received message: loading goes ahead only once the thumbnail is neither pending,
            // downloading nor failed.
            if (imageMessageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING
                    || imageMessageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING) {
                if (EMClient.getInstance().getOptions().getAutodownloadThumbnail()) {
                    callImage.setImageResource(R.drawable.app_img);
                } else {
                    callImage.setImageResource(R.drawable.app_img);
                }
            } else if (imageMessageBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.FAILED) {
                //显示图片下载失败
                ToastUtils.showShort("图片获取失败");
            } else {
                callImage.setImageResource(R.drawable.app_img);
                String thumbPath = imageMessageBody.thumbnailLocalPath();
                if (!new File(thumbPath).exists()) {
                    thumbPath = ImagePathUtil.getThumbImagePath(imageMessageBody.getLocalUrl());
                }
                loadImageThumbnail(thumbPath, imageMessageBody.getLocalUrl(), message);
            }

        }
    }

    /**
     * A cache hit keyed by path is shown at once. On a miss the placeholder shows while a
     * background task decodes the image scaled to 160 by 160.
     */
    private void loadImageThumbnail(final String path, final String localUrl,final EMMessage message){
        Bitmap bmp = BitmapCache.getInstance().getBitmap(path);
        if (bmp != null){
            loadingText.setVisibility(View.GONE);
            callImage.setImageBitmap(bmp);
            callImage.setVisibility(View.VISIBLE);
        }else {
            callImage.setImageResource(R.drawable.app_img);
            AsyncTask<Object, Void, Bitmap> task = new AsyncTask<Object,Void, Bitmap>(){
                @Override
                protected Bitmap doInBackground(Object... args) {
                    Bitmap thumbnail = null;
                    // Fallback order: the given path, then the body's own thumbnail path, then,
                    // for sent messages only, the full local image. If none exists the result is
                    // null.
                    if (new File(path).exists()) {
                        thumbnail = ImagePathUtil.decodeScaleImage(path, 160, 160);
                    } else if (new File(imageMessageBody.thumbnailLocalPath()).exists()) {
                        thumbnail = ImagePathUtil.decodeScaleImage(imageMessageBody.thumbnailLocalPath(), 160, 160);
                    } else if (message.direct() == EMMessage.Direct.SEND) {
                        if (localUrl != null && new File(localUrl).exists()) {
                            thumbnail = ImagePathUtil.decodeScaleImage(localUrl, 160, 160);
                        }
                    }
                    return thumbnail;
                }
                @Override
                protected void onPostExecute(Bitmap thumbnail) {
                    showThumbnail(thumbnail);
                }
                // A null result leaves the placeholder and the loading text as they are. A decoded
                // bitmap is cached under the requested path even when it came from a fallback
                // file.
                protected void showThumbnail(Bitmap thumbnail) {
                    if (thumbnail != null) {
                        loadingText.setVisibility(View.GONE);
                        callImage.setImageBitmap(thumbnail);
                        callImage.setVisibility(View.VISIBLE);
                        BitmapCache.getInstance().addBitmap(path,thumbnail);
                    }
                }
            };
            // executeParallel runs the task on the parallel pool, so it does not wait behind other
            // serial AsyncTasks.
            AsyncTaskCompat.executeParallel(task);
        }

    }

    /**
     * Any time the activity stops being visible the call is ended. Exceptions, such as having no
     * active call, are swallowed. The audio mode is then reset to normal and the message listener
     * removed.
     */
    @Override
    protected void onStop() {
        try {
            EMClient.getInstance().callManager().endCall();//挂断通话
        }catch (Exception e){

        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The call-state listener stays registered until onDestroy, so a DISCONNECTED state after
        // onStop can still reach uiHandler.
        EMClient.getInstance().callManager().removeCallStateChangeListener(callStateListener);
        super.onDestroy();
    }

}
