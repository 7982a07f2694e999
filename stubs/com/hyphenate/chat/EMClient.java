// Stand-in for Hyphenate's EMClient (the intercom SDK needs native code that can't load here): the entry point
// of the intercom's messaging and calls with the door station. It keeps who is logged in, in memory; init
// starts it afresh (no login, call, listener or sent message carried over). Callbacks run on the calling thread.
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;

public class EMClient {

    private static final EMClient instance = new EMClient();

    private Context context;
    private EMOptions options = new EMOptions();
    private String currentUser;
    private EMCallManager callManager = new EMCallManager();
    private EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();

    public static EMClient getInstance() {
        return instance;
    }

    public synchronized void init(Context context, EMOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
        currentUser = null;
        callManager = new EMCallManager();
        chatManager = new EMChatManager();
    }

    public Context getContext() {
        return context;
    }

    public EMOptions getOptions() {
        return options;
    }

    public void login(String userName, String password, EMCallBack callback) {
        synchronized (this) {
            if (userName == null || userName.isEmpty()) {
                callback.onError(101, "invalid user name");
                return;
            }
            if (password == null || password.isEmpty()) {
                callback.onError(102, "invalid password");
                return;
            }
            if (currentUser != null) {
                callback.onError(200, "user is already logged in");
                return;
            }
            currentUser = userName;
        }
        callback.onSuccess();
    }

    public synchronized int logout(boolean unbindToken) {
        currentUser = null;
        return 0;
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        logout(unbindToken);
        callback.onSuccess();
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public void sendHMSPushTokenToServer(String appId, String token) {
        // No push server here: the token has nowhere to go.
    }

    public synchronized EMCallManager callManager() {
        return callManager;
    }

    public synchronized EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }
}
