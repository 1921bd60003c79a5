/*
 * Application for the QuickSdk channel: after the base context is attached it installs MultiDex
 * through reflection, and once QuickSdkApplication's own onCreate has run it forwards onCreate to
 * BeldelinProxy.
 */
package com.beldelin.platform.android.gamecenter.luyiba;

import android.app.Application;
import android.content.Context;

import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinUtil;
import com.quicksdk.QuickSdkApplication;

public class BeldelinApplication4luyiba extends QuickSdkApplication {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// The cast selects the static attachBaseContext(Application) overload, so this is not a
		// recursive call.
		attachBaseContext((Application) this);

	}

	private static void installMultiDex(Context context) {
		try {
			// Looked up by name; if the support MultiDex class or method is absent, the exception
			// is logged and startup continues.
			Class<?> multiDex = Class.forName("android.support.multidex.MultiDex");
			multiDex.getDeclaredMethod("install", Context.class).invoke(multiDex, context);
		} catch (Exception e) {
			BeldelinUtil.logd("KunlunApplication4luyiba", e.getMessage());
		}
	}

	public static void attachBaseContext(Application thisInstance) {
		installMultiDex(thisInstance);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		BeldelinProxy.getInstance().onCreate(this);
	}
}
