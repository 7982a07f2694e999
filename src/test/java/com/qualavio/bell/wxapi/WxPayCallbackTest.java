package com.qualavio.bell.wxapi;

import android.content.Intent;

import com.qualavio.bell.activity.PayActivity;
import com.qualavio.bell.activity.PayJobsTest;
import com.qualavio.bell.activity.PayResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WxPayCallbackTest {

    private static WXPayEntryActivity answer(int type, int errCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)
                .putExtra("_wxapi_command_type", type).putExtra("_wxapi_baseresp_errcode", errCode);
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
    }

    @Test
    public void weChatAnswerReachesThePayScreenAndAlwaysCloses() throws Exception {
        PayJobsTest.ownerOfBilledHouse();
        ActivityController<PayActivity> controller = PayJobsTest.payScreen();
        PayActivity pay = controller.get();
        pay.findViewById(com.qualavio.bell.R.id.ck_wxpay).performClick();
        PayJobsTest.click(pay.findViewById(com.qualavio.bell.R.id.btn_pay));
        // WeChat comes to the front: the pay screen is stopped while its answer arrives.
        controller.pause().stop();

        assertTrue(answer(5, -2).isFinishing());
        assertEquals("微信支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertTrue(answer(1, 0).isFinishing());
        assertFalse(pay.isFinishing());

        assertTrue(answer(5, 0).isFinishing());
        assertTrue(pay.isFinishing());
        Intent result = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(1, result.getIntExtra("showResultType", 0));
    }
}
