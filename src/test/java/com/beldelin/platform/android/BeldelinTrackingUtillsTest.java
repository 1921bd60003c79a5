/*
 * Checks the tracking helper end to end against the shared test server. `init` fetches the
 * tracking switch, keeps `action` and `purchaseTimeLimit` in the "beldelinTrack" prefs and puts
 * `action` into `BeldelinConf`. `getInstance` looks up the IP, pings and reports the ping.
 * `reportAction` sends nothing while the stored `action` is "1", and its four-argument form sends
 * `action_value` and `user_name` encrypted. `reportError` cuts the error title to 50 characters.
 * Stored prefs and SDK setup are shared with other tests, so the first test restores the setup it
 * changes.
 */
package com.beldelin.platform.android;

import static com.beldelin.platform.android.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class BeldelinTrackingUtillsTest {

    /**
     * Undoes the encryption of a reported field: the PKCS#8 private key is read as Base64 text
     * from the test resource, and the Base64 value is RSA-decrypted with PKCS#1 padding and read
     * back as UTF-8. The resource must be on the test classpath, or `in` is null and reading
     * fails.
     */
    private static String decrypt(String base64) throws Exception {
        String key;
        try (InputStream in = BeldelinTrackingUtillsTest.class.getResourceAsStream("/tracking_private_key.b64")) {
            key = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP))));
        return new String(cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    @Test
    public void initStoresTheSwitchAndFallsBackWithoutIt() {
        server().setTracking(3, 10);
        Activity activity = initialisedActivity();
        // The wait is on `purchaseTimeLimit`, and `action` is then checked as stored along with
        // it.
        waitFor(() -> "10".equals(BeldelinUtil.readPrefs(activity, "beldelinTrack", "purchaseTimeLimit")));
        assertEquals("3", BeldelinUtil.readPrefs(activity, "beldelinTrack", "action"));
        assertEquals("3", BeldelinConf.getParam("action"));
        assertEquals("localhost", BeldelinConf.getParam("url"));

        server().setTracking(0, 7);
        Beldelin.setup(activity, "", false);
        // Empties the stored limit before the second `init`, so the stored value can only become
        // "7" through this call's fetch.
        BeldelinUtil.savePrefs(activity, "beldelinTrack", "purchaseTimeLimit", "");
        BeldelinTrackingUtills.init(activity);
        waitFor(() -> "7".equals(BeldelinUtil.readPrefs(activity, "beldelinTrack", "purchaseTimeLimit")));
        assertEquals("0", BeldelinUtil.readPrefs(activity, "beldelinTrack", "action"));
        // Puts back the setup that other tests expect; the "1001" given here is the `product_id`
        // that later reports must carry.
        Beldelin.setup(activity, "1001", true);
    }

    @Test
    public void reportsActionsErrorsAndThePing() throws Exception {
        Activity activity = initialisedActivity();
        // A new instance: an earlier test's ping report may have been dropped with its looper.
        java.lang.reflect.Field instance = BeldelinTrackingUtills.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static singleton makes the next `getInstance` build a new instance, which
        // runs the IP lookup and ping again.
        instance.set(null, null);
        BeldelinTrackingUtills tracking = BeldelinTrackingUtills.getInstance(activity);
        // getInstance looks the IP up, pings the API host and reports the ping.
        waitFor(() -> lastReceived("info.action", "action", "ping") != null);
        assertFalse(server().received("info.ipsearch").isEmpty());
        // The ping's value must be digits and dots only, such as "12.5".
        assertTrue(lastReceived("info.action", "action", "ping").get("action_value").matches("[0-9.]+"));

        // With `action` stored as "1", the "muted" report must not go out. Its absence is only
        // checked after "plain", sent later, has arrived.
        BeldelinUtil.savePrefs(activity, "beldelinTrack", "action", "1");
        tracking.reportAction("muted", "v", "");
        BeldelinUtil.savePrefs(activity, "beldelinTrack", "action", "0");
        tracking.reportAction("plain", "level-9", "5");
        waitFor(() -> lastReceived("info.action", "action", "plain") != null);
        assertNull(lastReceived("info.action", "action", "muted"));
        Map<String, String> plain = lastReceived("info.action", "action", "plain");
        assertEquals("level-9", plain.get("action_value"));
        assertEquals("5", plain.get("amount"));
        assertEquals("1001", plain.get("product_id"));
        assertEquals(BeldelinUtil.getAutoId(activity), plain.get("device_id"));
        assertEquals(activity.getPackageName(), plain.get("package"));

        // Adding a fourth argument is what makes `action_value` and `user_name` arrive encrypted,
        // as the decrypted checks below show.
        tracking.reportAction("secret", "v-1", "", "######");
        waitFor(() -> lastReceived("info.action", "action", "secret") != null);
        Map<String, String> secret = lastReceived("info.action", "action", "secret");
        assertEquals("v-1", decrypt(secret.get("action_value")));
        assertEquals(Beldelin.getUname(), decrypt(secret.get("user_name")));

        // This builds a 60-character message: `error_info` carries it whole, while `error_title`
        // holds only its first 50 characters.
        String longMessage = "0123456789".repeat(6);
        tracking.reportError("crash", longMessage, "f");
        waitFor(() -> lastReceived("info.report", "error_info", longMessage) != null);
        assertEquals(longMessage.substring(0, 50), lastReceived("info.report", "error_info", longMessage).get("error_title"));
    }
}
