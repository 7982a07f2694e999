// Stand-in for the app-update library's OnDialogClickListener under its obfuscated name b.a_2 (not
// served): a(1) for the "go to settings" button, a(0) for cancel.
package b;

import listener.OnDialogClickListener;

public interface a_2 extends OnDialogClickListener {
    void a(int which);

    @Override
    default void onClick(int which) {
        a(which);
    }
}
