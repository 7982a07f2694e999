/*
 * Shows two pull-to-refresh lists of door passwords under two tabs: a permanent list and a visitor
 * list. Each list is filled by posting the token JSON from JsonUtils to the server and appending
 * the parsed Password items to the list its adapter draws from. Each load shows its own loading
 * dialog. A "2000" status appends the data and a "4000" status logs the user out. Because loads
 * only append, every reload path (a pull-down or an OK result from a child screen) clears its list
 * and notifies the adapter before loading again. Tab 0 shows the permanent list and tab 1 the
 * visitor list, and the tab listener swaps their visibility.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.adapter.PermanentPwdAdapter;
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

/**
 * The annotation names the layout and x.view().inject binds it in onCreate, so every field marked
 * with ViewInject stays null until that call has run.
 */
@ContentView(R.layout.activity_pwd_main)
public class PwdMainActivity extends BaseActivity {
    //修改常用密码的请求码
    private static final int REQUEST_REFRESH_PERMANENT_PWD = 1002;
    //添加访客密码的请求码
    private static final int REQUEST_ADD_VISITOR_PWD = 1003;

    /**
     * Holds the two custom tabs built in setupTabs; tab position 0 maps to the permanent list and
     * 1 to the visitor list.
     */
    @ViewInject(R.id.tl_main)
    private TabLayout tabLayout ;
    /**
     * The refresh listener is bound through the Event annotation on
     * ll_permanent_pwdPullDownToRefresh, not in setupLists.
     */
    @ViewInject(R.id.ll_permanent_pwd)
    PullToRefreshListView permanentPwdList ;
    PermanentPwdAdapter permanentPwdAdapter ;
    /**
     * initRootLayout appends parsed items here and then notifies the adapter. Every reload path
     * clears this list first; otherwise a second load would add the same passwords again.
     */
    List<Password> permanentPwdItems = new ArrayList<>() ;
    /**
     * Kept in a field so the asynchronous callbacks can dismiss it; each call to initRootLayout
     * replaces it with a new dialog.
     */
    Dialog permanentLoadingDialog = null ;

    @ViewInject(R.id.ll_visitor_pwd)
    PullToRefreshListView visitorPwdList ;
    @ViewInject(R.id.rl_add_visitor_pwd)
    private RelativeLayout addVisitorPwdLayout ;
    VisitorPwdAdapter visitorPwdAdapter ;
    Dialog visitorLoadingDialog = null ;
    List<Password> visitorPwdItems = new ArrayList<>() ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setupTabs and setupLists, which dereference the injected views.
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary) , 0) ;
        setTitle("密码设置");

        //选项卡，动态增加自定义TabLayout.Tab
        setupTabs();

        // The tab listener is only added after both tabs exist, so it does not fire for the
        // initial selection of tab 0. This line hides the visitor list by hand to match that
        // state.
        visitorPwdList.setVisibility(View.GONE);

        // Starts both network loads, so the two loading dialogs can be showing at the same time.
        setupLists();
    }

    /**
     * Wires each list to its adapter and starts its first load. The permanent list loads through
     * initRootLayout before the visitor list is set up, and the visitor list gets a footer that
     * opens the add-visitor screen.
     */
    private void setupLists() {
        permanentPwdList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        //设置密码list数据源
        permanentPwdAdapter = new PermanentPwdAdapter(this, permanentPwdItems) ;
        //为密码list设置适配器
        permanentPwdList.setAdapter(permanentPwdAdapter);

        // Fires the permanent-password request; the list is still empty here, so no clear is
        // needed first.
        initRootLayout();

        //为访客密码列表动态添加尾部
        View footView = LayoutInflater.from(this).inflate(R.layout.item_add_visitor_pwd_footer, null) ;
        // Uses the same request code as the rl_add_visitor_pwd click, so onActivityResult reloads
        // the visitor list for both entry points.
        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PwdMainActivity.this, AddVisitorPwdActivity.class) ;
                startActivityForResult(intent , REQUEST_ADD_VISITOR_PWD) ;
            }
        });
        // Added before setAdapter below; on older Android ListView implementations, footers can
        // only be added before an adapter is set.
        visitorPwdList.getRefreshableView().addFooterView(footView) ;

        //访客密码list准备
        visitorPwdList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
       //设置密码list数据源
        visitorPwdAdapter = new VisitorPwdAdapter(this, visitorPwdItems) ;
        //为密码list设置适配器
        visitorPwdList.setAdapter(visitorPwdAdapter);

        // First visitor load; it is not cleared beforehand because visitorPwdItems is still empty
        // at this point.
        loadVisitorPwds() ;
    }


    /**
     * Fetches the permanent passwords and appends them to permanentPwdItems, so callers that
     * reload must clear the list first. With no token JSON, it shows a toast, dismisses the dialog
     * and ends the refresh without any request.
     */
    protected void initRootLayout() {
        permanentLoadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false) ;
        //发送请求，获取常用密码
        JSONObject json = JsonUtils.buildTokenJson() ;
        if(json == null){
            try {
                // Throwing and catching at once sends the missing-token case into the catch block,
                // which runs the same cleanup the request callbacks would.
                throw new JSONException("") ;
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
                DialogUtils.dismissDialog(permanentLoadingDialog) ;
                permanentPwdList.onRefreshComplete();
            }
        } else {
            //发起post网络请求
            RequestParams params = new RequestParams("https://api.example/app/rest/accessControl/getCommonPwd") ;//添加HTTP请求参数，这里主要添加的内容为请求体中json参数。
            //设置请求数据类型为json
            params.setAsJsonContent(true) ;
            //设置请求参数
            params.setBodyContent(json.toString()) ;
            x.http().post(params, new Callback.CommonCallback<String>() {//发送请求
                @Override
                public void onSuccess(String result) {
                    //当请求数据返回时触发，即服务器返回成功时触发
                    //使用JSONObject解析响应的数据
                    try {
                        JSONObject object = new JSONObject(result) ;
                        String status = JsonUtils.getStringOrEmpty(object, "status") ;
                        String message = JsonUtils.getStringOrEmpty(object, "message") ;
                        // Status is compared as a string, so a response with status missing reads
                        // as "" through getStringOrEmpty and falls into the else branch, which
                        // toasts the message.
                        if("2000".equals(status)){
                            //请求成功，获取响应数据
                            //获取密码数据
                            JSONArray data = JsonUtils.getJsonArray(object , "data") ;
                            // An absent or empty data array counts as no more data. The return
                            // still runs the finally block, so the dialog is dismissed as well.
                            if(data == null || data.length() <= 0){
                                ToastUtils.showShort("没有更多信息了");
                                permanentPwdList.onRefreshComplete();
                                return;
                            }
                            //解析密码列表
                            permanentPwdItems.addAll(Password.parseList(data)) ;
                            //notifyDataSetChanged会触发getView()
                            permanentPwdAdapter.notifyDataSetChanged();
                        }else if("4000".equals(status)){
                            // Status "4000" sends the user out through AccountUtils instead of
                            // showing any list data.
                            AccountUtils.logoutAndRedirect(PwdMainActivity.this);
                        } else {
                            //请求失败提示服务器返回的错误信息
                            ToastUtils.showShort(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Dismisses on every path out of onSuccess, including a JSON parse
                        // failure, where the catch block only prints the trace.
                        DialogUtils.dismissDialog(permanentLoadingDialog) ;
                    }
                }

                // Only picks the toast text from isOnCallback; the list is left as it was and
                // onFinished does the cleanup.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {//当请求网络服务失败时触发
                    //使用Toast显示错误信息
                    if(!isOnCallback){
                        ToastUtils.showShort("服务器繁忙，请稍候再试");
                    }else{
                        ToastUtils.showShort("服务器返回数据格式异常");
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {//当请求被取消时触发

                }

                // xUtils calls this after success, error or cancel, so the refresh indicator is
                // stopped here whatever the outcome.
                @Override
                public void onFinished() {//结束时触发
                    DialogUtils.dismissDialog(permanentLoadingDialog) ;
                    permanentPwdList.onRefreshComplete();
                }
            });
        }
    }

    /**
     * Same flow as initRootLayout but for the visitor list and its own dialog. One difference: an
     * empty result ends the refresh silently, without the "no more" toast.
     */
    private void loadVisitorPwds(){
        //发送请求，获取访客密码
        visitorLoadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false) ;
        JSONObject json = JsonUtils.buildTokenJson() ;
        if(json == null){
            try {
                throw new JSONException("") ;
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
                DialogUtils.dismissDialog(visitorLoadingDialog) ;
                visitorPwdList.onRefreshComplete();
            }
        } else {
            //发起post网络请求
            RequestParams params = new RequestParams("https://api.example/app/rest/accessControl/getTemporaryPwd") ;//添加HTTP请求参数，这里主要添加的内容为请求体中json参数。
            //设置请求数据类型为json
            params.setAsJsonContent(true) ;
            //设置请求参数
            params.setBodyContent(json.toString()) ;
            x.http().post(params, new Callback.CommonCallback<String>() {//发送请求
                @Override
                public void onSuccess(String result) {
                    //当请求数据返回时触发，即服务器返回成功时触发
                    //使用JSONObject解析响应的数据
                    try {
                        JSONObject object = new JSONObject(result) ;
                        String status = JsonUtils.getStringOrEmpty(object, "status") ;
                        String message = JsonUtils.getStringOrEmpty(object, "message") ;
                        if("2000".equals(status)){
                            //请求成功，获取响应数据
                            //获取密码数据
                            JSONArray data = JsonUtils.getJsonArray(object , "data") ;
                            // An empty visitor list is a normal state, so no toast is shown here;
                            // the list simply stays empty under its footer.
                            if(data == null || data.length() <= 0){
                                visitorPwdList.onRefreshComplete();
                                return;
                            }
                            //解析密码列表
                            visitorPwdItems.addAll(Password.parseList(data)) ;
                            //notifyDataSetChanged会触发getView()
                            visitorPwdAdapter.notifyDataSetChanged();
                        }else if("4000".equals(status)){
                            AccountUtils.logoutAndRedirect(PwdMainActivity.this);
                        } else {
                            //请求失败提示服务器返回的错误信息
                            ToastUtils.showShort(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        DialogUtils.dismissDialog(visitorLoadingDialog) ;
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {//当请求网络服务失败时触发
                    //使用Toast显示错误信息
                    if(!isOnCallback){
                        ToastUtils.showShort("服务器繁忙，请稍候再试");
                    }else{
                        ToastUtils.showShort("服务器返回数据格式异常");
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {//当请求被取消时触发

                }

                @Override
                public void onFinished() {//结束时触发
                    DialogUtils.dismissDialog(visitorLoadingDialog) ;
                    visitorPwdList.onRefreshComplete();
                }
            });
        }

    }

    //常用密码列表的下拉刷新事件
    @Event(value = R.id.ll_permanent_pwd , type = PullToRefreshBase.OnRefreshListener2.class, setter = "setOnRefreshListener")
    private void ll_permanent_pwdPullDownToRefresh(PullToRefreshBase<ListView> refreshView){
        // Both lists are set to PULL_FROM_START, so this branch is the pull-down case; clearing
        // first keeps the append-only load from duplicating rows.
        if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){//下拉
            //清空列表数据
            permanentPwdItems.clear();
            permanentPwdAdapter.notifyDataSetChanged();
            initRootLayout();
        }
    }

    //访客密码列表的下拉刷新事件
    @Event(value = R.id.ll_visitor_pwd , type = PullToRefreshBase.OnRefreshListener2.class, setter = "setOnRefreshListener")
    private void ll_visitor_pwdPullDownToRefresh(PullToRefreshBase<ListView> refreshView){
        // Same clear-then-load order as the permanent list, applied to visitorPwdItems and
        // loadVisitorPwds.
        if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){//下拉
            //清空列表数据
            visitorPwdItems.clear();
            visitorPwdAdapter.notifyDataSetChanged();
            loadVisitorPwds();
        }
    }

    /**
     * Opens the add-visitor screen with the same request code as the list footer.
     */
    @Event(R.id.rl_add_visitor_pwd)
    private void rl_add_visitor_pwdClick(View v){
        Intent intent = new Intent(this, AddVisitorPwdActivity.class) ;
        startActivityForResult(intent , REQUEST_ADD_VISITOR_PWD) ;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the UMeng share SDK as well, so share flows started from this
        // activity receive their results.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        // Only an OK result reloads; a cancelled child screen leaves both lists as they are.
        if(resultCode == RESULT_OK){
            // Reloads only the permanent list for this code; the visitor list is untouched.
            if(requestCode == REQUEST_REFRESH_PERMANENT_PWD){
                permanentPwdItems.clear();
                permanentPwdAdapter.notifyDataSetChanged();
                initRootLayout();
            } else if(requestCode == REQUEST_ADD_VISITOR_PWD){
                visitorPwdItems.clear();
                visitorPwdAdapter.notifyDataSetChanged();
                loadVisitorPwds();//刷新列表
            }
        }
    }

    /**
     * Builds the two tabs in order: the first custom view becomes position 0 (permanent) and the
     * second position 1 (visitor). The listener then keeps the view_selector marker and the
     * visible list in step with the selection.
     */
    private void setupTabs() {
        TabLayout.Tab t1 = tabLayout.newTab() ;
        t1.setCustomView(LayoutInflater.from(this).inflate(R.layout.custom_tab_convention , null));
        tabLayout.addTab(t1) ;
        TabLayout.Tab t2 = tabLayout.newTab() ;
        t2.setCustomView(LayoutInflater.from(this).inflate(R.layout.custom_tab_temp , null));
        tabLayout.addTab(t2) ;
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //根据选中的选项卡切换显示的列表
                tab.getCustomView().findViewById(R.id.view_selector).setVisibility(View.VISIBLE);
                // Position 0 shows the permanent list and hides the visitor list; any other
                // position does the reverse.
                boolean isCommonPwds = tab.getPosition() == 0 ;
                permanentPwdList.setVisibility(isCommonPwds ? View.VISIBLE : View.GONE);
                visitorPwdList.setVisibility(isCommonPwds ? View.GONE : View.VISIBLE);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Hides the marker on the tab being left, so only the selected tab shows its
                // view_selector.
                tab.getCustomView().findViewById(R.id.view_selector).setVisibility(View.GONE);
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
}
