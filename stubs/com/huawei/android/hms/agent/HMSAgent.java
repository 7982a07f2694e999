// Stand-in for the Huawei HMS agent (HMS is not served): connect remembers the app and answers 0 (connected);
// Push.getToken answers 0, or -1 before any connect, then sends this install's push token (made once, kept in
// the app's preferences) to the app's PushReceiver as a PushReceiver.ACTION_TOKEN broadcast.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;

import java.util.UUID;

public final class HMSAgent {

    private static Context appContext;

    public static synchronized void connect(Activity activity, ConnectHandler handler) {
        appContext = activity.getApplicationContext();
        handler.onConnect(0);
    }

    public static final class Push {

        public static void getToken(GetTokenHandler handler) {
            Context context;
            synchronized (HMSAgent.class) {
                context = appContext;
            }
            if (context == null) {
                handler.onResult(-1);
                return;
            }
            handler.onResult(0);
            SharedPreferences prefs = context.getSharedPreferences("hms_stand_in", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).apply();
            }
            Intent intent = new Intent(PushReceiver.ACTION_TOKEN);
            intent.setPackage(context.getPackageName());
            intent.putExtra(PushReceiver.EXTRA_TOKEN, token);
            context.sendBroadcast(intent);
        }
    }
}
