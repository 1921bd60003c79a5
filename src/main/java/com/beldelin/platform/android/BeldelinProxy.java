/*
 * Routes a game's SDK calls to Beldelin, the tracking helper, the messaging token and the web
 * dialogs, all through one shared instance. init must come first. It loads the application's
 * meta-data into metaData, passes the product id and debug flag from it to Beldelin.setup, and
 * reports the INIT action. Login, web pages and the exit callback run their UI work on the main
 * thread, through BeldelinToastUtil.handler or runOnUiThread. The listeners and the last role
 * bundle kept here live as long as the process, because the instance is static.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.beldelin.platform.android.google.MessagingService;
import com.beldelin.platform.android.twitter.TwitterSdk;

/**
 * The SDK's entry for a game: init, login, role reports, purchase and web pages. Calls from the
 * game's thread post their UI work to the main thread.
 */
public class BeldelinProxy {
    private static final String TAG = "BeldelinProxy";
    /**
     * Created when the class loads, so getInstance never returns null and needs no lock.
     */
    private static final BeldelinProxy instance = new BeldelinProxy();

    /**
     * Public and read by reLogin. When it is null, a relogin only logs out and reopens the login
     * page, without telling the game.
     */
    public Beldelin.LogoutListener logoutListener;
    private Beldelin.PurchaseListener purchaseSuccessListener;
    /**
     * Starts as an empty Bundle, so getMetaData and the lookups in init work even when the
     * manifest has no meta-data or the package lookup fails.
     */
    private Bundle metaData = new Bundle();
    private Bundle roleInfo;

    public static BeldelinProxy getInstance() {
        return instance;
    }

    /** The application's meta-data, as init read it. */
    public Bundle getMetaData() {
        return metaData;
    }

    public void init(final Activity activity, Beldelin.initCallback callback) {
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // Keeps the empty Bundle when the manifest declares no meta-data, so the reads below
            // do not throw.
            if (info.metaData != null) metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            BeldelinUtil.logd(TAG, "no meta-data: " + e);
        }
        // String.valueOf turns a missing product id into the text "null" rather than null.
        // getBoolean gives false when the debug key is absent.
        Beldelin.setup(activity, String.valueOf(metaData.get("Beldelin.productId")), metaData.getBoolean("Beldelin.debug"));
        BeldelinTrackingUtills.init(activity);
        // When init is called off the UI thread, the INIT report is posted and may run after the
        // callback below has returned.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BeldelinTrackingUtills.getInstance(activity).reportAction(BeldelinTrackingUtills.INIT, "", "");
            }
        });
        MessagingService.initToken(activity);
        // Always reports code 0. A failed meta-data lookup above is only logged.
        callback.onComplete(0, "init success");
    }

    public void doLogin(final Activity activity, final Beldelin.LoginListener listener) {
        // The product id is read from Beldelin.getProductId on the calling thread. The dialog
        // itself is then built on the main thread.
        final String url = BeldelinConf.getConf().apiUrl().text("?act=user.loginPage&pid=" + Beldelin.getProductId());
        BeldelinToastUtil.handler.post(new Runnable() {
            @Override
            public void run() {
                new BeldeLinLoginDialog(activity, url).showLogin(listener);
            }
        });
    }

    public void reLogin(Activity activity, Beldelin.LoginListener listener) {
        // Logs out and tells the game's logout listener, with reason relogin, before the new login
        // page opens.
        Beldelin.logout(activity);
        if (logoutListener != null) {
            logoutListener.onLogout("relogin");
        }
        doLogin(activity, listener);
    }

    /** Keeps the role and reports createRole (submitType createRole) or enterGame. */
    public void submitRoleInfo(Activity activity, Bundle bundle) {
        roleInfo = bundle;
        // Any submitType other than the CREATE_ROLE value, including a missing one, is reported as
        // ENTER_GAME.
        String action = BeldelinTrackingUtills.CREATE_ROLE.equals(bundle.getString("submitType"))
                ? BeldelinTrackingUtills.CREATE_ROLE : BeldelinTrackingUtills.ENTER_GAME;
        // A missing roleId or roleLevel is sent as an empty string.
        BeldelinTrackingUtills.getInstance(activity).reportAction(action, bundle.getString("roleId", ""), bundle.getString("roleLevel", ""));
    }

    /** The web pay page; a paid result (0) also reaches the purchase-success listener. */
    public void purchase(Activity activity, String extparams, int productid, int payparam101, String userid,
                         final Beldelin.PurchaseDialogListener listener) {
        // For example, productid 3, payparam101 1, userid u7 and ext x give
        // product=3&payparam101=1&userid=u7&ext=x.
        String payParams = "product=" + productid + "&payparam101=" + payparam101 + "&userid=" + userid + "&ext=" + extparams;
        Beldelin.purchase(activity, payParams, new Beldelin.PurchaseDialogListener() {
            @Override
            public void onComplete(int code, String info) {
                // The caller's listener hears every code first, so it must not be null. The
                // success listener is called after it.
                listener.onComplete(code, info);
                if (code == 0 && purchaseSuccessListener != null) {
                    purchaseSuccessListener.onComplete(code, info);
                }
            }
        });
    }

    public void setPurchaseSuccessListener(Beldelin.PurchaseListener listener) {
        purchaseSuccessListener = listener;
    }

    /** Opens url in the SDK's web dialog; listener may be null. */
    public void showWeb(final Activity activity, final String url, final Beldelin.DialogListener listener) {
        BeldelinToastUtil.handler.post(new Runnable() {
            @Override
            public void run() {
                // The wrapper lets the dialog always call back, while the caller's listener stays
                // optional.
                new BeldeLinLoginDialog(activity, url).showWeb(new Beldelin.DialogListener() {
                    @Override
                    public void onComplete(int retcode, String retmsg) {
                        if (listener != null) listener.onComplete(retcode, retmsg);
                    }
                });
            }
        });
    }

    /** This version has no exit dialog of its own: the game shows its own. */
    public void exit(Activity activity, final Beldelin.ExitCallback callback) {
        // onNodialog always runs on the UI thread, so the game can show its own dialog from it
        // directly.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onNodialog();
            }
        });
    }

    public void setBeldelinServerId(String serverId) {
        Beldelin.setServerId(serverId);
    }

    public void setLogoutListener(Beldelin.LogoutListener listener) {
        logoutListener = listener;
    }

    /**
     * This and the other lifecycle hooks only log. onActivityResult is the one hook that does
     * work.
     */
    public void onStart(Activity activity) {
        BeldelinUtil.logd(TAG, "onStart");
    }

    public void onNewIntent(Activity activity, Intent intent) {
        BeldelinUtil.logd(TAG, "onNewIntent");
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        BeldelinUtil.logd(TAG, "onActivityResult " + requestCode + " " + resultCode);
        // TwitterSdk is only touched when Beldelin reports that the Twitter SDK is present.
        if (Beldelin.hasTwitterSdk()) {
            TwitterSdk.getInstance(activity).onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy(Activity activity) {
        BeldelinUtil.logd(TAG, "onDestroy");
    }

    public void onPause(Activity activity) {
        BeldelinUtil.logd(TAG, "onPause");
    }

    public void onRestart(Activity activity) {
        BeldelinUtil.logd(TAG, "onRestart");
    }

    public void onStop(Activity activity) {
        BeldelinUtil.logd(TAG, "onStop");
    }

    public void onResume(Activity activity) {
        BeldelinUtil.logd(TAG, "onResume");
    }
}
