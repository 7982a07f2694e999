// Stand-in for Hyphenate's EMCallManager (the intercom SDK needs native code that can't load here): the call with
// the door station. The door station's side is played by placeIncomingCall (the broadcast the SDK sends for a
// new call) and changeCallState; answerCall, rejectCall and endCall act on the current session and tell the
// call-state listeners, on the calling thread. A call can be answered once it is CONNECTED and until it is
// accepted; rejected until it is accepted; ended while it lasts. The session is gone once DISCONNECTED.
package com.hyphenate.chat;

import android.content.Context;
import android.content.Intent;

import com.hyphenate.chat.EMCallStateChangeListener.CallError;
import com.hyphenate.chat.EMCallStateChangeListener.CallState;
import com.hyphenate.exceptions.EMNoActiveCallException;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.media.EMCallSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMCallManager {

    private final List<EMCallStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private EMCallSession session;

    public String getIncomingCallBroadcastAction() {
        return "com.hyphenate.action.incomingcall";
    }

    public void addCallStateChangeListener(EMCallStateChangeListener listener) {
        listeners.add(listener);
    }

    public void removeCallStateChangeListener(EMCallStateChangeListener listener) {
        listeners.remove(listener);
    }

    public synchronized EMCallSession getCurrentCallSession() {
        return session;
    }

    public void setSurfaceView(EMCallSurfaceView local, EMCallSurfaceView opposite) {
        // no video stream here to draw on them
    }

    public void answerCall() throws EMNoActiveCallException {
        synchronized (this) {
            if (session == null || !session.connected || session.accepted) {
                throw new EMNoActiveCallException("no connected call to answer");
            }
            session.accepted = true;
        }
        notifyListeners(CallState.ACCEPTED, CallError.ERROR_NONE);
    }

    public void rejectCall() throws EMNoActiveCallException {
        synchronized (this) {
            if (session == null || session.accepted) {
                throw new EMNoActiveCallException("no ringing call to reject");
            }
            session = null;
        }
        notifyListeners(CallState.DISCONNECTED, CallError.REJECTED);
    }

    public void endCall() throws EMNoActiveCallException {
        synchronized (this) {
            if (session == null) {
                throw new EMNoActiveCallException("no active call");
            }
            session = null;
        }
        notifyListeners(CallState.DISCONNECTED, CallError.ERROR_NONE);
    }

    public synchronized void resumeVoiceTransfer() throws HyphenateException {
        if (session == null) {
            throw new EMNoActiveCallException("no active call");
        }
    }

    public synchronized void resumeVideoTransfer() throws HyphenateException {
        if (session == null) {
            throw new EMNoActiveCallException("no active call");
        }
    }

    /**
     * The door station calls: starts a session (replacing any) and sends the incoming-call broadcast to the app,
     * with extras type ("voice"/"video"), from and to (the logged-in user). EMClient.init must have given the
     * context.
     */
    public EMCallSession placeIncomingCall(String from, String type, String ext) {
        EMCallSession newSession = new EMCallSession(ext);
        synchronized (this) {
            session = newSession;
        }
        Context context = EMClient.getInstance().getContext();
        Intent intent = new Intent(getIncomingCallBroadcastAction());
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("from", from);
        intent.putExtra("to", EMClient.getInstance().getCurrentUser());
        context.sendBroadcast(intent);
        return newSession;
    }

    /**
     * The door station's side of the call moves on (CONNECTING, CONNECTED, ACCEPTED, DISCONNECTED,
     * NETWORK_UNSTABLE...): the session follows and the listeners are told.
     */
    public void changeCallState(CallState state, CallError error) {
        synchronized (this) {
            if (session != null) {
                if (state == CallState.CONNECTED) {
                    session.connected = true;
                } else if (state == CallState.ACCEPTED) {
                    session.accepted = true;
                } else if (state == CallState.DISCONNECTED) {
                    session = null;
                }
            }
        }
        notifyListeners(state, error);
    }

    private void notifyListeners(CallState state, CallError error) {
        for (EMCallStateChangeListener listener : listeners) {
            listener.onCallStateChanged(state, error);
        }
    }
}
