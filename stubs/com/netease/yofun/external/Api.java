// Stand-in for NetEase's com.netease.yofun.external.Api: the members SplashActivity calls, plus
// two plain methods that play the SDK's part of ending its splash and quitting.
package com.netease.yofun.external;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the registered actions and tells them when the SDK's splash ends or the user quits. */
public class Api {
    private static final Api instance = new Api();
    private final List<HubAction> actions = new CopyOnWriteArrayList<HubAction>();

    public static Api getInstance() {
        return instance;
    }

    public void register(HubAction action) {
        actions.add(action);
    }

    public void unregister(HubAction action) {
        actions.remove(action);
    }

    /** The real SDK shows its splash over activity; here the splash ends when endSplash is called. */
    public void splashCreate(Activity activity) {
    }

    /** Plays the SDK's part: its splash has ended. */
    public void endSplash() {
        for (HubAction action : actions) {
            action.onSplash();
        }
    }

    /** Plays the SDK's part: the user quit the game. */
    public void quit(boolean force) {
        for (HubAction action : actions) {
            action.onQuit(force);
        }
    }
}
