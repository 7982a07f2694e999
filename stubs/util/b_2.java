// Stand-in for the app-update library's UpdateAppUtils under its obfuscated name util.b_2 (not served).
package util;

import android.app.Activity;

public class b_2 extends UpdateAppUtils {

    protected b_2(Activity activity) {
        super(activity);
    }

    public static b_2 a(Activity activity) {
        return new b_2(activity);
    }
}
