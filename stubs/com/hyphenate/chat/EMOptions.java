// Stand-in for Hyphenate's EMOptions (the intercom SDK needs native code that can't load here): thumbnails of
// received images are downloaded automatically.
package com.hyphenate.chat;

public class EMOptions {

    public boolean getAutodownloadThumbnail() {
        return true;
    }
}
