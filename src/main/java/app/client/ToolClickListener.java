/*
 * Forwards a debounced tap on a ViewBarTool button to the bar's listener after 50 ms.
 */
package app.client;

import android.os.Handler;
import android.view.View;

import com.evrefen.powerbiz.ViewBarTool;

public class ToolClickListener extends DebouncedClickListener {
	public final ViewBarTool tool;

	public ToolClickListener(ViewBarTool tool) {
		this.tool = tool;
	}

	@Override
	public void onDebouncedClick(View v) {
		if (tool.listener != null) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The tag is the button index. buttonEnabled is checked when the delayed run
					// happens, so a button disabled within those 50 ms is ignored.
					Integer tag = (Integer) v.getTag();
					if (tool.buttonEnabled[tag]) {
						tool.listener.onButtonClick(v, tag);
					}
				}
			}, 50);
		}
	}
}
