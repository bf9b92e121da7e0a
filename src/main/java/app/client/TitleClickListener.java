/*
 * Routes taps on the tool bar title to the bar's listener.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewBarTool;

/**
 * Always reports index 3, ignoring the view's tag and the enabled flags.
 */
public class TitleClickListener implements View.OnClickListener {
	public final ViewBarTool tool;

	public TitleClickListener(ViewBarTool tool) {
		this.tool = tool;
	}

	@Override
	public void onClick(View v) {
		// The listener is not debounced, so every tap that finds a listener reaches it.
		if (tool.listener != null) {
			tool.listener.onButtonClick(v, 3);
		}
	}
}
