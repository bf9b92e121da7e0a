/*
 * Click handler for a ViewBtnTextCircle. It drops clicks that come within 1000 ms of the last
 * accepted one, clicks on a disabled button and clicks with no listener set. An accepted click
 * stamps lastClickTime and reports the index and label with longClick false. For example, after a
 * click is accepted at 5000, a click at 5900 (900 ms later) is dropped and one at 6001 (1001 ms
 * later) is accepted.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewBtnTextCircle;

public class ThrottledClickAction extends DebouncedClickListener {
    public final ViewBtnTextCircle button;

    public ThrottledClickAction(ViewBtnTextCircle button) {
        this.button = button;
    }

    @Override
    public void onDebouncedClick(View v) {
        long now = System.currentTimeMillis();
        long diff = now - button.lastClickTime;

        button.doNothing();
        if (diff > 1000L && button.enabled && button.notifyListener != null) {
            // The time is stamped only when a click is accepted, so dropped clicks do not extend
            // the wait.
            button.lastClickTime = System.currentTimeMillis();
            ViewBtnTextCircle.TextCircleClickListener listener = button.notifyListener;

            int itemIndex = button.itemIndex;
            String labelText = button.labelView.getText().toString();
            
            listener.onItemClick(v, itemIndex, labelText, false);
        }
    }
}
