package com.qualavio.bell.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.hyphenate.chat.EMClient;
import com.qualavio.bell.activity.LoginSynthesizeActivity;
import com.qualavio.bell.app.ActivityStack;
import com.qualavio.bell.app.App;
import com.qualavio.bell.model.LoginUser;

public class AccountUtils {

    /**
     * A user is logged in (App.instance.getLoginUser() is not null and holds a token).
     */
    public static boolean isLoggedIn() {
        LoginUser user = App.instance.getLoginUser();
        return user != null && user.getToken().length() > 0;
    }

    /**
     * The logged-in user has an authenticated house.
     */
    public static boolean isProfileComplete() {
        LoginUser user = App.instance.getLoginUser();
        return user != null && user.getHouseId().length() > 0;
    }

    /**
     * The session is no longer valid: forget the user, close every screen and open the login
     * screen.
     */
    public static void logoutAndRedirect(Context context) {
        App.instance.setUser(null);
        EMClient.getInstance().logout(true);
        ActivityStack.getInstance().finishAllActivities();
        if (context == null) {
            context = App.instance;
        }
        Intent intent = new Intent(context, LoginSynthesizeActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
