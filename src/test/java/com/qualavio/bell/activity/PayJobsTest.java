package com.qualavio.bell.activity;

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
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    /** A signed-in call straight to the backend stand-in (setting up state the way another screen would). */
    public static JSONObject post(String api, Object... kv) throws Exception {
        JSONObject body = JsonUtils.buildTokenJson();
        for (int i = 0; i < kv.length; i += 2) {
            body.put((String) kv[i], kv[i + 1]);
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/app/rest/" + api).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Logs u1 in and links it to h2, the house with unpaid billing. */
    public static void ownerOfBilledHouse() throws Exception {
        TestSupport.backend();
        TestSupport.login("13800000001");
        assertEquals("2000", post("house/authHouse", "authCode", "101102").getString("status"));
    }

    /** The pay-info screen as HouseManage's pay row of this house opens it. */
    private static HousePayInfoActivity payInfo(String houseId) {
        HouseManageActivity manage = Robolectric.buildActivity(HouseManageActivity.class).setup().get();
        TestSupport.waitFor("houses", () -> manage.houses.size() == 2);
        int row = houseId.equals(manage.houses.get(0).getHouseIdCopy()) ? 0 : 1;
        manage.adapter.getView(row, null, manage.housesList).findViewById(R.id.rl_pay).performClick();
        Intent intent = shadowOf(manage).getNextStartedActivity();
        return Robolectric.buildActivity(HousePayInfoActivity.class, intent).setup().get();
    }

    /** The pay screen as the pay-info screen's pay button opens it. */
    public static ActivityController<PayActivity> payScreen() throws InterruptedException {
        HousePayInfoActivity info = payInfo("h2");
        TestSupport.waitFor("pay button", () -> info.findViewById(R.id.btn_to_payment).getVisibility() == View.VISIBLE);
        click(info.findViewById(R.id.btn_to_payment));
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals("h2", intent.getStringExtra("houseId"));
        ActivityController<PayActivity> pay = Robolectric.buildActivity(PayActivity.class, intent).setup();
        TestSupport.waitFor("amount", () -> text(pay.get(), R.id.tv_amount).equals("220.00元"));
        return pay;
    }

    /** A tap on a view bound with xUtils' @Event, which drops a tap within 300 ms of the one before. */
    public static void click(View v) throws InterruptedException {
        Thread.sleep(350);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        v.performClick();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        ownerOfBilledHouse();
    }

    @Test
    public void payInfoShowsTheServersState() throws Exception {
        HousePayInfoActivity unpaid = payInfo("h2");
        TestSupport.waitFor("unpaid", () -> unpaid.findViewById(R.id.rl_unpaid).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.btn_to_payment).getVisibility());
        assertEquals(View.GONE, unpaid.findViewById(R.id.ll_paid).getVisibility());

        Backend.markPaid("h2");
        HousePayInfoActivity paid = payInfo("h2");
        TestSupport.waitFor("paid", () -> paid.findViewById(R.id.ll_paid).getVisibility() == View.VISIBLE);
        assertEquals("220.00 元", text(paid, R.id.tv_amount_money));
        assertEquals("100.00 元", text(paid, R.id.tv_deposit_money));
        assertEquals("120.00 元", text(paid, R.id.tv_service_money));
        assertTrue(text(paid, R.id.tv_service_period).matches("\\(\\d{4}-\\d\\d-\\d\\d至\\d{4}-\\d\\d-\\d\\d\\)"));
        assertEquals(View.GONE, paid.findViewById(R.id.btn_to_payment).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.rl_unpaid).getVisibility());

        HousePayInfoActivity free = payInfo("h1");
        TestSupport.waitFor("no payment", () -> text(free, R.id.tv_unpaid).equals("暂时无需缴费"));
        assertEquals(View.GONE, free.findViewById(R.id.btn_to_payment).getVisibility());

        House notMine = House.parseList(new JSONArray("[{\"houseId\":\"h3\",\"houseName\":\"2号楼1单元201\"}]")).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HousePayInfoActivity.class).putExtra("houseInfo", notMine);
        HousePayInfoActivity failed = Robolectric.buildActivity(HousePayInfoActivity.class, intent).setup().get();
        TestSupport.waitForToast("您未关联该房屋");
        assertEquals(View.GONE, failed.findViewById(R.id.ll_paid).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.rl_unpaid).getVisibility());

        assertTrue(Robolectric.buildActivity(HousePayInfoActivity.class).setup().get().isFinishing());
        assertEquals("缺少必要参数", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payShowsItemsAndGoesToEachPayService() throws Exception {
        PayActivity pay = payScreen().get();
        assertEquals(View.VISIBLE, pay.findViewById(R.id.rl_deposit).getVisibility());
        assertEquals("100.00元", text(pay, R.id.tv_deposit_money));
        assertEquals("120.00元", text(pay, R.id.tv_service_money));
        assertTrue(text(pay, R.id.tv_service_remark).contains("至"));

        CheckBox alipay = pay.findViewById(R.id.ck_alipay), wxpay = pay.findViewById(R.id.ck_wxpay);
        assertTrue(alipay.isChecked());
        wxpay.performClick();
        assertFalse(alipay.isChecked());
        wxpay.performClick();
        click(pay.findViewById(R.id.btn_pay));
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());

        alipay.performClick();
        click(pay.findViewById(R.id.btn_pay));
        TestSupport.waitForToast("支付失败");
        assertTrue(d_2.getLastOrderInfo().contains("total_amount=220.00"));
        assertFalse(pay.isFinishing());

        JSONArray orders = Backend.state().getJSONArray("orders");
        wxpay.performClick();
        click(pay.findViewById(R.id.btn_pay));
        TestSupport.waitFor("wechat order", () -> WXAPIFactory.getLastReq() instanceof PayReq
                && ("wx" + Backend.state().optJSONArray("orders").optJSONObject(orders.length()).optString("orderId"))
                .equals(((PayReq) WXAPIFactory.getLastReq()).prepayId));
        PayReq req = (PayReq) WXAPIFactory.getLastReq();
        assertEquals("Sign=WXPay", req.packageValue);
        assertFalse(req.appId.isEmpty() || req.partnerId.isEmpty() || req.nonceStr.isEmpty() || req.timeStamp.isEmpty()
                || req.sign.isEmpty());
        assertEquals("4023", post("house/getHavePaidInfo", "houseId", "h2").getString("status"));

        HttpManager http = x.http();
        x.Ext.setHttpManager(withoutSign(http));
        try {
            click(pay.findViewById(R.id.btn_pay));
            TestSupport.waitForToast("获取支付信息失败");
            assertTrue(pay.isFinishing());
        } finally {
            x.Ext.setHttpManager(http);
        }

        PayActivity paying = payScreen().get();
        d_2.setNextAnswer("9000", "", "");
        click(paying.findViewById(R.id.btn_pay));
        TestSupport.waitFor("result screen", paying::isFinishing);
        Intent result = shadowOf(paying).getNextStartedActivity();
        assertEquals(PayResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(1, result.getIntExtra("showResultType", 0));
    }

    @Test
    public void payResultShowsEachType() throws Exception {
        String[] shown = {"", "支付成功", "退款成功"};
        for (int type = 1; type <= 2; type++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayResultActivity.class).putExtra("showResultType", type);
            PayResultActivity result = Robolectric.buildActivity(PayResultActivity.class, intent).setup().get();
            assertEquals(shown[type], text(result, R.id.tv_pay_result));
            assertFalse(result.isFinishing());
            click(result.findViewById(R.id.btn_return));
            assertTrue(result.isFinishing());
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(result).getResultCode());
        }
        assertTrue(Robolectric.buildActivity(PayResultActivity.class).setup().get().isFinishing());
        assertTrue(ShadowToast.showedToast("缺少必要参数"));
        Intent other = new Intent(RuntimeEnvironment.getApplication(), PayResultActivity.class).putExtra("showResultType", 3);
        assertTrue(Robolectric.buildActivity(PayResultActivity.class, other).setup().get().isFinishing());
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
    }

    /** The real HTTP manager, but the WeChat order comes back without its sign. */
    private static HttpManager withoutSign(HttpManager http) {
        return (HttpManager) java.lang.reflect.Proxy.newProxyInstance(HttpManager.class.getClassLoader(),
                new Class<?>[]{HttpManager.class}, (proxy, m, args) -> {
                    if (m.getName().equals("post") && ((RequestParams) args[0]).getUri().endsWith("wxpay/getOrder")) {
                        @SuppressWarnings("unchecked")
                        Callback.CommonCallback<String> cb = (Callback.CommonCallback<String>) args[1];
                        return http.post((RequestParams) args[0], new Callback.CommonCallback<String>() {
                            public void onSuccess(String s) {
                                try {
                                    JSONObject o = new JSONObject(s);
                                    o.getJSONObject("data").remove("sign");
                                    cb.onSuccess(o.toString());
                                } catch (org.json.JSONException e) {
                                    throw new AssertionError(e);
                                }
                            }

                            public void onError(Throwable ex, boolean isOnCallback) {
                                cb.onError(ex, isOnCallback);
                            }

                            public void onCancelled(CancelledException cex) {
                                cb.onCancelled(cex);
                            }

                            public void onFinished() {
                                cb.onFinished();
                            }
                        });
                    }
                    return m.invoke(http, args);
                });
    }
}
