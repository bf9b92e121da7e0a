/*
 * Forwards a long press on a ViewBarTab4More item to the bar's listener after a 50 ms delay,
 * passing that item's tag and true.
 */
package app.client;

import android.os.Handler;
import android.view.View;

import com.evrefen.powerbiz.ViewBarTab4More;

public class MoreLongClickListener implements View.OnLongClickListener {
	public final ViewBarTab4More owner;

	public MoreLongClickListener(ViewBarTab4More owner) {
		this.owner = owner;
	}

	@Override
	public boolean onLongClick(final View v) {
		if (owner.listener != null) {
			// The view's tag holds the item's index into owner.items.
			final Integer tag = (Integer) v.getTag();

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					owner.listener.onItemClick(v,
							owner.items[tag].tag,
							true
					);
				}
			}, 50);
		}
		// Returning true consumes the press, so no click follows it.
		return true;
	}
}
