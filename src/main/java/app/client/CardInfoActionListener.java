/*
 * Maps a popup-menu choice on the card detail screen to an action on the held ActivityNCardInfo:
 * positions 0 to 3 call openEditor, saveToContacts, shareCardImage and confirmDelete in that
 * order.
 */
package app.client;

import com.evrefen.powerbiz.ActivityNCardInfo;

public class CardInfoActionListener implements PopupMenu.MenuListener {
	public final ActivityNCardInfo info;

	public CardInfoActionListener(ActivityNCardInfo info) {
		this.info = info;
	}

	@Override
	public void onDismissed() {
	}

	@Override
	public void onItemSelected(int position, int labelColor, int countColor, String text, boolean enabled, boolean longClick) {
		// Any other position does nothing.
		switch (position) {
			case 0:
				info.openEditor();
				break;
			case 1:
				info.saveToContacts();
				break;
			case 2:
				info.shareCardImage();
				break;
			case 3:
				info.confirmDelete();
				break;
		}
	}
}
