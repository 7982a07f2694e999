/*
 * Receives Huawei push callbacks and forwards most of them as ACTION_UPDATEUI intents carrying a
 * "log" text extra to a static list of PushListener objects. The token callback instead sends the
 * token to EMClient with the app id read from resources. Opening a notification or tapping one of
 * its buttons cancels that notification and opens MainTabActivity. A listener stays registered
 * until removeListener is called, whichever receiver instance raises the event.
 */
package com.qualavio.bell.receiver;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.qualavio.bell.R;
import com.qualavio.bell.activity.MainTabActivity;
import com.huawei.hms.support.api.push.PushReceiver;
import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 华为推送
 */
public class HuaweiPushReceiver extends PushReceiver {

    public static final String TAG = "HuaweiPushRevicer";

    public static final String ACTION_UPDATEUI= "action.updateUI";
    public static final String ACTION_UPDATE_TOKEN= "action.updateToken";
    private Dialog dialog;//弹出框提示

    /**
     * Shared by all instances; add, remove and dispatch all hold listenerLock while touching it.
     */
    private static List<PushListener> listeners = new ArrayList<>();
    private static final Object listenerLock = new Object();



    public static void addListener(PushListener listener) {
        synchronized (listenerLock) {
            // Duplicates are not checked, so a listener added twice gets each intent twice.
            listeners.add(listener);
        }
    }

    public static void removeListener(PushListener listener) {
        synchronized (listenerLock) {
            // ArrayList.remove drops only the first matching entry.
            listeners.remove(listener);
        }
    }

    public interface PushListener {
        void onMessage(Intent intent);
    }


    @Override
    public void onToken(Context context, String token, Bundle extras) {
        Log.i("获取到华为token:",token);
        EMClient.getInstance().sendHMSPushTokenToServer(context.getResources().getString(R.string.HuaweiAppid),token);

    }



    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            String content = new String(msg, "UTF-8");
            Intent in = new Intent();
            in.setAction(ACTION_UPDATEUI);
            in.putExtra("log", "Receive a push pass message with the message:" + content);
            dispatchToListeners(in);
        } catch (Exception e) {
            // A decoding failure still sends an update intent, carrying the exception message
            // instead of the content.
            Intent in = new Intent();
            in.setAction(ACTION_UPDATEUI);
            in.putExtra("log", "Receive push pass message, exception:" + e.getMessage());
            dispatchToListeners(in);
        }

        return false;
    }



    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        Log.e("hmsPush","enter Hms Event");
        int notifyId = 0;
        Intent in = new Intent();
        in.setAction(ACTION_UPDATEUI);
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            Log.e("hmsPush","enter Hms Click");
            notifyId = extras.getInt("pushNotifyId", 0);
            // 0 is the default when "pushNotifyId" is missing; then neither the cancel nor the
            // launch happens, but the log intent below is still sent.
            if (0 != notifyId) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);

                Intent launch = new Intent(context, MainTabActivity.class);
                launch.putExtra("startContinue","hx_vedio_call_resume");
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }

        }

        in.putExtra("log", "Received event,notifyId:" + notifyId + " msg:" + extras.getString("pushMsg"));
        dispatchToListeners(in);
        super.onEvent(context, event, extras);
    }


    @Override
    public void onPushState(Context context, boolean pushState) {
        Intent in = new Intent();
        in.setAction(ACTION_UPDATEUI);
        in.putExtra("log", "The Push connection status is:" + pushState);
        dispatchToListeners(in);
    }


    private static void dispatchToListeners(Intent in) {
        synchronized (listenerLock) {
            for (PushListener listener : listeners) {
                if (listener != null) {
                    // Listeners run on the calling thread with the lock held, so onMessage must
                    // not call addListener or removeListener: the lock is reentrant and the list
                    // would change during this loop.
                    listener.onMessage(in);
                }
            }
        }
    }


}
