/*
 * Ties the visibility of a memo row's buttons to whether its text field has focus.
 */
package app.client;

import android.view.View;

/**
 * Gaining focus shows only the action button. Losing focus hides both the action and mic buttons.
 */
public class MemoFocusChangeListener implements View.OnFocusChangeListener
{
	public final MemoItemView itemView;
	public MemoFocusChangeListener(MemoItemView itemView) {
		this.itemView = itemView;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			itemView.actionButton.setVisibility(View.VISIBLE);
		} else {
			itemView.actionButton.setVisibility(View.GONE);
			// The mic button is only ever hidden here. Gaining focus never shows it again.
			itemView.micButton.setVisibility(View.GONE);
		}
	}
}
