// Stand-in for Hyphenate's EMCmdMessageBody (the intercom SDK needs native code that can't load here): a command
// message's action (open_exe to the door station; open_success / open_fail from it).
package com.hyphenate.chat;

public class EMCmdMessageBody extends EMMessageBody {

    private final String action;

    public EMCmdMessageBody(String action) {
        this.action = action;
    }

    public String action() {
        return action;
    }
}
