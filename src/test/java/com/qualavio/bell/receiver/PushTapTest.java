/*
 * Checks that a tap on a push notification from the Huawei, Xiaomi or Meizu receiver starts
 * MainTabActivity from the application context. Each tap must start exactly one activity carrying
 * the startContinue extra. assertMainTabOpened reads that start and then proves there is no second
 * one. Huawei taps arrive as broadcasts to HuaweiPushReceiver, and the opened event must also
 * cancel the notification whose id it carries.
 */
package com.qualavio.bell.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.huawei.hms.support.api.push.PushReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.qualavio.bell.R;
import com.qualavio.bell.activity.MainTabActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A tap on a vendor push notification opens the app's main screen, from the receiver's (non-activity) context. */
@RunWith(RobolectricTestRunner.class)
public class PushTapTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Consumes the next recorded start, so each call checks one tap; the trailing null check fails
     * if the tap started more than one activity.
     */
    private void assertMainTabOpened() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("hx_vedio_call_resume", started.getStringExtra("startContinue"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void huaweiEvent(String event, int notifyId) {
        app.sendBroadcast(new Intent(PushReceiver.ACTION_EVENT).setClass(app, HuaweiPushReceiver.class)
                .putExtra(PushReceiver.EXTRA_EVENT, event).putExtra("pushNotifyId", notifyId));
        // Robolectric delivers the broadcast on the main looper, so the looper must be idled
        // before the receiver's effects can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void huaweiTapCancelsItsNotificationAndOpensTheApp() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder with a channel id needs API 26 or later; id 7 is the pushNotifyId sent with
        // the next event.
        notifications.notify(7, new Notification.Builder(app, "push").setSmallIcon(R.drawable.app_img).build());
        huaweiEvent("NOTIFICATION_OPENED", 7);
        assertNull(shadowOf(notifications).getNotification(7));
        assertMainTabOpened();
        huaweiEvent("NOTIFICATION_CLICK_BTN", 8);
        assertMainTabOpened();
        // An opened event with notify id 0 must start nothing.
        huaweiEvent("NOTIFICATION_OPENED", 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void miTapOpensTheApp() {
        new MiPushReceiver().onNotificationMessageClicked(app,
                new MiPushMessage("来电", "", "", "", "门口呼叫", "call", Collections.singletonMap("k", "v")));
        assertMainTabOpened();
    }

    @Test
    public void meizuTapOpensTheApp() {
        new CustomMzPushMessageReceiver().onNotificationClicked(app, new MzPushMessage());
        assertMainTabOpened();
    }
}
