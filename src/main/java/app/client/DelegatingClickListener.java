/*
 * Forwards each debounced click to the target's clickListener. It is read at click time, so a
 * later replacement is used; when it is null the click is ignored.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewEditInput;

public class DelegatingClickListener extends DebouncedClickListener {
    public final ViewEditInput target;

    public DelegatingClickListener(ViewEditInput target) {

        super();

        this.target = target;
    }

    @Override
    public void onDebouncedClick(View view) {

        DebouncedClickListener listener = this.target.clickListener;

        if(listener != null) {

            listener.onDebouncedClick(view);
        }

    }
}
