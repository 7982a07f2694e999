/*
 * Shows call records as a paged pull-to-refresh list, opens a detail screen for a tapped record,
 * and lets the user select records and delete them. loadRecords posts pageIndex and pageSize with
 * the token JSON and appends each returned page to records, which the adapter displays. Pulling
 * from the top clears records and restarts at page 1, while pulling from the bottom asks for the
 * next page. A long press starts edit mode, which is marked only by the edit bar being visible; in
 * it, taps toggle selection instead of opening details. Selection is kept in three places that
 * must stay in step: checkBoxStateArray (handed to the adapter, keyed by record index),
 * selectedRecords, and the ListView's checked items.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.adapter.CallHistoryAdapter;
import com.qualavio.bell.model.CallRecord;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DensityUtil;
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

@ContentView(R.layout.activity_call_history)
public class CallHistoryActivity extends BaseActivity {

    @ViewInject(R.id.ll_call_history)
    PullToRefreshListView callHistoryList;
    @ViewInject(R.id.rl_no_message)
    RelativeLayout noMessageLayout;
    @ViewInject(R.id.ll_list_content)
    LinearLayout listContent;
    @ViewInject(R.id.ll_edit_bar)
    LinearLayout editBar;


//    自定义的adapter
    CallHistoryAdapter adapter;

    /**
     * Records loaded so far across all pages, in server order; index i in this list is the key
     * used in checkBoxStateArray.
     */
    List<CallRecord> records = new ArrayList<>();

    /**
     * Shared by loadRecords and requestDelete; each request replaces it with a new loading dialog
     * and dismisses that dialog when it ends.
     */
    Dialog loadingDialog = null;
    //    分页加载设置

    private int pageIndex = 1;
    /**
     * Page size sent with every list request; pageIndex above is 1-based, raised by a pull from
     * the end and lowered again when that page fails to load.
     */
    private int pageSize = 20;
    //    选中的
    private List<CallRecord> selectedRecords = new ArrayList<>();
    //    保存每个position选中状态
    private SparseBooleanArray checkBoxStateArray = new SparseBooleanArray();
    //    标记全选的状态
    private boolean selectAllNext = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any injected view is used below; it fills the @ViewInject fields and
        // binds the @Event handlers.
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTopTitle("\u547c\u53eb\u8bb0\u5f55");

//        自定义adapter
        adapter = new CallHistoryAdapter(this, records, checkBoxStateArray);
        // BOTH enables pulling from the top and from the bottom; the refresh handler tells the two
        // apart by the current mode.
        callHistoryList.setMode(PullToRefreshBase.Mode.BOTH);
        callHistoryList.setAdapter(adapter);

//        点某一项，查看跳转查看详情
        callHistoryList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions from the refreshable view run one ahead of indexes into records
                // (setAllChecked likewise checks i + 1), so position 1 maps to records.get(0).
                int realPosition = position - 1;

                if (editBar.getVisibility() == View.VISIBLE) {//编辑状态下
                    toggleItem(view, realPosition);
                } else {//非编辑状态
                    CallRecord record = records.get(realPosition);
                    // Sets the read state locally to "2" and redraws before opening the detail
                    // screen; nothing is sent to the server here.
                    record.setReadState("2");
                    adapter.notifyDataSetChanged();
                    Intent i = new Intent(CallHistoryActivity.this, CallHistoryDetailActivity.class);
                    // The detail screen reads this id under the key callId.
                    i.putExtra("callId", record.getCallId());
                    startActivity(i);
                }
            }
        });
        //        长按后，进入该页面的选择删除状态
        callHistoryList.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                editBar.setVisibility(View.VISIBLE);
                // Adds 45dp of bottom padding to the list content while the edit bar is visible;
                // initRootLayout sets it back to zero.
                listContent.setPadding(0, 0, 0, DensityUtil.dp2px(45, CallHistoryActivity.this));
                adapter.setSelectionMode(true);

                int realPosition = position - 1;
                // The pressed row becomes the first selected item.
                toggleItem(view, realPosition);

                // Returning true consumes the long press, so onItemClick does not also fire and
                // toggle the same row back.
                return true;
            }
        });
        // The first load uses pageIndex 1.
        loadRecords();
    }

    /**
     * Flips one row's selection through the adapter's ViewHolder, which is stored as the row
     * view's tag, then copies the new state into the ListView, checkBoxStateArray and
     * selectedRecords. Removing from selectedRecords goes by equals on the CallRecord, so
     * unselecting a row removes the entry that selecting it added.
     */
    private void toggleItem(View view, int realPosition) {
        CallHistoryAdapter.ViewHolder vh = (CallHistoryAdapter.ViewHolder) view.getTag();
        vh.checkBox.toggle();
        callHistoryList.getRefreshableView().setItemChecked(realPosition, vh.checkBox.isChecked());
        checkBoxStateArray.put(realPosition, vh.checkBox.isChecked());
        if (vh.checkBox.isChecked()) {
            selectedRecords.add(records.get(realPosition));
        } else {
            selectedRecords.remove(records.get(realPosition));
        }
        adapter.notifyDataSetChanged();
    }

    //    恢复初始状态
    private void initRootLayout() {
        //        取消选中
        setAllChecked(false);
        // Order matters: setAllChecked(false) above clears every flag while records still holds
        // the rows, then the selection list and the select-all toggle are reset, so the next
        // select-all press selects everything.
        selectedRecords.clear();
        selectAllNext = true;
//        底部编辑条隐藏
        editBar.setVisibility(View.GONE);
//        listView去掉padding
        listContent.setPadding(0, 0, 0, 0);

        // Tells the adapter that edit mode is over before the redraw.
        adapter.setSelectionMode(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the same flag for every record index from 0 to records.size() - 1, both in
     * checkBoxStateArray and in the ListView, where index i is checked at list position i + 1.
     * With no records it does nothing. It leaves selectedRecords alone, so callers keep that list
     * in step themselves.
     */
    private void setAllChecked(boolean ischecked) {
        for (int i = 0; i < records.size(); i++) {
            checkBoxStateArray.put(i, ischecked);
            callHistoryList.getRefreshableView().setItemChecked(i + 1, ischecked); // 刷新指定处的listview的状态
        }
    }

    /**
     * Cancel button on the edit bar: leaves edit mode and drops the whole selection.
     */
    @Event(R.id.ll_cancel)
//    取消按钮
    private void ll_cancelClick(View view) {
        initRootLayout();
    }

    /**
     * Delete button on the edit bar; actual deletion waits for confirmation.
     */
    @Event(R.id.ll_delete)
//    删除所选
    private void ll_deleteClick(View view) {
        confirmDelete();
    }

    /**
     * Inverts the current selection.
     */
    @Event(R.id.ll_inverse)
    //    反向全选
    private void ll_inverseClick(View view) {
        invertSelection();
    }

    /**
     * Alternates between selecting all records and selecting none.
     */
    @Event(R.id.ll_select_all)
//    全选
    private void ll_select_allClick(View view) {
        toggleSelectAll();
    }

    //    删除点击后，确认删除选项框
    private void confirmDelete() {
        // An empty selection only shows a toast; the confirmation dialog is built only when there
        // is something to delete.
        if (selectedRecords.size() <= 0) {
            ToastUtils.showShort("\u60a8\u8fd8\u6ca1\u6709\u9009\u4e2d\u8981\u5220\u9664\u7684\u547c\u53eb\u8bb0\u5f55");
        } else {
            final SureCancelDialog dialog = new SureCancelDialog(this);
            dialog.getContentView().setText("\u786e\u5b9a\u5220\u9664\u9009\u4e2d\u7684\u547c\u53eb\u8bb0\u5f55\uff1f");
            dialog.getSureView().setText("\u5220\u9664");
            dialog.getCancelView().setText("\u53d6\u6d88");
            dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion runs only from the confirm button; the cancel button closes the
                    // dialog and keeps both the selection and edit mode.
                    dialog.cancel();
                    removeSelected();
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
    }

    //    列表反向选择
    private void invertSelection() {
        // Rebuilds selectedRecords from scratch: each index flips its flag, and only indexes that
        // end up selected are added. For example, with indexes 0 and 2 of four selected, the
        // result is 1 and 3. Indexes never set count as unselected, since SparseBooleanArray.get
        // returns false for missing keys.
        selectedRecords.clear();
        for (int i = 0; i < records.size(); i++) {
            if (checkBoxStateArray.get(i)) {
                checkBoxStateArray.put(i, false);
            } else {
                checkBoxStateArray.put(i, true);
                selectedRecords.add(records.get(i));
            }
            callHistoryList.getRefreshableView().setItemChecked(i, checkBoxStateArray.get(i)); // 刷新指定处的listview的状态
        }
        adapter.notifyDataSetChanged();
    }

    //    全选
    private void toggleSelectAll() {
        // selectAllNext alternates: one press flags every record and adds them all, the next
        // clears the flags and leaves selectedRecords empty. invertSelection does not change this
        // flag, and initRootLayout resets it so the next press selects.
        selectedRecords.clear();
        if (selectAllNext) {
            setAllChecked(true);
            selectAllNext = false;
            selectedRecords.addAll(records);
        } else {
            setAllChecked(false);
            selectAllNext = true;
        }
        adapter.notifyDataSetChanged();
    }

    private void removeSelected() {
        // Joins the selected call ids with commas, so ids 7 and 9 give "7,9"; the last character
        // is cut to drop the trailing comma. The join runs only for a non-empty selection, because
        // on an empty builder the substring end would be -1.
        StringBuilder x = new StringBuilder();
        if (selectedRecords != null && selectedRecords.size() > 0) {
            for (CallRecord r : selectedRecords) {
                x.append(r.getCallId());
                x.append(",");
            }
            requestDelete(x.substring(0, x.length() - 1));
        }
        // Records are removed from the list right away, without waiting for the reply to
        // requestDelete, and all selection state is cleared before leaving edit mode.
        records.removeAll(selectedRecords);
        // Clearing the array first drops flags for indexes that no longer exist, since removal
        // shifts the remaining records to new indexes.
        checkBoxStateArray.clear();
        setAllChecked(false);
        selectedRecords.clear();
        adapter.notifyDataSetChanged();
        initRootLayout();
    }

    /**
     * Bound through xUtils as the list's OnRefreshListener2, so this one method receives both pull
     * directions and checks the current mode to choose between restarting and appending.
     */
    @Event(value = R.id.ll_call_history, type = PullToRefreshBase.OnRefreshListener2.class, setter = "setOnRefreshListener")
    private void ll_call_historyPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            // A pull from the top empties the list and restarts at page 1, so the reply replaces
            // the old rows instead of adding to them.
            records.clear();
            adapter.notifyDataSetChanged();
            pageIndex = 1;
            loadRecords();
        } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
            // A pull from the end asks for the next page. If that load fails, the callbacks lower
            // pageIndex again, so 2 becomes 3 on the pull and goes back to 2 after an error.
            pageIndex += 1;
            loadRecords();
        }
    }

    /**
     * Tapping the empty-state view reloads from page 1.
     */
    @Event(R.id.rl_no_message)
    private void rl_no_messageClick(View v) {
        records.clear();
        pageIndex = 1;
        loadRecords();
    }

    private void loadRecords() {
        // Shows a loading dialog that onFinished, or the failure path below, dismisses.
        loadingDialog = DialogUtils.showLoadingDialog(this, "\u52a0\u8f7d\u4e2d...", true, false);
        JSONObject data = JsonUtils.buildTokenJson();
        try {
            // A null token JSON is turned into a JSONException so it shares the catch path, which
            // shows a toast, dismisses the dialog and ends the refresh animation without sending
            // anything.
            if (data == null) {
                throw new JSONException("");
            }
            // Both paging values are sent as strings, for example "1" and "20".
            data.put("pageIndex", "" + pageIndex);
            data.put("pageSize", "" + pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("\u672a\u80fd\u53d1\u8d77\u8bf7\u6c42\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u6216\u7a0d\u5019\u518d\u8bd5");
            DialogUtils.dismissDialog(loadingDialog);
            callHistoryList.onRefreshComplete();
            return;
        }
        RequestParams params = new RequestParams("https://intercom.example/api/rest/accessControl/callHistoryData");
        params.setAsJsonContent(true);
        params.setBodyContent(data.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(jsonObject, "status");
                    String message = JsonUtils.getStringOrEmpty(jsonObject, "message");
                    // Status "2000" takes the success branch, "4000" logs out through
                    // AccountUtils, and any other status shows the server's message.
                    if ("2000".equals(status)) {
                        JSONArray array = JsonUtils.getJsonArray(jsonObject, "data");
                        // An empty first page swaps in the empty-state view; an empty later page
                        // only shows a toast and keeps the records already loaded.
                        if (array == null || array.length() <= 0) {
                            if (pageIndex != 1) {
                                ToastUtils.showShort("\u6ca1\u6709\u66f4\u591a\u8bb0\u5f55\u4e86");
                            } else {
                                noMessageLayout.setVisibility(View.VISIBLE);
                                callHistoryList.setVisibility(View.GONE);
                            }
                            callHistoryList.onRefreshComplete();
                            return;
                        }
                        // Each page is appended, so records holds pages 1 to pageIndex in order.
                        records.addAll(CallRecord.parseList(array));
                        noMessageLayout.setVisibility(View.GONE);
                        callHistoryList.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    } else if ("4000".equals(status)) {
                        AccountUtils.logoutAndRedirect(CallHistoryActivity.this);
                    } else {
                        // Rolls back the requested page so the next pull from the end asks for it
                        // again; page 1 is never lowered.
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
                // Same page rollback as for a failing status; isOnCallback picks which of the two
                // toasts is shown.
                if (pageIndex > 1) pageIndex--;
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
                // xUtils calls this after each outcome, so the dialog and the refresh animation
                // are stopped here as well.
                DialogUtils.dismissDialog(loadingDialog);
                callHistoryList.onRefreshComplete();
            }
        });
    }


//    调用删除接口
    private void requestDelete(String ids) {
        // Sends the comma-joined ids as idList. The reply only shows a toast and does not change
        // the list, which removeSelected has already updated.
        loadingDialog = DialogUtils.showLoadingDialog(this, "\u52a0\u8f7d\u4e2d...", true, false);
        JSONObject data = JsonUtils.buildTokenJson();
        try {
            // A null token JSON takes the same catch path as in loadRecords and stops before any
            // request is made.
            if (data == null) {
                throw new JSONException("");
            }
            data.put("idList", ids);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("\u672a\u80fd\u53d1\u8d77\u8bf7\u6c42\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u6216\u7a0d\u5019\u518d\u8bd5");
            DialogUtils.dismissDialog(loadingDialog);
            return;
        }
        Log.i("\u53c2\u6570\u4e3a", ids);
        RequestParams params = new RequestParams("https://intercom.example/api/rest/accessControl/deleteCallHistory");
        params.setAsJsonContent(true);
        params.setBodyContent(data.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(jsonObject, "status");
                    String message = JsonUtils.getStringOrEmpty(jsonObject, "message");
                    // Status "2000" and "4000" are handled as in loadRecords; any other status
                    // shows the server's message.
                    if ("2000".equals(status)) {
                        ToastUtils.showShort("\u5220\u9664\u6210\u529f");
                    } else if ("4000".equals(status)) {
                        AccountUtils.logoutAndRedirect(CallHistoryActivity.this);
                    } else {//其它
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
                if(!isOnCallback) {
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
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In edit mode, Back only leaves edit mode; a second press closes the screen.
        if (editBar.getVisibility() == View.VISIBLE) {
            initRootLayout();
        } else {
            super.onBackPressed();
        }
    }

}
