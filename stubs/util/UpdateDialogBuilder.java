// Stand-in for the app-update library's dialog builder (not served): with(Activity), the server's
// version code and name, the APK address and the update text, then show(). If the server's version code
// differs from this app's (PackageManager), show() opens a dialog with the version, text and address; its
// download button opens the address (ACTION_VIEW). Otherwise it shows nothing.
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class UpdateDialogBuilder {

    private final Activity activity;
    private int versionCode;
    private String versionName;
    private String apkUrl;
    private String content;

    protected UpdateDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public static UpdateDialogBuilder with(Activity activity) {
        return new UpdateDialogBuilder(activity);
    }

    public UpdateDialogBuilder setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public UpdateDialogBuilder setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public UpdateDialogBuilder setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public UpdateDialogBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    public void show() {
        int localVersionCode;
        try {
            localVersionCode = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            localVersionCode = -1;
        }
        if (versionCode == localVersionCode) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + versionName)
                .setMessage(content + "\n\n" + apkUrl)
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
