/*
 * Application for the Archly SDK: installs MultiDex through reflection once the base context is
 * attached, and supplies Archly's startup parameters from the manifest metadata entries for app id
 * and app key.
 */
package com.beldelin.platform.android.gamecenter.mohunhui;

import android.content.Context;
import android.text.TextUtils;

import com.archly.asdk.sdk.ArchlySdkApplication;
import com.beldelin.platform.android.BeldelinUtil;

import java.util.HashMap;
import java.util.Map;

public class GameApplication extends ArchlySdkApplication {
    private static void installMultiDex(Context context) {
        try {
            Class<?> multiDex = Class.forName("android.support.multidex.MultiDex");
            multiDex.getDeclaredMethod("install", Context.class).invoke(multiDex, context);
        } catch (Exception e) {
            BeldelinUtil.logd("GameApplication", e.getMessage());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Uses the incoming base context; a failed reflective lookup is only logged.
        installMultiDex(base);
    }

    /**
     * 从 manifest 元数据读取 Archly 的 app_id 与 app_key
     */
    @Override
    public Map<String, Object> getAppParam() {
        Map<String, Object> myMap = new HashMap<>();

        String appId = BeldelinUtil.getMetadata(GameApplication.this, "Beldelin.Archly.appid");
        String appKey = BeldelinUtil.getMetadata(GameApplication.this, "Beldelin.Archly.appkey");

        // A missing or empty entry leaves its key out of the map. The app id is stored as an
        // Integer, e.g. "1024" becomes 1024; a non-numeric value makes parseInt throw
        // NumberFormatException.
        if (!TextUtils.isEmpty(appId)) {
            myMap.put("app_id", Integer.parseInt(appId));
        }
        if (!TextUtils.isEmpty(appKey)) {
            myMap.put("app_key", appKey);
        }
        return myMap;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
