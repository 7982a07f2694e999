// Stand-in for Hyphenate's HyphenateException (the intercom SDK needs native code that can't load here).
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {

    public HyphenateException(String message) {
        super(message);
    }
}
