/*
 * Lists the user's common door passwords in a pull-to-refresh list. pwdList is handed to
 * PermanentPwdAdapter, so the screen changes the list and then calls notifyDataSetChanged.
 * initRootLayout posts the object from JsonUtils.buildTokenJson and appends the returned
 * passwords. Pulling down, or getting RESULT_OK back from an activity started for result, clears
 * the list before reloading. Each load shows loadingDialog and ends the refresh when the request
 * finishes.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.ListView;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.adapter.PermanentPwdAdapter;
import com.qualavio.bell.model.Password;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.util.AccountUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jaeger.library.StatusBarUtil;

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

/**
 * 常用密码界面
 */
@ContentView(R.layout.activity_permanent_pwd)
public class PermanentPwdActivity extends BaseActivity {
    @ViewInject(R.id.ll_pwd)
    PullToRefreshListView listView;

    PermanentPwdAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Handed to the adapter, which is notified after each change. initRootLayout only appends to
     * it, so every reload must clear it first or entries would repeat.
     */
    List<Password> pwdList = new ArrayList<>();

    Dialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitleText("常用密码");

        layoutManager = new LinearLayoutManager(this);
        // PULL_FROM_START allows only the pull-down gesture, which is the one mode the refresh
        // listener acts on.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        adapter = new PermanentPwdAdapter(this, pwdList);
        listView.setAdapter(adapter);

        initRootLayout();
    }

    @Event(value = R.id.ll_pwd, type = PullToRefreshBase.OnRefreshListener2.class, setter = "setOnRefreshListener")
    private void ll_noticePullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Clearing before the reload keeps entries from doubling. Example: with 3 passwords shown
        // and the server returning the same 3, skipping the clear would show 6.
        if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){
            pwdList.clear();
            adapter.notifyDataSetChanged();
            initRootLayout();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }else{
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }

        listView.getRefreshableView().invalidateViews();
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches the common passwords with a body holding only the buildTokenJson object. On status
     * "2000" the data array is parsed with Password.parseList and appended; an empty or missing
     * array shows a toast and leaves the list unchanged. Status "4000" logs out, and any other
     * status shows the server's message.
     */
    protected void initRootLayout() {
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);

        JSONObject json = JsonUtils.buildTokenJson();
        try {
            if(json == null) throw new JSONException("");

        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            // No request is sent on this path, so no callback will run. The dialog and the
            // pull-to-refresh header must be released here.
            DialogUtils.dismissDialog(loadingDialog);
            listView.onRefreshComplete();
            return;
        }

        RequestParams params = new RequestParams("https://app-server.example/service/rest/accessControl/getCommonPwd");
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
                        JSONArray pwds = JsonUtils.getJsonArray(object, "data");
                        if(pwds==null || pwds.length()<=0) {
                            ToastUtils.showShort("没有更多信息了");
                            // This return still passes through finally, so the dialog closes.
                            // onFinished also calls onRefreshComplete afterwards.
                            listView.onRefreshComplete();
                            return;
                        }

                        pwdList.addAll(Password.parseList(pwds));
                        adapter.notifyDataSetChanged();
                    } else if("4000".equals(status)) {
                        AccountUtils.logoutAndRedirect(PermanentPwdActivity.this);
                    } else {
                        ToastUtils.showShort(message);
                    }
                }catch (JSONException e1) {
                    e1.printStackTrace();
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
                // onFinished runs after every outcome, so the refresh header is released even when
                // the request fails or is cancelled.
                listView.onRefreshComplete();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any activity started for result that returns RESULT_OK triggers a full reload. The list
        // is cleared first for the same reason as pull-to-refresh.
        if(resultCode == RESULT_OK){
            pwdList.clear();
            adapter.notifyDataSetChanged();
            initRootLayout();
        }
    }
}
