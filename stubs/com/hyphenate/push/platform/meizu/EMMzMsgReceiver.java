// Stand-in for Hyphenate's Meizu push receiver base EMMzMsgReceiver (Meizu push is not served): the click
// callback a subclass overrides and calls super on. No Meizu push service runs here to send its intents, so
// onReceive dispatches nothing; tests call onNotificationClicked.
package com.hyphenate.push.platform.meizu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;

public class EMMzMsgReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onNotificationClicked(Context context, MzPushMessage message) {
    }
}
