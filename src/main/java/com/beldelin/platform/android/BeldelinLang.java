/*
 * Picks the SDK's loading text from the code set with Beldelin.setLang. Codes starting with zh or
 * cn, or exactly tw, get the text in the first branch; every other code, the empty default
 * included, gets English.
 */
package com.beldelin.platform.android;

/** The SDK's own texts in the language set with Beldelin.setLang. */
public class BeldelinLang {
    private static final BeldelinLang instance = new BeldelinLang();

    public static BeldelinLang getInstance() {
        return instance;
    }

    public String loading() {
        String lang = Beldelin.getLang();
        if (lang.startsWith("zh") || lang.startsWith("cn") || lang.equals("tw")) {
            return "加载中...";
        }
        return "Loading...";
    }
}
