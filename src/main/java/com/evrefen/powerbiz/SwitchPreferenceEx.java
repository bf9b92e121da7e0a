/*
 * Adds no behavior to the framework SwitchPreference; its three constructors pass straight to the
 * parent, so it can be declared in preference XML, which uses the two-argument form, or built in
 * code.
 */
package com.evrefen.powerbiz;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class SwitchPreferenceEx extends SwitchPreference {
	public SwitchPreferenceEx(Context context) {
		super(context);
	}
	public SwitchPreferenceEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public SwitchPreferenceEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
