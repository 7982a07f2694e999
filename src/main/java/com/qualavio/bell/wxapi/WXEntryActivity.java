package com.qualavio.bell.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 在微信上分享信息或使用微信登录需要该类
 */
public class WXEntryActivity extends WXCallbackActivity {

}
