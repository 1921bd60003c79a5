/*
 * Keeps the SDK's process-wide state in static fields (product, server, language, location,
 * company, the application context and the logged-in user) and wraps each server act in a call
 * that POSTs through request. request adds the common fields, parses the JSON answer and hands
 * retcode, retmsg and the JSON to an Answer on a ThreadPool thread. The public methods turn that
 * answer into the listener types the game uses. Login acts set the user and save its klsso in the
 * SSO_PREFS preferences; bind acts replace the user; logout clears it.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.beldelin.platform.android.common.ThreadPool;
import com.beldelin.platform.widget.BeldelinDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The SDK's facade: its state (product, server, language, the logged-in user) and its server calls.
 * Server calls run on ThreadPool and call their listener there.
 */
public class Beldelin {
    /** Preferences file of the saved logins: login type -> klsso. */
    static final String SSO_PREFS = "beldelin_sso";

    /**
     * These fields start as empty strings, so the common fields are sent empty until they are set.
     */
    private static String productId = "";
    private static boolean debug = false;
    private static String serverId = "";
    private static String lang = "";
    private static String location = "";
    private static String company = "";
    /**
     * The application context taken in setup; it stays null until then, and request then sends an
     * empty device_id.
     */
    private static Context context;
    /**
     * Volatile because pool threads set it in login answers while other threads read it. Every
     * reader copies it to a local once, so the null check and the use see the same user.
     */
    private static volatile BeldelinEntity user;

    public interface LoginListener {
        void onComplete(int code, String info, BeldelinEntity entity);
    }

    public interface RegistListener {
        void onComplete(int code, String info, BeldelinEntity entity);
    }

    public interface DialogListener {
        void onComplete(int retcode, String retmsg);
    }

    public interface PurchaseDialogListener {
        void onComplete(int code, String info);
    }

    public interface PurchaseListener {
        void onComplete(int code, String info);
    }

    public interface initCallback {
        void onComplete(int resultCode, Object obj);
    }

    public interface ExitCallback {
        void onComplete();

        void onNodialog();
    }

    public interface LogoutListener {
        void onLogout(Object obj);
    }

    public interface RequestListener {
        void onComplete(String response);

        void onFileNotFoundException(FileNotFoundException e);

        void onIOException(IOException e);

        void onMalformedURLException(MalformedURLException e);
    }

    public interface RequestDataListener {
        void onComplete(int retCode, String retMsg, BeldelinDataEntity entity);
    }

    public interface GetUserCodeListener {
        void onComplete(int retCode, String retMsg, Bitmap bitmap);
    }

    public interface GetServerListListener {
        void onComplete(int resultCode, String result, ArrayList<BeldelinServerListEntity> retList, String retMsg);
    }

    public interface DownloadListener {
        void onChangeStat(int stat, String msg);
    }

    /** What a server call answers: retcode, retmsg and the whole JSON (null when there was none). */
    interface Answer {
        void onAnswer(int retcode, String retmsg, JSONObject response);
    }

    /** Called by BeldelinProxy.init with the settings. */
    static void setup(Context cont, String product, boolean isDebug) {
        // getApplicationContext keeps the static field from holding on to the activity that was
        // passed in.
        context = cont.getApplicationContext();
        productId = product;
        debug = isDebug;
    }

    /** POSTs act with params and the fields every call sends; answer runs on ThreadPool. */
    static void request(final String act, final Bundle params, final Answer answer) {
        ThreadPool.INSTANCE.addTask(new Runnable() {
            @Override
            public void run() {
                // The given Bundle itself is filled, not a copy, so a caller's Bundle gains the
                // common fields.
                Bundle form = params == null ? new Bundle() : params;
                form.putString("product_id", productId);
                form.putString("server_id", serverId);
                form.putString("device_id", context == null ? "" : BeldelinUtil.getDeviceUuid(context));
                form.putString("lang", lang);
                form.putString("location", location);
                form.putString("company", company);
                BeldelinEntity current = user;
                // A klsso the caller already put in stays; otherwise the current user's session is
                // sent. Example: loginBySso passes the page's klsso, which wins over an older
                // logged-in user's.
                if (current != null && !form.containsKey("klsso")) {
                    form.putString("klsso", current.getKLSSO());
                }
                JSONObject json;
                try {
                    // The URL is the configured apiUrl with ?act= appended, e.g. ending in
                    // ?act=server.list. Any exception while opening or parsing ends in the catch
                    // below.
                    json = BeldelinUtil.parseJson(BeldelinUtil.openUrl(BeldelinConf.getConf().apiUrl().text("?act=" + act), "POST", form, ""));
                } catch (Exception e) {
                    BeldelinUtil.logd("Beldelin", act + ": " + e);
                    // The Answer still runs on failure, with -1, "network error" and a null JSON,
                    // so every Answer must handle a null response.
                    answer.onAnswer(-1, "network error", null);
                    return;
                }
                // An answer without retcode counts as -1, a failure.
                answer.onAnswer(json.optInt("retcode", -1), json.optString("retmsg"), json);
            }
        });
    }

    private static Bundle params(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Pairs are read two at a time, so an odd trailing key has no value and is dropped.
        // Example: params("type", "t", "data") holds only type=t.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    /** A login act: on success the user is logged in and its klsso saved under its login type. */
    private static void login(final Context cont, final String type, String act, Bundle params, final RegistListener listener) {
        request(act, params, new Answer() {
            @Override
            public void onAnswer(int retcode, String retmsg, JSONObject response) {
                JSONObject data = response == null ? null : response.optJSONObject("data");
                // A success without a data object is reported as -1, so a listener never sees 0
                // with a null entity.
                if (retcode != 0 || data == null) {
                    listener.onComplete(retcode == 0 ? -1 : retcode, retmsg, null);
                    return;
                }
                BeldelinEntity entity = new BeldelinEntity(data);
                // The user is set before the prefs write and the listener, so isLogin is already
                // true when the listener runs.
                user = entity;
                // The klsso is saved under the given type, or under the type the server returned
                // when the given one is empty, as it is for inheritByPwd.
                BeldelinUtil.savePrefs(cont, SSO_PREFS, TextUtils.isEmpty(type) ? entity.getType() : type, entity.getKLSSO());
                listener.onComplete(0, retmsg, entity);
            }
        });
    }

    /**
     * Adapter: the login helper works with RegistListener, and this forwards each result to a
     * LoginListener unchanged.
     */
    private static RegistListener asRegist(final LoginListener listener) {
        return new RegistListener() {
            @Override
            public void onComplete(int code, String info, BeldelinEntity entity) {
                listener.onComplete(code, info, entity);
            }
        };
    }

    /** Logs in with a session the server gave (the web login page's klsso, or a saved one). */
    static void loginBySso(Context cont, String type, String klsso, LoginListener listener) {
        login(cont, type, "user.autoLogin", params("klsso", klsso), asRegist(listener));
    }

    public static void thirdPartyLogin(Context cont, String auth, String type, boolean isDebug, RegistListener listener) {
        login(cont, type, "user.thirdPartyLogin", params("type", type, "data", auth), listener);
    }

    /** Logs in again with the session saved for authName; with none the listener gets -1. */
    public static void autoPlay(Activity activity, String authName, LoginListener listener) {
        // Reads the klsso an earlier login saved under the same authName key.
        String klsso = BeldelinUtil.readPrefs(activity, SSO_PREFS, authName);
        if (TextUtils.isEmpty(klsso)) {
            listener.onComplete(-1, "no saved login for " + authName, null);
            return;
        }
        // Runs user.autoLogin with the saved session; a rejected session reaches the listener with
        // the server's retcode.
        loginBySso(activity, authName, klsso, listener);
    }

    public static void setInheritByPwd(Activity activity, String gamename, String pwd, LoginListener listener) {
        login(activity, "", "user.inheritByPwd", params("gamename", gamename, "pwd", pwd), asRegist(listener));
    }

    public static void getInheritPwd(Activity activity, String gamename, final RequestDataListener listener) {
        request("user.getInheritPwd", params("gamename", gamename), new Answer() {
            @Override
            public void onAnswer(int retcode, String retmsg, JSONObject response) {
                // The data is wrapped only on retcode 0, so a null response from a network error
                // is never read.
                listener.onComplete(retcode, retmsg, retcode == 0 ? new BeldelinDataEntity(response) : null);
            }
        });
    }

    public static void logout(Activity activity) {
        // Clears the in-memory user; the sessions saved in SSO_PREFS stay, so autoPlay can still
        // log back in.
        user = null;
    }

    /** Forgets the saved facebook login, and logs out when it is the current one. */
    public static void facebookLogout(Activity activity) {
        // Saving an empty klsso makes autoPlay treat facebook as having no saved login.
        BeldelinUtil.savePrefs(activity, SSO_PREFS, "facebook", "");
        BeldelinEntity current = user;
        if (current != null && "facebook".equals(current.getType())) {
            logout(activity);
        }
    }

    public static void getServerList(Activity activity, final GetServerListListener listener, boolean withRoles) {
        // The role field is "1" when roles are asked for and "0" otherwise.
        request("server.list", params("role", withRoles ? "1" : "0"), new Answer() {
            @Override
            public void onAnswer(int retcode, String retmsg, JSONObject response) {
                ArrayList<BeldelinServerListEntity> list = new ArrayList<BeldelinServerListEntity>();
                JSONArray data = response == null ? null : response.optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    list.add(new BeldelinServerListEntity(data.optJSONObject(i)));
                }
                // The second argument is the whole JSON text, or retmsg when there was no answer.
                // Data entries are wrapped one by one, and a missing data array gives an empty
                // list.
                listener.onComplete(retcode, response == null ? retmsg : response.toString(), list, retmsg);
            }
        });
    }

    public static void getUserCode(Activity activity, final GetUserCodeListener listener) {
        request("user.code", null, new Answer() {
            @Override
            public void onAnswer(int retcode, String retmsg, JSONObject response) {
                // Str2Img gets the answer's data text; any failure gives the listener a null
                // bitmap.
                Bitmap bitmap = retcode == 0 ? BeldelinUtil.Str2Img(response.optString("data")) : null;
                listener.onComplete(retcode, retmsg, bitmap);
            }
        });
    }

    private static Answer toDialog(final DialogListener listener) {
        return new Answer() {
            @Override
            public void onAnswer(int retcode, String retmsg, JSONObject response) {
                listener.onComplete(retcode, retmsg);
            }
        };
    }

    /** A bind act: on success the server's updated user replaces the logged-in one. */
    private static Answer toBind(final DialogListener listener) {
        return new Answer() {
            @Override
            public void onAnswer(int retcode, String retmsg, JSONObject response) {
                JSONObject data = response == null ? null : response.optJSONObject("data");
                // A failed bind leaves the current user as it was.
                if (retcode == 0 && data != null) {
                    user = new BeldelinEntity(data);
                }
                listener.onComplete(retcode, retmsg);
            }
        };
    }

    public static void getMobileCode(Activity activity, String phone, DialogListener listener) {
        request("user.mobileCode", params("phone", phone), toDialog(listener));
    }

    public static void bindMobilephone(String phone, String code, DialogListener listener) {
        request("user.bindMobile", params("phone", phone, "code", code), toBind(listener));
    }

    public static void getEmailCode(String email, DialogListener listener) {
        request("user.emailCode", params("email", email), toDialog(listener));
    }

    public static void bindEmail(String email, String code, DialogListener listener) {
        request("user.bindEmail", params("email", email, "code", code), toBind(listener));
    }

    /** Asks in a BeldelinDialog; on yes the server marks the account, on no the listener gets -1. */
    public static void destoryAccount(Activity activity, final DialogListener listener) {
        BeldelinDialog dialog = new BeldelinDialog(activity);
        dialog.setTitle("Delete account");
        dialog.setMessage("Your account will be deleted. Continue?");
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                listener.onComplete(-1, "cancel");
            }
        });
        dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The request starts only on the Delete button; the listener hears the server's
                // retcode later, on a pool thread.
                request("user.destroy", null, toDialog(listener));
            }
        });
        dialog.show();
    }

    public static void showUserCenter(Context cont, DialogListener listener) {
        // The user's klsso goes into the URL, empty when no one is logged in; the page's ending
        // reaches the listener through the dialog.
        new BeldeLinLoginDialog(cont, BeldelinConf.getConf().apiUrl().text("?act=user.center&pid=" + productId + "&klsso=" + getKlsso())).showWeb(listener);
    }

    /** Opens the web pay page for payParams; its ending reaches the listener. */
    public static void purchase(final Activity activity, String payParams, final PurchaseDialogListener listener) {
        // payParams is appended raw after an &, as more query text.
        final String url = BeldelinConf.getConf().apiUrl().text("?act=pay.page&pid=" + productId + "&server_id=" + serverId
                + "&klsso=" + getKlsso() + "&" + payParams);
        // The dialog is built inside a task posted to BeldelinToastUtil.handler, not on the
        // calling thread.
        BeldelinToastUtil.handler.post(new Runnable() {
            @Override
            public void run() {
                new BeldeLinLoginDialog(activity, url).showWeb(new DialogListener() {
                    @Override
                    public void onComplete(int retcode, String retmsg) {
                        listener.onComplete(retcode, retmsg);
                    }
                });
            }
        });
    }

    public static void asyncRequest(final String url, final Bundle params, final String method, final RequestListener listener) {
        ThreadPool.INSTANCE.addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike request, nothing is added to params and the raw text is passed on.
                    // FileNotFoundException and MalformedURLException are caught before
                    // IOException, their superclass, so each reaches its own callback.
                    listener.onComplete(BeldelinUtil.openUrl(url, method, params, ""));
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e);
                } catch (IOException e) {
                    listener.onIOException(e);
                }
            }
        });
    }

    public static String getPayInterfaceUrl(String path) {
        // The base is read from the proxy's meta data under Beldelin.payUrl, and path is appended
        // as it is.
        return BeldelinProxy.getInstance().getMetaData().getString("Beldelin.payUrl") + path;
    }

    public static boolean hasTwitterSdk() {
        try {
            // Reflection lookup: true when the class can be found, false otherwise.
            Class.forName("com.twitter.sdk.android.core.Twitter");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The logged-in user's remaining play time, 0 when none. */
    public static int getIndulgeTime() {
        BeldelinEntity current = user;
        return current == null ? 0 : current.getIndulgeTime();
    }

    public static String getOpenUDID(Context cont) {
        return BeldelinUtil.getDeviceUuid(cont);
    }

    private static Locale systemLocale(Context cont) {
        // The first locale of the current configuration; Configuration.getLocales needs API level
        // 24.
        return cont.getResources().getConfiguration().getLocales().get(0);
    }

    public static String getSystemLang(Context cont) {
        return systemLocale(cont).getLanguage();
    }

    public static String getSystemLocation(Context cont) {
        return systemLocale(cont).getCountry();
    }

    public static BeldelinEntity getUser() {
        return user;
    }

    public static boolean isLogin() {
        return user != null;
    }

    private static String getKlsso() {
        BeldelinEntity current = user;
        return current == null ? "" : current.getKLSSO();
    }

    public static String getUserId() {
        BeldelinEntity current = user;
        return current == null ? "" : current.getUserId();
    }

    public static String getUname() {
        BeldelinEntity current = user;
        return current == null ? "" : current.getUname();
    }

    public static String getProductId() {
        return productId;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static String getServerId() {
        return serverId;
    }

    static void setServerId(String id) {
        serverId = id;
    }

    public static String getLang() {
        return lang;
    }

    public static void setLang(String value) {
        lang = value;
    }

    public static String getLocation() {
        return location;
    }

    public static void setLocation(String value) {
        location = value;
    }

    public static void setCompany(String value) {
        company = value;
    }
}
