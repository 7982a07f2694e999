// Stand-in for blankj utilcode's AppUtils under its obfuscated name b_2 (not served): h() is
// getAppVersionName, i() is getAppVersionCode, both of this app from PackageManager.
package com.blankj.utilcode.util;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class b_2 {

    private b_2() {
    }

    public static String h() {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    public static int i() {
        PackageInfo info = packageInfo();
        return info == null ? -1 : info.versionCode;
    }

    private static PackageInfo packageInfo() {
        Application app = Utils.getApp();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
