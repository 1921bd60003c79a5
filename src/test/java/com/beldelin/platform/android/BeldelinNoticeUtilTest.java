/*
 * Checks that a notification with an href opens that address in a viewer, and that one with an
 * empty href opens the app's launcher activity. Both are posted through the shadow
 * NotificationManager and read back in posting order.
 */
package com.beldelin.platform.android;

import static com.beldelin.platform.android.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeldelinNoticeUtilTest {

    @Test
    public void notificationsOpenTheHrefOrTheApp() {
        Activity activity = initialisedActivity();
        ComponentName launcher = new ComponentName(activity, Activity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity with MAIN/LAUNCHER must be registered, otherwise the app's launch
        // intent has nothing to resolve to for the second notification.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, main);

        BeldelinNoticeUtil.showNotification(activity, "text", "https://example.org/news", "title", new Bundle());
        // An empty href selects the fallback that opens the app.
        BeldelinNoticeUtil.showNotification(activity, "app", "", "title", new Bundle());
        List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, posted.size());
        // The pending intent is unwrapped to the Intent it was built from, so its action and data
        // can be compared.
        Intent web = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/news", web.getDataString());
        Intent app = shadowOf(posted.get(1).contentIntent).getSavedIntent();
        assertEquals(launcher, app.getComponent());
    }
}
