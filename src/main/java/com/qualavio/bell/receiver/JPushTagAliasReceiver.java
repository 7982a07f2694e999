package com.qualavio.bell.receiver;

import cn.jpush.android.service.JPushMessageReceiver;

/**
 * 极光消息别名 标签接收
 */
public class JPushTagAliasReceiver extends JPushMessageReceiver {

}
