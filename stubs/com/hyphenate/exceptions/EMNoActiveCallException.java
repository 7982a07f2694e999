// Stand-in for Hyphenate's EMNoActiveCallException (the intercom SDK needs native code that can't load here):
// thrown by the call manager when there is no call in a state that allows the request.
package com.hyphenate.exceptions;

public class EMNoActiveCallException extends HyphenateException {

    public EMNoActiveCallException(String message) {
        super(message);
    }
}
