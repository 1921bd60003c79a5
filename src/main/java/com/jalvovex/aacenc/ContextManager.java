package com.jalvovex.aacenc;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

public final class ContextManager {
    private static Context context;

    public static Context getContext() { return ContextManager.context; }
    public static Resources getResources() {return ContextManager.context.getResources();}
    public static String getString(int resId, Object... formatArgs) { return ContextManager.context.getString(resId, formatArgs); }
    public static void setContext(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            return;
        }

        // once set, only an Activity may replace the stored context
        if (ContextManager.context != null && !(context instanceof Activity)) {
            return;
        }
            
        ContextManager.context = context;
    }
}
