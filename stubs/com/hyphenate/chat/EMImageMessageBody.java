// Stand-in for Hyphenate's EMImageMessageBody (the intercom SDK needs native code that can't load here): a
// received image (the door station's snapshot). Its local files are named after the remote file, in
// PathUtil's image folder: <name> for the image, th<name> for the thumbnail, which the chat manager downloads
// when the message arrives.
package com.hyphenate.chat;

import com.hyphenate.util.PathUtil;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody {

    private final String thumbnailLocalPath;
    volatile EMDownloadStatus thumbnailStatus = EMDownloadStatus.PENDING;

    EMImageMessageBody(String remoteUrl) {
        super(remoteUrl, localPath(remoteUrl, ""));
        thumbnailLocalPath = localPath(remoteUrl, "th");
    }

    private static String localPath(String remoteUrl, String prefix) {
        String name = remoteUrl.substring(remoteUrl.lastIndexOf('/') + 1);
        return new File(PathUtil.getInstance().getImagePath(), prefix + name).getPath();
    }

    public String thumbnailLocalPath() {
        return thumbnailLocalPath;
    }

    public EMDownloadStatus thumbnailDownloadStatus() {
        return thumbnailStatus;
    }
}
