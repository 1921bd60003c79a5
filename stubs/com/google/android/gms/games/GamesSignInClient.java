package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play Games Services v2's GamesSignInClient: signIn signs the player in at once. */
public class GamesSignInClient {
    private final PlayGames player;

    GamesSignInClient(PlayGames player) {
        this.player = player;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(player.signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        // Never fails here, unlike the real sign-in.
        player.signedIn = true;
        return isAuthenticated();
    }
}
