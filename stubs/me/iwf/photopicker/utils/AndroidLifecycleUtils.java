// Stand-in for iwf PhotoPicker's AndroidLifecycleUtils (not served): canLoadImage is false only for an
// Activity that is destroyed or finishing.
package me.iwf.photopicker.utils;

import android.app.Activity;
import android.content.Context;

public class AndroidLifecycleUtils {

    public static boolean canLoadImage(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return true;
    }
}
