// Stand-in for iwf PhotoPicker's AndroidLifecycleUtils under its obfuscated name d.a_2 (not served): a()
// is canLoadImage, false only for an Activity that is destroyed or finishing.
package me.iwf.photopicker.d;

import android.app.Activity;
import android.content.Context;

public class a_2 {

    public static boolean a(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return true;
    }
}
