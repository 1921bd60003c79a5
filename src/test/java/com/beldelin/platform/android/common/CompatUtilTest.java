/*
 * Checks that `CompatUtil.setAcceptThirdPartyCookies` hands the WebView and the flag to the cookie
 * manager it is given. The subclass records each call in a map, and the test expects exactly one
 * entry, mapping this WebView to true.
 */
package com.beldelin.platform.android.common;

import static org.junit.Assert.*;

import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CompatUtilTest {
    @Test
    public void setAcceptThirdPartyCookiesSetsThemForTheWebView() {
        // Robolectric's cookie manager ignores this setting, so this one records it.
        Map<WebView, Boolean> accepted = new HashMap<>();
        RoboCookieManager cookieManager = new RoboCookieManager() {
            @Override
            public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                accepted.put(webView, accept);
            }
        };
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        CompatUtil.setAcceptThirdPartyCookies(cookieManager, webView, true);
        assertEquals(Map.of(webView, true), accepted);
    }
}
