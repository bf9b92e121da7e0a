/*
 * Handles a debounced click on a memo item's cancel control. It follows the item's listener
 * through MemoListenerAdapter to the memo's own listener and casts that to
 * ActivityBoilerEdit.MemoHandler.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ActivityBoilerEdit;
import com.evrefen.powerbiz.ViewGroupMemo;

public class MemoCancelClickListener extends DebouncedClickListener
{
	public final MemoItemView itemView;

	public MemoCancelClickListener(MemoItemView itemView) {
		this.itemView = itemView;
	}

	@Override
	public void onDebouncedClick(View v) {
		// Nothing happens when the item or the memo has no listener.
		if (itemView.listener != null) {
			ViewGroupMemo.MemoListener listener = ((MemoListenerAdapter) itemView.listener).memo.listener;
			if (listener != null) {
				// only the listener's type is checked here
				ViewGroupMemo.MemoListener handler = (ActivityBoilerEdit.MemoHandler) listener;
			}
		}
	}
}
