/*
 * Drives MessagingService by building it with a com.google.firebase.MESSAGING_EVENT intent whose
 * extras form the message, after BeldelinProxy has been initialised. A version 2 message is saved
 * under its batch_id in the push_data preferences and sent as push.report. While the process is in
 * the foreground it goes to the game's listener; otherwise it becomes a notification with the body
 * as text. Other messages become notifications unless setIsReceiverMsg(false) is in force, and
 * onNewToken replaces the devicetoken in the BeldelinUser preferences. tearDown clears the
 * listener held by BeldelinNoticeUtil so a later test does not receive messages through it.
 */
package com.beldelin.platform.android.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.beldelin.kl.MyKlProxy;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinNoticeUtil;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private Activity activity;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // The server from SdkTestSupport is readied before init. The main looper is idled so that
        // work init posted to it has run before any test; initAndNewTokensAreStored relies on init
        // having already saved a device token.
        SdkTestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeldelinProxy.getInstance().init(activity, new Beldelin.initCallback() {
            @Override
            public void onComplete(int resultCode, Object obj) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        BeldelinNoticeUtil.setOnMessageRecived(null);
    }

    /**
     * Extras come as key, value pairs, so deliver("title", "Hi") puts title=Hi; an odd count would
     * read past the array and throw ArrayIndexOutOfBoundsException. Each call builds a fresh
     * service and runs create and one onStartCommand with start id 1, which hands it the intent.
     */
    private void deliver(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Makes this process the only running one, with foreground or cached importance. The first
     * test shows that foreground importance delivers a version 2 message to the game and cached
     * importance posts a notification instead.
     */
    private void foreground(boolean front) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        info.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /**
     * The report may reach the server after deliver returns, so this polls until a push.report
     * form carrying that batchId is recorded. It then returns the latest such form.
     */
    private static Map<String, String> awaitReport(String batchId) {
        SdkTestSupport.waitFor(() -> SdkTestSupport.lastReceived("push.report", "batchId", batchId) != null);
        return SdkTestSupport.lastReceived("push.report", "batchId", batchId);
    }

    @Test
    public void version2IsSavedReportedAndGivenToTheGameInFrontElseNotified() throws Exception {
        final List<String> got = new ArrayList<String>();
        MyKlProxy game = new MyKlProxy();
        game.mainActivity = activity;
        game.setOnMessageRecived((title, msg, msgId) -> got.add(title + "|" + msg + "|" + msgId));
        foreground(true);
        // Worked example: the game's listener receives batch_id, ext and app_event, so b1, x and
        // open join to b1|x|open. Title and body are not passed to it, and no notification is
        // posted.
        deliver("from", "fcm", "version", "2", "batch_id", "b1", "title", "Hi", "body", "Gift", "ext", "x", "app_event", "open");
        assertEquals(Arrays.asList("b1|x|open"), got);
        assertEquals(0, notifications.size());
        // The saved entry is a text form of the whole message, which contains batch_id=b1.
        assertTrue(activity.getSharedPreferences("push_data", 0).getString("b1", "").contains("batch_id=b1"));
        Map<String, String> report = awaitReport("b1");
        // A delivered message reports status 1, next to the 2 for opened and 3 for closed below,
        // and its pid must come out as 1001.
        assertEquals("1", report.get("status"));
        assertEquals("1001", report.get("pid"));

        foreground(false);
        // In the background the listener is skipped, so got keeps its single entry and the body
        // Gift becomes the notification text. The message is still reported.
        deliver("version", "2", "batch_id", "b2", "title", "Hi", "body", "Gift");
        assertEquals(1, got.size());
        assertEquals("Gift", shadowOf(notifications.getAllNotifications().get(0)).getContentText());
        awaitReport("b2");

        // The game reports what the player did with a message: opened 2, closed 3.
        game.pushMsg_open("b3");
        game.pushMsg_close("b4");
        assertEquals("2", awaitReport("b3").get("status"));
        assertEquals("3", awaitReport("b4").get("status"));
    }

    @Test
    public void otherMessagesAreNotifiedUnlessSwitchedOff() {
        // Without a version this is not a version 2 message, so it is notified with its text as
        // the content.
        deliver("text", "Sale", "href", "http://localhost/sale", "title", "Shop");
        // The switch is set through a static method, so it is turned back on in finally to keep
        // later tests from seeing it off. Only the first message therefore produces a
        // notification.
        MessagingService.setIsReceiverMsg(false);
        try {
            deliver("text", "Sale again", "title", "Shop");
        } finally {
            MessagingService.setIsReceiverMsg(true);
        }
        assertEquals(1, notifications.size());
        assertEquals("Sale", shadowOf(notifications.getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void initAndNewTokensAreStored() {
        // init has already saved a non-empty devicetoken; onNewToken on a freshly created service
        // replaces it with the new value.
        assertFalse(activity.getSharedPreferences("BeldelinUser", 0).getString("devicetoken", "").isEmpty());
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("new-token");
        assertEquals("new-token", activity.getSharedPreferences("BeldelinUser", 0).getString("devicetoken", ""));
    }
}
