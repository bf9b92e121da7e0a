/*
 * Forwards a long press on a ViewBarTool button to the bar's listener with the button index from
 * the view tag. It calls onInitCompleted first and consumes the press.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewBarTool;

public class ToolLongClickListener implements View.OnLongClickListener {
	public final ViewBarTool tool;

	public ToolLongClickListener(ViewBarTool tool) {
		this.tool = tool;
	}

	@Override
	public boolean onLongClick(View v) {
		if (tool.listener != null) {
			Integer tag = (Integer) v.getTag();
			tool.onInitCompleted();
			tool.listener.onButtonLongClick(v, tag);
		}
		return true;
	}
}
