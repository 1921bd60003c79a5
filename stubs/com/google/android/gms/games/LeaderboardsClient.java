package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play Games Services v2's LeaderboardsClient. */
public class LeaderboardsClient {
    private final PlayGames player;

    LeaderboardsClient(PlayGames player) {
        this.player = player;
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        if (!player.signedIn) return PlayGames.signInRequired();
        // The score and id are dropped here; the real client records the score.
        return Tasks.forResult(new ScoreSubmissionData());
    }

    /** The Play Games screen of one leaderboard, to be started for a result. */
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (!player.signedIn) return PlayGames.signInRequired();
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
    }
}
