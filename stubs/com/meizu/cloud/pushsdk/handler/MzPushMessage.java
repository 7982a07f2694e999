// Stand-in for Meizu push's MzPushMessage (the Meizu push version the code imports is not served): the clicked
// notification; the app reads nothing from it.
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
}
