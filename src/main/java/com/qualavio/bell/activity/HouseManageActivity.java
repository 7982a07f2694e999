/*
 * Lists the logged-in user's authorised houses in a pull-to-refresh list and lets the user add a
 * house through AuthHouseActivity. initRootLayout posts the token JSON to the authorised-houses
 * endpoint and appends the parsed houses to the houses list that HouseAdapter displays. Because it
 * appends, every caller clears that list first, except the first load in onCreate, where the list
 * starts empty. When AuthHouseActivity returns RESULT_OK under request code 2001, the list reloads
 * and loadUserInfo refreshes the cached login user from the user-detail endpoint.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.adapter.HouseAdapter;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.House;
import com.qualavio.bell.model.LoginUser;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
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
 * 房屋管理
 */
@ContentView(R.layout.activity_house_manage)
public class HouseManageActivity extends BaseActivity {
    @ViewInject(R.id.ll_houses)
    PullToRefreshListView housesList;

    /**
     * The adapter is built on the houses list itself, so changes to that list appear after
     * notifyDataSetChanged.
     */
    HouseAdapter adapter;
    /**
     * Shared by both add-house entry points and checked in onActivityResult.
     */
    private final int requestCode = 2001;
    List<House> houses = new ArrayList<>();
    /**
     * Reassigned on each load; it is dismissed in the token-failure path, in onSuccess's finally
     * block, or in onFinished.
     */
    Dialog loadingDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitle("房屋管理");

        // The footer row sits below the last house and opens the same add-house screen as
        // rl_add_house.
        View addView = LayoutInflater.from(this).inflate(R.layout.item_add_house_footer, null);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(HouseManageActivity.this, AuthHouseActivity.class), requestCode);
            }
        });
        housesList.getRefreshableView().addFooterView(addView);
        // Only pull-down from the top is enabled, which is the mode the refresh handler checks
        // for.
        housesList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        adapter = new HouseAdapter(this, houses);
        housesList.setAdapter(adapter);

        initRootLayout();
    }

    @Event(R.id.rl_add_house)
    private void rl_add_houseClick(View view) {
        Intent intent = new Intent(this, AuthHouseActivity.class);
        startActivityForResult(intent, requestCode);
    }

    @Event(value = R.id.ll_houses, type = PullToRefreshBase.OnRefreshListener2.class, setter = "setOnRefreshListener")
    private void ll_housesPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Clearing before reloading keeps houses from being listed twice, because initRootLayout
        // appends rather than replaces.
        if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            houses.clear();
            adapter.notifyDataSetChanged();
            initRootLayout();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The field is read through this because the parameter of the same name hides it; results
        // with other codes or without RESULT_OK are ignored.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            houses.clear();
            adapter.notifyDataSetChanged();
            initRootLayout();
            // The house list and the user profile are requested in parallel, and neither waits for
            // the other.
            loadUserInfo();
        }
    }

    protected void initRootLayout() {
        // The dialog is shown before the token check, so that failure path has to dismiss it and
        // end the refresh spinner itself.
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);
        JSONObject jsonObject = JsonUtils.buildTokenJson();

        try {
            // A missing token JSON is turned into a JSONException so one catch block handles the
            // failure.
            if (jsonObject == null) {
                throw new JSONException("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            DialogUtils.dismissDialog(loadingDialog);
            housesList.onRefreshComplete();
            return;
        }
        RequestParams params = new RequestParams("https://server.example/api/rest/house/getAuthHouses");
        params.setAsJsonContent(true);
        params.setBodyContent(jsonObject.toString());

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String code = JsonUtils.getStringOrEmpty(jsonObject, "status");
                    String msg = JsonUtils.getStringOrEmpty(jsonObject, "message");

                    if ("2000".equals(code)) {
                        JSONArray pasts = JsonUtils.getJsonArray(jsonObject, "data");
                        // An absent or empty data array leaves the already-cleared list as it is
                        // and shows a no-more-data hint; the finally block and onFinished still
                        // run after this return.
                        if (pasts == null || pasts.length() <= 0) {
                            ToastUtils.showShort("没有更多信息了");
                            housesList.onRefreshComplete();
                            return;
                        }
                        // The parsed houses are appended to the shared list, then the adapter is
                        // told to redraw.
                        houses.addAll(House.parseList(pasts));
                        adapter.notifyDataSetChanged();
                    }else if ("4000".equals(code)) {
                        AccountUtils.logoutAndRedirect(HouseManageActivity.this);
                    } else {
                        ToastUtils.showShort(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                } finally {
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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
                // onFinished follows success, error or cancellation, so the refresh spinner is
                // stopped here on every path, including after onError.
                DialogUtils.dismissDialog(loadingDialog);
                housesList.onRefreshComplete();
            }
        });
    }

    /**
     *  加载用户的信息
     */
    private void loadUserInfo(){
        // Unlike initRootLayout, this request shows no dialog, and a missing token JSON only
        // produces a toast.
        JSONObject jsonObject = JsonUtils.buildTokenJson();
        if (jsonObject == null) {
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        RequestParams params = new RequestParams("https://server.example/api/rest/user/getUserDetail");
        params.setAsJsonContent(true);
        params.setBodyContent(jsonObject.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject1 = new JSONObject(result);
                    Log.i("getUserInfo:", jsonObject1.toString());
                    String code = JsonUtils.getStringOrEmpty(jsonObject1, "status");
                    String msg = JsonUtils.getStringOrEmpty(jsonObject1, "message");
                    if ("2000".equals(code)) {
                        // The response object is replaced by its data object; a missing data
                        // object ends with a toast and leaves the cached user unchanged.
                        jsonObject1 = JsonUtils.getJsonObject(jsonObject1, "data");
                        if (jsonObject1 == null) {
                            ToastUtils.showShort("获取信息失败，请稍候再试");
                            return;
                        }
                        // The fields are written onto the cached login user in place, and the same
                        // object is then stored back through setUser.
                        LoginUser user = App.instance.getLoginUser();
                        user.setMobilePhone(JsonUtils.getStringOrEmpty(jsonObject1,"mobilePhone"));//手机号
                        user.setUserName(JsonUtils.getStringOrEmpty(jsonObject1, "userName"));//昵称
                        user.setImage(JsonUtils.getStringOrEmpty(jsonObject1, "image"));//头像
                        user.setHouseId(JsonUtils.getStringOrEmpty(jsonObject1, "houseId"));//房屋Id
                        user.setHouseName(JsonUtils.getStringOrEmpty(jsonObject1, "houseName"));//房屋名称
                        user.setReceCall(JsonUtils.getIntOrDefault(jsonObject1, "receCall").intValue());
                        user.setUserType(JsonUtils.getIntOrDefault(jsonObject1, "userType").intValue());//用户身份
                        App.instance.setUser(user);
                    }else if ("4000".equals(code)) {
                        AccountUtils.logoutAndRedirect(HouseManageActivity.this);
                    }  else {
                        ToastUtils.showShort("获取信息失败："+msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback) {
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                } else {
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            // Nothing to clean up here, since this request opens no dialog or spinner.
            @Override
            public void onFinished() {

            }
        });
    }
}
