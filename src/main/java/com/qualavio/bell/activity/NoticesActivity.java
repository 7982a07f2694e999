/*
 * Lists the user's notices page by page in a pull-to-refresh list. Pulling down clears the list
 * and reloads page 1, and pulling up asks for the next page. Each reply's notices are appended to
 * the shared notices list behind NoticeAdapter. Tapping a row opens a detail screen chosen by the
 * notice type, and a long press deletes that notice on the server, then removes it locally.
 * pageIndex is raised before a load-more request and lowered again when that page brings nothing,
 * so the next pull retries it.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.adapter.NoticeAdapter;
import com.qualavio.bell.model.Notice;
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

@ContentView(R.layout.activity_notices)
public class NoticesActivity extends BaseActivity {

    @ViewInject(R.id.ll_notice)
    PullToRefreshListView listView;

    NoticeAdapter adapter;
    /**
     * Backing list owned by this activity and shared with the adapter; each change to it is
     * followed by notifyDataSetChanged.
     */
    List<Notice> notices = new ArrayList<>();

    /**
     * Shared by list loads and the delete request; each new request overwrites it with its own
     * dialog.
     */
    Dialog loadingDialog = null;

    /**
     * 1-based number of the page last requested; pageSize rows are asked for per page.
     */
    private int pageIndex = 1;
    private int pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitle("通知");

        adapter = new NoticeAdapter(this, notices);
        // BOTH enables pull-from-start (refresh) and pull-from-end (load more), both handled in
        // ll_membersPullDownToRefresh.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setAdapter(adapter);

        //监听用户点击列表
        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list's first position is the pull-to-refresh header row, so position i maps
                // to notices index i-1: tapping the first notice gives i = 1 and index 0.
                Notice notice = notices.get(i-1);
                // Type 1 opens the notice text by its id, type 2 an invitation and type 3 a call
                // record, the last two by moduleNum, with request codes 101, 102 and 103; any
                // other type does nothing.
                if(notice.getNoticeType().trim().equals("1")){
                    Intent intent = new Intent(NoticesActivity.this, NoticeDetailActivity.class);
                    intent.putExtra("noticeId", notices.get(i-1).getNoticeId());
                    startActivityForResult(intent, 101);
                }else if(notice.getNoticeType().trim().equals("2")){
                    Intent intent = new Intent(NoticesActivity.this, InvationDetailActivity.class);
                    intent.putExtra("invationId", notice.getModuleNum());
                    startActivityForResult(intent, 102);
                }else if(notice.getNoticeType().trim().equals("3")){
                    Intent intent = new Intent(NoticesActivity.this, CallHistoryDetailActivity.class);
                    intent.putExtra("callId", notice.getModuleNum());
                    startActivityForResult(intent, 103);
                }
            }
        });

        //监听用户长按列表
        listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Captured as final so the success callback removes this exact object even if rows
                // were added or removed in the meantime.
                final Notice notice = notices.get(i-1);

                JSONObject params = JsonUtils.buildTokenJson();
                try {
                    if (params == null) throw new JSONException("");
                    // A single id is sent under noticeIdList.
                    params.put("noticeIdList", notice.getNoticeId());
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
                    // Returning false leaves the long press unconsumed when no request could be
                    // built.
                    return false;
                }

                loadingDialog = DialogUtils.showLoadingDialog(NoticesActivity.this, "加载中...", true, true);
                RequestParams request = new RequestParams("https://api.example/app/rest/notice/delete");
                request.setAsJsonContent(true);
                request.setBodyContent(params.toString());
                x.http().post(request, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        try {
                            JSONObject responseInfo = new JSONObject(s);
                            String responseStatus = JsonUtils.getStringOrEmpty(responseInfo, "status");
                            String responseMessage = JsonUtils.getStringOrEmpty(responseInfo, "message");

                            if("2000".equals(responseStatus)){
                                ToastUtils.showShort("通知已删除");
                                // The notice leaves the local list only after the server confirms
                                // the delete; removal is by object, not position.
                                notices.remove(notice);
                                adapter.notifyDataSetChanged();
                            }else if("4000".equals(responseStatus)){
                                AccountUtils.logoutAndRedirect(NoticesActivity.this);
                            }else{
                                ToastUtils.showShort(responseMessage);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.showShort("处理失败，请稍候再试");
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean isOnCallback) {
                        if(!isOnCallback)
                            ToastUtils.showShort("服务器繁忙，请稍候再试");
                        else
                            ToastUtils.showShort("服务器返回数据格式异常");
                    }

                    @Override
                    public void onCancelled(CancelledException e) {

                    }

                    @Override
                    public void onFinished() {
                        DialogUtils.dismissDialog(loadingDialog);
                    }
                });

                // Returning true consumes the long press, so the row's click handler does not also
                // fire.
                return true;
            }
        });

        //触发获取列表数据请求
        initRootLayout();
    }

    /**
     * Registered as the list's OnRefreshListener2; the current mode tells a pull from the top from
     * a pull from the bottom.
     */
    @Event(type = PullToRefreshBase.OnRefreshListener2.class, setter = "setOnRefreshListener", value = {R.id.ll_notice})
    private void ll_membersPullDownToRefresh(PullToRefreshBase<ListView> refreshView){
        if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){
            // Pull from the top drops all loaded rows and starts again at page 1.
            notices.clear();
            adapter.notifyDataSetChanged();
            pageIndex = 1;
            initRootLayout();
        }else if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
            // Pull from the bottom asks for the next page: with pages 1 and 2 loaded, pageIndex
            // becomes 3.
            pageIndex++;
            initRootLayout();
        }
    }

    /**
     * 触发网络请求获取通知列表
     */
    private void initRootLayout(){
        // The dialog opens before the token check, so the failure branch below dismisses it and
        // ends the refresh animation itself.
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false);

        JSONObject params = JsonUtils.buildTokenJson();
        try {
            if (params == null) throw new JSONException("");
            // Paging values are sent as strings, for example "3" and "20".
            params.put("pageIndex", ""+pageIndex);
            params.put("pageSize", ""+pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            DialogUtils.dismissDialog(loadingDialog);
            listView.onRefreshComplete();
            return;
        }

        RequestParams request = new RequestParams("https://api.example/app/rest/notice/getNoticeList");
        request.setAsJsonContent(true);
        request.setBodyContent(params.toString());
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                try{
                    JSONObject responseInfo = new JSONObject(s);
                    String responseStatus = JsonUtils.getStringOrEmpty(responseInfo, "status");
                    String responseMessage = JsonUtils.getStringOrEmpty(responseInfo, "message");
                    if("2000".equals(responseStatus)){
                        JSONArray dataArray = JsonUtils.getJsonArray(responseInfo, "data");
                        // An empty or missing data array means no more notices: pageIndex steps
                        // back from 3 to 2 so the next pull-up asks for page 3 again, and page 1
                        // is never lowered.
                        if(dataArray == null || dataArray.length()<=0){
                            if(pageIndex > 1) pageIndex--;
                            ToastUtils.showShort("没有通知了");
                            listView.onRefreshComplete();
                            return;
                        }

                        // New rows are appended, so a refresh fills the list that the
                        // pull-from-top branch emptied.
                        List<Notice> newNotices = Notice.parseList(dataArray);
                        notices.addAll(newNotices);
                        adapter.notifyDataSetChanged();
                    }else if("4000".equals(responseStatus)){
                        AccountUtils.logoutAndRedirect(NoticesActivity.this);
                    }else{
                        // Other statuses also roll back a load-more page before showing the
                        // server's message.
                        if(pageIndex > 1) pageIndex--;
                        ToastUtils.showShort(responseMessage);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }finally {
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // A network failure or an exception inside onSuccess rolls the page back in the
                // same way.
                if(pageIndex > 1) pageIndex--;
                if(!isOnCallback){
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                }else{
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(loadingDialog);
                // Ends the pull animation after every outcome; the empty-data branch above also
                // ends it early.
                listView.onRefreshComplete();
            }
        });
    }
}
