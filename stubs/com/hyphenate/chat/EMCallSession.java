// Stand-in for Hyphenate's EMCallSession (the intercom SDK needs native code that can't load here): the current
// call: its ext (the door unit's label), and how far it got.
package com.hyphenate.chat;

public class EMCallSession {

    private final String ext;
    boolean connected;
    boolean accepted;

    EMCallSession(String ext) {
        this.ext = ext;
    }

    public String getExt() {
        return ext;
    }
}
