/*
 * Isolates the API 21 call CookieManager.setAcceptThirdPartyCookies in its own class, so the class
 * is only loaded once the version check passes.
 */
package com.beldelin.platform.android.common;

import android.webkit.CookieManager;
import android.webkit.WebView;

/** Calls that exist from Android 5 (LOLLIPOP) on; CompatUtil checks the version first. */
class CookieManagerCompat {
    static void setAcceptThirdPartyCookies(CookieManager cookieManager, WebView webView, boolean accept) {
        cookieManager.setAcceptThirdPartyCookies(webView, accept);
    }
}
