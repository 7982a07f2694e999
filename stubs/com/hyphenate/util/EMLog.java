// Stand-in for Hyphenate's EMLog (the intercom SDK needs native code that can't load here): logs to logcat.
package com.hyphenate.util;

import android.util.Log;

public class EMLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
