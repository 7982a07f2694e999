// Stand-in for Hyphenate's EMMessageBody (the intercom SDK needs native code that can't load here): the content
// of a message.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
