// Stand-in for Umeng share's UMShareListener (Umeng is not served): how a share goes.
package com.umeng.socialize;

import com.umeng.socialize.c.d_2;

public interface UMShareListener {

    void onStart(d_2 platform);

    void onResult(d_2 platform);

    void onError(d_2 platform, Throwable t);

    void onCancel(d_2 platform);
}
