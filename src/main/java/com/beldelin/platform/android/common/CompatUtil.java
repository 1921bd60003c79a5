/*
 * Gates two compatibility calls on the running API level: a permission request is forwarded only
 * on Marshmallow or later, and a third-party cookie setting only on Lollipop or later, so on older
 * devices both calls do nothing.
 */
package com.beldelin.platform.android.common;

import android.app.Activity;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;

public class CompatUtil {

    public CompatUtil() {
    }

    static void requestPermissionsCompat(Activity activity, String[] permissions, int requestCode) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompatHelper.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void setAcceptThirdPartyCookies(CookieManager cookieManager, WebView webView, boolean accept) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManagerCompat.setAcceptThirdPartyCookies(cookieManager, webView, accept);
        }
    }
}
