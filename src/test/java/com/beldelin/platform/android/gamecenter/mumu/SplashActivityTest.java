/*
 * Checks how `SplashActivity` ties into `Api`. Once set up, it shows one view in its content.
 * `endSplash` finishes it, `quit(true)` leaves it open and `quit(false)` finishes it. After it is
 * destroyed, `endSplash` no longer reaches it, which the empty log for its tag shows.
 */
package com.beldelin.platform.android.gamecenter.mumu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.netease.yofun.external.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void theEndOfTheSplashFinishesItOnceAndDestroyUnregisters() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());

        Api.getInstance().endSplash();
        assertTrue(activity.isFinishing());
        // Resets the finishing flag, so the check that follows sees `quit(true)` on its own.
        shadowOf(activity).resetIsFinishing();
        Api.getInstance().quit(true);
        assertFalse(activity.isFinishing());

        controller.destroy();
        // Clears the log, so only output after the destroy is counted.
        ShadowLog.clear();
        Api.getInstance().endSplash();
        assertTrue(ShadowLog.getLogsForTag("SplashActivity").isEmpty());
    }

    @Test
    public void aQuitFinishesTheTask() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        Api.getInstance().quit(false);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
