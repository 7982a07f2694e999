/*
 * Maps remote image URLs to local file paths under the Hyphenate SDK's image directory, using the
 * text after the last slash as the file name. Thumbnails get a "th" prefix, so a thumbnail and its
 * full image never share a path.
 */
package com.qualavio.bell.util;

import com.hyphenate.util.EMLog;
import com.hyphenate.util.ImageUtils;
import com.hyphenate.util.PathUtil;

/**
 * Description :根据远程URL获取本地图片路径
 */

public class ImagePathUtil extends ImageUtils{
    public static String getFullImagePath(String remoteUrl) {
        // For a URL ending in "/a/b.jpg" the name is "b.jpg"; with no slash, lastIndexOf gives -1
        // and the whole string is used.
        String imageName = remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1, remoteUrl.length());
        String path = PathUtil.getInstance().getImagePath() + "/" + imageName;
        EMLog.d("msg", "image path:" + path);
        return path;
    }


    public static String getThumbImagePath(String thumbRemoteUrl) {
        String thumbImageName = thumbRemoteUrl.substring(thumbRemoteUrl.lastIndexOf("/") + 1, thumbRemoteUrl.length());
        // For "/x/p.png" the thumbnail path ends in "/thp.png".
        String path = PathUtil.getInstance().getImagePath() + "/" + "th" + thumbImageName;
        EMLog.d("msg", "thum image path:" + path);
        return path;
    }

}
