// Stand-in for the app-update library's OnDialogClickListener (not served): onClick(1) for the "go to
// settings" button, onClick(0) for cancel.
package listener;

public interface OnDialogClickListener {
    void onClick(int which);
}
