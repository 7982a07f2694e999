// Stand-in for the app-update library's SettingsPromptDialog under its obfuscated name a.a_2 (not
// served): a(String) is setMessage.
package a;

import android.app.Activity;

import dialog.SettingsPromptDialog;

public class a_2 extends SettingsPromptDialog {

    public a_2(Activity activity, b.a_2 listener) {
        super(activity, listener);
    }

    public a_2 a(String message) {
        setMessage(message);
        return this;
    }
}
