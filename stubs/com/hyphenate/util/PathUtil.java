// Stand-in for Hyphenate's PathUtil (the intercom SDK needs native code that can't load here): the folder where
// image attachments and their thumbnails are downloaded, under the app's files dir (EMClient.init gives the
// context).
package com.hyphenate.util;

import com.hyphenate.chat.EMClient;

import java.io.File;

public class PathUtil {

    private static final PathUtil instance = new PathUtil();

    public static PathUtil getInstance() {
        return instance;
    }

    public File getImagePath() {
        return new File(EMClient.getInstance().getContext().getFilesDir(), "hyphenate/image");
    }
}
