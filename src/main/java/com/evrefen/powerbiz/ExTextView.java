package com.evrefen.powerbiz;

import androidx.appcompat.widget.AppCompatTextView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExTextView extends AppCompatTextView {
	
	public ExTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// spaces are replaced by non-breaking spaces so they are not collapsed
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Null or empty text passes through unchanged. Otherwise the text becomes a plain String,
		// so any spans are dropped.
		text = text == null || text.length() <= 0 ? text : text.toString().replace( " ", "\u00A0");
		super.setText(text, type);
	}
}
