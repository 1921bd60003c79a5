/*
 * Exercises MyKlProxy against a local test server under Robolectric. It covers web login and
 * relogin, role data, payment and web pages, dialogs, account binding and settings. Each test
 * starts from a fresh, initialised proxy with the SDK logged out. Answers from asynchronous
 * callbacks are collected in AtomicReferences and read with await. idle lets the UI thread run,
 * and loadInLatestDialog and click drive the dialog on screen the way a player would.
 */
package com.beldelin.kl;

import static com.beldelin.platform.android.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.beldelin.platform.android.BeldeLinLoginDialog;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MyKlProxyTest {
    private MyKlProxy proxy;
    private Activity activity;
    /**
     * Filled by the proxy's login listener with {code, response}; it is cleared before each login
     * so a stale answer is not read.
     */
    private final AtomicReference<Object[]> login = new AtomicReference<>();

    @Before
    public void startGame() {
        // server() is called first, so the server is in place before init and any login.
        server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        proxy = new MyKlProxy();
        proxy.mainActivity = activity;
        proxy.mainContext = activity;
        proxy.loginlistener = (code, response) -> login.set(new Object[]{code, response});
        AtomicReference<Object[]> init = new AtomicReference<>();
        // init is given an empty string and must answer 0 before any test body runs.
        proxy.init("", (code, obj) -> init.set(new Object[]{code}));
        assertEquals(0, await(init)[0]);
        // Logged out so every test starts signed out, whatever an earlier test left behind.
        Beldelin.logout(activity);
    }

    private JSONObject webLogin(String uname) throws Exception {
        // Cleared first so await returns this login's answer, not an earlier one.
        login.set(null);
        proxy.doLogin();
        idle();
        completeLoginPage(uname, "pw");
        return new JSONObject((String) await(login)[1]);
    }

    /**
     * Wraps a call whose callback takes a code and a message into a blocking call that returns
     * {code, msg}.
     */
    private static Object[] pair(java.util.function.Consumer<MyKlProxy.getEmailCodeBack> call) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        call.accept((code, msg) -> result.set(new Object[]{code, msg}));
        return await(result);
    }

    @Test
    public void loginsGiveJsonOrTheSdkMessage() throws Exception {
        JSONObject user = webLogin("bridge-user");
        assertEquals("bridge-user", user.getString("username"));
        assertTrue(user.getBoolean("isnew"));
        assertEquals(Beldelin.getUserId(), user.getString("userid"));
        // The proxy keeps the login's klsso in login_info_entity.
        assertEquals(user.getString("klsso"), proxy.login_info_entity.getKLSSO());

        AtomicReference<String> logout = new AtomicReference<>();
        proxy.setLogoutListener(logout::set);
        login.set(null);
        proxy.reLogin();
        idle();
        // reLogin first tells the logout listener relogin, then opens the login dialog.
        assertEquals("relogin", logout.get());
        ShadowDialog.getLatestDialog().onBackPressed();
        // Backing out of that dialog answers -1 and cancel, and clears the stored login entity.
        assertArrayEquals(new Object[]{-1, "cancel"}, login.get());
        assertNull(proxy.login_info_entity);

        login.set(null);
        proxy.autologin("beldelin");
        // Auto-login with the saved beldelin account succeeds, now with isnew false.
        assertFalse(new JSONObject((String) await(login)[1]).getBoolean("isnew"));
        login.set(null);
        proxy.autologin("google");
        assertEquals(-1, await(login)[0]);
        // With no saved google login, auto-login fails with -1 and a message naming the login
        // type.
        assertEquals("no saved login for google", login.get()[1]);

        login.set(null);
        proxy.setInheritByPwd("nope", "game");
        // A wrong inherit password reaches the login listener as its message.
        assertEquals("wrong inherit password", await(login)[1]);
    }

    @Test
    public void submitDataFollowsItsRoleRules() throws Exception {
        proxy.setBeldelinServerId("1");
        assertEquals("1", Beldelin.getServerId());
        // roleType 1 marks a new role. roleCTime is kept as a long, roleLevel becomes a string,
        // and the second argument replaces the gameName in the JSON.
        proxy.SubmitData("{\"roleType\":\"1\",\"roleCTime\":1700000000,\"roleLevel\":5,\"gameName\":\"x\"}", "hero");
        Bundle data = proxy.roleinfo_data;
        assertTrue(data.getBoolean("roleIsNewCreate"));
        assertEquals(1700000000L, data.getLong("roleCTime"));
        assertEquals("5", data.getString("roleLevel"));
        assertEquals("hero", data.getString("gameName"));
        // roleType 2 leaves roleIsNewCreate out, while 3 and any other value, such as the string
        // 7, set it to false.
        proxy.SubmitData("{\"roleType\":2}", "hero");
        assertFalse(proxy.roleinfo_data.containsKey("roleIsNewCreate"));
        proxy.SubmitData("{\"roleType\":3}", "hero");
        assertFalse(proxy.roleinfo_data.getBoolean("roleIsNewCreate", true));
        proxy.SubmitData("{\"roleType\":\"7\"}", "hero");
        assertFalse(proxy.roleinfo_data.getBoolean("roleIsNewCreate", true));
        Bundle kept = proxy.roleinfo_data;
        // A roleCTime that is not a number, or text that is not JSON, is ignored, and the previous
        // role data object stays in place.
        proxy.SubmitData("{\"roleCTime\":\"soon\"}", "hero");
        proxy.SubmitData("not json", "hero");
        assertSame(kept, proxy.roleinfo_data);

        BeldelinUtil.savePrefs(activity, "beldelinTrack", "action", "0");
        // Two calls from the game's thread before the UI thread runs: each role is submitted.
        Thread game = new Thread(() -> {
            proxy.SubmitData("{\"roleId\":\"first-role\"}", "hero");
            proxy.SubmitData("{\"roleId\":\"second-role\"}", "hero");
        });
        game.start();
        game.join();
        // Both role ids must reach the server, so the second call from the game thread did not
        // replace the first.
        waitFor(() -> lastReceived("info.action", "action_value", "first-role") != null
                && lastReceived("info.action", "action_value", "second-role") != null);
        Bundle role = new Bundle();
        role.putString(MyKlProxy.SUBMIT_TYPE, MyKlProxy.CREATE_ROLE);
        role.putString("roleId", "bridge-role");
        proxy.submitRoleInfo(activity, role);
        waitFor(() -> lastReceived("info.action", "action_value", "bridge-role") != null);
        // submitRoleInfo with CREATE_ROLE is reported to the server with the action createRole.
        assertEquals("createRole", lastReceived("info.action", "action_value", "bridge-role").get("action"));
    }

    @Test
    public void payWebUserCenterExitAndPrivacy() throws Exception {
        List<String> results = new ArrayList<>();
        proxy.setPurchaseSuccessListener((code, msg) -> results.add("success " + code));
        proxy.purchase(activity, "ext", "i", "i2", 7, 101, "u", (code, msg) -> results.add("purchase " + code));
        idle();
        // Both the purchase callback and the global success listener get the close page's retcode
        // 0.
        loadInLatestDialog("beldelin://close?retcode=0&retmsg=paid");
        proxy.dopayother3(1, "product=9", (code, msg) -> results.add("other " + code + " " + msg));
        idle();
        // dopayother3 passes the close page's retcode and retmsg back unchanged.
        loadInLatestDialog("beldelin://close?retcode=2&retmsg=cancelled");
        assertEquals(List.of("purchase 0", "success 0", "other 2 cancelled"), results);

        proxy.ShowWeb("http://localhost:18765/news");
        idle();
        // ShowWeb opens the page in a BeldeLinLoginDialog, which closes when the close URL is
        // loaded.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BeldeLinLoginDialog);
        loadInLatestDialog("beldelin://close?retcode=0&retmsg=x");

        proxy.ShowUserCenter();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // While signed out, the user centre shows a page where login can be completed, and doing
        // so answers the login listener with 0; afterwards it still opens a dialog.
        completeLoginPage("center-user", "pw");
        assertEquals(0, await(login)[0]);
        proxy.ShowUserCenter();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        List<String> exits = new ArrayList<>();
        MyKlProxy.ExitCallback exitCallback = new MyKlProxy.ExitCallback() {
            @Override
            public void onComplete() {
                exits.add("exit");
            }

            @Override
            public void onCancel() {
                exits.add("cancel");
            }
        };
        proxy.exit("Quit?", "Stay", "Leave", exitCallback);
        idle();
        // The negative text answers onCancel and the positive text answers onComplete.
        click(ShadowDialog.getLatestDialog(), "Stay");
        proxy.exit("Quit?", "Stay", "Leave", exitCallback);
        idle();
        click(ShadowDialog.getLatestDialog(), "Leave");
        assertEquals(List.of("cancel", "exit"), exits);

        List<Integer> privacy = new ArrayList<>();
        proxy.ShowEuPrivacy("Privacy", "We keep data", "Accept", "Details", "http://localhost:18765/privacy", privacy::add);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Details opens the privacy page in a new dialog and leaves the privacy dialog open.
        click(dialog, "Details");
        assertTrue(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof BeldeLinLoginDialog);
        // Accept reports 0; on a second dialog, Back closes it and reports 1.
        click(dialog, "Accept");
        proxy.ShowEuPrivacy("Privacy", "We keep data", "Accept", "Details", "http://localhost:18765/privacy", privacy::add);
        idle();
        dialog = ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertEquals(List.of(0, 1), privacy);
    }

    @Test
    public void accountCallsAndSettings() throws Exception {
        webLogin("account-user");
        BeldelinUtil.savePrefs(activity, "beldelinTrack", "action", "0");
        proxy.setBeldelinServerId("2");
        proxy.SubmitData("{\"roleType\":1,\"roleId\":\"r2\"}", "g");
        Bundle role = new Bundle();
        role.putString(MyKlProxy.SUBMIT_TYPE, MyKlProxy.CREATE_ROLE);
        role.putString("roleId", "r2c");
        proxy.submitRoleInfo(activity, role);
        // Waits until the server has the created role, so that the server list below includes it.
        waitFor(() -> lastReceived("info.action", "action_value", "r2c") != null);

        AtomicReference<String> servers = new AtomicReference<>();
        proxy.GetServerList((code, response) -> servers.set(response));
        JSONArray list = new JSONArray(await(servers));
        assertEquals("S1", list.getJSONObject(0).getString("ServerName"));
        // Only the second server, the one the role was submitted under, carries roleinfo, as a
        // JSON string holding an array of roles.
        assertFalse(list.getJSONObject(0).has("roleinfo"));
        assertEquals("r2c", new JSONArray(list.getJSONObject(1).getString("roleinfo")).getJSONObject(0).getString("roleId"));

        AtomicReference<Object> picture = new AtomicReference<>();
        proxy.getUserCode(picture::set);
        assertNotNull(await(picture));
        AtomicReference<String> pwd = new AtomicReference<>();
        proxy.getInheritPwd("game", pwd::set);
        // The inherit password comes back eight characters long.
        assertEquals(8, await(pwd).length());

        assertTrue(proxy.isBindingPhoneForGame());
        // Requesting a code succeeds, a wrong code fails with wrong code, and the code the server
        // sent binds the phone, after which binding is no longer asked for.
        assertEquals(0, pair(cb -> proxy.getBindMobileCode("777", cb::onComplete))[0]);
        assertEquals("wrong code", pair(cb -> proxy.bindMobilephone("777", "0", cb::onComplete))[1]);
        assertEquals(0, pair(cb -> proxy.bindMobilephone("777", server().sentCode("777"), cb::onComplete))[0]);
        assertFalse(proxy.isBindingPhoneForGame());
        assertTrue(proxy.isBindEmailForGame());
        // Email binding follows the same rule: request a code, then bind with the code the server
        // sent.
        assertEquals(0, pair(cb -> proxy.getEmailCode("m@x.y", cb))[0]);
        assertEquals(0, pair(cb -> proxy.bindEmailCode("m@x.y", server().sentCode("m@x.y"), cb::onComplete))[0]);
        assertFalse(proxy.isBindEmailForGame());
        assertEquals(0, proxy.getIndulgeTime());

        AtomicReference<Object[]> deleted = new AtomicReference<>();
        proxy.DelAccount((code, msg) -> deleted.set(new Object[]{code}));
        idle();
        // DelAccount asks for confirmation first, and the callback runs only after Delete is
        // clicked.
        click(ShadowDialog.getLatestDialog(), "Delete");
        assertEquals(0, await(deleted)[0]);
        proxy.facebookLogout();
        // facebookLogout leaves the Beldelin login in place.
        assertTrue(Beldelin.isLogin());

        assertEquals(BeldelinUtil.getDeviceUuid(activity), proxy.GetOpenUDID());
        proxy.setCompany("acme");
        proxy.setLang("ja");
        proxy.setLocation("jp");
        assertEquals("ja", proxy.getLang());
        assertEquals("jp", proxy.getLocation());
        // The system language and location follow the device locale, en and US here, whatever
        // setLang and setLocation hold.
        assertEquals("en", proxy.getSystemLang());
        assertEquals("US", proxy.getSystemLocation());
        proxy.showMessage(activity, "hello");
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // Cleared so that later tests start without the ja and jp settings.
        proxy.setLang("");
        proxy.setLocation("");
    }
}
