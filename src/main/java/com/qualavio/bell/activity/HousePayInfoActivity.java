/*
 * Loads and shows the payment status of one house, which must arrive as a serialized House under
 * the "houseInfo" extra, and lets the user go on to pay or renew. onCreate checks the extra, shows
 * the house name and calls initRootLayout. initRootLayout posts the token JSON plus the house id
 * and switches between the paid, no-payment-needed, unpaid and error layouts by the response
 * status. A paid response goes through showPayInfo to fill the amount and fee lines. Both pay
 * buttons open PayActivity through gotoPayment; a RESULT_OK result sets payCompleted and reloads,
 * and finish then hands RESULT_OK back to whoever started this screen.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.model.House;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.jaeger.library.StatusBarUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 房屋缴费信息
 */
@ContentView(R.layout.activity_house_pay_info)
public class HousePayInfoActivity extends BaseActivity{
    @ViewInject(R.id.tv_house_name)
    private TextView houseNameView;
    @ViewInject(R.id.tv_amount_money)
    private TextView payAmountView;
    @ViewInject(R.id.tv_deposit_money)
    private TextView depositView;
    @ViewInject(R.id.tv_service_money)
    private TextView serviceMoneyView;
    @ViewInject(R.id.tv_service_period)
    private TextView servicePeriodView;
    @ViewInject(R.id.btn_to_payment)
    private Button paymentButton;
    @ViewInject(R.id.btn_renew)
    private Button renewButton;
    @ViewInject(R.id.ll_paid)
    private LinearLayout paidLayout;
    @ViewInject(R.id.rl_service_fee)
    private RelativeLayout serviceFeeLayout;
    @ViewInject(R.id.rl_unpaid)
    private RelativeLayout unpaidLayout;
    @ViewInject(R.id.tv_unpaid)
    private TextView unpaidView;

    /**
     * Request code sent with the PayActivity launch; onActivityResult does not compare it, so any
     * RESULT_OK result counts as a completed payment.
     */
    private final int PAY_REQUEST_CODE = 2001;
    private final int ADDITIONAL_REQUEST_CODE = 2002;
    /**
     * Replaced on every load, so both dismiss calls in a request's callbacks act on the dialog of
     * the most recent load.
     */
    Dialog loadingDialog = null;
    Dialog payDialog = null;
    Dialog refundDialog = null;

    /**
     * Assigned in onCreate before any request is sent; gotoPayment and initRootLayout read its
     * house id, so they rely on onCreate having passed its check.
     */
    private House houseInfo = null;
    /**
     * Filled only by showPayInfo from a paid response, through JsonUtils.getIntOrDefault.
     */
    int refundState = 0;
    /**
     * Starts as "0" and is replaced by showPayInfo with the response string, which may be empty
     * when the key is missing.
     */
    String refundableAmount = "0";

    /**
     * Only set in onActivityResult; finish reads it to decide whether to report RESULT_OK.
     */
    private boolean payCompleted = false; //是否完成缴费了

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.colorPrimary), 0);
        setTitle("缴费信息");

        Serializable paramsObj = getIntent().getSerializableExtra("houseInfo");
        // A missing extra or one of another type ends the screen before any view is filled or any
        // request is sent.
        if (paramsObj == null || !(paramsObj instanceof House)){
            ToastUtils.showShort("缺少必要参数");
            finish();
            return;
        }
        houseInfo = (House)paramsObj;

        houseNameView.setText(houseInfo.getHouseName());

        // First status load; the layouts keep their XML defaults until the response arrives.
        initRootLayout();
    }

    /**
     * Initial payment and renewal share gotoPayment and send the same house id.
     */
    @Event(value = R.id.btn_to_payment)
    private void btn_to_paymentClick(View view){
        gotoPayment();
    }

    @Event(value = R.id.btn_renew)
    private void btn_renew(View view){
        gotoPayment();
    }

    private void gotoPayment(){
        Intent intent = new Intent(HousePayInfoActivity.this, PayActivity.class);
        // The id comes from getHouseIdCopy and is sent under the key "houseId", the same key
        // initRootLayout uses.
        intent.putExtra("houseId", houseInfo.getHouseIdCopy());
        startActivityForResult(intent, PAY_REQUEST_CODE);
        // The screen closes right after the launch; the overridden finish reports RESULT_OK only
        // if payCompleted is already true at that moment.
        finish(); //关闭本窗口
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked; the refresh asks the server again instead of trusting
        // local state.
        if (resultCode == RESULT_OK) {
            payCompleted = true;
            initRootLayout(); //刷新界面
        }
    }

    /**
     * With null data the paid block is hidden and nothing else changes. Otherwise the amount is
     * shown with the 元 suffix, and each payItems entry fills a line by type: 1 is the deposit and
     * 2 is the service fee with its remark in parentheses, so {type:2, money:"120", remark:"x"}
     * shows "120 元" and "(x)". Other types are ignored. These lines are only ever made visible
     * here, never hidden, so they keep what an earlier load showed.
     */
    private void showPayInfo(JSONObject data){
        if (data == null){
            paidLayout.setVisibility(View.GONE); //空数据
        }
        else{
            String payAmount = JsonUtils.getStringOrEmpty(data, "payAmount");
            payAmountView.setText(payAmount + " 元");
            refundableAmount = JsonUtils.getStringOrEmpty(data, "refundableAmount");
            refundState = JsonUtils.getIntOrDefault(data, "refundState");
            String refundIden = JsonUtils.getStringOrEmpty(data, "refundIden");

            JSONArray payItems = JsonUtils.getJsonArray(data, "payItems");
            if (payItems != null){
                JSONObject item = null;
                for (int i = 0; i < payItems.length(); i++){
                    try {
                        item = payItems.getJSONObject(i);
                    } catch (JSONException e) {
                        // An entry that cannot be read as an object is skipped and the rest are
                        // still shown.
                        continue;
                    }
                    int type = JsonUtils.getIntOrDefault(item, "type");
                    String money = JsonUtils.getStringOrEmpty(item, "money");
                    if (type == 1){ //押金
                        depositView.setText(money + " 元");
                        depositView.setVisibility(View.VISIBLE);
                    }
                    else if (type == 2){ //服务费
                        String remark = JsonUtils.getStringOrEmpty(item, "remark");
                        serviceMoneyView.setText(money + " 元");
                        servicePeriodView.setText("(" + remark + ")");
                        serviceFeeLayout.setVisibility(View.VISIBLE);
                    }
                }//end for
            }
        }//end if
    }

    protected void initRootLayout() {
        // The dialog is shown before the body is built, so the failure path below has to dismiss
        // it.
        loadingDialog = DialogUtils.showLoadingDialog(HousePayInfoActivity.this,"加载中...",true,true);
        JSONObject param = JsonUtils.buildTokenJson();
        try {
            // A null token JSON is routed into the same catch as a put failure: toast, dismiss and
            // no request.
            if (param == null){
                throw new JSONException("");
            }
            param.put("houseId", houseInfo.getHouseIdCopy());
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            DialogUtils.dismissDialog(loadingDialog);
            return;
        }
        RequestParams entity = new RequestParams("https://api.service.example/app/rest/house/getHavePaidInfo");
        entity.setAsJsonContent(true);
        entity.setBodyContent(param.toString());
        x.http().post(entity, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                DialogUtils.dismissDialog(loadingDialog);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String errorCode = JsonUtils.getStringOrEmpty(jsonObject, "status");
                    String errorMessage = JsonUtils.getStringOrEmpty(jsonObject,"message");
                    // Status "2000" means paid: the pay button and the unpaid block are hidden
                    // before the data is drawn.
                    if ("2000".equals(errorCode)){
                        paymentButton.setVisibility(View.GONE);
                        paidLayout.setVisibility(View.VISIBLE);
                        unpaidLayout.setVisibility(View.GONE);

                        JSONObject dataObject = JsonUtils.getJsonObject(jsonObject,"data");
                        showPayInfo(dataObject);
                    }
                    else if ("4028".equals(errorCode)){ //暂时无需缴费
                        paidLayout.setVisibility(View.GONE);
                        unpaidView.setText("暂时无需缴费");
                        unpaidLayout.setVisibility(View.VISIBLE);
                        paymentButton.setVisibility(View.GONE);
                    }
                    else if ("4023".equals(errorCode)){ //未缴费
                        paidLayout.setVisibility(View.GONE);
                        unpaidLayout.setVisibility(View.VISIBLE);
                        paymentButton.setVisibility(View.VISIBLE);
                    }
                    else{
                        paidLayout.setVisibility(View.GONE);
                        unpaidLayout.setVisibility(View.GONE);
                        ToastUtils.showShort(errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("数据解析失败，请稍候再试");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // When isOnCallback is false the request itself failed; when it is true the error
                // came from inside onSuccess, which is reported as bad response data.
                if (!isOnCallback){
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                }
                else{
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // Also runs after errors and cancellation, so the dialog is closed on every
                // outcome.
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    /**
     * 加载缴费信息
     */
    protected void loadPayInfo() {
        loadingDialog = DialogUtils.showLoadingDialog(HousePayInfoActivity.this,"加载中...",true,false);
        JSONObject param = JsonUtils.buildTokenJson();
        try {
            if (param == null){
                throw new JSONException("");
            }
            param.put("houseId",houseInfo.getHouseIdCopy());
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            DialogUtils.dismissDialog(loadingDialog);
            return;
        }
        final RequestParams entity = new RequestParams("https://api.service.example/app/rest/house/getPayInfo");
        entity.setAsJsonContent(true);
        entity.setBodyContent(param.toString());
        x.http().post(entity, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String errorCode = JsonUtils.getStringOrEmpty(jsonObject, "status");
                    String errorMessage = JsonUtils.getStringOrEmpty(jsonObject,"message");
                    if ("2000".equals(errorCode)){

                    }
                    else {
                        ToastUtils.showShort(errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("");
                } finally {
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback){
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                }
                else{
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                cex.getMessage();
            }

            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    @Override
    public void finish(){
        if (payCompleted){
            // The result must be set before super.finish for the caller to receive it.
            setResult(RESULT_OK);
        }
        super.finish();
    }
}
