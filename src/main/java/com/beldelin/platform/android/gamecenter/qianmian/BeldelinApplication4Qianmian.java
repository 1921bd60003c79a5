/*
 * Application for the Rocket SDK that installs MultiDex through reflection once the base context
 * is attached, and exposes itself through a static instance field that onCreate sets.
 */
package com.beldelin.platform.android.gamecenter.qianmian;

import android.app.Application;
import android.content.Context;

import com.bytedance.ugame.rocketapi.RocketApplication;
import com.beldelin.platform.android.BeldelinUtil;

public class BeldelinApplication4Qianmian extends RocketApplication {
    public static final String TAG = "KunlunApplication4Qianmian";
    /**
     * Stays null until onCreate has run, so getInstance returns null before application creation
     * completes.
     */
    private static BeldelinApplication4Qianmian instance = null;
    public static String did = "";

    public static BeldelinApplication4Qianmian getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The cast selects the static overload below, which installs MultiDex; it does not call
        // this method again.
        attachBaseContext((Application) this);
    }

    private static void installMultiDex(Context context) {
        try {
            // Reflection failures, such as the support MultiDex class being absent, are only
            // logged.
            Class<?> multiDex = Class.forName("android.support.multidex.MultiDex");
            multiDex.getDeclaredMethod("install", Context.class).invoke(multiDex, context);
        } catch (Exception e) {
            BeldelinUtil.logd(TAG, e.getMessage());
        }
    }

    public static void attachBaseContext(Application thisInstance) {
        installMultiDex(thisInstance);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }


}
