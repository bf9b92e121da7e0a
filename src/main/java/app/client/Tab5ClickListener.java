/*
 * Turns a debounced tab tap into a delayed item click on the tab bar. The tapped view's Integer
 * tag indexes tab.items.
 */
package app.client;

import android.os.Handler;
import android.view.View;

import com.evrefen.powerbiz.ViewBarTab5;

/**
 * After 50 ms, reports the tapped tab's title with the long-press flag false, but only if that
 * item is enabled. The tag must be an Integer index.
 */
public class Tab5ClickListener extends DebouncedClickListener {
	public final ViewBarTab5 tab;

	public Tab5ClickListener(ViewBarTab5 tab) {
		this.tab = tab;
	}

	@Override
	public void onDebouncedClick(View v) {
		if (tab.listener != null) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The tag is read when the runnable runs. A null tag throws
					// NullPointerException on unboxing, and a tag outside items' range throws
					// ArrayIndexOutOfBoundsException.
					Integer tag = (Integer) v.getTag();
					if (tab.items[tag].enabled)
						tab.listener.onItemClick(v,
								tab.items[tag].tag,
								false
						);
				}
			}, 50);
		}
	}
}
