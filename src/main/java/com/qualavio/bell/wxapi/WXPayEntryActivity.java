/*
 * Activity that the WeChat SDK opens with a payment result. It shows the pay-result layout and
 * hands its launch intent to an IWXAPI created from the wx_appid string, after which the SDK calls
 * onResp. A successful payment is posted on the default EventBus as WXPAY_PAY_SUCCESS_RESULT_MSG,
 * any other payment outcome shows a short toast, and the activity then closes.
 */
package com.qualavio.bell.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.model.EventMessage;
import com.qualavio.bell.model.EventType;
import com.jaeger.library.StatusBarUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String LOG_TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);

//        修改状态栏颜色
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_appid));
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent when an existing instance is reused.
        setIntent(intent);
        wxApi.handleIntent(intent, this);//必须调用此句话
    }

    //微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
    }

    //第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // 0 is the SDK's success code; every non-zero code takes the failure branch.
            if (resp.errCode == 0) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage(EventType.WXPAY_PAY_SUCCESS_RESULT_MSG, "微信支付成功"));
            } else {
                ToastUtils.showShort("微信支付失败");
            }
        }
        // This runs for every response, whether it is a payment or not, so the activity never
        // stays open after a callback.
        finish();
    }
}
