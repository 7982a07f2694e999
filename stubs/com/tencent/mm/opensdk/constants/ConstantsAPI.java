// Stand-in for the WeChat open SDK's ConstantsAPI (a billing client: a plain stand-in): the type of a pay
// request and its response.
package com.tencent.mm.opensdk.constants;

public interface ConstantsAPI {

    int COMMAND_PAY_BY_WX = 5;
}
