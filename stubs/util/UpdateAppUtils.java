// Stand-in for the app-update library's UpdateAppUtils (not served): from(Activity), serverVersionCode,
// serverVersionName, apkPath, updateInfo, then update(), which does what UpdateDialogBuilder.show() does.
package util;

import android.app.Activity;

public class UpdateAppUtils {

    private final UpdateDialogBuilder builder;

    protected UpdateAppUtils(Activity activity) {
        builder = UpdateDialogBuilder.with(activity);
    }

    public static UpdateAppUtils from(Activity activity) {
        return new UpdateAppUtils(activity);
    }

    public UpdateAppUtils serverVersionCode(int serverVersionCode) {
        builder.setVersionCode(serverVersionCode);
        return this;
    }

    public UpdateAppUtils serverVersionName(String serverVersionName) {
        builder.setVersionName(serverVersionName);
        return this;
    }

    public UpdateAppUtils apkPath(String apkPath) {
        builder.setApkUrl(apkPath);
        return this;
    }

    public UpdateAppUtils updateInfo(String updateInfo) {
        builder.setContent(updateInfo);
        return this;
    }

    /**
     * This stub prompts whenever the version codes differ, not only when the server's is higher,
     * and hands the download to whatever app opens the address.
     */
    public void update() {
        builder.show();
    }
}
