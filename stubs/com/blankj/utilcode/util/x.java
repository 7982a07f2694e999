// Stand-in for blankj utilcode's RegexUtils under its obfuscated name x (not served): b() is isMobileExact.
package com.blankj.utilcode.util;

public final class x {

    private x() {
    }

    public static boolean b(CharSequence input) {
        return RegexUtils.b(input);
    }
}
