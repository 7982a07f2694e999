/*
 * Process-wide Application that starts xUtils, the Hyphenate EMClient and JPush, then restores the
 * logged-in user. It also registers CallReceiver for the incoming call broadcast of EMClient's
 * call manager. The user lives in one field and is mirrored in the "login_user" preferences.
 * setUser writes that file and loadUser reads it back on the next start. Other classes reach all
 * of this through the static instance.
 */
package com.qualavio.bell.app;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import cn.jpush.android.api.JPushInterface;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.qualavio.bell.model.LoginUser;
import com.qualavio.bell.receiver.CallReceiver;

import org.xutils.x;

public class App extends Application {
    /**
     * Set in onCreate, so it is null before the Application has been created.
     */
    public static App instance;

    private static final String PREFS_USER = "login_user";
    /**
     * Null means nobody is logged in.
     */
    private LoginUser user;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        EMClient.getInstance().init(this, new EMOptions());
        JPushInterface.init(this);
        user = loadUser();

        //注册音视频来电广播
        IntentFilter callFilter = new IntentFilter(EMClient.getInstance().callManager().getIncomingCallBroadcastAction());
        if (Build.VERSION.SDK_INT >= 33) {
            // The overload with flags exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps
            // from sending to this receiver.
            registerReceiver(new CallReceiver(), callFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new CallReceiver(), callFilter);
        }
    }

    // Not getUser(): the framework has a hidden Context.getUser() that this would clash with.
    public LoginUser getLoginUser() {
        return user;
    }

    /**
     * Stores the user, also across restarts; null logs out.
     */
    public void setUser(LoginUser user) {
        this.user = user;
        // clear() runs first so no stale keys survive. For a null user the file ends up empty,
        // which loadUser reads as logged out.
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_USER, MODE_PRIVATE).edit().clear();
        if (user != null) {
            editor.putString("id", user.getId())
                    .putString("token", user.getToken())
                    .putString("mobilePhone", user.getMobilePhone())
                    .putString("userName", user.getUserName())
                    .putString("image", user.getImage())
                    .putString("houseId", user.getHouseId())
                    .putString("houseName", user.getHouseName())
                    .putInt("receCall", user.getReceCall())
                    .putInt("userType", user.getUserType());
        }
        // apply() writes in the background; the field above is already updated, so getLoginUser
        // sees the change at once.
        editor.apply();
    }

    private LoginUser loadUser() {
        SharedPreferences prefs = getSharedPreferences(PREFS_USER, MODE_PRIVATE);
        // The "token" key marks a saved login; without it, as after setUser(null), the app starts
        // logged out.
        if (!prefs.contains("token")) {
            return null;
        }
        LoginUser saved = new LoginUser();
        // Missing keys give "" or 0, the same values a new LoginUser starts with.
        saved.setId(prefs.getString("id", ""));
        saved.setToken(prefs.getString("token", ""));
        saved.setMobilePhone(prefs.getString("mobilePhone", ""));
        saved.setUserName(prefs.getString("userName", ""));
        saved.setImage(prefs.getString("image", ""));
        saved.setHouseId(prefs.getString("houseId", ""));
        saved.setHouseName(prefs.getString("houseName", ""));
        saved.setReceCall(prefs.getInt("receCall", 0));
        saved.setUserType(prefs.getInt("userType", 0));
        return saved;
    }
}
