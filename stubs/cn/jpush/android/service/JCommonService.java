// Stand-in for JPush's JCommonService (JPush is not served): the service JPush binds to; no JPush process runs
// here to bind, so it offers no binder.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
