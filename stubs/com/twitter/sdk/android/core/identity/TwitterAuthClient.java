package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's TwitterAuthClient. authorize asks the Twitter app (com.twitter.android)
 * for a result; onActivityResult turns the returned token ("tk") and secret ("ts") into the active
 * session and calls success, and anything else (a cancel) calls failure. Needs Twitter initialized.
 */
public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;
    private final TwitterAuthConfig authConfig;
    private Callback<TwitterSession> pending;

    public TwitterAuthClient() {
        authConfig = Twitter.getInstance().getTwitterAuthConfig();
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        pending = callback;
        Intent intent = new Intent().setClassName("com.twitter.android", "com.twitter.android.SingleSignOnActivity")
                .putExtra("consumer_key", authConfig.getConsumerKey())
                .putExtra("consumer_secret", authConfig.getConsumerSecret());
        // Only the Twitter app is tried: where it is absent, startActivityForResult throws
        // ActivityNotFoundException, while Twitter Kit falls back to web sign-in.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Drops the pending authorization: its result no longer reaches its callback. */
    public void cancelAuthorize() {
        pending = null;
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> callback = pending;
        if (requestCode != REQUEST_CODE || callback == null) return;
        pending = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("tk")) {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(data.getStringExtra("tk"), data.getStringExtra("ts")));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            callback.success(new Result<TwitterSession>(session));
        } else {
            callback.failure(new TwitterException("Authorize failed."));
        }
    }
}
