/*
 * Applies a sort choice from a popup menu to ActivityNCardList: it updates the title subtext and
 * info bar slot 0, sets orderBy and reloads the list.
 */
package app.client;

import com.evrefen.powerbiz.ActivityNCardList;
import com.evrefen.powerbiz.R;

public class ListSortCallback implements PopupMenu.MenuListener {
	public final ActivityNCardList list;

	public ListSortCallback(ActivityNCardList list) {
		this.list = list;
	}

	@Override
	public void onDismissed() {
	}

	@Override
	public void onItemSelected(int position, int labelColor, int countColor, String text, boolean enabled, boolean longClick) {
		list.sortLabel = text;
		// The subtext joins the sort and range labels with a dash, such as "Name-All".
		list.titleBar.setSubText(list.sortLabel + "-"
				+ list.rangeLabel);
		list.infoBar.updateItem(0, 0, list.sortLabel, R.drawable.icb_action_list);
		// Each case sets an ordering clause of column names; other positions keep the previous
		// one.
		switch (position) {
			case 0:
				list.orderBy = "regdate DESC, k_name ASC";
				break;
			case 1:
				list.orderBy = "k_name ASC, company_name ASC";
				break;
			case 2:
				list.orderBy = "company_name ASC, k_name ASC";
				break;
		}
		list.loadList(-1);
	}
}
