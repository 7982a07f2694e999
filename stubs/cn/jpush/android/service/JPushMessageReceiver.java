// Stand-in for JPush's JPushMessageReceiver (JPush is not served): the base of the receiver for alias and tag
// results. The app overrides none of its callbacks and no JPush service runs here, so it handles nothing.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
