// Stand-in for the app-update library's SettingsPromptDialog (not served): a dialog with the message set
// and two buttons; "去设置" calls the listener with 1, "取消" with 0.
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import listener.OnDialogClickListener;

public class SettingsPromptDialog {

    private final Activity activity;
    private final OnDialogClickListener listener;
    private String message;

    public SettingsPromptDialog(Activity activity, OnDialogClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public SettingsPromptDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(1);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(0);
                    }
                })
                .show();
    }
}
