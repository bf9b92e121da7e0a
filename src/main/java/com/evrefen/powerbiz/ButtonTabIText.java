/*
 * Inflates a shared button layout into itself, binds the inherited container, icon and label
 * views, and reports taps and long presses on the container to the inherited notifyListener with
 * the label text and the selection and state values.
 */
package com.evrefen.powerbiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.client.BaseButtonLayout;
import app.client.DebouncedClickListener;

public class ButtonTabIText extends BaseButtonLayout {

    public ButtonTabIText(Context context) {
		super(context);
	}

    public ButtonTabIText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void init(Context context) {
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.button_base, this, true);
		
		containerView = (LinearLayout) this.findViewById(R.id.item);
		iconView = (ImageView) this.findViewById(R.id.icon);
		labelView = (TextView) this.findViewById(R.id.text);
		
		containerView.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {

				// Flips stateIndex between 0 and 1 (1 becomes 0) only while enabled; a disabled
				// button still reports the click with its old index.
				if(enabled) stateIndex = (stateIndex + 1) % 2;
				if(notifyListener!=null) {
					notifyListener.onButtonClick( v, selectedIndex, labelView.getText().toString(), stateIndex, stateCount, false);
				}
			}
		});  

		containerView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				
				if(notifyListener!=null) {
					notifyListener.onButtonClick( v, selectedIndex, labelView.getText().toString(), stateIndex, stateCount, true);
					// Returning true consumes the long press so no click follows on release; with
					// no listener, false lets the normal click run.
					return true;
				}
				
				return false;
			}
		});
	}

}
