// Stand-in for Hyphenate's EMFileMessageBody (the intercom SDK needs native code that can't load here): an
// attachment: where it is on the server and where it goes locally.
package com.hyphenate.chat;

public abstract class EMFileMessageBody extends EMMessageBody {

    public enum EMDownloadStatus {
        DOWNLOADING, SUCCESSED, FAILED, PENDING
    }

    private final String remoteUrl;
    private final String localUrl;

    EMFileMessageBody(String remoteUrl, String localUrl) {
        this.remoteUrl = remoteUrl;
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }
}
