/*
 * Turns an incoming call broadcast into a call screen. The "type" extra picks the screen: "video"
 * opens a video-call activity, chosen by DeviceUtils.isTablet, and any other value, including a
 * missing one, opens CallReceiverActivity. The "from" extra is passed to either screen unchanged.
 */
package com.qualavio.bell.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qualavio.bell.activity.CallReceiverActivity;
import com.qualavio.bell.activity.VideoCallActivity;
import com.qualavio.bell.activity.VideoCallForPhoneActivity;
import com.qualavio.bell.util.DeviceUtils;

/**
 * 音视频来电广播
 */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("enter CallReceiver",System.currentTimeMillis() + "");
        String from = intent.getStringExtra("from");
        String type = intent.getStringExtra("type");
        Log.i("hxCallReceiver", "from:" + from + ",type:" + type);
        // 跳转到来电界面
        if ("video".equals(type)) {
            Intent callIntent;
            if (DeviceUtils.isTablet(context)) {
                callIntent = new Intent(context, VideoCallActivity.class);
            } else {
                callIntent = new Intent(context, VideoCallForPhoneActivity.class);
            }
            callIntent.putExtra("from", from);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(callIntent);

        } else {
            Intent callIntent = new Intent(context, CallReceiverActivity.class);
            callIntent.putExtra("from", from);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(callIntent);
        }

    }

}
