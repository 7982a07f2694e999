// Stand-in for Hyphenate's EMCallSession (the intercom SDK needs native code that can't load here): the current
// call: who calls (the door station's user name), its ext (the door unit's label), and how far it got.
package com.hyphenate.chat;

public class EMCallSession {

    private final String remoteName;
    private final String ext;
    boolean connected;
    boolean accepted;

    EMCallSession(String remoteName, String ext) {
        this.remoteName = remoteName;
        this.ext = ext;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public String getExt() {
        return ext;
    }
}
