// Stand-in for the obfuscated string utility com.d.a.b.a.i (not served): a() is a null-safe isEmpty.
package com.d.a.b.a;

public class i {

    public static boolean a(String s) {
        return s == null || s.length() == 0;
    }
}
