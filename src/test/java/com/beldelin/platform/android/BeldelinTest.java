/*
 * Exercises Beldelin's static API against the local server: saved and third-party logins, inherit
 * passwords, account deletion, server lists, user codes, phone and email binding, locale settings,
 * device id and raw requests. The helpers wrap each callback in an AtomicReference and block on
 * await. The steps depend on one another, because each login or binding changes the state that the
 * next call reads.
 */
package com.beldelin.platform.android;

import static com.beldelin.platform.android.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;

import com.beldelin.platform.widget.BeldelinDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BeldelinTest {

    /**
     * Attempts an autoPlay login with the saved credentials for authName and returns {code, info,
     * entity}.
     */
    private static Object[] login(Activity activity, String authName) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        Beldelin.autoPlay(activity, authName, (code, info, entity) -> result.set(new Object[]{code, info, entity}));
        return await(result);
    }

    /**
     * Runs an action that takes a DialogListener and returns its {code, msg} once the listener
     * fires.
     */
    private static Object[] call(java.util.function.Consumer<Beldelin.DialogListener> act) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        act.accept((code, msg) -> result.set(new Object[]{code, msg}));
        return await(result);
    }

    /**
     * Logs in by filling in the web login page, which also stores a saved login for later autoPlay
     * calls.
     */
    private static BeldelinEntity webLogin(Activity activity, String uname) throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        BeldelinProxy.getInstance().doLogin(activity, (code, info, entity) -> result.set(new Object[]{code, info, entity}));
        idle();
        completeLoginPage(uname, "pw");
        return (BeldelinEntity) await(result)[2];
    }

    @Test
    public void savedLoginsInheritAndAccountDeletion() throws Exception {
        Activity activity = initialisedActivity();
        Beldelin.logout(activity);
        // After logout there is no saved google login, so autoPlay fails with -1.
        assertEquals(-1, login(activity, "google")[0]);
        BeldelinEntity user = webLogin(activity, "saved-user");
        Beldelin.logout(activity);
        // The web login saved a beldelin credential, so autoPlay restores the same user.
        Object[] again = login(activity, "beldelin");
        assertEquals(0, again[0]);
        assertEquals(user.getUserId(), Beldelin.getUserId());

        AtomicReference<Object[]> pwd = new AtomicReference<>();
        Beldelin.getInheritPwd(activity, "game", (code, msg, data) -> pwd.set(new Object[]{code, data}));
        String inherit = ((BeldelinDataEntity) await(pwd)[1]).getData();
        Beldelin.logout(activity);
        AtomicReference<Object[]> inherited = new AtomicReference<>();
        Beldelin.setInheritByPwd(activity, "game", "wrong", (code, info, entity) -> inherited.set(new Object[]{code}));
        // A wrong inherit password is refused. The reference is cleared before the next call so
        // await does not return the old result.
        assertNotEquals(0, await(inherited)[0]);
        inherited.set(null);
        Beldelin.setInheritByPwd(activity, "game", inherit, (code, info, entity) -> inherited.set(new Object[]{code}));
        assertEquals(0, await(inherited)[0]);
        assertEquals(user.getUserId(), Beldelin.getUserId());

        AtomicReference<Object[]> destroyed = new AtomicReference<>();
        Beldelin.destoryAccount(activity, (code, msg) -> destroyed.set(new Object[]{code, msg}));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof BeldelinDialog);
        // Deletion waits for confirmation in a BeldelinDialog and goes ahead only after Delete is
        // clicked.
        click(ask, "Delete");
        assertEquals(0, await(destroyed)[0]);
        BeldelinEntity marked = (BeldelinEntity) login(activity, "beldelin")[2];
        // A deleted account can still log in, but it comes back with status 8 and a non-empty
        // notice.
        assertEquals(8, marked.getUserStatus());
        assertFalse(marked.getNotice().isEmpty());

        AtomicReference<Object[]> facebook = new AtomicReference<>();
        Beldelin.thirdPartyLogin(activity, "{\"id\":\"fb1\"}", "facebook", false, (code, info, entity) -> facebook.set(new Object[]{code}));
        assertEquals(0, await(facebook)[0]);
        Beldelin.facebookLogout(activity);
        assertFalse(Beldelin.isLogin());
        // facebookLogout also drops the saved facebook login, so autoPlay cannot restore it.
        assertEquals(-1, login(activity, "facebook")[0]);
    }

    @Test
    public void serverListCodesAndBindings() throws Exception {
        Activity activity = initialisedActivity();
        webLogin(activity, "bind-user");
        Beldelin.setCompany("acme");
        BeldelinUtil.savePrefs(activity, "beldelinTrack", "action", "0");
        // The server id set here is the one the server.list request is later matched on.
        BeldelinProxy.getInstance().setBeldelinServerId("1");
        android.os.Bundle role = new android.os.Bundle();
        role.putString("submitType", "createRole");
        role.putString("roleId", "hero");
        BeldelinProxy.getInstance().submitRoleInfo(activity, role);
        waitFor(() -> lastReceived("info.action", "action_value", "hero") != null);

        AtomicReference<Object[]> servers = new AtomicReference<>();
        Beldelin.getServerList(activity, (code, raw, list, msg) -> servers.set(new Object[]{code, list}), true);
        @SuppressWarnings("unchecked")
        ArrayList<BeldelinServerListEntity> list = (ArrayList<BeldelinServerListEntity>) await(servers)[1];
        // Two servers come back: the first carries the hero role reported above, and the second
        // has no role info.
        assertEquals(2, list.size());
        assertEquals("hero", list.get(0).getRoleInfo().getJSONObject(0).getString("roleId"));
        assertNull(list.get(1).getRoleInfo());
        // The company set earlier travels with the server.list request.
        assertEquals("acme", lastReceived("server.list", "role", "1").get("company"));

        AtomicReference<Bitmap> code = new AtomicReference<>();
        Beldelin.getUserCode(activity, (ret, msg, bitmap) -> code.set(bitmap));
        assertEquals(128, await(code).getWidth());

        assertFalse(BeldelinUtil.isBindingPhoneForGame());
        assertEquals(0, call(l -> Beldelin.getMobileCode(activity, "555", l))[0]);
        // A wrong code fails and leaves the phone unbound.
        assertNotEquals(0, call(l -> Beldelin.bindMobilephone("555", "bad", l))[0]);
        assertFalse(BeldelinUtil.isBindingPhoneForGame());
        // sentCode returns the code the server issued to that number, so this bind succeeds.
        assertEquals(0, call(l -> Beldelin.bindMobilephone("555", server().sentCode("555"), l))[0]);
        assertTrue(BeldelinUtil.isBindingPhoneForGame());
        assertEquals(0, call(l -> Beldelin.getEmailCode("a@b.c", l))[0]);
        assertNotEquals(0, call(l -> Beldelin.bindEmail("a@b.c", "bad", l))[0]);
        assertEquals(0, call(l -> Beldelin.bindEmail("a@b.c", server().sentCode("a@b.c"), l))[0]);
        assertTrue(BeldelinUtil.isBindingEmailForGame());
        assertEquals(0, Beldelin.getIndulgeTime());

        Beldelin.showUserCenter(activity, (c, m) -> { });
        assertTrue(ShadowDialog.getLatestDialog() instanceof BeldeLinLoginDialog);
    }

    @Test
    public void settingsDeviceAndRequests() throws Exception {
        // The qualifier is set before the activity is built, so the system language and location
        // read back as fr and FR.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        Activity activity = initialisedActivity();
        assertEquals("fr", Beldelin.getSystemLang(activity));
        assertEquals("FR", Beldelin.getSystemLocation(activity));
        Beldelin.setLang("en");
        Beldelin.setLocation("tw");
        assertEquals("en", Beldelin.getLang());
        assertEquals("tw", Beldelin.getLocation());
        String udid = Beldelin.getOpenUDID(activity);
        // 36 characters is the length of the hyphenated textual form of a UUID.
        assertEquals(36, udid.length());
        assertEquals(udid, BeldelinUtil.getDeviceUuid(activity));
        assertEquals("http://localhost:18765/pay/myapp/getbalance.php", Beldelin.getPayInterfaceUrl("myapp/getbalance.php"));

        int closedPort;
        // Binding to port 0 and then closing leaves a port with no listener, so a request to it
        // fails with an IOException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("ok", request("http://localhost:18765/api?act=info.report"));
        // A 404 reaches onFileNotFoundException rather than onComplete.
        assertEquals("FileNotFoundException", request("http://localhost:18765/missing.php"));
        assertEquals("MalformedURLException", request("no-scheme"));
        assertEquals("IOException", request("http://localhost:" + closedPort + "/"));
    }

    /** What asyncRequest answered: the retmsg of the body, or the name of the exception. */
    private static String request(String url) {
        AtomicReference<String> outcome = new AtomicReference<>();
        Beldelin.asyncRequest(url, null, "GET", new Beldelin.RequestListener() {
            @Override
            public void onComplete(String response) {
                try {
                    // A body that is not JSON is recorded with its text, so a failing assertion
                    // shows what came back.
                    outcome.set(new JSONObject(response).getString("retmsg"));
                } catch (Exception e) {
                    outcome.set("not json: " + response);
                }
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e) {
                outcome.set("FileNotFoundException");
            }

            @Override
            public void onIOException(IOException e) {
                outcome.set("IOException");
            }

            @Override
            public void onMalformedURLException(MalformedURLException e) {
                outcome.set("MalformedURLException");
            }
        });
        return await(outcome);
    }
}
