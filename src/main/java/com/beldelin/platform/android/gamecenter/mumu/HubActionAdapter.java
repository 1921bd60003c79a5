/*
 * Supplies a do-nothing HubAction, so a subclass overrides only the splash or quit callbacks it
 * actually handles.
 */
package com.beldelin.platform.android.gamecenter.mumu;

import com.netease.yofun.external.HubAction;

/** A HubAction that ignores every callback; subclasses override the ones they need. */
public class HubActionAdapter implements HubAction {
    @Override
    public void onSplash() {
    }

    @Override
    public void onQuit(boolean force) {
    }
}
