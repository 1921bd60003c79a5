/*
 * Stateless static helpers the rest of the SDK calls for form-encoded HTTP, hand-built JSON,
 * private SharedPreferences, manifest meta-data, MD5 and RSA, and device and app details. Each
 * call reads the system or the network afresh. Most helpers catch their failures and return an
 * empty string or null, so callers must check for those. openUrl and parseJson throw instead.
 */
package com.beldelin.platform.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

/** The SDK's helpers: HTTP, JSON, preferences, settings, device ids and hashing. */
public class BeldelinUtil {
    /** The public half of the SDK's tracking key (X.509, base64); the server keeps the private half. */
    public static final String RSA_PUBLICK_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDbNMCIBa0ElWzg3WzAsgo7x3fE3+7yYSsVMVyPq67iPAIDq5ZWKPeswnjkkEvfyJCz1LrbTJZpTdMYZ+A5YQZekrVUmlh0bG2HeirsRH7+mkNCcjvwJpznQMwvZtLO/3kP9jacSZSL3huCnXqCGFyNLghJcZ14zSH1JYo4Bh/hcQIDAQAB";

    public static void logd(String tag, String msg) {
        // String.valueOf passes a null msg on as the text null rather than as a null message.
        Log.d(tag, String.valueOf(msg));
    }

    public static JSONObject parseJson(String text) throws JSONException {
        return new JSONObject(text);
    }

    /** Form-encodes params, sends them as the query (GET) or the body (POST) and returns the body. */
    public static String openUrl(String url, String method, Bundle params, String unused) throws IOException {
        // Keys come out in the Bundle's iteration order, and a null value is sent as an empty
        // value, so a=1 and b=null give a=1&b=.
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
            }
        }
        // Any method other than exactly POST, including null or lower-case post, is sent as GET.
        boolean post = "POST".equals(method);
        if (!post && form.length() > 0) {
            // Uses & when the url already has a query, so a url ending in ?x=1 with a=1 becomes
            // ...?x=1&a=1.
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(post ? "POST" : "GET");
        // Waits at most 15 s to connect and at most 30 s for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // For HTTP error codes of 400 and above, getInputStream throws an IOException, so such
        // answers reach the caller as an exception, not as a body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            // The body is decoded as UTF-8, whatever charset the server names.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Each entry is key":"value; the result is the JSON object of them all. */
    public static String listToJson(List<String> entries) {
        // Each entry goes between quotes as it is, so [a":"1, b":"2] gives {"a":"1","b":"2"}. The
        // comma is written before every entry except the first, which is detected by the builder
        // holding more than the brace. An empty list gives {}.
        StringBuilder json = new StringBuilder("{");
        for (String entry : entries) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(entry).append('"');
        }
        return json.append('}').toString();
    }

    public static void savePrefs(Context context, String file, String key, String value) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so an immediate readPrefs already sees the value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String readPrefs(Context context, String file, String key) {
        // Gives an empty string, not null, when the key was never saved.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    /** A setting of the application's meta-data as text, or null when it is not set. */
    public static String getMetadata(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Numbers and booleans in meta-data come back as their text, such as true or 12.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String md5(String text) {
        try {
            // Each byte becomes two lower-case hex digits, so the result is always 32 characters,
            // or empty if MD5 is unavailable.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** RSA (PKCS#1 padding) with the given base64 X.509 public key; the result is base64. */
    public static String encryptByPublic(String text, String publicKey) {
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
            // PKCS#1 padding limits the text to the key length in bytes minus 11. Longer text
            // makes doFinal throw, and the method then returns an empty string.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            logd("BeldelinUtil", "encryptByPublic: " + e);
            return "";
        }
    }

    public static String getApplicationName(Context context) {
        // String.valueOf turns the label, a CharSequence, into plain text.
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }

    public static String getApplicationVersion(Context context) {
        try {
            // versionName itself can be null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getLocalAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** One UUID for the device, made from its ANDROID_ID. */
    public static String getDeviceUuid(Context context) {
        // A null ANDROID_ID is hashed as the text null, so every such device gets the same UUID.
        // nameUUIDFromBytes is a name-based MD5 UUID, so the same id always gives the same UUID.
        String androidId = String.valueOf(getLocalAndroidId(context));
        return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Gives the same value as getDeviceUuid.
     */
    public static String getAutoId(Context context) {
        return getDeviceUuid(context);
    }

    public static String getLocalMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Skips loopback interfaces and those without a hardware address. The first
                // remaining interface in enumeration order wins.
                if (mac == null || mac.length == 0 || nif.isLoopback()) continue;
                StringBuilder text = new StringBuilder();
                // Bytes become colon-separated lower-case hex pairs, such as 0a:1b:2c:3d:4e:5f.
                for (byte b : mac) text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b));
                return text.toString();
            }
        } catch (Exception e) {
            logd("BeldelinUtil", "getLocalMacAddress: " + e);
        }
        return "";
    }

    public static String getLocalIpV6() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // Only a global IPv6 address counts; loopback and link-local ones are passed
                    // over. The first match in interface order is returned.
                    if (address instanceof Inet6Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            logd("BeldelinUtil", "getLocalIpV6: " + e);
        }
        return "";
    }

    /** Whether this process is the one the user sees. */
    public static boolean isRunForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which is taken as not foreground.
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == Process.myPid()) {
                // Only IMPORTANCE_FOREGROUND counts, so a process that is merely visible gives
                // false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static Bitmap Str2Img(String base64) {
        // DEFAULT accepts base64 with line breaks. Malformed base64 throws
        // IllegalArgumentException, and decodeByteArray returns null when the bytes are not an
        // image.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static boolean isBindingPhoneForGame() {
        // When there is no current user, the account counts as unbound.
        BeldelinEntity user = Beldelin.getUser();
        return user != null && user.isBindMobile();
    }

    public static boolean isBindingEmailForGame() {
        BeldelinEntity user = Beldelin.getUser();
        return user != null && user.isBindEmail();
    }
}
