// Stand-in for the app-update library's UpdateAppUtils (not served): a(Activity) from, c(int)
// serverVersionCode, c(String) serverVersionName, a(String) apkPath, b(String) updateInfo, a() update,
// which does what UpdateDialogBuilder.show() does.
package util;

import android.app.Activity;

public class UpdateAppUtils {

    private final UpdateDialogBuilder builder;

    protected UpdateAppUtils(Activity activity) {
        builder = UpdateDialogBuilder.with(activity);
    }

    public static UpdateAppUtils a(Activity activity) {
        return new UpdateAppUtils(activity);
    }

    public UpdateAppUtils c(int serverVersionCode) {
        builder.setVersionCode(serverVersionCode);
        return this;
    }

    public UpdateAppUtils c(String serverVersionName) {
        builder.setVersionName(serverVersionName);
        return this;
    }

    public UpdateAppUtils a(String apkPath) {
        builder.setApkUrl(apkPath);
        return this;
    }

    public UpdateAppUtils b(String updateInfo) {
        builder.setContent(updateInfo);
        return this;
    }

    public void a() {
        builder.show();
    }
}
