/*
 * Signs a user in through Twitter and exchanges the Twitter credentials for a Beldelin account.
 * login wraps the caller's listener and chooses a path: native authorization through
 * TwitterAuthClient when the Twitter SDK is present, configured from manifest metadata and the
 * Twitter app is installed, or a web login dialog otherwise. After native success, a background
 * thread sends the consumer key, token and secret to Beldelin.thirdPartyLogin. Both paths report
 * to the wrapper, which routes user statuses 8 and 9 to a notice dialog. The host activity must
 * forward onActivityResult so a native authorization can complete.
 */
package com.beldelin.platform.android.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.beldelin.platform.android.BeldeLinLoginDialog;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinConf;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.BeldelinLang;
import com.beldelin.platform.android.BeldelinLoginAppDialog;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;
import java.util.List;

public class TwitterSdk {

    /**
     * Created on the first getInstance call, whose Context configures Twitter; contexts passed in
     * later calls are ignored.
     */
    private static TwitterSdk instance;

    /**
     * Replaced on every login call by a new wrapper around that call's listener.
     */
    private Beldelin.LoginListener loginListener;

    private TwitterAuthClient authClient;

    /**
     * Set from the session manager's active session after an authorization succeeds, and read on
     * the thirdPartyLogin thread.
     */
    private TwitterSession session;

    /**
     * Holds the account whose status 8 or 9 sent the flow to the notice dialog.
     */
    private BeldelinEntity userEntity;

    /**
     * True only once Twitter.initialize has run; while false, isTwitterAppInstalled returns false,
     * so login always takes the web path.
     */
    private boolean initialized = false;

    private TwitterSdk(Context context) {
        initConfig(context);
    }

    private void authorize(final Activity activity, final Beldelin.LoginListener listener) {
        TwitterAuthClient twitterAuthClient = getAuthClient();
        // Drops any authorization still in progress so the new request can start.
        twitterAuthClient.cancelAuthorize();
        twitterAuthClient.authorize(activity, new Callback<TwitterSession>() {

            @Override
            public void success(Result<TwitterSession> result) {
                session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                thirdPartyLogin(activity, listener);
            }

            @Override
            public void failure(TwitterException exception) {
                // Failures carry code -1, the exception message and no entity; the wrapper passes
                // them straight through.
                listener.onComplete(-1, exception.getMessage(), null);
            }
        });
    }

    private void thirdPartyLogin(final Context activity, final Beldelin.LoginListener listener) {
        // The progress dialog shown here is hidden only in the RegistListener callback below.
        BeldelinToastUtil.showProgressDialog(activity, "", BeldelinLang.getInstance().loading());
        Thread thread = new Thread() {

            public void run() {
                List<String> oauths = new ArrayList<String>();
                // Each entry joins a name and a value with a quote, colon, quote sequence;
                // listToJson turns the list into the auth string that is sent with the provider
                // name "twitter".
                oauths.add("oauth_consumer_key\":\"" + Twitter.getInstance().getTwitterAuthConfig().getConsumerKey());
                oauths.add("oauth_token\":\"" + session.getAuthToken().token);
                oauths.add("oauth_token_secret\":\"" + session.getAuthToken().secret);
                String auth = BeldelinUtil.listToJson(oauths);
                Beldelin.thirdPartyLogin(activity, auth, "twitter", Beldelin.isDebug(), new Beldelin.RegistListener() {

                    @Override
                    public void onComplete(int statusCode, String message, BeldelinEntity entity) {
                        BeldelinToastUtil.hideProgressDialog();
                        listener.onComplete(statusCode, message, entity);
                    }
                });
            }

        };
        thread.start();
    }

    private boolean isTwitterAppInstalled(Context context) {
        // Checked first so that an unconfigured SDK never scans packages.
        if (!initialized) {
            BeldelinUtil.logd("beldelin.TwitterSdk", "Twitter core is not initialized,please check CONSUMER_KEY and CONSUMER_SECRET");
            return initialized;
        }
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        List<String> packageNameList = new ArrayList<String>();
        if (packageInfoList != null) {
            for (int i = 0; i < packageInfoList.size(); i++) {
                String packageName = packageInfoList.get(i).packageName;
                BeldelinUtil.logd("beldelin.TwitterSdk", packageName);
                packageNameList.add(packageName);
            }
        }
        // Matches the exact package name in the installed list, logging each name along the way; a
        // null list gives false.
        boolean installed = packageNameList.contains("com.twitter.android");
        if (!installed) {
            BeldelinUtil.logd("beldelin.TwitterSdk", "Twitter client is not installed");
        }
        return installed;
    }

    private void loginWeb(final Activity activity, final Beldelin.LoginListener listener) {
        try {
            // Appends the product id to the configured web login URL. Any exception while building
            // the URL or posting reports code -2 to the listener.
            final String url = BeldelinConf.getConf().twitterWebLoginUrl().text("&pid=" + Beldelin.getProductId());
            BeldelinUtil.logd("beldelin.TwitterSdk", url);
            BeldelinToastUtil.handler.post(new Runnable() {

                @Override
                public void run() {
                    BeldeLinLoginDialog loginDialog = new BeldeLinLoginDialog(activity, url);
                    loginDialog.showLogin(listener);
                }
            });
        } catch (Exception e) {
            listener.onComplete(-2, "start WebLogin failed", null);
            BeldelinUtil.logd("beldelin.TwitterSdk", "start WebLogin failed");
        }
    }

    private void initConfig(Context context) {
        Bundle metaData = BeldelinProxy.getInstance().getMetaData();

        // Reads from BeldelinProxy's metadata; the context argument is used only by the
        // TwitterConfig builder.
        String consumerKey = metaData.getString("Beldelin.Twitter.CONSUMER_KEY");
        if (TextUtils.isEmpty(consumerKey)) {
            BeldelinUtil.logd("beldelin.TwitterSdk", "Beldelin.Twitter.CONSUMER_KEY is null");
            initialized = false;
            return;
        }

        String consumerSecret = metaData.getString("Beldelin.Twitter.CONSUMER_SECRET");
        if (TextUtils.isEmpty(consumerSecret)) {
            BeldelinUtil.logd("beldelin.TwitterSdk", "Beldelin.Twitter.CONSUMER_SECRET is null");
            initialized = false;
            return;
        }

        // Even with a key and secret, initialized stays false unless the Twitter SDK is present.
        if (Beldelin.hasTwitterSdk()) {
            TwitterConfig config = new TwitterConfig.Builder(context).logger(new DefaultLogger(Log.DEBUG)).twitterAuthConfig(new TwitterAuthConfig(consumerKey, consumerSecret)).debug(Beldelin.isDebug()).build();
            Twitter.initialize(config);
            initialized = true;
        }

    }

    private void showLoginAppDialog(final Activity activity, final Beldelin.LoginListener listener) {
        // Dialogs must be built on the UI thread. This one receives the caller's original
        // listener, not the wrapper.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                BeldelinLoginAppDialog dialog = new BeldelinLoginAppDialog(activity, listener);
                dialog.setShowPage(BeldelinLoginAppDialog.PAGE_NOTICE);
                dialog.isShowNotice = true;
                dialog.setCancelable(false);
                dialog.show();
                dialog.showLoginNotice();
            }
        });
    }

    public static TwitterSdk getInstance(Context context) {
        if (instance == null) {
            instance = new TwitterSdk(context);
        }
        return instance;
    }

    TwitterAuthClient getAuthClient() {
        if (authClient == null) {
            // Double-checked creation on the class lock. If the constructor throws, authClient
            // stays null and the next call tries again, which is why callers check for null.
            synchronized (TwitterSdk.class) {
                if (authClient == null) {
                    try {
                        authClient = new TwitterAuthClient();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return authClient;
    }

    public void login(final Activity activity, final Beldelin.LoginListener listener) {

        loginListener = new Beldelin.LoginListener() {

            @Override
            public void onComplete(int statusCode, String message, BeldelinEntity entity) {
                // failed logins deliver no entity
                BeldelinUtil.logd("beldelin.TwitterSdk", "user_status " + (entity != null ? String.valueOf(entity.getUserStatus()) : "null"));
                // Example: code 0 with user status 8 opens the notice dialog and does not call the
                // listener here; code 0 with any other status, any nonzero code, or a null entity
                // is passed through unchanged.
                if (statusCode == 0 && entity != null && (8 == entity.getUserStatus() || 9 == entity.getUserStatus())) {
                    userEntity = entity;
                    showLoginAppDialog(activity, listener);
                } else {
                    listener.onComplete(statusCode, message, entity);
                }
            }

        };

        if (Beldelin.hasTwitterSdk() && isTwitterAppInstalled(activity)) {
            authorize(activity, loginListener);
        } else {
            loginWeb(activity, loginListener);
        }
    }

    public void logout(Context activity) {
        // Only cancels a pending authorization.
        if (Beldelin.hasTwitterSdk() && getAuthClient() != null) {
            getAuthClient().cancelAuthorize();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results whose request code is not the client's pass through untouched.
        if (getAuthClient() != null && requestCode == getAuthClient().getRequestCode()) {
            getAuthClient().onActivityResult(requestCode, resultCode, data);
        }
    }
}
