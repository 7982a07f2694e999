/*
 * Shows the outcome of a payment flow based on the integer extra showResultType. A value of 1
 * shows the success icon and text, 2 shows the refund text, and 0 (missing) or any other value
 * shows a toast and closes. Every close goes through the overridden finish(), which sets a result
 * first.
 */
package com.qualavio.bell.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.jaeger.library.StatusBarUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 支付结果显示界面
 */
@ContentView(R.layout.activity_pay_result)
public class PayResultActivity extends BaseActivity{
    @ViewInject(R.id.iv_result)
    private ImageView resultIcon;
    @ViewInject(R.id.tv_pay_result)
    private TextView resultText;

    private int showResultType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitleText("支付结果");

        showResultType = getIntent().getIntExtra("showResultType", 0);
        // 0 is the getIntExtra default, so a caller that omits the extra ends up here. The return
        // skips the switch.
        if(showResultType == 0) {
            ToastUtils.showShort("缺少必要参数");
            finish();
            return;
        }

        switch (showResultType) {
            case 1:{
                resultIcon.setImageResource(R.drawable.complete_ok_img);
                resultText.setText("支付成功");
                break;}
            case 2:{
                resultIcon.setImageResource(R.drawable.error_pay_img);
                resultText.setText("退款成功");
                break;}
            default:{
                ToastUtils.showShort("参数错误");
                finish();
                break;
            }
        }
    }

    @Event(value = R.id.btn_return, type = View.OnClickListener.class)
    private void btn_returnClick(View view){
        finish();
    }

    @Override
    public void finish() {
        // -1 equals Activity.RESULT_OK, so a caller checking RESULT_OK in onActivityResult gets it
        // from the return button, from the error paths and from any other close through finish().
        setResult(-1);

        super.finish();
    }

}
