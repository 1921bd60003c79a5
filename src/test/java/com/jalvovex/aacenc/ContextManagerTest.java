/*
 * Checks ContextManager's stored context. A second context that is not an Activity leaves the
 * first one in place, while an Activity replaces it. After that, getString and getResources go
 * through whichever context is stored: app_name resolves through the application, and the
 * resources become the activity's own.
 */
package com.jalvovex.aacenc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContextManagerTest {
    @Test
    public void firstContextStaysUntilAnActivityReplacesIt() {
        Application app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        ContextManager.setContext(new ContextWrapper(app));
        assertSame(app, ContextManager.getContext());
        assertEquals("Koram Game", ContextManager.getString(com.beldelin.kl.R.string.app_name));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextManager.setContext(activity);
        assertSame(activity, ContextManager.getContext());
        assertSame(activity.getResources(), ContextManager.getResources());
    }
}
