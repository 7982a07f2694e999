/*
 * Handles Xiaomi push callbacks on top of EMMiMsgReceiver by recording message and command results
 * in instance fields and opening MainTabActivity when a notification is tapped. Pass-through and
 * arrived messages store their content plus one of topic, alias or user account. Command results
 * store the registration id, alias, topic or accept-time window, but only when the result code is
 * 0. Tap handling logs every extra and bundle entry before the launch.
 */
package com.qualavio.bell.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.qualavio.bell.activity.MainTabActivity;
import com.hyphenate.push.platform.mi.EMMiMsgReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;
import java.util.Map;

/**
 * 小米推送
 */
public class MiPushReceiver extends EMMiMsgReceiver {

    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;
    private String mRegId;
    private String mReason;
    private String mCommand;
    private long mResultCode = -1;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        mMessage = miPushMessage.getContent();
        Log.i("miPush ThroughMessage",mMessage);
        // Only the first non-empty result of getTopic(), getAlias() and getUserAccount() is stored, into mTopic, mAlias or
        // mUserAccount respectively. The other two fields keep their earlier values.
        if (!TextUtils.isEmpty(miPushMessage.getTopic())) {
            mTopic = miPushMessage.getTopic();
        } else if (!TextUtils.isEmpty(miPushMessage.getAlias())) {
            mAlias = miPushMessage.getAlias();
        } else if (!TextUtils.isEmpty(miPushMessage.getUserAccount())) {
            mUserAccount = miPushMessage.getUserAccount();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        Log.e("miPush","小米推送被点击");
        for (Map.Entry<String, String> entry: miPushMessage.getExtra().entrySet()) {
            Log.e("miPush", " Key=" + entry.getKey() + "Value=" + entry.getValue());
        }

        Log.e("miPush Extra","Description:"+miPushMessage.getDescription());
        Log.e("miPush Extra","Category:"+miPushMessage.getCategory());
        Bundle bundle=miPushMessage.toBundle();
        for (String key:bundle.keySet()){
            Log.e("miPush key:",key);
            Log.e("miPush value:",bundle.get(key).toString());
        }
        mMessage = miPushMessage.getContent();
        Log.e("miPush MessageClicked",mMessage);
        // Opens the main screen with the same "startContinue" extra used by the Huawei and Meizu
        // click handlers.
        Intent launch = new Intent(context, MainTabActivity.class);
        launch.putExtra("startContinue","hx_vedio_call_resume");
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        mMessage = miPushMessage.getContent();
        Log.e("miPush MessageArrived",mMessage);
        // Same topic, then alias, then account precedence as onReceivePassThroughMessage: a
        // message with both a topic and an alias updates only mTopic.
        if (!TextUtils.isEmpty(miPushMessage.getTopic())) {
            mTopic = miPushMessage.getTopic();
        } else if (!TextUtils.isEmpty(miPushMessage.getAlias())) {
            mAlias = miPushMessage.getAlias();
        } else if (!TextUtils.isEmpty(miPushMessage.getUserAccount())) {
            mUserAccount = miPushMessage.getUserAccount();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // Arguments are read by position and are null when absent: a null or empty list gives null
        // for both, and a one-item list sets only cmdArg1.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // A command matched by no branch changes nothing.
        if ("register".equals(command)) {
            // A value is stored only when getResultCode() returns 0; any other result leaves the previous
            // value in place.
            if (miPushCommandMessage.getResultCode() == 0) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            // Set and unset both store the command's first argument in mAlias on success.
            if (miPushCommandMessage.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            // Subscribe and unsubscribe both store the topic argument in mTopic on success.
            if (miPushCommandMessage.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0) {
                // The window arrives as two arguments: the first goes to mStartTime and the second
                // to mEndTime, which is null if only one was sent.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        // Repeats the register branch of onCommandResult, so either callback can set mRegId.
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0) {
                mRegId = cmdArg1;
            }
        }
    }
}
