/*
 * Sends user and SDK events to the tracking API on background threads; each report carries device,
 * app and account details plus the IP location fetched at startup. The first getInstance call
 * builds the instance, whose constructor queries info.ipsearch for ip, country, province and city.
 * After that reply the handler starts a ping to apiHost, and about a second later the result is
 * reported as a "ping" action. The static init fetches a server switch called action and stores it
 * in config and preferences. reportAction stops when the stored preference is 1 or 4, and
 * reportError makes the same test against the config value.
 */
package com.beldelin.platform.android;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.beldelin.platform.android.klTracking.PingNet;
import com.beldelin.platform.android.klTracking.PingNetEntity;

import org.json.JSONObject;

public class BeldelinTrackingUtills {
    public static final String INIT = "init";
    public static final String GET_TOKEN = "getDeviceToken";

    public static final String AUTO_LOGIN = "autoLogin";
    public static final String DEVICE_LOGIN = "deviceAutoLogin";
    public static final String QUICK_LOGIN = "quickLogin";
    public static final String KL_REGIST = "beldelinRegist";
    public static final String KL_LOGIN = "beldelinLogin";
    public static final String FB_LOGIN = "fbLogin";
    public static final String GG_LOGIN = "googleLogin";
    public static final String VTC_LOGIN = "vtcLogin";
    public static final String MOBILE_LOGIN = "mobileLogin";
    public static final String NVSGAMES_LOGIN = "nvsgamesLogin";
    public static final String LOGOUT = "logout";
    public static final String GG_LOGOUT = "googleLogout";


    public static final String MOBILE_GET_CODE = "mobileGetCode";

    public static final String BANDING_ACCOUNT = "bandingAccount";
    public static final String CHANGE_ACCOUNT = "changeAccount";
    public static final String FORGET_PSW = "forgetPassword";
    public static final String CHANGE_PSD = "changePassword";
    public static final String REAL_NAME = "verifyRealName";

    public static final String DIALOG_OPEN = "loginDialogOpen";
    public static final String DIALOG_CLOSE = "loginDialogClose";
    public static final String MOBILE_OPEN = "mobileDialogOpen";
    public static final String MOBILE_CLOSE = "mobileDialogClose";
    public static final String QUICK_OPEN = "quickDialogOpen";
    public static final String QUICK_CLOSE = "quickDialogClose";

    public static final String CREATE_ROLE = "createRole";
    public static final String ENTER_GAME = "enterGame";

    public static final String LOGIN_LOADING = "loginLoading";


    public static final String PAYMENT = "Payment";
    public static final String ORDER = "GetOrder";
    public static final String PURCHASE = "Purchase";
    public static final String CONSUME = "ConsumePurchase";

    public static final String TAG = "BeldelinTrackingUtills";

    /**
     * Set by the first getInstance call; later calls return it and ignore the Context they pass.
     */
    private static BeldelinTrackingUtills instance;
    Context context;
    /**
     * These four fields are filled only when info.ipsearch answers with retcode 0; until then, and
     * after a failure, reports send empty strings for them.
     */
    private String ip = "";
    private String country = "";
    private String province = "";
    private String city = "";

    /**
     * Static, and replaced on each startPing run; the handler reads it when message 0 arrives.
     */
    private static PingNetEntity pingEntity;


    /**
     * The no-argument Handler binds to the Looper of the thread that creates the instance and
     * throws if that thread has none, so the first getInstance call must come from a thread with a
     * Looper, such as the main thread. Message 1 starts the ping and message 0 reports its result.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Sends the ping time as the value and the TTL as ext, which reportAction
                    // sends as amount.
                    reportAction("ping", pingEntity.getPingTime(), pingEntity.getPingTTL());
                    break;
                case 1:
                    startPing();
                    break;
            }
        }
    };

    private BeldelinTrackingUtills(Context cont) {
        this.context = cont;
        // Starts the IP lookup, and its reply in turn starts the ping.
        fetchIpInfo();
    }

    private void fetchIpInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = BeldelinConf.getConf().apiUrl().text() + "?act=info.ipsearch";
                    Bundle params = new Bundle();

                    String response = BeldelinUtil.openUrl(url, "POST", params, "");

                    JSONObject jsonObject = new JSONObject(response);
                    BeldelinUtil.logd(TAG, "ip response:" + response);
                    int status = jsonObject.getInt("retcode");
                    // The result is unused, but getString throws JSONException when retmsg is
                    // missing; that ends the thread before the ping is started.
                    jsonObject.getString("retmsg");

                    if (status == 0) {
                        // Each key is read in turn, so a missing key throws after the earlier
                        // fields are set, leaves the later ones empty and stops the ping.
                        ip = jsonObject.getJSONObject("data").getString("ip");
                        country = jsonObject.getJSONObject("data").getString("country");
                        province = jsonObject.getJSONObject("data").getString("province");
                        city = jsonObject.getJSONObject("data").getString("city");

                    }
                    // Sent even when retcode is nonzero, so the ping still runs with the location
                    // fields left empty.
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    BeldelinUtil.logd(TAG, e.getMessage());
                }
            }
        }).start();
    }

    public static BeldelinTrackingUtills getInstance(Context cont) {
        if (instance == null) {
            instance = new BeldelinTrackingUtills(cont);
        }
        return instance;
    }

    private void startPing() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BeldelinUtil.logd(TAG, "ping url:" + BeldelinConf.getConf().apiHost());
                pingEntity = new PingNetEntity(BeldelinConf.getConf().apiHost(), 1, 500, new StringBuffer());
                pingEntity = PingNet.ping(pingEntity);

                Message msg = handler.obtainMessage();
                msg.what = 0;
                // The one-second delay is applied on the handler's thread, so reportAction runs
                // there and not on this worker.
                handler.sendMessageDelayed(msg, 1000);
            }
        }).start();
    }

    /**
     * Fetches the server switch action and purchaseTimeLimit. Defaults are 0 and 7 when retcode is
     * nonzero, and both are persisted under beldelinTrack, where reportAction reads action. A
     * network or parse error stores nothing.
     */
    public static void init(final Context cont) {
        BeldelinUtil.logd(TAG, "track Init");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BeldelinConf.Url url = BeldelinConf.getConf().apiUrl();

                    String apiUrl = url.text() + "?act=info.init&product_id=" + Beldelin.getProductId();
                    Bundle params = new Bundle();

                    String response = BeldelinUtil.openUrl(apiUrl, "GET", params, "");

                    JSONObject jsonObject = new JSONObject(response);
                    BeldelinUtil.logd(TAG, "response:" + response);
                    int status = jsonObject.getInt("retcode");

                    int action = 0;
                    int purchaseTimeLimit = 7;
                    if (status == 0) {
                        action = (jsonObject.getJSONObject("data").getInt("action"));
                        // With retcode 0 the action goes into config here as an int, and for 1 or
                        // 3 it is stored again as a String below.
                        BeldelinConf.setParam("action", action);
                        if (jsonObject.getJSONObject("data").has("purchaseTimeLimit")) {
                            purchaseTimeLimit = jsonObject.getJSONObject("data").getInt("purchaseTimeLimit");
                        }
                    }
                    BeldelinConf.setParam("purchaseTimeLimit", purchaseTimeLimit);
                    // Only actions 1 and 3 also set url to apiHost in config; reportAction sends
                    // that value as domain.
                    if (action == 3 || action == 1) {
                        BeldelinConf.setParam("action", String.valueOf(action));
                        BeldelinConf.setParam("url", BeldelinConf.getConf().apiHost());
                    }
                    // Preferences hold the String form, which reportAction compares with "1" and
                    // "4".
                    BeldelinUtil.savePrefs(cont, "beldelinTrack", "action", String.valueOf(action));
                    BeldelinUtil.savePrefs(cont, "beldelinTrack", "purchaseTimeLimit", String.valueOf(purchaseTimeLimit));
                } catch (Exception e) {
                    BeldelinUtil.logd(TAG, e.getMessage());

                }
            }
        }).start();
    }

    /**
     * Example: getCancelTag("beldelinLogin") returns "beldelinLoginCancel".
     */
    public String getCancelTag(String tag) {
        return tag + "Cancel";
    }

    /**
     * Example: getErrTag("beldelinLogin") returns "beldelinLoginFailed".
     */
    public String getErrTag(String tag) {
        return tag + "Failed";
    }

    /**
     * Appends the literal suffix "Succcessful", spelled with three c's; any code that matches
     * these tags needs the same spelling.
     */
    public String getSuccessTag(String tag) {
        return tag + "Succcessful";
    }


    /**
     * Passes an empty app_isp, so user_name and action_value are sent unencrypted and ext_value is
     * empty.
     */
    public void reportAction(String action, String value, String ext) {
        reportAction(action, value, ext, "");
    }

    /**
     * Builds the parameters on the calling thread and posts them to info.action on a new thread;
     * the response is only logged. Nothing is sent when the beldelinTrack preference action reads
     * "1" or "4".
     */
    public void reportAction(final String action, String value, String ext, String app_isp) {
        BeldelinUtil.logd(TAG, "reportAction");
        String actionStatus = BeldelinUtil.readPrefs(context, "beldelinTrack", "action");
        if ("1".equals(actionStatus) || "4".equals(actionStatus)) {
            return;
        }
        final Bundle params = new Bundle();

        params.putString("auto_device_id", BeldelinUtil.md5(BeldelinUtil.getAutoId(context)));
        // When app_isp equals this marker, user_name and action_value are encrypted by
        // encryptByPublic with RSA_PUBLICK_KEY; in both branches app_isp itself is sent as
        // ext_value.
        if ("######".equals(app_isp)) {
            params.putString("user_name", BeldelinUtil.encryptByPublic(Beldelin.getUname(), BeldelinUtil.RSA_PUBLICK_KEY));
            params.putString("action_value", BeldelinUtil.encryptByPublic(value, BeldelinUtil.RSA_PUBLICK_KEY));
        } else {
            params.putString("user_name", Beldelin.getUname());
            params.putString("action_value", value);
        }
        params.putString("ext_value", app_isp);
        params.putString("user_id", Beldelin.getUserId());
        params.putString("ip", ip);
        params.putString("device_platform", "android");
        params.putString("device_info", Build.BRAND + " " + Build.MODEL);
        params.putString("device_version", String.valueOf(Build.VERSION.SDK_INT));
        params.putString("sdk_version", "6.310.3117");
        params.putString("app_version", BeldelinUtil.getApplicationVersion(context));
        params.putString("app_name", BeldelinUtil.getApplicationName(context));
        params.putString("action", action);
        // The ext argument is sent under the key amount; for ping reports it carries the TTL.
        params.putString("amount", ext);
        // A mac stored in config takes priority; when it is null or empty, the device lookup
        // supplies the value.
        String mac = BeldelinConf.getParam("mac");
        if (TextUtils.isEmpty(mac)) {
            mac = BeldelinUtil.getLocalMacAddress(context);
        }
        params.putString("mac", mac);
        params.putString("ipv6", BeldelinUtil.getLocalIpV6());
        params.putString("is_root", "0");
        params.putString("device_id", BeldelinUtil.getAutoId(context));
        params.putString("package", context.getPackageName());
        params.putString("sys_language", Beldelin.getSystemLang(context));
        params.putString("sys_country", Beldelin.getSystemLocation(context));
        params.putString("app_language", Beldelin.getLang());
        params.putString("app_country", Beldelin.getLocation());
        params.putString("product_id", Beldelin.getProductId());
        params.putString("region_id", Beldelin.getServerId());
        params.putString("unionid", BeldelinConf.getParam("u"));
        params.putString("subunionid", BeldelinConf.getParam("u2"));
        // Still empty strings if fetchIpInfo has not yet processed a successful reply.
        params.putString("country", country);
        params.putString("province", province);
        params.putString("city", city);
        params.putString("domain", BeldelinConf.getParam("url"));
        params.putString("node", Beldelin.getLocation() + "-new");

        params.putString("afid", BeldelinConf.getParam("Beldelin_afid"));

        // Each report starts its own thread and is neither queued nor retried; a failure is only
        // logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = BeldelinConf.getConf().apiUrl().text() + "?act=info.action";

                    String response = BeldelinUtil.openUrl(url, "POST", params, "");
                    BeldelinUtil.logd(TAG, "response:" + response);

                } catch (Exception e) {
                    BeldelinUtil.logd(TAG, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Posts an error report to info.report on a new thread. Unlike reportAction, it reads the
     * action switch from BeldelinConf and not from preferences.
     */
    public void reportError(final String action, final String message, final String function) {
        BeldelinUtil.logd(TAG, "reportError");
        String actionStatus = BeldelinConf.getParam("action");
        if ("1".equals(actionStatus) || "4".equals(actionStatus)) {
            return;
        }

        final Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("product_id", Beldelin.getProductId());
        params.putString("region_id", Beldelin.getServerId());
        params.putString("user_id", Beldelin.getUserId());
        params.putString("ip", ip);
        params.putString("device_info", Build.BRAND + " " + Build.MODEL);
        params.putString("device_id", BeldelinUtil.getAutoId(context));
        params.putString("user_name", Beldelin.getUname());
        params.putString("package", context.getPackageName());
        params.putString("channel", "");
        params.putString("function", function);
        params.putString("afid", BeldelinConf.getParam("Beldelin_afid"));


        // error_title keeps the first 50 characters and error_info the whole message, so a
        // 120-character message gives a 50-character title. A null message throws
        // NullPointerException here, on the caller's thread.
        if (message.length() > 50) {
            params.putString("error_title", message.substring(0, 50));
        } else {
            params.putString("error_title", message);
        }
        params.putString("error_info", message);
        params.putString("node", Beldelin.getLocation() + "-new");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = BeldelinConf.getConf().apiUrl().text() + "?act=info.report";

                    String response = BeldelinUtil.openUrl(url, "POST", params, "");
                    BeldelinUtil.logd(TAG, "response:" + response);
                } catch (Exception e) {
                    BeldelinUtil.logd(TAG, e.getMessage());
                }
            }
        }).start();
    }
}
