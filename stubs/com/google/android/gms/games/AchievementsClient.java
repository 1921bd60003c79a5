package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games Services v2's AchievementsClient. Its achievements have no step targets:
 * one is unlocked by unlockImmediate, and incrementImmediate answers whether it is unlocked.
 */
public class AchievementsClient {
    private final PlayGames player;

    AchievementsClient(PlayGames player) {
        this.player = player;
    }

    public Task<Void> unlockImmediate(String id) {
        if (!player.signedIn) return PlayGames.signInRequired();
        player.unlocked.add(id);
        return Tasks.forResult(null);
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        if (!player.signedIn) return PlayGames.signInRequired();
        // numSteps is ignored here; the real client adds the steps and can unlock the achievement,
        // which this stub never does.
        return Tasks.forResult(player.unlocked.contains(id));
    }

    /** The Play Games achievements screen, to be started for a result. */
    public Task<Intent> getAchievementsIntent() {
        if (!player.signedIn) return PlayGames.signInRequired();
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
