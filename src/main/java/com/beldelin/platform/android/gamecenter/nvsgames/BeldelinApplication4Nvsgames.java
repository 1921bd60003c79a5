/*
 * Application for the Rocket SDK: installs MultiDex through reflection once the base context is
 * attached, and calls BeldelinProxy's onCreate after RocketApplication's own onCreate has
 * finished.
 */
package com.beldelin.platform.android.gamecenter.nvsgames;

import android.app.Application;
import android.content.Context;

import com.bytedance.ttgame.rocketapi.RocketApplication;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinUtil;

public class BeldelinApplication4Nvsgames extends RocketApplication {

	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The cast selects the static attachBaseContext(Application) overload rather than
        // recursing into this method.
        attachBaseContext((Application) this);
    }

    private static void installMultiDex(Context context) {
        try {
            // If the support MultiDex class cannot be found, the exception is logged and startup
            // continues.
            Class<?> multiDex = Class.forName("android.support.multidex.MultiDex");
            multiDex.getDeclaredMethod("install", Context.class).invoke(multiDex, context);
        } catch (Exception e) {
            BeldelinUtil.logd("KunlunApplication4Nvsgames", e.getMessage());
        }
    }

    public static void attachBaseContext(Application thisInstance) {
        installMultiDex(thisInstance);

    }
    @Override
    public void onCreate() {
        super.onCreate();
        // BeldelinProxy gets onCreate only after the RocketApplication setup in super.onCreate.
        BeldelinProxy.getInstance().onCreate(this);
    }
}
