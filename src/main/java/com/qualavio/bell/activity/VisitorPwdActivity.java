/*
 * Lists visitor temporary passwords fetched from the access-control service and lets the user add
 * more. initRootLayout posts the token JSON and appends the parsed Password items to visitors,
 * which the adapter displays. Every reload path clears visitors first, so the list holds one
 * response at a time. Pull-down refresh and a RESULT_OK return from AddVisitorPwdActivity both
 * reload, and a loading dialog and the list's refresh indicator span each request.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.adapter.VisitorPwdAdapter;
import com.qualavio.bell.model.Password;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jaeger.library.StatusBarUtil;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_visitor_pwd)
public class VisitorPwdActivity extends BaseActivity {

    @ViewInject(R.id.ll_pwd)
    PullToRefreshListView listView;

    @ViewInject(R.id.tv_right_btn)
    TextView rightButton;

    VisitorPwdAdapter adapter;

    /**
     * Shared with the adapter; each response is appended, which is why callers clear it before
     * reloading.
     */
    List<Password> visitors = new ArrayList<>();

    Dialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setHeaderTitle("访客临时密码");

        // 初始化控件
        rightButton.setText("添加");
        rightButton.setVisibility(View.VISIBLE);
        // Only pull-down from the top is enabled, the same mode the refresh handler checks before
        // reloading.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        adapter = new VisitorPwdAdapter(this, visitors);
        listView.setAdapter(adapter);

        // 初始化数据(通过门禁系统 获取临时密码)
        initRootLayout();
    }

    @Event(R.id.tv_right_btn)
    private void tv_right_btnClick(View view) {
        Intent intent = new Intent(this, AddVisitorPwdActivity.class);
        // Request code 100; onActivityResult reloads on RESULT_OK without checking this code.
        startActivityForResult(intent, 100);
    }

    @Event(type = PullToRefreshBase.OnRefreshListener2.class, setter = "setOnRefreshListener", value = R.id.ll_pwd)
    private void ll_noticePullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Clears the list and notifies the adapter before reloading, so the old rows disappear
        // while the request runs.
        final PullToRefreshBase.Mode currentMode = refreshView.getCurrentMode();
        if (currentMode == PullToRefreshBase.Mode.PULL_FROM_START) {
            visitors.clear();
            adapter.notifyDataSetChanged();
            initRootLayout();
        }
    }

    private void initRootLayout() {

        // Shown before the request; it is dismissed both in onSuccess's finally and in onFinished,
        // or at once when no request can be sent.
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);

        JSONObject json = JsonUtils.buildTokenJson();
        // A null token JSON means no request is sent: the user is asked to log in again, and the
        // dialog and refresh indicator are cleared at once, since no callback will run.
        if (json == null) {
            try {
                throw new JSONException("");
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
                DialogUtils.dismissDialog(loadingDialog);
                listView.onRefreshComplete();
            }
        } else {
            RequestParams params = new RequestParams("https://service.example/app/rest/accessControl/getTemporaryPwd");
            params.setAsJsonContent(true);
            params.setBodyContent(json.toString());
            x.http().post(params, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject resultJson = new JSONObject(result);

                        String status = JsonUtils.getStringOrEmpty(resultJson, "status");
                        String message = JsonUtils.getStringOrEmpty(resultJson, "message");
                        // Status 2000 carries the list in data; 4000 logs out and redirects; any
                        // other status shows the server's message as a toast.
                        if ("2000".equals(status)) {
                            JSONArray jsonArray = JsonUtils.getJsonArray(resultJson, "data");
                            // A missing or empty data array leaves the list empty; a non-empty one
                            // is parsed by Password.parseList and appended.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                visitors.addAll(Password.parseList(jsonArray));
                                adapter.notifyDataSetChanged();
                            } else {
                                // 所在区域数据为空
                                listView.onRefreshComplete();
                            }
                        } else if ("4000".equals(status)) {
                            AccountUtils.logoutAndRedirect(VisitorPwdActivity.this);
                        } else {
                            ToastUtils.showShort(message);
                        }

                    } catch (JSONException jsonexce) {
                        jsonexce.printStackTrace();
                        ToastUtils.showShort("服务器返回数据格式异常");
                    } finally {
                        DialogUtils.dismissDialog(loadingDialog);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // isOnCallback tells a failure thrown from one of these callbacks apart from a
                    // failed request, so it is reported as a format problem rather than as a busy
                    // server.
                    if (!isOnCallback) {
                        ToastUtils.showShort("服务器繁忙，请稍候再试");
                    } else {
                        ToastUtils.showShort("服务器返回数据格式异常");
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                    DialogUtils.dismissDialog(loadingDialog);
                    listView.onRefreshComplete();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to UMShareAPI before the reload check.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            visitors.clear();
            adapter.notifyDataSetChanged();
            initRootLayout();
        }
    }
}
