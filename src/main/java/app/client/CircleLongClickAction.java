/*
 * Long-press handler for a ViewBtnTextCircle. It reads the button's listener, item index and
 * current label text when the press happens, and forwards them with longClick true. It always
 * returns true, so the press counts as handled even when no listener is set.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewBtnTextCircle;

public class CircleLongClickAction implements View.OnLongClickListener {
    public final ViewBtnTextCircle button;

    public CircleLongClickAction(ViewBtnTextCircle button) {
        this.button = button;
    }

    @Override
    public boolean onLongClick(View v) {
        if (button.notifyListener != null) {
            ViewBtnTextCircle.TextCircleClickListener listener = button.notifyListener;

            int itemIndex = button.itemIndex;
            String labelText = button.labelView.getText().toString();

            listener.onItemClick(v, itemIndex, labelText, true);
        }
        return true;
    }
}
