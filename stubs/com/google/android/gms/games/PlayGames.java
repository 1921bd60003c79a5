package com.google.android.gms.games;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Play Games Services v2's PlayGames, the members GoogleSdk calls. The player is signed
 * out until GamesSignInClient.signIn; before that every call fails with SIGN_IN_REQUIRED, as the
 * service's do. The player's state (sign-in, unlocked achievements) is kept in memory for the
 * running application: a new Application, as a new process has, starts signed out.
 */
public final class PlayGames {
    private static Application app;
    private static PlayGames player;

    volatile boolean signedIn;
    /**
     * Held only in memory, so unlocks are lost with the process; the service keeps them on the
     * player's account.
     */
    final Set<String> unlocked = Collections.synchronizedSet(new HashSet<String>());

    private PlayGames() {
    }

    private static synchronized PlayGames player(Activity activity) {
        if (player == null || app != activity.getApplication()) {
            app = activity.getApplication();
            player = new PlayGames();
        }
        return player;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(player(activity));
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(player(activity));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient(player(activity));
    }

    /** The failed task the service gives before sign-in. */
    static <T> Task<T> signInRequired() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign-in required")));
    }
}
