/*
 * Applies a range choice from a popup menu to ActivityNCardList: it stores the label, shows it in
 * info bar slot 1, sets the range filter and reloads the list.
 */
package app.client;

import com.evrefen.powerbiz.ActivityNCardList;
import com.evrefen.powerbiz.R;

public class ListRangeCallback implements PopupMenu.MenuListener {
	public final ActivityNCardList list;

	public ListRangeCallback(ActivityNCardList list) {
		this.list = list;
	}

	@Override
	public void onDismissed() {
	}

	@Override
	public void onItemSelected(int position, int labelColor, int countColor, String text, boolean enabled, boolean longClick) {
		list.rangeLabel = text;
		list.infoBar.updateItem(1, 1, text, R.drawable.icb_action_users);
		// Positions past 2 keep the previous filter while the label still changes.
		switch (position) {
			case 0:
				list.rangeFilter = "RANGE_ALL";
				break;
			case 1:
				list.rangeFilter = "RANGE_MY";
				break;
			case 2:
				list.rangeFilter = "RANGE_SHARE";
				break;
		}
		list.loadList(-1);
	}
}
