/*
 * Empty subclass of JPush's JCommonService, so all of its behavior comes from that base class.
 */
package com.qualavio.bell.service;

import cn.jpush.android.service.JCommonService;

public class JpushCommonService extends JCommonService {
}
