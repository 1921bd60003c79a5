/*
 * Drives MyKlProxy's product lookup and Play Games calls under Robolectric, with a BillingClient
 * whose catalogue and availability the tests set. Each call's answer is recorded as a string in
 * answers. The main looper is drained after each call, so asynchronous results arrive before the
 * assertions run.
 */
package com.beldelin.kl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bridge's Play Billing and Play Games calls, as a game makes them. */
@RunWith(RobolectricTestRunner.class)
public class MyKlProxyGoogleTest {
    private final MyKlProxy proxy = new MyKlProxy();
    private final List<String> answers = new ArrayList<String>();
    private Activity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        proxy.mainActivity = activity;
        // Set directly rather than through game startup, so each test has its own proxy and
        // activity.
        proxy.mainContext = activity;
    }

    private void products(String... ids) {
        proxy.GetProductInfo(new ArrayList<String>(Arrays.asList(ids)), answers::add);
        // Idling the main looper lets the queued billing callbacks run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void productInfoOnlyForOffersTheCatalogueHolds() {
        BillingClient.addProduct("gp_gem", "USD", "$0.99");
        BillingClient.addProduct("gp_chest", "USD", "$4.99");
        BillingClient.addProduct("gp_pass", null, null);
        products("gp_gem", "gp_unknown", "gp_chest");
        // Only known products with a price appear, each as key=value pairs ended by a ] and all
        // joined into one answer; gp_unknown is dropped.
        assertEquals(List.of("currencycode=USD&price=$0.99&sku=gp_gem]currencycode=USD&price=$4.99&sku=gp_chest]"), answers);

        answers.clear();
        // None of these three lookups may answer: an unknown id alone, a batch in which one
        // product has no price, and billing being unavailable.
        products("gp_unknown");
        products("gp_gem", "gp_pass");
        BillingClient.setUnavailable(true);
        try {
            products("gp_gem");
        } finally {
            // Restored in finally so that a failure here does not leave billing off for later
            // tests.
            BillingClient.setUnavailable(false);
        }
        assertEquals(List.of(), answers);
    }

    private void playAll() {
        proxy.unlockAchievements("ach", (code, info) -> answers.add(code + " " + info));
        proxy.incrementAchievements("steps", 2, (code, info) -> answers.add(code + " " + info));
        proxy.submitScore("board", 120, "extra", (code, info) -> answers.add(code + " " + info));
        proxy.showAchievements();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gamesCallsFailBeforeSignInThenSucceedAndOpenThePlayGamesScreens() {
        proxy.connectGoogle(false, (code, info) -> answers.add(code + " " + info));
        playAll();
        // Before sign-in, connectGoogle(false) reports 4 without prompting, and each games call
        // fails with code 4 and the service message; no screen opens.
        assertEquals(Arrays.asList("4 not signed in", "4 4: Sign-in required", "4 4: Sign-in required", "4 4: Sign-in required"), answers);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        answers.clear();
        proxy.connectGoogle(true, (code, info) -> answers.add(code + " " + info));
        // With signIn true the proxy signs in, so the same calls then succeed with code 0.
        shadowOf(Looper.getMainLooper()).idle();
        playAll();
        assertEquals(Arrays.asList("0 signed in", "0 unlocked ach", "0 incremented steps", "0 submitted board"), answers);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // showAchievements has started the achievements screen for a result.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());

        proxy.showLeaderboards("board");
        shadowOf(Looper.getMainLooper()).idle();
        screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", screen.intent.getAction());
        // The leaderboard id reaches the screen's intent as an extra.
        assertEquals("board", screen.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
    }
}
