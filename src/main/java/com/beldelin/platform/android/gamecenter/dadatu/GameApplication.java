/*
 * Application class for this channel build that, right after the parent attaches the base context,
 * installs MultiDex by looking it up through reflection, so the code builds without that library;
 * if the lookup or call fails, the exception message is only logged.
 */
package com.beldelin.platform.android.gamecenter.dadatu;

import android.content.Context;

import com.ddtsdk.common.KLApplication;
import com.beldelin.platform.android.BeldelinUtil;

import java.lang.reflect.Method;

public class GameApplication extends KLApplication {

    private static void installMultiDex(Context base) {
        try {
            Class<?> multiDexCls = Class.forName("android.support.multidex.MultiDex");
            Method installMethod = multiDexCls.getDeclaredMethod("install", Context.class);
            installMethod.invoke(multiDexCls, base);
        } catch (Exception e) {
            BeldelinUtil.logd("GameApplication", e.getMessage());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        installMultiDex(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
