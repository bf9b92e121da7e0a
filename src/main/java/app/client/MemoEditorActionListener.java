/*
 * Marks a memo field's Done key as handled so the default Done handling is skipped.
 */
package app.client;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Returns true only for Done, consuming it. Other actions keep their default handling.
 */
public class MemoEditorActionListener implements TextView.OnEditorActionListener
{
	/**
	 * The item view argument is neither stored nor used.
	 */
	public MemoEditorActionListener(MemoItemView itemView) {}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// The KeyEvent is never read; only actionId decides the result.
		return (actionId == EditorInfo.IME_ACTION_DONE);
		
	}
}
