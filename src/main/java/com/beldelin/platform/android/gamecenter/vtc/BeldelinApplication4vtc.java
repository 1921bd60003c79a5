/*
 * Installs MultiDex by reflection when the app context is attached, then passes the application to
 * BeldelinProxy once onCreate runs. If the MultiDex class or its install method cannot be found or
 * called, the exception is only logged and startup goes on.
 */
package com.beldelin.platform.android.gamecenter.vtc;

import android.app.Application;
import android.content.Context;

import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinUtil;
import com.strategy.intecom.vtc.tracking.SDKManager;

import java.lang.reflect.Method;

/**
 * If the vtc is set up on the end, a configuration application.
 *  <application android:name=".BeldelinApplication4vtc"> 
 */

public class BeldelinApplication4vtc extends SDKManager {

	/**
	 * The install method is static, so the receiver passed to invoke is not used as an instance.
	 */
	private static void installMultiDex(Context context) {
	    try {
	    	Class<?> multiDexClass = Class.forName("android.support.multidex.MultiDex");
	        Method mInstallMethod = multiDexClass.getDeclaredMethod("install",
	        new Class[]{Context.class});
	        mInstallMethod.invoke(multiDexClass, new Object[]{context});
	      
	    } catch (Exception e) {
	    	BeldelinUtil.logd("KunlunApplication4vtc", e.getMessage());
	    }
	  }
	
	public static void attachBaseContext(Application app){
		installMultiDex(app);
	}
	
	/**
	 * super.attachBaseContext must run first so the base context is set before MultiDex works on
	 * it.
	 */
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		attachBaseContext(this);
	}
	
	@Override 
	public void onCreate() {
		// The parent SDK's onCreate runs before the proxy sees the application.
		super.onCreate();
		
		BeldelinProxy.getInstance().onCreate(this);
	}
}
