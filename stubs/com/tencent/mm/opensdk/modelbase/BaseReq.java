// Stand-in for the WeChat open SDK's BaseReq (a billing client: a plain stand-in): a request to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
