/*
 * Turns a long press on a tab into an immediate item click that carries the long-press flag.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewBarTab5;

/**
 * Reports the pressed tab's title at once with the long-press flag true, without checking enabled.
 * The press is always consumed.
 */
public class Tab5LongClickListener implements View.OnLongClickListener {
	public final ViewBarTab5 tab;

	public Tab5LongClickListener(ViewBarTab5 tab) {
		this.tab = tab;
	}

	@Override
	public boolean onLongClick(View v) {
		if (tab.listener != null) {
			Integer tag = (Integer) v.getTag();
			tab.listener.onItemClick(v,
					tab.items[tag].tag,
					true
			);
		}
		// Returning true also consumes the press when no listener is set, so a short click never
		// follows the long press.
		return true;
	}
}
