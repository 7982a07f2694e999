// Stand-in for Hyphenate's EMCallBack (the intercom SDK needs native code that can't load here): the result of
// login, logout and of a message's send or attachment download.
package com.hyphenate;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
