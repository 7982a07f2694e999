/*
 * Shows the user's authorized houses in a pull-to-refresh list and manages the login to the
 * Hyphenate chat service. On create, it loads the houses and, in parallel, asks the server for the
 * chat account status. Status "2" posts MSG_LOGIN_CHAT to messageHandler, which hides the repair
 * layout and logs in with the user's token. Status "3" posts MSG_SHOW_REPAIR, which shows that
 * layout. Tapping it calls requestRepair, and on success it posts MSG_LOGIN_CHAT. All three
 * requests share the loadingDialog field.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.adapter.HouseCallAdapter;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.House;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * View fields are bound by x.view().inject in onCreate, so they are null before that call.
 */
@ContentView(R.layout.activity_rece_call_manage)
public class ReceCallManageActivity extends BaseActivity {
    @ViewInject(R.id.ll_houses_rece_call)
    PullToRefreshListView housesList ;
    /**
     * Its visibility is driven only through messageHandler and the repair success path: shown for
     * MSG_SHOW_REPAIR, hidden for MSG_LOGIN_CHAT.
     */
    @ViewInject(R.id.rl_repair)
    RelativeLayout repairLayout ;

    HouseCallAdapter housesAdapter ;
    /**
     * The what values messageHandler switches on; checkEmusuerStatus and requestRepair post them.
     */
    private final int MSG_LOGIN_CHAT = 1001 ;
    private final int MSG_SHOW_REPAIR = 1002 ;

    /**
     * initRootLayout only appends here, so the pull-down handler clears it before reloading.
     */
    List<House> houseItems = new ArrayList<>() ;

    /**
     * Shared by all three requests. Each call that shows a dialog overwrites this reference, and
     * every dismiss acts on whichever dialog was stored last.
     */
    Dialog loadingDialog = null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary) , 0) ;
        setTitle("对讲设置");

        housesList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        //设置房屋list数据源
        housesAdapter = new HouseCallAdapter(this, houseItems) ;
        //为房屋list设置适配器
        housesList.setAdapter(housesAdapter);

        // The house request shows loadingDialog. checkEmusuerStatus, started right after, shows
        // none, but its onSuccess dismisses loadingDialog, which at that time holds this
        // house-load dialog.
        initRootLayout();

        checkEmusuerStatus() ;
    }

    //房屋列表的下拉刷新事件
    @Event(value = R.id.ll_houses_rece_call , type = PullToRefreshBase.OnRefreshListener2.class, setter = "setOnRefreshListener")
    private void ll_houses_rece_callPullDownToRefresh(PullToRefreshBase<ListView> refreshView){
        // The list is set to PULL_FROM_START, so this is the pull-down case; clearing first stops
        // the append-only load from duplicating houses.
        if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){//下拉
            //清空列表数据
            houseItems.clear();
            housesAdapter.notifyDataSetChanged();
            initRootLayout();
        }
    }

    @Event(R.id.rl_repair)
    private void rl_repairClick(View v){
        requestRepair();
    }

    /**
     * Loads the authorized houses and appends them to houseItems. It follows the same token,
     * status and cleanup rules as the password lists: "2000" appends, "4000" logs out, any other
     * status toasts the server message.
     */
    protected void initRootLayout() {
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false) ;
        //发送请求，获取房屋数据
        JSONObject json = JsonUtils.buildTokenJson() ;
        if(json == null){
            try {
                throw new JSONException("") ;
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
                DialogUtils.dismissDialog(loadingDialog) ;
                housesList.onRefreshComplete();
            }
        } else {
            //发起post网络请求
            RequestParams params = new RequestParams("https://api.example/app/rest/house/getAuthHouses") ;//添加HTTP请求参数，这里主要添加的内容为请求体中json参数。
            //设置请求数据类型为json
            params.setAsJsonContent(true) ;
            //设置请求参数
            params.setBodyContent(json.toString()) ;
            x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {//发送请求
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
                            //获取房屋数据
                            JSONArray data = JsonUtils.getJsonArray(object , "data") ;
                            // An absent or empty data array toasts and stops the refresh; the
                            // finally block still dismisses the dialog.
                            if(data == null || data.length() <= 0){
                                ToastUtils.showShort("没有更多信息了");
                                housesList.onRefreshComplete();
                                return;
                            }
                            //解析房屋列表
                            houseItems.addAll(House.parseList(data)) ;
                            //notifyDataSetChanged会触发getView()
                            housesAdapter.notifyDataSetChanged();
                        }else if("4000".equals(status)){
                            AccountUtils.logoutAndRedirect(ReceCallManageActivity.this);
                        } else {
                            //请求失败提示服务器返回的错误信息
                            ToastUtils.showShort(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        DialogUtils.dismissDialog(loadingDialog) ;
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
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {//当请求被取消时触发

                }

                @Override
                public void onFinished() {//结束时触发
                    // Runs after success, error or cancel, so the pull-to-refresh indicator always
                    // stops here.
                    DialogUtils.dismissDialog(loadingDialog) ;
                    housesList.onRefreshComplete();
                }
            });
        }
    }

    /**
     * Asks for the chat account status and routes the answer to messageHandler. With no token
     * JSON, it only toasts and returns, so neither the chat login nor the repair layout changes.
     */
    private void checkEmusuerStatus(){
        JSONObject json = JsonUtils.buildTokenJson() ;
        if(json == null){
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }
        //发起post网络请求

        RequestParams params = new RequestParams("https://api.example/app/rest/user/getEmusuerStatus") ;//添加HTTP请求参数，这里主要添加的内容为请求体中json参数。
        //设置请求数据类型为json
        params.setAsJsonContent(true) ;
        //设置请求参数
        params.setBodyContent(json.toString()) ;
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {//发送请求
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
                        //获取对讲状态
                        JSONObject data = JsonUtils.getJsonObject(object , "data") ;
                        // A missing data object or missing emStatus field shows the toast and
                        // returns; finally still dismisses loadingDialog.
                        if(data == null || !data.has("emStatus")){
                            ToastUtils.showShort("修复失败");
                            return;
                        }
                        // The has check above guarantees the key exists, so getString here returns
                        // its value as a string; trim below lets a padded value such as " 2 "
                        // still match.
                        String emStatus = data.getString("emStatus") ;
                        if("2".equals(emStatus.trim())) {//状态2：直接登录对讲服务
                            // Handing off through messageHandler means the login and the view
                            // change run in handleMessage rather than inside this network
                            // callback.
                            messageHandler.sendEmptyMessage(MSG_LOGIN_CHAT);
                        } else if("3".equals(emStatus.trim())){//状态3：显示修复按钮
                            messageHandler.sendEmptyMessage(MSG_SHOW_REPAIR);
                        } else if("1".equals(emStatus.trim())){
                        }
                    }else if("4000".equals(status)){
                        AccountUtils.logoutAndRedirect(ReceCallManageActivity.this);
                    } else {
                        //请求失败提示服务器返回的错误信息
                        ToastUtils.showShort(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Dismisses loadingDialog even though this request never showed one, which
                    // closes the dialog from the house load if it is still open.
                    DialogUtils.dismissDialog(loadingDialog) ;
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
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {//当请求被取消时触发

            }

            // Left empty, so no cleanup runs here; this request has no dialog or refresh indicator
            // of its own.
            @Override
            public void onFinished() {//结束时触发

            }
        });
    }

    /**
     * Asks the server to repair the chat account. The dialog is shown only after the token check,
     * so the missing-token path has no dialog to dismiss.
     */
    private void requestRepair(){
        JSONObject json = JsonUtils.buildTokenJson() ;
        if(json == null){
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }
        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, false) ;
        //发起post网络请求
        RequestParams params = new RequestParams("https://api.example/app/rest/user/repairEmusuer") ;//添加HTTP请求参数，这里主要添加的内容为请求体中json参数。
        //设置请求数据类型为json
        params.setAsJsonContent(true) ;
        //设置请求参数
        params.setBodyContent(json.toString()) ;
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {//发送请求
            @Override
            public void onSuccess(String result) {
                //当请求数据返回时触发，即服务器返回成功时触发
                //使用JSONObject解析响应的数据
                try {
                    JSONObject object = new JSONObject(result) ;
                    String status = JsonUtils.getStringOrEmpty(object, "status") ;
                    String message = JsonUtils.getStringOrEmpty(object, "message") ;
                    if("2000".equals(status)){
                        // On success, it posts the login message and hides the repair layout at
                        // once; handleMessage hides it again when the message is processed.
                        messageHandler.sendEmptyMessage(MSG_LOGIN_CHAT);
                        repairLayout.setVisibility(View.GONE);
                    }else if("4000".equals(status)){
                        AccountUtils.logoutAndRedirect(ReceCallManageActivity.this);
                    } else {
                        //请求失败提示服务器返回的错误信息
                        ToastUtils.showShort(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Dismissed here and again in onFinished; both refer to the dialog stored by
                    // this call unless another request has replaced loadingDialog in the meantime.
                    DialogUtils.dismissDialog(loadingDialog) ;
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
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {//当请求被取消时触发

            }

            @Override
            public void onFinished() {//结束时触发
                DialogUtils.dismissDialog(loadingDialog) ;
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that runs the field initializer.
     * That is the thread creating the activity, so handleMessage and its setVisibility calls run
     * there.
     */
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_LOGIN_CHAT:
                    repairLayout.setVisibility(View.GONE);
                    // Uses the login user's token as both the chat user name and the password;
                    // App.instance must already hold a logged-in user here.
                    EMClient.getInstance().login(App.instance.getLoginUser().getToken(), App.instance.getLoginUser().getToken(), new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            // 加载所有群组和会话到内存
                            EMClient.getInstance().groupManager().loadAllGroups();
                            // After a successful login, groups and conversations are loaded into
                            // memory so the chat SDK has them before any call or message screen
                            // uses them.
                            EMClient.getInstance().chatManager().loadAllConversations();
                            Log.i("环信：" , "登录聊天服务器成功" + EMClient.getInstance().getCurrentUser());
                        }

                        @Override
                        public void onProgress(int progress, String status) {

                        }

                        @Override
                        public void onError(int code, String message) {
                            // A failed login is only logged; the repair layout was already hidden
                            // above, so nothing on screen shows the failure.
                            Log.i("环信：" , "对讲服务初始化失败("+ message +")");
                        }
                    });
                    break;
                case MSG_SHOW_REPAIR:
                    // Lets the user trigger requestRepair through the rl_repair click.
                    repairLayout.setVisibility(View.VISIBLE);
                    break;
                default:break;
            }
            super.handleMessage(msg);
        }
    };

}
