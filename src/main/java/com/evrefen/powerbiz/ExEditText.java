/*
 * Subclasses AppCompatEditText to hand key presses to a listener in onKeyPreIme, before the input
 * method handles them.
 */
package com.evrefen.powerbiz;

import androidx.appcompat.widget.AppCompatEditText;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

//專用來解決EditText對KEYBOARD相關BACK KEY 事件
public class ExEditText extends AppCompatEditText { 

	public interface OnBackPressListener {
		void onBack();
		void onKey(int keyCode, KeyEvent event);
	}
	
	public OnBackPressListener listener;
	
	public ExEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Only key-down events are reported; for Back, onKey runs before onBack, and the event
			// still goes to the superclass.
			if(listener!=null) listener.onKey(keyCode, event);
			
			if(keyCode == KeyEvent.KEYCODE_BACK){
				if(listener!=null) listener.onBack();
				return super.onKeyPreIme(keyCode, event);
			}
	    }
	    
		return super.onKeyPreIme(keyCode, event);
	}
	
	public void setOnBackPressListener( OnBackPressListener listener) {
		this.listener = listener;
	}
}
