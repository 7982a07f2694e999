// Stand-in for the Huawei HMS agent's GetTokenHandler (HMS is not served): whether the token request went out;
// the token itself comes to the PushReceiver's onToken.
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {

    void onResult(int rtnCode);
}
