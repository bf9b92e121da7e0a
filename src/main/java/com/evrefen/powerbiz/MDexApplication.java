/*
 * Application subclass that installs MultiDex once the base context is attached, before onCreate,
 * so classes from secondary dex files can load.
 */
package com.evrefen.powerbiz;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import android.content.Context;

public class MDexApplication extends MultiDexApplication {

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	}
}
