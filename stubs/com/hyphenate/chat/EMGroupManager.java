// Stand-in for Hyphenate's EMGroupManager (the intercom SDK needs native code that can't load here): the intercom
// has no groups, so there are none to load.
package com.hyphenate.chat;

public class EMGroupManager {

    public void loadAllGroups() {
    }
}
