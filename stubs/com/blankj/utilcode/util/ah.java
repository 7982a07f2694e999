// Stand-in for blankj utilcode's ToastUtils under its obfuscated name ah (not served): a() is showShort.
package com.blankj.utilcode.util;

public final class ah {

    private ah() {
    }

    public static void a(CharSequence text) {
        ToastUtils.a(text);
    }
}
