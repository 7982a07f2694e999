/*
 * Logs JPush broadcasts by action and, when a notification is opened, reads its JSON extra to open
 * a detail screen. For an opened notification whose extra has pushType 1, the nested "data" JSON
 * fills a Notice. MainTabActivity is started first if its static instance is null, and the notice
 * type then picks NoticeDetailActivity ("1") or InvationDetailActivity ("2"). Other actions are
 * only logged. Any exception thrown in onReceive is caught and dropped, so a bad payload ends
 * handling without any message.
 */
package com.qualavio.bell.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.activity.InvationDetailActivity;
import com.qualavio.bell.activity.MainTabActivity;
import com.qualavio.bell.activity.NoticeDetailActivity;
import com.qualavio.bell.model.Notice;
import com.qualavio.bell.util.JsonUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极光推送
 */
public class JPushReceiver extends BroadcastReceiver {

	private static final String TAG="极光推送";

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			Bundle bundle = intent.getExtras();
			// Runs for every broadcast before the action check; if getExtras() returns null,
			// extrasToString throws here and the outer catch ends handling.
			Log.d(TAG, "[JPushReceiver] onReceive - " + intent.getAction() + ", extras: " + extrasToString(bundle));

			if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
				Log.d(TAG, "[JPushReceiver] 接收Registration Id : " + bundle.getString("cn.jpush.android.REGISTRATION_ID"));

			} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
				Log.d(TAG, "[JPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));

			} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
				Log.d(TAG, "[JPushReceiver] 接收到推送下来的通知");
				int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
				Log.d(TAG, "[JPushReceiver] 接收到推送下来的通知的ID: " + notifactionId);

			} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
				Log.i(TAG, "[JPushReceiver] 用户点击打开了通知");

				Log.i(TAG,"extras:"+extrasToString(bundle));

				String extra=bundle.getString("cn.jpush.android.EXTRA");
				// When StringUtils.isTrimEmpty reports true for the extra, only ToastUtils.showShort runs and no screen is opened.
				if(StringUtils.isTrimEmpty(extra)){
					ToastUtils.showShort("通知不存在");
				}else{
					Notice notice=new Notice();
					JSONObject jsonObject=new JSONObject(extra);
					int pushType= JsonUtils.getIntOrDefault(jsonObject,"pushType");
					// Any pushType other than 1 opens nothing.
					if(pushType==1){//公告或邀请函
						try {
							// A malformed "data" string is caught here, and the launch steps below
							// still run with whatever fields were set before the failure.
							JSONObject data = new JSONObject(JsonUtils.getStringOrEmpty(jsonObject,"data"));
							notice.setCreateDate(JsonUtils.getStringOrEmpty(data,"createDate"));
							notice.setModuleNum(JsonUtils.getStringOrEmpty(data,"moduleNum"));
							notice.setNoticeState(JsonUtils.getStringOrEmpty(data,"noticeState"));
							notice.setNoticeType(JsonUtils.getStringOrEmpty(data,"noticeType"));
							notice.setNoticeDetail(JsonUtils.getStringOrEmpty(data,"noticeDetail"));
							notice.setNoticeId(JsonUtils.getStringOrEmpty(data,"noticeId"));
						} catch (JSONException e) {
							Log.i("获取推送Extra信息异常：",e.getMessage());
						}

						if(MainTabActivity.instance==null){//退出程序重新打开公告页面
							Intent i=new Intent(context, MainTabActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(i);
						}

						Intent detailIntent=null;
						// trim() lets a value such as " 1" match; any type other than "1" or "2"
						// leaves detailIntent null, so no detail screen opens.
						if(notice.getNoticeType().trim().equals("1")){
							detailIntent = new Intent(context,NoticeDetailActivity.class);
							detailIntent.putExtra("noticeId",notice.getNoticeId());
						}else if(notice.getNoticeType().trim().equals("2")){
							detailIntent = new Intent(context,InvationDetailActivity.class);
							detailIntent.putExtra("invationId",notice.getModuleNum());
						}
						if(detailIntent!=null){
							detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(detailIntent);
						}
					}
				}


			} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
				Log.d(TAG, "[JPushReceiver] 用户收到到富文本推送回调: " + bundle.getString("cn.jpush.android.EXTRA"));

			} else if("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())){
				boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
				Log.w(TAG, "[JPushReceiver]" + intent.getAction() +" 连接状态更改为 " + connected);

			} else {
				Log.d(TAG, "[JPushReceiver] 未经处理的意图 - " + intent.getAction());
			}
		}catch (Exception e){

		}

	}

	// 打印所有的 intent extra 数据
	private static String extrasToString(Bundle bundle) {
		// Builds one line per extra key. NOTIFICATION_ID and CONNECTION_CHANGE are read with their
		// typed getters, and EXTRA is expanded into one line per JSON field, e.g. {"pushType":1}
		// gives "key:cn.jpush.android.EXTRA, value: [pushType - 1]".
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals("cn.jpush.android.EXTRA")) {
				if (StringUtils.isTrimEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
					Log.i(TAG, "This message has no Extra data");
					// A blank EXTRA adds no line at all.
					continue;
				}

				try {
					JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
					Iterator<String> it =  json.keys();
					while (it.hasNext()) {
						String myKey = it.next();
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					// An unparseable EXTRA adds no line; only the error is logged.
					Log.e(TAG, "Get message extra JSON error!");
				}

			} else {
				// getString returns null for a non-string value, which is printed as "null".
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
