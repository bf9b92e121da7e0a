/*
 * Handles the second button of a MessageDialog: it dismisses the dialog and reports 1, the same
 * value as the ok button, to the result listener if one is set.
 */
package app.client;

import android.view.View;

public class SecondClickListener extends DebouncedClickListener {
	public final MessageDialog.MessageView messageView;

	public SecondClickListener(MessageDialog.MessageView messageView) {
		this.messageView = messageView;
	}

	@Override
	public void onDebouncedClick(View v) {
		messageView.owner.dialog.dismiss();
		if (messageView.owner.resultListener != null) {
			messageView.owner.resultListener.onResult(1, null);
		}
	}
}
