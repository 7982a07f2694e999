// Stand-in for blankj utilcode's StringUtils under its obfuscated name af (not served):
// a(CharSequence) is isEmpty, a(String) is isTrimEmpty.
package com.blankj.utilcode.util;

public final class af {

    private af() {
    }

    public static boolean a(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean a(String s) {
        return s == null || s.trim().length() == 0;
    }
}
