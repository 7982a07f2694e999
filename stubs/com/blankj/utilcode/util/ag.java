// Stand-in for blankj utilcode's TimeUtils under its obfuscated name ag (not served): a() is date2String.
package com.blankj.utilcode.util;

import java.text.DateFormat;
import java.util.Date;

public final class ag {

    private ag() {
    }

    public static String a(Date date, DateFormat format) {
        return format.format(date);
    }
}
