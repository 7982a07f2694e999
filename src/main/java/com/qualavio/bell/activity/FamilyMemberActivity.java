/*
 * Shows the members of one house, given by the required "houseId" extra, in a pull-to-refresh list
 * filled from the server. initRootLayout posts the login-token JSON plus houseId and appends the
 * returned members; a pull from the top clears the list and calls it again. A long press on a
 * member whose user type is not "1" opens a confirmation dialog and posts a cancel request, and
 * the member is removed locally when the server answers status "2000". Both requests share
 * loadingDialog, and status "4000" logs the user out. Another button opens the invitation screen
 * for the same house.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.adapter.FamilyMemberAdapter;
import com.qualavio.bell.model.Member;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.view.dialog.SureCancelDialog;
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

@ContentView(R.layout.activity_family_member)
public class FamilyMemberActivity extends BaseActivity {

    @ViewInject(R.id.ll_members)
    private PullToRefreshListView memberList;

    /**
     * The adapter is built over the members list itself, so each change to members is followed by
     * notifyDataSetChanged.
     */
    FamilyMemberAdapter memberAdapter;
    List<Member> members = new ArrayList<>();

    /**
     * Shared by the load and the remove requests. A newer request overwrites the reference, and
     * each request's callback dismisses whatever dialog the field holds at that moment.
     */
    Dialog loadingDialog = null;
    protected String houseId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.colorPrimary),0);
        setTitle("房屋成员");

        // A missing or empty houseId ends the screen before the list or any request is set up.
        houseId = getIntent().getStringExtra("houseId");

        if(StringUtils.isEmpty(houseId)){
            ToastUtils.showShort("缺少必要参数");
            finish();
            return;
        }

        // Only pulling down from the top triggers a refresh.
        memberList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        memberAdapter = new FamilyMemberAdapter(this,members,houseId);
        memberList.setAdapter(memberAdapter);

        initRootLayout();

        memberList.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                //类型为1的成员不可解除
                final Member member = members.get(position-1);
                if (!member.getUserType().trim().equals("1")) {
                    final SureCancelDialog dialog = new SureCancelDialog(FamilyMemberActivity.this);
                    dialog.getContentView().setText("确认解除成员与房屋的关系吗？");
                    dialog.getSureView().setText("解除");
                    dialog.getSureView().setTextColor(getResources().getColor(R.color.orange_setting));
                    dialog.getCancelView().setText("取消");
                    dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The confirmation dialog is closed before the request is built,
                            // whether or not the request can be sent.
                            dialog.cancel();
                            JSONObject sendJsonObject = JsonUtils.buildTokenJson();
                            try {
                                // A null token JSON is handled like a JSON failure: the toast asks
                                // the user to log in again, and no request is sent.
                                if (sendJsonObject == null) {
                                    throw new JSONException("");
                                }
                                sendJsonObject.put("houseId", houseId);
                                sendJsonObject.put("userId", member.getUserId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
                                return;
                            }
                            loadingDialog = DialogUtils.showLoadingDialog(FamilyMemberActivity.this, "加载中...", true, true);
                            RequestParams params = new RequestParams("https://intercom.example/api/rest/userRelation/cancel");
                            params.setAsJsonContent(true);
                            params.setBodyContent(sendJsonObject.toString());
                            x.http().post(params, new Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    try {
                                        JSONObject parseObject = new JSONObject(s);
                                        String status = JsonUtils.getStringOrEmpty(parseObject, "status");
                                        String message = JsonUtils.getStringOrEmpty(parseObject, "message");
                                        // On "2000" the same Member object captured at the long
                                        // press is removed, so the list updates without a reload.
                                        if ("2000".equals(status)) {
                                            ToastUtils.showShort("成员已解除");
                                            members.remove(member);
                                            memberAdapter.notifyDataSetChanged();
                                        }else if ("4000".equals(status)){
                                            AccountUtils.logoutAndRedirect(FamilyMemberActivity.this);
                                        }else {
                                            ToastUtils.showShort(message);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ToastUtils.showShort("操作失败，请稍候再试");
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable, boolean b) {
                                    // The xUtils flag b is true when the error came from inside
                                    // the callback itself, such as while handling the response,
                                    // and false for a failed request.
                                    if (!b) {
                                        ToastUtils.showShort("服务器繁忙，请稍候再试");
                                    } else {
                                        ToastUtils.showShort("服务器返回数据格式异常");
                                    }
                                }

                                @Override
                                public void onCancelled(CancelledException e) {

                                }

                                @Override
                                public void onFinished() {
                                    // Runs after success or error and closes the loading dialog in
                                    // both cases.
                                    DialogUtils.dismissDialog(loadingDialog);
                                }
                            });
                        }
                    });
                    dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
                // Returning false leaves the long press unconsumed, for protected and unprotected
                // members alike.
                return false;
            }
        });
    }

    @Event(R.id.rl_add_member)
    private void rl_add_memberClick(View view){
        // The invitation screen gets the same houseId. The list here is not reloaded when that
        // screen returns.
        startActivity(new Intent(this, MemberInvitationActivity.class).putExtra("houseId",houseId));
    }

    /**
     * Bound through xUtils as the list's OnRefreshListener2. The list is cleared first because
     * initRootLayout appends to members and does not replace them.
     */
    @Event(value = R.id.ll_members,type = PullToRefreshBase.OnRefreshListener2.class, setter = "setOnRefreshListener")
    private void ll_membersPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            members.clear();
            memberAdapter.notifyDataSetChanged();
            initRootLayout();
        }
    }

    /**
     * Shows the loading dialog, builds the token JSON with houseId and posts it. The callbacks
     * append the returned members, show the server's message or log out, and always end the
     * refresh animation in onFinished.
     */
    protected void initRootLayout(){
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);
        JSONObject sendJsonObject = JsonUtils.buildTokenJson();
        try {
            if (sendJsonObject == null) {
                throw new JSONException("");
            }
            sendJsonObject.put("houseId",houseId);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            DialogUtils.dismissDialog(loadingDialog);
            // No request is sent on this path, so no callback will end the dialog or the refresh
            // animation; both are ended here.
            memberList.onRefreshComplete();
            return;
        }

        RequestParams params = new RequestParams("https://intercom.example/api/rest/userRelation/GetRelationUser");
        params.setAsJsonContent(true);
        params.setBodyContent(sendJsonObject.toString());

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject parseObject = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(parseObject, "status");
                    String message = JsonUtils.getStringOrEmpty(parseObject, "message");
                    if ("2000".equals(status)) {
                        JSONArray jsonArray = JsonUtils.getJsonArray(parseObject,"data");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            // Results are added to the current contents. Because a refresh clears
                            // the list first, no entries are shown twice.
                            members.addAll(Member.parseList(jsonArray));
                            memberAdapter.notifyDataSetChanged();
                        }else {
                            // An empty or missing "data" array shows a toast and ends the refresh.
                            // The list stays as it is.
                            ToastUtils.showShort("该房屋暂时没有成员");
                            memberList.onRefreshComplete();
                        }
                    }else if ("4000".equals(status)){
                        AccountUtils.logoutAndRedirect(FamilyMemberActivity.this);
                    }else {
                        ToastUtils.showShort(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The dialog is closed here even when parsing fails; onFinished closes it
                    // again without harm.
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                if (!b) {
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                } else {
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                // Runs after every outcome, ending both the loading dialog and the pull-to-refresh
                // animation.
                DialogUtils.dismissDialog(loadingDialog);
                memberList.onRefreshComplete();
            }
        });
    }
}
