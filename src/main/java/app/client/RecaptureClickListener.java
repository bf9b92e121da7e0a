/*
 * Restarts card capture from the result view's command bar, with taps debounced. It does nothing
 * while the result view has no listener.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ActivityNCardRequest;
import com.evrefen.powerbiz.ViewNCardResult;

public class RecaptureClickListener extends DebouncedClickListener {
    public final ViewNCardResult.CommandBarView owner;

    public RecaptureClickListener(ViewNCardResult.CommandBarView owner) {
        this.owner = owner;
    }

    @Override
    public void onDebouncedClick(View v) {
        // Starts a new capture from the listener's activity, then frees the result view's bitmaps.
        // The listener must be an NCardRequestListener.
        if (owner.parent.listener == null) return;
        // The capture is started before the result view's bitmaps are recycled. A listener of any
        // other ResultCallback type throws ClassCastException at the cast.
        ActivityNCardRequest.startCaptureOf(
                ((ActivityNCardRequest.NCardRequestListener) owner.parent.listener).outer);
        ((ActivityNCardRequest.NCardRequestListener) owner.parent.listener).outer.resultView.recycleBitmaps();
    }
}
