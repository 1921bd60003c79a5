package com.beldelin.platform.android.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleSdkTest {
    private final List<String> answers = new ArrayList<String>();
    private final GoogleSdk.Callback callback = new GoogleSdk.Callback() {
        @Override
        public void onComplete(int code, String info) {
            answers.add(code + " " + info);
        }
    };

    private void playAll(Activity activity) {
        GoogleSdk.unlockAchievements(activity, "ach", callback);
        GoogleSdk.incrementAchievements(activity, "steps", 2, callback);
        GoogleSdk.submitScore(activity, "board", 120, callback);
        GoogleSdk.showAchievements(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callsFailBeforeSignInThenSucceedAndOpenThePlayGamesScreens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleSdk.connectGoogle(activity, false, callback);
        playAll(activity);
        assertEquals(Arrays.asList("4 not signed in", "4 4: Sign-in required", "4 4: Sign-in required", "4 4: Sign-in required"), answers);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        answers.clear();
        GoogleSdk.connectGoogle(activity, true, callback);
        shadowOf(Looper.getMainLooper()).idle();
        playAll(activity);
        assertEquals(Arrays.asList("0 signed in", "0 unlocked ach", "0 incremented steps", "0 submitted board"), answers);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());

        GoogleSdk.showLeaderboards(activity, "board");
        shadowOf(Looper.getMainLooper()).idle();
        screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", screen.intent.getAction());
        assertEquals("board", screen.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
    }
}
