/*
 * Handles taps on Meizu push notifications by opening MainTabActivity with the "startContinue"
 * extra set, then handing the event to the parent EMMzMsgReceiver.
 */
package com.qualavio.bell.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qualavio.bell.activity.MainTabActivity;
import com.hyphenate.push.platform.meizu.EMMzMsgReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;

public class CustomMzPushMessageReceiver extends EMMzMsgReceiver {

	/**
	 * 点击魅族通知时回调此方法，打开主界面
	 */
	@Override
	public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
		Log.i("魅族通知点击","clicked...");
		Intent launch = new Intent(context, MainTabActivity.class);
		launch.putExtra("startContinue","hx_vedio_call_resume");
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launch);
		// The parent handler runs after the launch, so its own click handling still takes place.
		super.onNotificationClicked(context, mzPushMessage);
	}

}
