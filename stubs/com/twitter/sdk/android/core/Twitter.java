/*
 * Shares one config-holding instance across the process through a volatile static.
 */
package com.twitter.sdk.android.core;

/** Stand-in for Twitter Kit's Twitter: initialize keeps the config; getInstance fails before it. */
public class Twitter {
    private static volatile Twitter instance;
    private final TwitterAuthConfig authConfig;

    private Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public static void initialize(TwitterConfig config) {
        instance = new Twitter(config.authConfig);
    }

    public static Twitter getInstance() {
        Twitter twitter = instance;
        if (twitter == null) throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        return twitter;
    }

    public TwitterAuthConfig getTwitterAuthConfig() {
        return authConfig;
    }
}
