// Stand-in for Umeng share's ShareAction (Umeng is not served): open() shares the text to the first platform of
// the display list (the one a user would pick from a one-item panel), telling the listener onStart then
// onResult on the calling thread. The last text and platform shared are kept for tests to read.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.c.d_2;

public class ShareAction {

    private static String lastSharedText;
    private static d_2 lastSharedPlatform;

    private String text;
    private d_2[] displayList = new d_2[0];
    private UMShareListener listener;

    public ShareAction(Activity activity) {
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setDisplayList(d_2... platforms) {
        displayList = platforms;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void open() {
        if (displayList.length == 0) {
            return;
        }
        d_2 platform = displayList[0];
        if (listener != null) {
            listener.onStart(platform);
        }
        synchronized (ShareAction.class) {
            lastSharedText = text;
            lastSharedPlatform = platform;
        }
        if (listener != null) {
            listener.onResult(platform);
        }
    }

    public static synchronized String getLastSharedText() {
        return lastSharedText;
    }

    public static synchronized d_2 getLastSharedPlatform() {
        return lastSharedPlatform;
    }
}
