// Stand-in for the string utility com.lib.util.text.common.StringUtils (not served): a() is a null-safe
// isEmpty.
package com.lib.util.text.common;

public class StringUtils {

    public static boolean a(String s) {
        return s == null || s.length() == 0;
    }
}
