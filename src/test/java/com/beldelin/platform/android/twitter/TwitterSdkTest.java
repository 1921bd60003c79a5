/*
 * Exercises TwitterSdk login against the server from SdkTestSupport. With com.twitter.android
 * installed, login starts an activity in that package for a result. The answer, passed back
 * through BeldelinProxy.onActivityResult, is sent as user.thirdPartyLogin and reported to the
 * LoginListener. A cancel reports -1, and a logout makes a pending login report nothing. An
 * account marked by user.destroy gets a BeldelinLoginAppDialog notice before the listener fires.
 * Without the app, login falls back to a BeldeLinLoginDialog. The second test checks that a
 * missing consumer key leaves unrelated results and logout harmless.
 */
package com.beldelin.platform.android.twitter;

import static com.beldelin.platform.android.SdkTestSupport.lastReceived;
import static com.beldelin.platform.android.SdkTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.beldelin.platform.android.BeldeLinLoginDialog;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.BeldelinLoginAppDialog;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.SdkTestSupport;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.kl.MyKlProxy;
import com.beldelin.stubs.server.BeldelinServer;
import com.twitter.sdk.android.core.Twitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** TwitterSdk is a process singleton that reads the meta-data once, so one test covers the cases with keys in order. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSdkTest {
    /**
     * A CopyOnWriteArrayList lets the listener add results on another thread while the test thread
     * polls with waitFor.
     */
    private final List<String> answers = new CopyOnWriteArrayList<String>();
    /**
     * Records each result as the code, followed by the entity's type and user status when an
     * entity comes. For example, "0 twitter 0" is a success for an unmarked account, and "-1" is a
     * result without an entity.
     */
    private final Beldelin.LoginListener listener = new Beldelin.LoginListener() {
        @Override
        public void onComplete(int code, String info, BeldelinEntity entity) {
            answers.add(code + (entity == null ? "" : " " + entity.getType() + " " + entity.getUserStatus()));
        }
    };

    /**
     * Builds the data of the app's answer; the second value is the token with -secret appended, so
     * t1 gives t1-secret.
     */
    private static Intent appAnswer(String token) {
        return new Intent().putExtra("tk", token).putExtra("ts", token + "-secret");
    }

    @Test
    public void logsInThroughTheAppOrTheWebPageAndShowsTheNoticeOfAMarkedUser() throws Exception {
        BeldelinServer server = SdkTestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeldelinProxy proxy = BeldelinProxy.getInstance();
        proxy.init(activity, new Beldelin.initCallback() {
            @Override
            public void onComplete(int resultCode, Object obj) {
            }
        });
        // Installing a package named com.twitter.android makes login take the app route; the last
        // block removes it to reach the dialog route.
        PackageInfo twitterApp = new PackageInfo();
        twitterApp.packageName = "com.twitter.android";
        shadowOf(activity.getPackageManager()).installPackage(twitterApp);
        TwitterSdk sdk = TwitterSdk.getInstance(activity);

        sdk.login(activity, listener);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.twitter.android", asked.intent.getComponent().getPackageName());
        // The request code the SDK chose for the first login is reused for every later answer, so
        // each answer goes back to whichever login is pending.
        proxy.onActivityResult(activity, asked.requestCode, Activity.RESULT_OK, appAnswer("t1"));
        waitFor(() -> answers.size() == 1);
        assertEquals("0 twitter 0", answers.get(0));
        // The token reaches the server inside the data field as JSON, shown by oauth_token":"t1".
        // Answering with t1 again later must land on the same account, which is what lets the
        // destroy below affect it.
        assertTrue(lastReceived("user.thirdPartyLogin", "type", "twitter").get("data").contains("oauth_token\":\"t1\""));

        sdk.login(activity, listener);
        // A cancelled result ends the second login with -1 and no entity, making answers.get(1)
        // "-1".
        proxy.onActivityResult(activity, asked.requestCode, Activity.RESULT_CANCELED, null);
        sdk.login(activity, listener);
        // Logging out while the third login waits means its OK answer below reports nothing, so
        // answers stays at two.
        sdk.logout(activity);
        proxy.onActivityResult(activity, asked.requestCode, Activity.RESULT_OK, appAnswer("t1"));
        assertEquals("-1", answers.get(1));
        assertEquals(2, answers.size());

        // user.destroy is called with the current session's klsso. The next login with token t1
        // then comes back with user status 8.
        Bundle form = new Bundle();
        form.putString("klsso", Beldelin.getUser().getKLSSO());
        BeldelinUtil.openUrl("http://localhost:18765/api?act=user.destroy", "POST", form, "");
        sdk.login(activity, listener);
        proxy.onActivityResult(activity, asked.requestCode, Activity.RESULT_OK, appAnswer("t1"));
        // For the marked account the listener is held back while the notice shows, so answers is
        // still two. Clicking its OK button adds "0 twitter 8".
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BeldelinLoginAppDialog);
        assertEquals(2, answers.size());
        Dialog notice = ShadowDialog.getLatestDialog();
        ArrayList<View> ok = new ArrayList<View>();
        notice.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        assertEquals("0 twitter 8", answers.get(2));

        // Once the package is gone, login opens the login dialog instead, and it is showing after
        // the main looper has run.
        shadowOf(activity.getPackageManager()).removePackage("com.twitter.android");
        sdk.login(activity, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BeldeLinLoginDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutKeysTheGamesOtherResultsAndLogoutPassQuietly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = BeldelinProxy.getInstance().getMetaData();
        // A copy of the shared meta-data lets the finally block restore the consumer key for any
        // code that runs later.
        Bundle saved = new Bundle(metaData);
        metaData.remove("Beldelin.Twitter.CONSUMER_KEY");
        // Both singletons are cleared so getInstance builds a new instance that sees the missing
        // key. TwitterSdk is cleared again in finally so the next getInstance rebuilds it with the
        // key restored.
        ReflectionHelpers.setStaticField(TwitterSdk.class, "instance", null);
        ReflectionHelpers.setStaticField(Twitter.class, "instance", null);
        try {
            // There are no assertions: the test passes as long as handing this result to MyKlProxy
            // and logging out without a key do not throw.
            new MyKlProxy().onActivityResult(activity, 9003, Activity.RESULT_OK, null);
            TwitterSdk.getInstance(activity).logout(activity);
        } finally {
            metaData.putAll(saved);
            ReflectionHelpers.setStaticField(TwitterSdk.class, "instance", null);
        }
    }
}
