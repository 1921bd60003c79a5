/*
 * Exercises BeldelinProxy as a caller would: init, web-page login, re-login with logout, role
 * reports, purchases, web pages and exit. Results arrive through listener callbacks captured in
 * AtomicReferences. idle and await let posted and asynchronous work finish before each assertion.
 * The proxy is a singleton, so login state carries from step to step within a test.
 */
package com.beldelin.platform.android;

import static com.beldelin.platform.android.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BeldelinProxyTest {
    /**
     * Singleton: every test shares this instance and its login state.
     */
    private final BeldelinProxy proxy = BeldelinProxy.getInstance();

    /**
     * Packs the listener arguments as {code, info, entity} so the test can await and index them.
     */
    private static Beldelin.LoginListener into(final AtomicReference<Object[]> result) {
        return new Beldelin.LoginListener() {
            @Override
            public void onComplete(int code, String info, BeldelinEntity entity) {
                result.set(new Object[]{code, info, entity});
            }
        };
    }

    @Test
    public void initLoginBackAndReLogin() throws Exception {
        // Started before init so the SDK configuration points at the local server on port 18765,
        // as the apiUrl assertion shows.
        server();
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Object[]> init = new AtomicReference<>();
        proxy.init(activity, (code, obj) -> init.set(new Object[]{code, obj}));
        assertEquals(0, init.get()[0]);
        assertEquals("1001", Beldelin.getProductId());
        assertEquals("http://localhost:18765/api", BeldelinConf.getConf().apiUrl().text());

        AtomicReference<Object[]> login = new AtomicReference<>();
        proxy.doLogin(activity, into(login));
        // Lets the login dialog, which is shown through the main looper, actually appear.
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BeldeLinLoginDialog);
        completeLoginPage("proxy-user", "secret");
        Object[] got = await(login);
        assertEquals(0, got[0]);
        BeldelinEntity user = (BeldelinEntity) got[2];
        assertTrue(Beldelin.isLogin());
        assertEquals(user.getUserId(), Beldelin.getUserId());
        assertEquals("proxy-user", Beldelin.getUname());

        AtomicReference<Object> loggedOut = new AtomicReference<>();
        // reLogin must first log the current user out and fire this listener, and only then show a
        // fresh login page.
        proxy.setLogoutListener(loggedOut::set);
        AtomicReference<Object[]> again = new AtomicReference<>();
        proxy.reLogin(activity, into(again));
        idle();
        assertNotNull(loggedOut.get());
        assertFalse(Beldelin.isLogin());
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        page.onBackPressed();
        // Backing out of the page ends the login with -1 and closes the page.
        assertEquals(-1, again.get()[0]);
        assertFalse(page.isShowing());
    }

    @Test
    public void roleReportsPurchaseWebExitAndServerId() throws Exception {
        Activity activity = initialisedActivity();
        proxy.setBeldelinServerId("2");
        assertEquals("2", Beldelin.getServerId());
        // Resets the stored track action before the role reports, whose sent action is checked
        // below.
        BeldelinUtil.savePrefs(activity, "beldelinTrack", "action", "0");

        Bundle role = new Bundle();
        role.putString("submitType", "createRole");
        role.putString("roleId", "r-create");
        proxy.submitRoleInfo(activity, role);
        waitFor(() -> lastReceivedQuietly("r-create") != null);
        assertEquals("createRole", lastReceivedQuietly("r-create"));
        // A submit type other than createRole is reported to the server as enterGame.
        role.putString("submitType", "upgrade");
        role.putString("roleId", "r-enter");
        proxy.submitRoleInfo(activity, role);
        waitFor(() -> lastReceivedQuietly("r-enter") != null);
        assertEquals("enterGame", lastReceivedQuietly("r-enter"));

        AtomicReference<Object[]> paid = new AtomicReference<>();
        AtomicInteger successes = new AtomicInteger();
        proxy.setPurchaseSuccessListener((code, info) -> successes.incrementAndGet());
        proxy.purchase(activity, "ext", 7, 101, "u1", (code, info) -> paid.set(new Object[]{code, info}));
        idle();
        assertTrue(loadInLatestDialog("beldelin://close?retcode=0&retmsg=paid"));
        assertArrayEquals(new Object[]{0, "paid"}, paid.get());
        assertEquals(1, successes.get());
        proxy.purchase(activity, "ext", 7, 101, "u1", (code, info) -> paid.set(new Object[]{code, info}));
        idle();
        loadInLatestDialog("beldelin://close?retcode=3&retmsg=unpaid");
        assertArrayEquals(new Object[]{3, "unpaid"}, paid.get());
        // A non-zero retcode reaches only the per-call listener, so the success count stays at 1.
        assertEquals(1, successes.get());

        proxy.showWeb(activity, "http://localhost:18765/page", null);
        idle();
        // An ordinary http address is not taken over and loads in the page as usual.
        assertFalse(loadInLatestDialog("http://localhost:18765/next"));
        assertTrue(loadInLatestDialog("beldelin://close?retcode=0&retmsg=done"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        AtomicReference<String> exit = new AtomicReference<>();
        proxy.exit(activity, new Beldelin.ExitCallback() {
            @Override
            public void onComplete() {
                exit.set("complete");
            }

            @Override
            public void onNodialog() {
                exit.set("nodialog");
            }
        });
        idle();
        // With no exit dialog configured, exit calls onNodialog instead of onComplete.
        assertEquals("nodialog", exit.get());
    }

    /**
     * Returns the action of the last info.action form matched for this role, or null while none
     * has arrived, so it can be polled with waitFor.
     */
    private static String lastReceivedQuietly(String roleId) {
        java.util.Map<String, String> form = lastReceived("info.action", "action_value", roleId);
        return form == null ? null : form.get("action");
    }
}
