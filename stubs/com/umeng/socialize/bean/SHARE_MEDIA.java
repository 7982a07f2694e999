// Stand-in for Umeng share's SHARE_MEDIA (Umeng is not served): the platforms shared to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN
}
