/*
 * Tests the pay flow from the house-manage pay row through the pay-info screen, the pay screen,
 * the WeChat answer screen and the result screen. `ownerOfBilledHouse` signs in and links h2, and
 * every test starts with it. `payInfo` and `payScreen` reach each screen by tapping through the
 * earlier screens, and the started intents are passed on. `post` calls the REST API directly to
 * set up or inspect server state. `withoutSign` wraps the shared xUtils HTTP manager so one
 * response can be changed. The test that installs it puts the real manager back in a `finally`
 * block.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alipay.sdk.app.d_2;
import com.qualavio.bell.R;
import com.qualavio.bell.TestSupport;
import com.qualavio.bell.model.House;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xutils.HttpManager;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.lang.reflect.Proxy;
import java.time.Duration;

import backend.Backend;

import static com.qualavio.bell.TestSupport.backend;
import static com.qualavio.bell.TestSupport.waitFor;
import static com.qualavio.bell.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /** A signed-in call to the backend stand-in, setting state up as another screen would. */
    public static JSONObject post(String api, Object... kv) throws Exception {
        // Starts from the signed-in token body. `kv` alternates key and value: an odd length
        // throws `ArrayIndexOutOfBoundsException`, and a key that is not a String throws
        // `ClassCastException`.
        JSONObject body = JsonUtils.buildTokenJson();
        for (int i = 0; i < kv.length; i += 2) {
            body.put((String) kv[i], kv[i + 1]);
        }
        RequestParams request = new RequestParams("https://api.example/app/rest/" + api);
        request.setAsJsonContent(true);
        request.setBodyContent(body.toString());
        try {
            // `postSync` blocks until the reply arrives, so callers can read the status right
            // away.
            return new JSONObject(x.http().postSync(request, String.class));
        } catch (Throwable t) {
            // Any transport or parse failure becomes an `AssertionError`, which fails the test
            // where the call was made.
            throw new AssertionError(t);
        }
    }

    /** u1 signed in and linked to h2, the house with unpaid billing. */
    public static void ownerOfBilledHouse() throws Exception {
        backend();
        TestSupport.login("13800000001");
        // The auth code links the house. Any status other than "2000" stops the setup here.
        assertEquals("2000", post("house/authHouse", "authCode", "101102").getString("status"));
    }

    /** The pay-info screen as HouseManage's pay row of the house opens it. */
    private static HousePayInfoActivity payInfo(String houseId) {
        HouseManageActivity manage = Robolectric.buildActivity(HouseManageActivity.class).setup().get();
        // The linked user has two houses (h1 and h2). The adapter is read only after both have
        // loaded.
        waitFor("houses", () -> manage.houses.size() == 2);
        // Row 0 is chosen only when the first house matches. Any other id, including an unknown
        // one, taps row 1.
        int row = houseId.equals(manage.houses.get(0).getHouseIdCopy()) ? 0 : 1;
        // `getView` with a null convert view builds a new row, so tapping its pay view runs the
        // adapter's own listener.
        manage.adapter.getView(row, null, manage.housesList).findViewById(R.id.rl_pay).performClick();
        return Robolectric.buildActivity(HousePayInfoActivity.class, shadowOf(manage).getNextStartedActivity()).setup().get();
    }

    /** The pay screen as the pay-info screen's pay button opens it. */
    private static ActivityController<PayActivity> payScreen() throws InterruptedException {
        HousePayInfoActivity info = payInfo("h2");
        waitFor("pay button", () -> info.findViewById(R.id.btn_to_payment).getVisibility() == View.VISIBLE);
        click(info.findViewById(R.id.btn_to_payment));
        ActivityController<PayActivity> pay = Robolectric.buildActivity(PayActivity.class, shadowOf(info).getNextStartedActivity()).setup();
        // The amount text is filled once the server answers, so the first pay button tap waits on
        // it.
        waitFor("amount", () -> text(pay.get(), R.id.tv_amount).equals("220.00元"));
        return pay;
    }

    /** A tap on an xUtils @Event view (xUtils drops a tap within 300 ms of the last). */
    public static void click(View v) throws InterruptedException {
        // The thread sleep moves the wall clock and `idleFor` moves the looper clock. Either way,
        // the time xUtils compares against has passed 300 ms.
        Thread.sleep(350);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        v.performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the raw visibility constant (VISIBLE, INVISIBLE or GONE).
     */
    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void payInfoShowsTheServersState() throws Exception {
        ownerOfBilledHouse();
        HousePayInfoActivity unpaid = payInfo("h2");
        waitFor("unpaid", () -> shown(unpaid, R.id.rl_unpaid) == View.VISIBLE);
        assertEquals(View.VISIBLE, shown(unpaid, R.id.btn_to_payment));
        assertEquals(View.GONE, shown(unpaid, R.id.ll_paid));

        // With h2 marked paid on the server, a fresh screen is built to show the paid state.
        Backend.markPaid("h2");
        HousePayInfoActivity paid = payInfo("h2");
        waitFor("paid", () -> shown(paid, R.id.ll_paid) == View.VISIBLE);
        assertEquals("220.00 元", text(paid, R.id.tv_amount_money));
        assertEquals("100.00 元", text(paid, R.id.tv_deposit_money));
        assertEquals("120.00 元", text(paid, R.id.tv_service_money));
        // The service period must read as two yyyy-MM-dd dates joined by 至, inside parentheses.
        assertTrue(text(paid, R.id.tv_service_period).matches("\\(\\d{4}-\\d\\d-\\d\\d至\\d{4}-\\d\\d-\\d\\d\\)"));
        assertEquals(View.GONE, shown(paid, R.id.btn_to_payment) | shown(paid, R.id.rl_unpaid));

        HousePayInfoActivity free = payInfo("h1");
        waitFor("no payment", () -> text(free, R.id.tv_unpaid).equals("暂时无需缴费"));
        assertEquals(View.GONE, shown(free, R.id.btn_to_payment));

        // A house the user is not linked to, passed as the Parcelable `houseInfo` extra. The
        // server's refusal is shown as a toast.
        House notMine = House.parseList(new JSONArray("[{\"houseId\":\"h3\"}]")).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HousePayInfoActivity.class).putExtra("houseInfo", notMine);
        HousePayInfoActivity failed = Robolectric.buildActivity(HousePayInfoActivity.class, intent).setup().get();
        waitForToast("您未关联该房屋");
        assertEquals(View.GONE, shown(failed, R.id.ll_paid) | shown(failed, R.id.rl_unpaid));

        // Without the `houseInfo` extra, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(HousePayInfoActivity.class).setup().get().isFinishing());
        assertEquals("缺少必要参数", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payShowsItemsAndGoesToEachPayService() throws Exception {
        ownerOfBilledHouse();
        PayActivity pay = payScreen().get();
        assertEquals(View.VISIBLE, shown(pay, R.id.rl_deposit));
        assertEquals("100.00元", text(pay, R.id.tv_deposit_money));
        assertEquals("120.00元", text(pay, R.id.tv_service_money));
        assertTrue(text(pay, R.id.tv_service_remark).contains("至"));

        CheckBox alipay = pay.findViewById(R.id.ck_alipay), wxpay = pay.findViewById(R.id.ck_wxpay);
        // Alipay starts checked. Checking WeChat unchecks it, and a second tap unchecks WeChat as
        // well, so neither is selected.
        assertTrue(alipay.isChecked());
        wxpay.performClick();
        assertFalse(alipay.isChecked());
        wxpay.performClick();
        click(pay.findViewById(R.id.btn_pay));
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());

        alipay.performClick();
        click(pay.findViewById(R.id.btn_pay));
        waitForToast("支付失败");
        // The Alipay order string carries the same total the screen shows (220.00).
        assertTrue(d_2.getLastOrderInfo().contains("total_amount=220.00"));
        assertFalse(pay.isFinishing());

        // Counts the orders before the WeChat tap, so the new order sits at index `orders`.
        int orders = Backend.state().getJSONArray("orders").length();
        wxpay.performClick();
        click(pay.findViewById(R.id.btn_pay));
        // The server returns a prepay id that is "wx" followed by the new order's id. The wait
        // ends only once the matching `PayReq` has been sent.
        waitFor("wechat order", () -> WXAPIFactory.getLastReq() instanceof PayReq && ("wx" + Backend.state()
                .optJSONArray("orders").optJSONObject(orders).optString("orderId")).equals(((PayReq) WXAPIFactory.getLastReq()).prepayId));
        PayReq req = (PayReq) WXAPIFactory.getLastReq();
        assertEquals("Sign=WXPay", req.packageValue);
        assertFalse(req.appId.isEmpty() || req.partnerId.isEmpty() || req.nonceStr.isEmpty() || req.timeStamp.isEmpty()
                || req.sign.isEmpty());
        // Status after the WeChat order was created, read straight from the server.
        assertEquals("4023", post("house/getHavePaidInfo", "houseId", "h2").getString("status"));

        HttpManager http = x.http();
        // Only the `wxpay/getOrder` reply loses its sign. The screen shows the failure and
        // finishes.
        x.Ext.setHttpManager(withoutSign(http));
        try {
            click(pay.findViewById(R.id.btn_pay));
            waitForToast("获取支付信息失败");
            assertTrue(pay.isFinishing());
        } finally {
            // Restores the real manager even if the checks fail, because `x.http()` is shared with
            // later steps and tests.
            x.Ext.setHttpManager(http);
        }

        // A new pay screen, since the previous one has finished.
        PayActivity paying = payScreen().get();
        d_2.setNextAnswer("9000", "", "");
        click(paying.findViewById(R.id.btn_pay));
        waitFor("result screen", paying::isFinishing);
        Intent result = shadowOf(paying).getNextStartedActivity();
        // Class name and result type are concatenated, so a single assert checks both:
        // `PayResultActivity` with type 1.
        assertEquals(PayResultActivity.class.getName() + 1, result.getComponent().getClassName() + result.getIntExtra("showResultType", 0));
    }

    private static WXPayEntryActivity weChatAnswer(int type, int errCode) {
        // Builds the answer with the WeChat SDK's own extra keys, as the SDK would deliver it to
        // the entry screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)
                .putExtra("_wxapi_command_type", type).putExtra("_wxapi_baseresp_errcode", errCode);
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
    }

    @Test
    public void weChatAnswerReachesThePayScreenAndAlwaysCloses() throws Exception {
        ownerOfBilledHouse();
        ActivityController<PayActivity> controller = payScreen();
        PayActivity pay = controller.get();
        pay.findViewById(R.id.ck_wxpay).performClick();
        click(pay.findViewById(R.id.btn_pay));
        controller.pause().stop(); // WeChat comes to the front while it answers

        // Every answer closes the entry screen. Type 5 with error -2 shows the WeChat failure
        // toast and leaves the pay screen open.
        assertTrue(weChatAnswer(5, -2).isFinishing());
        assertEquals("微信支付失败", ShadowToast.getTextOfLatestToast());
        // A type 1 answer does not reach the pay screen.
        assertTrue(weChatAnswer(1, 0).isFinishing());
        assertFalse(pay.isFinishing());

        // Type 5 with error 0 closes the pay screen and opens the result screen with type 1.
        assertTrue(weChatAnswer(5, 0).isFinishing());
        assertTrue(pay.isFinishing());
        Intent result = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayResultActivity.class.getName() + 1, result.getComponent().getClassName() + result.getIntExtra("showResultType", 0));
    }

    @Test
    public void payResultShowsEachType() throws Exception {
        // Indexed by result type. Types 1 and 2 set the result text. Type 3, and type 0 (also what
        // a missing extra reads as), are shown as a toast and finish at once.
        String[] texts = {"缺少必要参数", "支付成功", "退款成功", "参数错误"};
        for (int type : new int[]{1, 2, 3, 0}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayResultActivity.class).putExtra("showResultType", type);
            PayResultActivity result = Robolectric.buildActivity(PayResultActivity.class, intent).setup().get();
            if (type == 1 || type == 2) {
                assertEquals(texts[type], text(result, R.id.tv_pay_result));
                assertFalse(result.isFinishing());
                // Shown results stay open until the return button is tapped.
                click(result.findViewById(R.id.btn_return));
            } else {
                assertTrue(ShadowToast.showedToast(texts[type]));
            }
            assertTrue(result.isFinishing());
            // Every type ends with RESULT_OK.
            assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        }
    }

    /** The real HTTP manager, but the WeChat order comes back without its sign. */
    private static HttpManager withoutSign(HttpManager http) {
        return (HttpManager) Proxy.newProxyInstance(HttpManager.class.getClassLoader(), new Class<?>[]{HttpManager.class}, (p, m, args) -> {
            // Every call except `post` to a URL ending in `wxpay/getOrder` goes to the real
            // manager unchanged.
            if (!m.getName().equals("post") || !((RequestParams) args[0]).getUri().endsWith("wxpay/getOrder")) {
                return m.invoke(http, args);
            }
            @SuppressWarnings("unchecked")
            Callback.CommonCallback<String> cb = (Callback.CommonCallback<String>) args[1];
            // Posts for real, but with a wrapping callback so the reply can be edited before the
            // screen's callback sees it.
            return http.post((RequestParams) args[0], new Callback.CommonCallback<String>() {
                public void onSuccess(String s) {
                    try {
                        JSONObject o = new JSONObject(s);
                        // Drops only `data.sign`; the rest of the order reaches the screen as
                        // sent.
                        o.getJSONObject("data").remove("sign");
                        cb.onSuccess(o.toString());
                    } catch (JSONException e) {
                        // An unparsable reply fails the test instead of reaching the screen.
                        throw new AssertionError(e);
                    }
                }

                public void onError(Throwable ex, boolean isOnCallback) {
                    cb.onError(ex, isOnCallback);
                }

                public void onCancelled(CancelledException cex) {
                }

                // Passes `onFinished` on so the screen still finishes its request handling.
                public void onFinished() {
                    cb.onFinished();
                }
            });
        });
    }
}
