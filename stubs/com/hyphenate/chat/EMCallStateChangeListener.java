// Stand-in for Hyphenate's EMCallStateChangeListener (the intercom SDK needs native code that can't load here):
// told by the call manager how the call with the door station goes.
package com.hyphenate.chat;

public interface EMCallStateChangeListener {

    enum CallState {
        IDLE, RINGING, CONNECTING, CONNECTED, ACCEPTED, DISCONNECTED, NETWORK_UNSTABLE, NETWORK_NORMAL
    }

    enum CallError {
        ERROR_NONE, REJECTED, ERROR_NO_DATA
    }

    void onCallStateChanged(CallState callState, CallError error);
}
