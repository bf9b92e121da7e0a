/*
 * Handles the no button of a MessageDialog: it dismisses the dialog and reports 0 to the result
 * listener, if one is set.
 */
package app.client;

import android.view.View;

public class NoClickListener extends DebouncedClickListener {
	public final MessageDialog.MessageView messageView;

	public NoClickListener(MessageDialog.MessageView messageView) {
		this.messageView = messageView;
	}

	@Override
	public void onDebouncedClick(View v) {
		messageView.owner.dialog.dismiss();
		if (messageView.owner.resultListener != null) {
			messageView.owner.resultListener.onResult(0, null);
		}
	}
}
