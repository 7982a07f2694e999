/*
 * Shows the fees owed for one house and lets the user pay them with Alipay or WeChat Pay. onCreate
 * reads houseId from the intent, and each request posts the object from JsonUtils.buildTokenJson
 * plus that houseId as its JSON body, sharing one loadingDialog field. initRootLayout fills the
 * amount and fee rows from getPayInfo, and the pay button asks for an order matching the ticked
 * checkbox, then hands it to that payment SDK. Alipay results return through a worker thread and
 * payHandler, while WeChat success arrives as an EventBus message in onMessageEvent. Both paths
 * open PayResultActivity with showResultType 1 and close this screen.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.d_2;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.model.AlipayResult;
import com.qualavio.bell.model.EventMessage;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.util.AccountUtils;
import com.jaeger.library.StatusBarUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_pay)
public class PayActivity extends BaseActivity {
    @ViewInject(R.id.tv_amount)
    private TextView amountText;
    @ViewInject(R.id.ck_alipay)
    private CheckBox alipayCheck;
    @ViewInject(R.id.ck_wxpay)
    private CheckBox wxpayCheck;
    @ViewInject(R.id.rl_deposit)
    private RelativeLayout depositLayout;
    @ViewInject(R.id.tv_deposit_money)
    private TextView depositMoneyText;
    @ViewInject(R.id.tv_service_remark)
    private TextView serviceRemarkText;
    @ViewInject(R.id.tv_service_money)
    private TextView serviceMoneyText;

    /**
     * Message.what tag that payHandler matches to recognise the Alipay result posted from
     * payThread.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Shared by all three requests. Each request stores a new dialog here, and its callbacks
     * dismiss whatever this field holds when they run.
     */
    Dialog loadingDialog = null;
    // 房屋ID
    private String houseId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitleText("确认支付");

        // Every request body below carries this value. An empty or missing extra shows a toast and
        // calls finish().
        houseId = getIntent().getStringExtra("houseId");
        if(StringUtils.isEmpty(houseId)){
            ToastUtils.showShort("缺少必要数据");
            finish();
        }

        // Alipay starts ticked, so the pay button has a method before the user chooses one.
        alipayCheck.setChecked(true);

        //注册订阅：微信在前台时本界面已停止，仍须收到支付结果
        EventBus.getDefault().register(this);

        initRootLayout();
    }

    /**
     * Ticking one method unticks the other, so the two are never ticked together. Unticking does
     * not tick the other, so both can end up clear, which btn_payClick answers with a toast.
     */
    @Event(value = R.id.ck_alipay, type = CompoundButton.OnCheckedChangeListener.class)
    private void ck_alipayCheckedChange(CompoundButton buttonView, boolean isChecked){
        if(isChecked){
            wxpayCheck.setChecked(false);
        }
    }

    @Event(value = R.id.ck_wxpay, type = CompoundButton.OnCheckedChangeListener.class)
    private void ck_wxpayCheckedChange(CompoundButton buttonView, boolean isChecked){
        if(isChecked){
            alipayCheck.setChecked(false);
        }
    }

    /**
     * Requests the fee breakdown for houseId and fills the screen. Status "2000" with a data
     * object shows payAmount, then places each payItems entry by its type; a missing data object
     * or an empty or missing payItems closes the screen with a toast. Status "4000" calls
     * AccountUtils.logoutAndRedirect, and any other status shows the server's message.
     */
    protected void initRootLayout(){
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);

        JSONObject json = JsonUtils.buildTokenJson();
        try {
            // A null object from buildTokenJson is turned into a JSONException, so it takes the
            // same toast-and-return path as a failed put.
            if(json == null) throw new JSONException("");

            json.put("houseId", houseId);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        RequestParams params = new RequestParams("https://app-server.example/service/rest/house/getPayInfo");
        params.setAsJsonContent(true);
        params.setBodyContent(json.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try{
                    JSONObject object = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(object, "status");
                    String message = JsonUtils.getStringOrEmpty(object, "message");

                    if("2000".equals(status)){
                        JSONObject data = JsonUtils.getJsonObject(object, "data");
                        if(data == null){
                            ToastUtils.showShort(message);
                            PayActivity.this.finish();
                            return;
                        }

                        String payAmount = JsonUtils.getStringOrEmpty(data, "payAmount");
                        // Example: payAmount "120.00" is shown as "120.00元". This text is set
                        // before the payItems check, which may still close the screen.
                        amountText.setText(payAmount + "元");

                        JSONArray payItems = JsonUtils.getJsonArray(data, "payItems");
                        if(payItems == null || payItems.length() <= 0){
                            ToastUtils.showShort("房屋暂时不需要缴费");
                            PayActivity.this.finish();
                            return;
                        }

                        for(int i=0; i<payItems.length(); i++){
                            JSONObject item = payItems.getJSONObject(i);
                            JsonUtils.getStringOrEmpty(item, "title");
                            String remark = JsonUtils.getStringOrEmpty(item, "remark");
                            String money = JsonUtils.getStringOrEmpty(item, "money");
                            int type = JsonUtils.getIntOrDefault(item, "type");

                            // Type 1 reveals the deposit row and fills its money; type 2 fills the
                            // service remark and money; any other type is ignored. Example:
                            // {"type":2,"remark":"fee","money":"30"} sets the service money to
                            // "30元". If several items share a type, the last one wins.
                            if(type == 1) {
                                depositLayout.setVisibility(View.VISIBLE);
                                depositMoneyText.setText(money + "元");
                            } else if(type == 2){
                                serviceRemarkText.setText(remark);
                                serviceMoneyText.setText(money + "元");
                            }
                        }
                    } else if("4000".equals(status)) {
                        AccountUtils.logoutAndRedirect(PayActivity.this);
                    } else {
                        ToastUtils.showShort(message);
                    }
                }catch (JSONException e1) {
                    e1.printStackTrace();
                    ToastUtils.showShort("");
                } finally {
                    // A return inside the try still passes through finally, so the dialog also
                    // closes on the early-exit paths.
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // isOnCallback is true when the error was raised inside onSuccess rather than by
                // the request itself, so the two cases get different toasts.
                if(!isOnCallback) ToastUtils.showShort("服务器繁忙，请稍候再试");
                else ToastUtils.showShort("服务器返回数据格式异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {
                cex.getMessage();
            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after success, error or cancellation, so the dialog also
                // closes when onSuccess never ran.
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    /**
     * Picks the order request from the ticked checkbox. Alipay is checked first, though the
     * listeners already keep both from being ticked at once.
     */
    @Event(value = R.id.btn_pay, type = View.OnClickListener.class)
    private void btn_payClick(View view){
        Log.i("执行支付按钮点击事件", "" + wxpayCheck.isChecked());

        if(alipayCheck.isChecked()) {
            requestAlipayOrder();
        } else if(wxpayCheck.isChecked()) {
            requestWxpayOrder();
        } else {
            ToastUtils.showShort("请选择支付方式");
        }
    }

    /**
     * 请求生成支付宝订单
     */
    protected void requestAlipayOrder(){
        // Posts the same body to the Alipay order endpoint. On status "2000", data.payContent is
        // passed to startAlipay; a missing data object or blank payContent closes the screen with
        // a toast. Status "4000" logs out, and other statuses show the server's message.
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);

        JSONObject json = JsonUtils.buildTokenJson();
        try {
            if(json == null) throw new JSONException("");

            json.put("houseId", houseId);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        RequestParams params = new RequestParams("https://app-server.example/service/rest/alipay/getOrder");
        params.setAsJsonContent(true);
        params.setBodyContent(json.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try{
                    JSONObject object = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(object, "status");
                    String message = JsonUtils.getStringOrEmpty(object, "message");

                    if("2000".equals(status)){
                        JSONObject data = JsonUtils.getJsonObject(object, "data");
                        if(data == null){
                            ToastUtils.showShort(message);
                            PayActivity.this.finish();
                            return;
                        }
                        String payContent = JsonUtils.getStringOrEmpty(data, "payContent");
                        // isTrimEmpty also treats a whitespace-only value such as "  " as empty.
                        if(StringUtils.isTrimEmpty(payContent)){
                            ToastUtils.showShort("生成支付失败");
                            PayActivity.this.finish();
                            return;
                        }

                        // startAlipay returns as soon as its thread starts, so the finally below
                        // closes the dialog while the payment carries on off this thread.
                        startAlipay(payContent);
                    } else if("4000".equals(status)) {
                        AccountUtils.logoutAndRedirect(PayActivity.this);
                    } else {
                        ToastUtils.showShort(message);
                    }
                }catch (JSONException e1) {
                    e1.printStackTrace();
                    ToastUtils.showShort("");
                } finally {
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if(!isOnCallback) ToastUtils.showShort("服务器繁忙，请稍候再试");
                else ToastUtils.showShort("服务器返回数据格式异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    /**
     * 请求生成微信支付订单
     */
    protected void requestWxpayOrder(){
        // Same request flow as requestAlipayOrder, but against the WeChat order endpoint. On
        // status "2000" the seven signing fields are read from data, checked, and passed to
        // startWxPay.
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);

        JSONObject json = JsonUtils.buildTokenJson();
        try {
            if(json == null) throw new JSONException("");

            json.put("houseId", houseId);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        RequestParams params = new RequestParams("https://app-server.example/service/rest/wxpay/getOrder");
        params.setAsJsonContent(true);
        params.setBodyContent(json.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try{
                    JSONObject object = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(object, "status");
                    String message = JsonUtils.getStringOrEmpty(object, "message");

                    if("2000".equals(status)){
                        JSONObject data = JsonUtils.getJsonObject(object, "data");
                        if(data == null){
                            ToastUtils.showShort(message);
                            PayActivity.this.finish();
                            return;
                        }

                        String appId = JsonUtils.getStringOrEmpty(data, "appId");
                        String partnerId = JsonUtils.getStringOrEmpty(data, "partnerId");
                        String prepayId = JsonUtils.getStringOrEmpty(data, "prepayId");
                        String packageValue = JsonUtils.getStringOrEmpty(data, "packageValue");
                        String nonceStr = JsonUtils.getStringOrEmpty(data, "nonceStr");
                        String timeStamp = JsonUtils.getStringOrEmpty(data, "timeStamp");
                        String sign = JsonUtils.getStringOrEmpty(data, "sign");

                        // All seven fields are required. If any one is empty, for example sign,
                        // the screen closes with a toast instead of sending a PayReq.
                        if(StringUtils.isEmpty(appId) || StringUtils.isEmpty(partnerId) || StringUtils.isEmpty(prepayId) || StringUtils.isEmpty(packageValue)
                                || StringUtils.isEmpty(nonceStr) || StringUtils.isEmpty(timeStamp) || StringUtils.isEmpty(sign)){
                            ToastUtils.showShort("获取支付信息失败");
                            PayActivity.this.finish();
                            return;
                        }

                        startWxPay(appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign);
                    } else if("4000".equals(status)) {
                        AccountUtils.logoutAndRedirect(PayActivity.this);
                    } else {
                        ToastUtils.showShort(message);
                    }
                }catch (JSONException e1) {
                    e1.printStackTrace();
                    // Unlike the other JSON failures, this toast includes the parser's message.
                    ToastUtils.showShort("获取支付信息失败(" + e1.getLocalizedMessage() + ")");
                } finally {
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if(!isOnCallback) ToastUtils.showShort("服务器繁忙，请稍候再试");
                else ToastUtils.showShort("服务器返回数据格式异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    /**
     * Builds a PayReq from the server's order fields and sends it through an IWXAPI registered
     * with the server-supplied appId. Nothing is read back here; this screen moves on only when
     * onMessageEvent receives the WeChat success type.
     */
    private void startWxPay(String appId, String partnerId, String prepayId, String packageValue,
                            String nonceStr, String time, String sign){
        IWXAPI msgApi = WXAPIFactory.createWXAPI(this,  null);
        msgApi.registerApp(appId);

        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId= prepayId;
        request.nonceStr= nonceStr;
        request.timeStamp= time;
        request.packageValue = packageValue;
        request.sign= sign;

        //发起请求，调起微信前去支付
        msgApi.sendReq(request);
    }

    /**
     * 启动支付操作
     */
    private void startAlipay(final String payInfo) {
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造支付对象
                d_2 alipay = new d_2(PayActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> payResult = alipay.b(payInfo, true);
                // 支付结果通过msg传递至Handler
                Message msg = new Message();
                // what=SDK_PAY_FLAG lets handleMessage pick this message out, and obj carries the
                // raw Map, which is cast back unchecked there.
                msg.what = SDK_PAY_FLAG;
                msg.obj = payResult;
                payHandler.sendMessage(msg);
            }
        };
        // 在子线程中调用
        Thread payThread = new Thread(payRunnable);
        // A new thread per tap of the pay button. Its only output is the Message sent to
        // payHandler.
        payThread.start();
    }

    // 支付Handler
    private Handler payHandler = new Handler() {
        // This Handler is built without an explicit Looper, so it binds to the thread running the
        // field initializer, which is the main thread for an activity. handleMessage therefore
        // runs there and can update views and start activities.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    @SuppressWarnings("unchecked")
                    AlipayResult payResult = new AlipayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    Log.i("支付结果：", "getResult:" + payResult.getResult() + ",getMemo:" + payResult.getMemo());
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 支付成功
                        Intent intent = new Intent(PayActivity.this, PayResultActivity.class);
                        // showResultType 1 is the success case that PayResultActivity renders.
                        // finish() removes this screen so back does not return to the paid order.
                        intent.putExtra("showResultType", 1);
                        startActivity(intent);
                        finish();
                    } else {
                        // Any status other than "9000" lands here, including an empty or missing
                        // one. The screen stays open so the user can tap pay again.
                        ToastUtils.showShort("支付失败");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // 接受wxpay的回调消息
    @Subscribe
    public void onMessageEvent(EventMessage msg) {
        // Only the WeChat success type is acted on, mirroring the Alipay success branch in
        // payHandler. Null messages and other types are ignored.
        if(msg != null) {
            switch (msg.getType()) {
                case WXPAY_PAY_SUCCESS_RESULT_MSG:{
                    Intent intent = new Intent(this, PayResultActivity.class);
                    intent.putExtra("showResultType", 1);
                    startActivity(intent);
                    finish();

                    break;}
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with the register in onCreate. Without it the bus would keep a
        // reference to this destroyed activity and keep delivering events to it.
        super.onDestroy();
        //注销订阅
        EventBus.getDefault().unregister(this);
    }
}
