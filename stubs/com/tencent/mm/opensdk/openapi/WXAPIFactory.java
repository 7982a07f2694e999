// Stand-in for the WeChat open SDK's WXAPIFactory (a billing client: a plain stand-in). No WeChat runs here:
// sendReq only keeps the request (getLastReq) and nothing answers it, so nothing is paid. handleIntent answers
// from an intent that carries the int extras _wxapi_command_type and _wxapi_baseresp_errcode (as WeChat's
// answer does; here only a test starts the entry screen with them): it calls onResp with that type and
// errCode (-1, a failure, when the errcode extra is missing) and returns true; any other intent gets false.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {

    private static BaseReq lastReq;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                synchronized (WXAPIFactory.class) {
                    lastReq = req;
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("_wxapi_command_type")) {
                    return false;
                }
                final int type = intent.getIntExtra("_wxapi_command_type", 0);
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
                resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", -1);
                handler.onResp(resp);
                return true;
            }
        };
    }

    public static synchronized BaseReq getLastReq() {
        return lastReq;
    }
}
