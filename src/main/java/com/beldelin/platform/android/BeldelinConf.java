/*
 * Builds the SDK's endpoint URLs from the Beldelin.apiUrl entry of the proxy's meta data, read
 * afresh on each call. It also keeps a static Bundle of named parameters. Url wraps the base text,
 * and text(more) appends query text to it.
 */
package com.beldelin.platform.android;

import android.net.Uri;
import android.os.Bundle;

/**
 * The SDK's endpoints, read from the settings that BeldelinProxy.init loaded, and a process-wide
 * parameter store. An int stored with setParam is not text, so getParam gives null for it.
 */
public class BeldelinConf {
    private static final BeldelinConf conf = new BeldelinConf();
    private static final Bundle params = new Bundle();

    public static BeldelinConf getConf() {
        return conf;
    }

    /** The SDK API endpoint, Beldelin.apiUrl. */
    public Url apiUrl() {
        return new Url(BeldelinProxy.getInstance().getMetaData().getString("Beldelin.apiUrl"));
    }

    /** The host of the API endpoint. */
    public String apiHost() {
        return Uri.parse(apiUrl().text()).getHost();
    }

    public Url twitterWebLoginUrl() {
        return new Url(apiUrl().text("?act=user.twitterWebLogin"));
    }

    public static void setParam(String key, int value) {
        params.putInt(key, value);
    }

    public static void setParam(String key, String value) {
        params.putString(key, value);
    }

    public static String getParam(String key) {
        Object value = params.get(key);
        // Example: after setParam("a", 5), getParam("a") gives null; after setParam("a", "5") it
        // gives "5".
        return value instanceof String ? (String) value : null;
    }

    public static class Url {
        private final String text;

        Url(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }

        public String text(String more) {
            // Plain concatenation with no separator added, so callers pass "?act=..." themselves.
            return text + more;
        }
    }
}
