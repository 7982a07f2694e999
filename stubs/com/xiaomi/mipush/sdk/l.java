// Stand-in for Xiaomi MiPush's command-result class under its obfuscated name l (MiPush is not served): a()
// the command (register, set-alias...), b() its arguments, c() the result code (0 is success).
package com.xiaomi.mipush.sdk;

import java.util.List;

public class l {

    private final String command;
    private final List<String> arguments;
    private final long resultCode;

    public l(String command, List<String> arguments, long resultCode) {
        this.command = command;
        this.arguments = arguments;
        this.resultCode = resultCode;
    }

    public String a() {
        return command;
    }

    public List<String> b() {
        return arguments;
    }

    public long c() {
        return resultCode;
    }
}
