/*
 * Checks YijieSplashActivity against the game activity named under the meta-data key
 * Beldelin.cp.activity. When that class exists, the splash shows a white view, starts the class
 * and finishes. When the name does not resolve, it starts nothing, stays open and writes to the
 * Kunlun4yijie log.
 */
package com.beldelin.platform.android.gamecenter.yijie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class YijieSplashActivityTest {
    /**
     * The value goes into the package's meta-data before the activity is built, so the activity
     * can read it during setup. Idling the main looper afterwards runs work the activity posted to
     * the main thread, so the checks see its final state. Both calls in the test share one
     * Application, so the second call overwrites the first value.
     */
    private YijieSplashActivity open(String gameActivity) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("Beldelin.cp.activity", gameActivity);
        YijieSplashActivity activity = Robolectric.buildActivity(YijieSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsTheGameActivityAfterTheSplashOrStaysWithoutOne() {
        YijieSplashActivity activity = open("com.synelix.NativeLoaderActivity");
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(Color.WHITE, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        assertEquals("com.synelix.NativeLoaderActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = open("no.such.Game");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertFalse(ShadowLog.getLogsForTag("Kunlun4yijie").isEmpty());
    }
}
