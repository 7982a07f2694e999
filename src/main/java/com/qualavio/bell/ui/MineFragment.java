/*
 * Builds the account page, which shows the signed-in user's photo, name and phone and routes taps
 * to PersonalDetailActivity, ResetPwdBySmsCodeActivity and AboutActivity. On view creation it
 * first paints whatever LoginUser App.instance holds. It then posts the token JSON to the
 * user-detail endpoint; a successful reply overwrites that LoginUser's fields, stores it back and
 * repaints the header. Returning from PersonalDetailActivity with RESULT_OK triggers the same
 * reload, so edits made there show up here. A status of 4000 logs the user out and redirects.
 */
package com.qualavio.bell.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.activity.AboutActivity;
import com.qualavio.bell.activity.PersonalDetailActivity;
import com.qualavio.bell.activity.ResetPwdBySmsCodeActivity;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.LoginUser;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.ImageUtils2;
import com.qualavio.bell.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * mine fragment
 */
public class MineFragment extends Fragment {

    private static final String KEY_TITLE = "key_title";

    /**
     * Request code for PersonalDetailActivity; onActivityResult reloads the profile only when this
     * code comes back together with RESULT_OK.
     */
    private final int requestCodePersonalDetail = 1;

    private LinearLayout userInfoLayout;
    private LinearLayout editInfoLayout;
    private RelativeLayout pwdLayout;
    private RelativeLayout aboutLayout;

    private ImageView photoView;
    private TextView nicknameView;
    private TextView phoneView;

    /**
     * Notified only by a tap on the user-info row, and cleared in onDestroy.
     */
    private OnChangeListener listener;

    public void setListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public MineFragment() {
    }

    /**
     * The title is kept in the arguments Bundle so it is restored with the fragment; the empty
     * constructor above must remain for that same recreation.
     */
    public static MineFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        MineFragment fragment = new MineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bind views
        userInfoLayout = view.findViewById(R.id.ll_user_info);
        editInfoLayout = view.findViewById(R.id.ll_edit_info);
        pwdLayout = view.findViewById(R.id.rl_pwd);
        aboutLayout = view.findViewById(R.id.rl_about);
        photoView = view.findViewById(R.id.iv_photo);
        nicknameView = view.findViewById(R.id.tv_nickname);
        phoneView = view.findViewById(R.id.tv_phone);

        // set listeners
        userInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPersonalDetail();
                // Only this row reports to the host; the edit row opens the same screen without
                // notifying. The call happens right after the activity is started, not after it
                // returns.
                if (listener != null) listener.onChanged("主页改变了");
            }
        });

        editInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPersonalDetail();
            }
        });

        pwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ResetPwdBySmsCodeActivity.class));
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });

        // Cached data is painted first so the header is not blank while loadUserDetail waits; when
        // the reply arrives, refreshUserInfo repaints the header.
        refreshUserInfo();
        // 从服务器加载信息刷新
        loadUserDetail();
    }

    /**
     * Reads from App.instance each time: the image URL, user name and phone number that
     * loadUserDetail stores; the phone number is shown in phoneView.
     */
    private void refreshUserInfo() {
        if (AccountUtils.isLoggedIn()) {
            // 已经登录则从全局获取用户数据进行显示
            LoginUser user = App.instance.getLoginUser();
            // xUtils loads the image URL into photoView with the options returned by
            // ImageUtils2.createCircleOptions().
            x.image().bind(photoView, user.getImage(), ImageUtils2.createCircleOptions());
            nicknameView.setText(user.getUserName());
            phoneView.setText(user.getMobilePhone());
        } else {
            // In the logged-out branch, name and photo are reset to placeholders while phoneView
            // keeps whatever text it already had.
            nicknameView.setText("昵称");
            // 50.0f is the corner radius passed to ImageUtils.toRoundCorner for the bundled
            // app_img bitmap.
            photoView.setImageBitmap(ImageUtils.toRoundCorner(
                    ImageUtils.getBitmap(R.drawable.app_img), 50.0f));
        }
    }

    private void openPersonalDetail() {
        Intent intent = new Intent(getActivity(), PersonalDetailActivity.class);
        // Launched for a result so that a successful edit can trigger a reload in
        // onActivityResult.
        startActivityForResult(intent, requestCodePersonalDetail);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result other than RESULT_OK, leaves the displayed profile
        // unchanged.
        if (requestCode == requestCodePersonalDetail && resultCode == Activity.RESULT_OK) {
            loadUserDetail();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the host listener so it is no longer referenced after the fragment is
        // destroyed.
        if (listener != null) listener = null;
    }

    public void updateTitle(String title) {
        if (!isAdded()) return;
    }

    public interface OnChangeListener {
        void onChanged(String state);
    }

    /**
     * Posts the token JSON from JsonUtils.buildTokenJson as the body of a JSON POST; if no token
     * JSON can be built, it shows a toast and sends nothing.
     */
    private void loadUserDetail() {
        JSONObject object = JsonUtils.buildTokenJson();
        if (object == null) {
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        RequestParams params = new RequestParams("https://api.example/service/rest/user/getUserDetail");
        params.setAsJsonContent(true);
        params.setBodyContent(object.toString());

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject object;
                try {
                    object = new JSONObject(result);
                    Log.i("getUserInfo:",object.toString());
                    String status = JsonUtils.getStringOrEmpty(object, "status");
                    String message = JsonUtils.getStringOrEmpty(object, "message");
                    // Only a 2000 status that carries a data object updates the user. A 2000
                    // status without data is reported as a failure, 4000 logs out, and any other
                    // status shows the server's message.
                    if ("2000".equals(status)){
                       JSONObject subJsonObj = JsonUtils.getJsonObject(object,"data");
                       if(subJsonObj != null){
                           // 解析个人信息加载显示
                           LoginUser user = App.instance.getLoginUser();
                           user.setMobilePhone(JsonUtils.getStringOrEmpty(subJsonObj, "mobilePhone"));
                           user.setUserName(JsonUtils.getStringOrEmpty(subJsonObj, "userName"));
                           user.setImage(JsonUtils.getStringOrEmpty(subJsonObj, "image"));
                           user.setHouseId(JsonUtils.getStringOrEmpty(subJsonObj, "houseId"));
                           user.setHouseName(JsonUtils.getStringOrEmpty(subJsonObj, "houseName"));
                           user.setReceCall(JsonUtils.getIntOrDefault(subJsonObj, "receCall"));
                           user.setUserType(JsonUtils.getIntOrDefault(subJsonObj, "userType"));
                           // Stored before repainting because refreshUserInfo reads from
                           // App.instance, not from this local variable.
                           App.instance.setUser(user);
                           //更新显示的用户信息
                           refreshUserInfo();
                       }else{
                           ToastUtils.showShort("获取信息失败，请稍候再试");
                       }
                    } else if ("4000".equals(status)) {
                        // 账号异常，退出重新登录
                        AccountUtils.logoutAndRedirect(getActivity());
                    } else {
                        ToastUtils.showShort("获取信息失败：" + message);
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON ends up here rather than in onError, because
                    // the exception is caught inside onSuccess.
                    e.printStackTrace();
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // isOnCallback is false when the request itself failed and true when the error
                // came from within a callback, which is why the two cases show different messages.
                if (!isOnCallback) {
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                } else {
                    ToastUtils.showShort("服务器返回数据格式异常");
                }
            }

            // Cancellation and completion need no handling; the page keeps the data it last
            // painted.
            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
}
