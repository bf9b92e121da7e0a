/*
 * Passes a PopupWindow dismissal on to the PopupMenu's listener, reading that field only when the
 * dismissal happens.
 */
package app.client;

import android.widget.PopupWindow;

public class DismissForwarder implements PopupWindow.OnDismissListener {
    public final PopupMenu menu;

    public DismissForwarder(PopupMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onDismiss() {
        PopupMenu.MenuListener listener = menu.listener;
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
