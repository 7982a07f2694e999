// Stand-in for Hyphenate's EMChatManager (the intercom SDK needs native code that can't load here): messages with
// the door station. sendMessage sends as the logged-in user (fails to the status callback when no one is) and
// keeps what was sent, for getSentMessages. The door station's side is played by receiveCmdMessage and
// receiveImageMessage: the message goes to the listeners on the calling thread, and for an image the
// thumbnail is then downloaded from its remote URL and the message's status callback told.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final List<EMMessage> sentMessages = new CopyOnWriteArrayList<>();

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    public void loadAllConversations() {
        // conversations are not stored on the device here
    }

    public void sendMessage(EMMessage message) {
        EMCallBack callback = message.getMessageStatusCallback();
        if (EMClient.getInstance().getCurrentUser() == null) {
            if (callback != null) {
                callback.onError(201, "not logged in");
            }
            return;
        }
        sentMessages.add(message);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** What the app has sent, oldest first. */
    public List<EMMessage> getSentMessages() {
        return Collections.unmodifiableList(new ArrayList<>(sentMessages));
    }

    /** The door station sends a command message (e.g. open_success, open_fail) to the logged-in user. */
    public EMMessage receiveCmdMessage(String from, String action) {
        EMMessage message = receivedMessage(EMMessage.Type.CMD, from);
        message.addBody(new EMCmdMessageBody(action));
        List<EMMessage> messages = Collections.singletonList(message);
        for (EMMessageListener listener : listeners) {
            listener.onCmdMessageReceived(messages);
        }
        return message;
    }

    /**
     * The door station sends an image (its snapshot at remoteUrl, http(s) or file) to the logged-in user, with
     * the string attribute "action" set to action unless that is null.
     */
    public EMMessage receiveImageMessage(String from, String remoteUrl, String action) {
        EMMessage message = receivedMessage(EMMessage.Type.IMAGE, from);
        if (action != null) {
            message.setAttribute("action", action);
        }
        EMImageMessageBody body = new EMImageMessageBody(remoteUrl);
        message.addBody(body);
        List<EMMessage> messages = Collections.singletonList(message);
        for (EMMessageListener listener : listeners) {
            listener.onMessageReceived(messages);
        }
        body.thumbnailStatus = EMFileMessageBody.EMDownloadStatus.DOWNLOADING;
        IOException failure = null;
        File thumbnail = new File(body.thumbnailLocalPath());
        thumbnail.getParentFile().mkdirs();
        try (InputStream in = new URL(remoteUrl).openStream(); OutputStream out = new FileOutputStream(thumbnail)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            failure = e;
        }
        body.thumbnailStatus = failure == null ? EMFileMessageBody.EMDownloadStatus.SUCCESSED
                : EMFileMessageBody.EMDownloadStatus.FAILED;
        EMCallBack callback = message.getMessageStatusCallback();
        if (callback != null) {
            if (failure == null) {
                callback.onSuccess();
            } else {
                callback.onError(400, failure.toString());
            }
        }
        return message;
    }

    private EMMessage receivedMessage(EMMessage.Type type, String from) {
        EMMessage message = new EMMessage(type, EMMessage.Direct.RECEIVE, from);
        message.setTo(EMClient.getInstance().getCurrentUser());
        return message;
    }
}
