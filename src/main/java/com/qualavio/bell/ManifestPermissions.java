/*
 * Holds the app's custom permission names for push messaging as string constants, grouped in the
 * nested Permissions class so other code can reference them without repeating the literals.
 */
package com.qualavio.bell;

public final class ManifestPermissions {
  public static final class Permissions {
    public static final String c2dMessage = "com.qualavio.bell.permission.C2D_MESSAGE";
    public static final String jpushMessage = "com.qualavio.bell.permission.JPUSH_MESSAGE";
    public static final String pushMessage = "com.qualavio.bell.push.permission.MESSAGE";
    public static final String miPushReceive = "com.qualavio.bell.permission.MIPUSH_RECEIVE";
    public static final String processPushMsg = "com.qualavio.bell.permission.PROCESS_PUSH_MSG";
  }
}
