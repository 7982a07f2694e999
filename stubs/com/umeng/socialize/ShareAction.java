// Stand-in for Umeng share's ShareAction (Umeng is not served): open() shares the text to the first platform of
// the display list (the one a user would pick from a one-item panel), telling the listener onStart then
// onResult on the calling thread. The last text and platform shared are kept for tests to read.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareAction {

    private static String lastSharedText;
    private static SHARE_MEDIA lastSharedPlatform;

    private String text;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private UMShareListener listener;

    public ShareAction(Activity activity) {
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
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
        SHARE_MEDIA platform = displayList[0];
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

    public static synchronized SHARE_MEDIA getLastSharedPlatform() {
        return lastSharedPlatform;
    }
}
