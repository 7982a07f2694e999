// Stand-in for Umeng share's SHARE_MEDIA under its obfuscated name c.d_2 (Umeng is not served): the platforms
// shared to.
package com.umeng.socialize.c;

public enum d_2 {
    WEIXIN
}
