/*
 * Extends the jingyou SDK application so that, after the parent attaches the base context,
 * MultiDex is installed by reflection; any failure, including the library being absent, is logged
 * and otherwise ignored. onCreate only calls the parent.
 */
package com.beldelin.platform.android.gamecenter.jingyou;

import android.content.Context;

import com.jingyougz.fxsdk.core.api.JYSdkApplication;
import com.beldelin.platform.android.BeldelinUtil;

import java.lang.reflect.Method;

public class BeldelinApplication4jingyou extends JYSdkApplication {

	private static void installMultiDex(Context base) {
		try {
			Class<?> multiDexCls = Class.forName("android.support.multidex.MultiDex");
			Method installMethod = multiDexCls.getDeclaredMethod("install", Context.class);
			installMethod.invoke(multiDexCls, base);
		} catch(Exception e) {
			BeldelinUtil.logd("GameApplication", e.getMessage());
		}
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		installMultiDex(base);
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }
	
}
