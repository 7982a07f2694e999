// Stand-in for blankj utilcode's EncryptUtils under its obfuscated name k (not served): b() is
// encryptMD5ToString.
package com.blankj.utilcode.util;

public final class k {

    private k() {
    }

    public static String b(String data) {
        return EncryptUtils.b(data);
    }
}
