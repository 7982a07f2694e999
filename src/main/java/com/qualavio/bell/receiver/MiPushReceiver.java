package com.qualavio.bell.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.qualavio.bell.activity.MainTabActivity;
import com.hyphenate.push.platform.mi.EMMiMsgReceiver;
import com.xiaomi.mipush.sdk.l;
import com.xiaomi.mipush.sdk.m;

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
    /**
     * Each callback overwrites these fields with the latest values it receives.
     */
    private long mResultCode = -1;

    @Override
    public void onReceivePassThroughMessage(Context context, m miPushMessage) {
        mMessage = miPushMessage.d();
        Log.i("miPush ThroughMessage",mMessage);
        // Only the first non-empty result of g(), e() and f() is stored, into mTopic, mAlias or
        // mUserAccount respectively. The other two fields keep their earlier values.
        if (!TextUtils.isEmpty(miPushMessage.g())) {
            mTopic = miPushMessage.g();
        } else if (!TextUtils.isEmpty(miPushMessage.e())) {
            mAlias = miPushMessage.e();
        } else if (!TextUtils.isEmpty(miPushMessage.f())) {
            mUserAccount = miPushMessage.f();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, m miPushMessage) {
        Log.e("miPush","小米推送被点击");
        for (Map.Entry<String, String> entry: miPushMessage.o().entrySet()) {
            Log.e("miPush", " Key=" + entry.getKey() + "Value=" + entry.getValue());
        }

        Log.e("miPush Extra","Description:"+miPushMessage.k());
        Log.e("miPush Extra","Category:"+miPushMessage.m());
        Bundle bundle=miPushMessage.p();
        for (String key:bundle.keySet()){
            Log.e("miPush key:",key);
            Log.e("miPush value:",bundle.get(key).toString());
        }
        mMessage = miPushMessage.d();
        Log.e("miPush MessageClicked",mMessage);
        // The activity is launched with the same startContinue marker as the other push click
        // handlers.
        Intent launch = new Intent(context, MainTabActivity.class);
        launch.putExtra("startContinue","hx_vedio_call_resume");
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }

    @Override
    public void onNotificationMessageArrived(Context context, m miPushMessage) {
        mMessage = miPushMessage.d();
        Log.e("miPush MessageArrived",mMessage);
        if (!TextUtils.isEmpty(miPushMessage.g())) {
            mTopic = miPushMessage.g();
        } else if (!TextUtils.isEmpty(miPushMessage.e())) {
            mAlias = miPushMessage.e();
        } else if (!TextUtils.isEmpty(miPushMessage.f())) {
            mUserAccount = miPushMessage.f();
        }
    }

    @Override
    public void onCommandResult(Context context, l miPushCommandMessage) {
        String command = miPushCommandMessage.a();
        List<String> arguments = miPushCommandMessage.b();
        // Arguments may be null or short. Missing positions become null instead of throwing.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A value is stored only when c() returns 0; any other result leaves the previous
            // value in place.
            if (miPushCommandMessage.c() == 0) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (miPushCommandMessage.c() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (miPushCommandMessage.c() == 0) {
                // Unset also stores its argument, so mAlias holds the alias named in the last
                // successful set or unset.
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (miPushCommandMessage.c() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (miPushCommandMessage.c() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // accept-time carries two arguments, which are stored as the start and end times.
            if (miPushCommandMessage.c() == 0) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    /**
     * Parses the message the same way as onCommandResult, but handles only register.
     */
    @Override
    public void onReceiveRegisterResult(Context context, l miPushCommandMessage) {
        String command = miPushCommandMessage.a();
        List<String> arguments = miPushCommandMessage.b();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (miPushCommandMessage.c() == 0) {
                mRegId = cmdArg1;
            }
        }
    }
}
