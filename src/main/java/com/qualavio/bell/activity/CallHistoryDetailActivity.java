/*
 * Shows a single call record's unitName, time, result and picture for the id passed in the callId
 * extra. On a fresh start, loadDetail posts that id with the token JSON and fills the five string
 * fields from the reply's data object. After the screen is recreated, the fields come back from
 * saved state and showDetail renders them without a request. showDetail is the only place the
 * views are filled, and it also adds the picture address to imageList, which a tap on the picture
 * opens in PhotoPreview.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.app.ActivityStack;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;

import me.iwf.photopicker.PhotoPreview;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_call_history_detail)
public class CallHistoryDetailActivity extends Activity {

    @ViewInject(R.id.tv_unit_name)
    private TextView unitNameView;
    @ViewInject(R.id.tv_call_time)
    private TextView callTimeView;
    @ViewInject(R.id.tv_call_result)
    private TextView callResultView;
    @ViewInject(R.id.iv_call_img)
    private ImageView callImageView;

    /**
     * Keys for onSaveInstanceState; each of the five string fields below is saved and restored
     * under one of them.
     */
    private static final String KEY_CALL_HISTORY_ID = "callHistoryId";
    private static final String KEY_UNIT_NAME = "unitName";
    private static final String KEY_CALL_RESULT = "callResult";
    private static final String KEY_TIME = "time";
    private static final String KEY_CALL_IMG = "callImg";
    /**
     * These fields start as empty strings, and restored values also default to "".
     */
    private String callHistoryId = "";
    private String unitName = "";
    private String callResult = "";
    private String callTime = "";
    private String callImg = "";

    private Dialog loadingDialog;
    /**
     * Photo list for PhotoPreview; loadDetail empties it and showDetail adds the one picture
     * address.
     */
    private ArrayList<String> imageList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        // Registers this screen with the app's ActivityStack.
        ActivityStack.getInstance().addActivity(this);
        callHistoryId = getIntent().getStringExtra("callId");
        if (savedInstanceState != null) {
            // Saved state, when present, overrides the id taken from the intent.
            callHistoryId = savedInstanceState.getString(KEY_CALL_HISTORY_ID, "");
            callImg = savedInstanceState.getString(KEY_CALL_IMG, "");
            callResult = savedInstanceState.getString(KEY_CALL_RESULT, "");
            callTime = savedInstanceState.getString(KEY_TIME, "");
            unitName = savedInstanceState.getString(KEY_UNIT_NAME, "");
            // A recreated screen renders from the saved values and makes no request.
            showDetail();
        } else {
            loadDetail();
        }
        // This id check runs after loading has started or the views were filled; a missing id
        // shows a toast and closes the screen.
        if (StringUtils.isEmpty(callHistoryId)) {
            ToastUtils.showShort("\u7f3a\u5c11\u5fc5\u8981\u6570\u636e");
            finish();
        }
    }

    private void loadDetail() {
        imageList.clear();
        JSONObject data = JsonUtils.buildTokenJson();
        try {
            // A null token JSON is reported through the catch path before the loading dialog
            // exists, so there is nothing to dismiss there.
            if (data == null) {
                throw new JSONException("");
            }
            data.put("callHistoryId", callHistoryId);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("\u672a\u80fd\u53d1\u8d77\u8bf7\u6c42\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u6216\u7a0d\u5019\u518d\u8bd5");
            return;
        }
        //        url请求
        RequestParams params = new RequestParams("https://intercom.example/api/rest/accessControl/callHistoryDetailData");
        params.setAsJsonContent(true);
        params.setBodyContent(data.toString());

        // The loading dialog appears only once the request is ready to send.
        loadingDialog = DialogUtils.showLoadingDialog(this, "\u52a0\u8f7d\u4e2d...", true, true);
//        调用xutils访问数据
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(jsonObject, "status");
                    String message = JsonUtils.getStringOrEmpty(jsonObject, "message");
                    // "2000" fills the fields and renders them; a missing data object only shows a
                    // toast and leaves the screen open; "4000" logs out; any other status shows
                    // the message and closes the screen.
                    if ("2000".equals(status)) {
                        JSONObject data = JsonUtils.getJsonObject(jsonObject, "data");
                        if (data != null) {
                            unitName = JsonUtils.getStringOrEmpty(data, "unitName");
                            callResult = JsonUtils.getStringOrEmpty(data, "callResult");
                            callTime = JsonUtils.getStringOrEmpty(data, "time");
                            callImg = JsonUtils.getStringOrEmpty(data, "callImg");
                            showDetail();
                        } else {
                            ToastUtils.showShort("\u83b7\u53d6\u4fe1\u606f\u51fa\u9519\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5");
                        }
                    } else if ("4000".equals(status)) {
                        AccountUtils.logoutAndRedirect(CallHistoryDetailActivity.this);
                    } else {
                        ToastUtils.showShort("\u83b7\u53d6\u6570\u636e\u9519\u8bef\uff1a" + message);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("\u670d\u52a1\u5668\u8fd4\u56de\u6570\u636e\u683c\u5f0f\u5f02\u5e38");
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback) {
                    ToastUtils.showShort("\u670d\u52a1\u5668\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5");
                } else {
                    ToastUtils.showShort("\u670d\u52a1\u5668\u8fd4\u56de\u6570\u636e\u683c\u5f0f\u5f02\u5e38");
                }

            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // Dismisses the loading dialog after any outcome.
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    private void showDetail() {
        imageList.add(callImg);
        unitNameView.setText(unitName);
        callTimeView.setText(callTime);
        // The result code is trimmed and compared with three exact values; anything else,
        // including an empty string, gets the fallback label.
        if (callResult.trim().equals("connected")){
            callResultView.setText("\u5df2\u5e94\u7b54");
        } else if (callResult.trim().equals("not_reply")) {
            callResultView.setText("\u672a\u63a5\u901a");
        } else if (callResult.trim().equals("reject")) {
            callResultView.setText("\u5df2\u62d2\u63a5");
        } else {
            callResultView.setText("\u672a\u77e5");
        }
        // Loads the picture into the view through the xUtils image loader.
        x.image().bind(callImageView, callImg);
    }

    @Event(value = R.id.iv_call_img)
    private void iv_call_imgClick(View v) {

        // Opens imageList in PhotoPreview with the delete button hidden.
        PhotoPreview.builder().setPhotos(imageList).setShowDeleteButton(false).start(CallHistoryDetailActivity.this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the same five values that onCreate reads back.
        outState.putString(KEY_CALL_HISTORY_ID, callHistoryId);
        outState.putString(KEY_CALL_IMG, callImg);
        outState.putString(KEY_CALL_RESULT, callResult);
        outState.putString(KEY_TIME, callTime);
        outState.putString(KEY_UNIT_NAME, unitName);
        super.onSaveInstanceState(outState);
    }

    @Event(value = R.id.iv_left_btn)
    private void iv_left_btnClick(View v) {
        // The back button in the layout closes the screen.
        finish();
    }

}
