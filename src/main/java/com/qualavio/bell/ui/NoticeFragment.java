/*
 * Shows a paged list of notices from the notice-list endpoint, with pull-to-refresh at both ends:
 * a top pull clears the list and reloads page 1, and a bottom pull requests the next page and
 * appends it. Tapping a notice marks it locally and opens the detail, invitation or call-history
 * screen chosen by its type. A long press offers deletion, which calls the delete endpoint and
 * removes the item on success. The notices list is shared with NoticeAdapter, and changes to it
 * reach the screen through notifyDataSetChanged.
 */
package com.qualavio.bell.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.adapter.NoticeAdapter;
import com.qualavio.bell.activity.CallHistoryDetailActivity;
import com.qualavio.bell.activity.InvationDetailActivity;
import com.qualavio.bell.activity.NoticeDetailActivity;
import com.qualavio.bell.model.Notice;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.view.dialog.SureCancelDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * notice fragment
 */
public class NoticeFragment extends Fragment {

    private static final String KEY_TITLE = "key_title";

    /**
     * Found in onViewCreated; item click handlers are attached to the refreshable ListView inside
     * it.
     */
    PullToRefreshListView noticeList;
    RelativeLayout emptyView;
    /**
     * Backing list handed to NoticeAdapter by reference. It is cleared on a top refresh or an
     * empty-view tap, extended by each loaded page and shortened by a confirmed delete.
     */
    List<Notice> notices = new ArrayList<>();
    NoticeAdapter adapter;
    /**
     * Shared by loadNotices and deleteNotice; each new request replaces the reference, so the
     * later dismissals act on the most recently shown dialog.
     */
    Dialog loadingDialog = null;

    private OnChangeListener listener;
    /**
     * 1-based page number sent with each request. Pulling from the start resets it to 1 and clears
     * the list. Pulling from the end increments it first, so after two pages the next request asks
     * for page 3 and its results are appended; a pull that brings no page (empty or failed) steps it
     * back, so the next pull asks for that page again.
     */
    private int pageIndex = 1;
    /**
     * Sent as a string alongside pageIndex with each list request.
     */
    private int pageSize = 20;

    public void setListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public NoticeFragment() {
    }

    /**
     * The title is kept in the arguments Bundle so it survives recreation through the empty
     * constructor above.
     */
    public static NoticeFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        NoticeFragment fragment = new NoticeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    /**
     * The loading dialog is shown before the request is built, so the early return below must
     * dismiss it and also end the pull-to-refresh animation.
     */
    private void loadNotices() {
        loadingDialog = DialogUtils.showLoadingDialog(
                getContext(), "加载中...", true, false);
        JSONObject object = JsonUtils.buildTokenJson();
        try {
            // A missing token is turned into a JSONException so both failure paths share the catch
            // block below.
            if (object == null)
                throw new JSONException("");
            // String concatenation converts the ints before they are sent; for example, page 3
            // goes out as "3".
            object.put("pageIndex", "" + pageIndex);
            object.put("pageSize", "" + pageSize);
        } catch (JSONException e) {
            // 请求参数构建失败
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            DialogUtils.dismissDialog(loadingDialog);
            noticeList.onRefreshComplete();
            return;
        }
        RequestParams params = new RequestParams("https://api.example/service/rest/notice/getNoticeList");
        params.setAsJsonContent(true);
        params.setBodyContent(object.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject object;
                try {
                    object = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(object, "status");
                    String message = JsonUtils.getStringOrEmpty(object, "message");
                    if ("2000".equals(status)) {
                        JSONArray array = JsonUtils.getJsonArray(object, "data");
                        // An empty page is handled according to its position. Past page 1, it
                        // undoes the bottom-pull increment and reports that there are no more
                        // notices. On page 1, it hides the list and shows the empty view, whose
                        // click reloads.
                        if (array == null || array.length() <= 0) {
                            if (pageIndex != 1) {
                                pageIndex--;
                                ToastUtils.showShort("没有通知了");
                            } else {
                                // 显示空视图
                                emptyView.setVisibility(View.VISIBLE);
                                noticeList.setVisibility(View.GONE);
                            }
                            noticeList.onRefreshComplete();
                            return;
                        }
                        // New items are appended after existing ones; a top refresh has already
                        // cleared the list, so page 1 starts from empty.
                        notices.addAll(Notice.parseList(array));
                        // Brings the list back if an earlier empty page 1 had replaced it with the
                        // empty view.
                        emptyView.setVisibility(View.GONE);
                        noticeList.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    } else if ("4000".equals(status)) {
                        // Status 4000 logs out without touching pageIndex.
                        AccountUtils.logoutAndRedirect(getContext());
                    } else {
                        // Other statuses also undo a bottom-pull increment. For example, a failed
                        // request for page 3 leaves pageIndex at 2, so the next bottom pull asks
                        // for page 3 again.
                        if (pageIndex > 1) pageIndex--;
                        ToastUtils.showShort(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed request steps the page back in the same way as an error status does.
                if (pageIndex > 1) pageIndex--;
                if (!isOnCallback) {
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                } else {
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            // Runs after success, error or cancellation, so the dialog is closed and the refresh
            // indicator stopped whatever the outcome.
            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(loadingDialog);
                noticeList.onRefreshComplete();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        noticeList = view.findViewById(R.id.ll_notice);
        emptyView = view.findViewById(R.id.rl_no_message);
        adapter = new NoticeAdapter(getContext(), notices);
        // Mode BOTH enables both the top pull (reload) and the bottom pull (next page) that the
        // refresh listener below handles.
        noticeList.setMode(PullToRefreshBase.Mode.BOTH);
        noticeList.setAdapter(adapter);
        // The empty view doubles as a retry control: it clears the list, resets paging to page 1
        // and reloads.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notices.clear();
                pageIndex = 1;
                loadNotices();
            }
        });

        // Positions from the inner ListView count the header row that PullToRefreshListView adds,
        // so position - 1 is the index into notices; the first notice arrives as position 1.
        noticeList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 更新通知状态
                Notice notice = notices.get(position-1);
                // The new state is set only on the local object and repainted; no request is sent
                // from this handler.
                notice.setNoticeState("2");
                adapter.notifyDataSetChanged();
                //跳转到对应的界面
                //noticeType 1：通知 2：邀请 3：通话记录
                if (notice.getNoticeType().trim().equals("1")){
                    Intent noticeIntent = new Intent(getContext(), NoticeDetailActivity.class);
                    noticeIntent.putExtra("noticeId",notice.getNoticeId());
                    // Each type is started with its own request code: 101, 102 or 103.
                    startActivityForResult(noticeIntent,101);
                }else if (notice.getNoticeType().trim().equals("2")){
                    Intent invationIntent = new Intent(getContext(), InvationDetailActivity.class);
                    invationIntent.putExtra("invationId",notice.getModuleNum());
                    startActivityForResult(invationIntent,102);
                }else if (notice.getNoticeType().trim().equals("3")){
                    Intent callIntent = new Intent(getContext(),CallHistoryDetailActivity.class);
                    callIntent.putExtra("callId",notice.getModuleNum());
                    startActivityForResult(callIntent,103);
                }
            }
        });

        // position is final so the confirm handler can read it later; it is turned into a Notice
        // only once the user confirms.
        noticeList.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final SureCancelDialog dialog = new SureCancelDialog(getContext());
                dialog.getContentView().setText("确定删除消息？");
                dialog.getSureView().setText("删除");
                dialog.getCancelView().setText("取消");
                dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        // The same header offset applies here, so position - 1 indexes notices.
                        Notice notice = notices.get(position-1);
                        deleteNotice(notice);
                    }
                });
                dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                dialog.show();
                // Returning true consumes the long press so it does not also trigger the item
                // click.
                return true;
            }
        });

        noticeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A top pull clears the list and notifies the adapter straight away, so no old
                // rows stay visible while page 1 loads.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    notices.clear();
                    adapter.notifyDataSetChanged();
                    pageIndex = 1;
                    loadNotices();
                } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    // A bottom pull advances the page before loading; loadNotices steps it back if
                    // that page brings nothing.
                    ++pageIndex;
                    loadNotices();
                }
            }
        });

        // 加载数据列表
        loadNotices();
    }

    /**
     * Sends this one notice's id under noticeIdList and, on a 2000 status, removes the notice from
     * the shared list. Unlike loadNotices, it shows the loading dialog only after the request body
     * is built, so the early return has no dialog to close.
     */
    private void deleteNotice(final Notice notice) {
        JSONObject object = JsonUtils.buildTokenJson();
        try {
            if (object == null)
                throw new JSONException("");
            object.put("noticeIdList", notice.getNoticeId());
        } catch (JSONException e) {
            // 请求参数构建失败
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }
        loadingDialog = DialogUtils.showLoadingDialog(
                getContext(), "加载中...", true, true);
        RequestParams params = new RequestParams("https://api.example/service/rest/notice/delete");
        params.setAsJsonContent(true);
        params.setBodyContent(object.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject object1;
                try {
                    object1 = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(object1, "status");
                    String message = JsonUtils.getStringOrEmpty(object1, "message");
                    if ("2000".equals(status)) {
                        ToastUtils.showShort("通知已删除");
                        //更新消息列表的UI
                        notices.remove(notice);
                        // Removal happens only after the server confirms, so a failed delete
                        // leaves the row in place.
                        adapter.notifyDataSetChanged();
                    } else if ("4000".equals(status)) {
                        // 账号异常，退出重新登录
                        AccountUtils.logoutAndRedirect(getContext());
                    } else {
                        ToastUtils.showShort(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("处理失败，请稍候再试");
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
            public void onCancelled(Callback.CancelledException cex) {

            }

            // Dismissing the dialog here covers success, error and cancellation alike.
            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the host listener when the fragment is destroyed.
        if (listener != null) listener = null;
    }

    public void updateTitle(String title) {
        if (!isAdded()) return;
    }

    /**
     * Callback the host implements to receive a state string from the fragment.
     */
    public interface OnChangeListener {
        void onChanged(String state);
    }
}
