// Stand-in for NetEase's com.netease.yofun.external.HubAction: the callbacks SplashActivity takes.
package com.netease.yofun.external;

/** What the NetEase SDK tells a registered screen: its splash ended, or the user quit. */
public interface HubAction {
    void onSplash();

    void onQuit(boolean force);
}
