/*
 * Wraps Play Games sign-in, achievement, leaderboard and screen calls so that each asynchronous
 * Task ends in one Callback with an int code and a text. Success always gives 0 and a fixed
 * message. Failures go through fail, which takes the status code from an ApiException.
 * connectGoogle first checks whether the player is signed in. Only when asked to, and only when
 * needed, does it start an interactive sign-in, whose result reaches the same listener. The show
 * methods open the Play Games screens for a result on the given activity.
 */
package com.beldelin.platform.android.google;

import android.app.Activity;
import android.content.Intent;

import com.beldelin.platform.android.BeldelinUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Play Games for the game bridge: sign-in, achievements and leaderboards. Each callback gets 0 on
 * success, else the service's status code (-1 when it gives none) and its message.
 */
public class GoogleSdk {
    private static final String TAG = "beldelin.GoogleSdk";
    /**
     * Request codes with which the screens are started; the activity's onActivityResult sees these
     * values, so they must not clash with its other requests.
     */
    private static final int RC_ACHIEVEMENTS = 9003;
    private static final int RC_LEADERBOARD = 9004;

    public interface Callback {
        void onComplete(int code, String info);
    }

    /** Reports whether the player is signed in; with signIn, a signed-out player is asked to sign in. */
    public static void connectGoogle(Activity activity, final boolean signIn, final Callback callback) {
        final GamesSignInClient client = PlayGames.getGamesSignInClient(activity);
        // Shared by both paths below, so a silent check and an interactive sign-in report alike:
        // 0, SIGN_IN_REQUIRED, or a failure code.
        final OnCompleteListener<AuthenticationResult> answer = new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                if (!task.isSuccessful()) {
                    fail(task, callback);
                } else if (task.getResult().isAuthenticated()) {
                    callback.onComplete(0, "signed in");
                } else {
                    callback.onComplete(CommonStatusCodes.SIGN_IN_REQUIRED, "not signed in");
                }
            }
        };
        client.isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                // A failed check counts as signed out, so with signIn a failed check still leads
                // to an interactive sign-in.
                boolean signedIn = task.isSuccessful() && task.getResult().isAuthenticated();
                if (signIn && !signedIn) {
                    client.signIn().addOnCompleteListener(answer);
                } else {
                    // Without signIn, or when already signed in, the check's own task is reported,
                    // so a failed check still reaches fail with its code.
                    answer.onComplete(task);
                }
            }
        });
    }

    public static void unlockAchievements(Activity activity, String id, Callback callback) {
        // The Immediate calls return a Task that answer waits on, so the callback reports how the
        // service call ended rather than merely that it was sent.
        answer(PlayGames.getAchievementsClient(activity).unlockImmediate(id), "unlocked " + id, callback);
    }

    public static void incrementAchievements(Activity activity, String id, int step, Callback callback) {
        answer(PlayGames.getAchievementsClient(activity).incrementImmediate(id, step), "incremented " + id, callback);
    }

    public static void submitScore(Activity activity, String id, long score, Callback callback) {
        answer(PlayGames.getLeaderboardsClient(activity).submitScoreImmediate(id, score), "submitted " + id, callback);
    }

    public static void showAchievements(Activity activity) {
        show(activity, PlayGames.getAchievementsClient(activity).getAchievementsIntent(), RC_ACHIEVEMENTS);
    }

    public static void showLeaderboards(Activity activity, String id) {
        show(activity, PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(id), RC_LEADERBOARD);
    }

    /**
     * Turns any Task into exactly one callback: 0 with info on success, or fail's code and message
     * otherwise.
     */
    private static <T> void answer(Task<T> task, final String info, final Callback callback) {
        task.addOnCompleteListener(new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> result) {
                if (result.isSuccessful()) {
                    callback.onComplete(0, info);
                } else {
                    fail(result, callback);
                }
            }
        });
    }

    private static void fail(Task<?> task, Callback callback) {
        Exception e = task.getException();
        // Only an ApiException carries a status code; any other exception, or none at all, gives
        // -1. For example, a sign-in-required failure arrives as 4.
        int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
        // A failed task with no exception is treated as canceled, so info is the fixed word
        // canceled there instead of a message.
        callback.onComplete(code, e == null ? "canceled" : e.getMessage());
    }

    /** Starts the Play Games screen the task gives, for a result, as the service requires. */
    private static void show(final Activity activity, Task<Intent> intentTask, final int requestCode) {
        intentTask.addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (task.isSuccessful()) {
                    // Runs only once the intent is ready; if it fails, nothing opens and the
                    // caller hears nothing, as the failure is only logged.
                    activity.startActivityForResult(task.getResult(), requestCode);
                } else {
                    BeldelinUtil.logd(TAG, "no Play Games screen: " + task.getException());
                }
            }
        });
    }
}
