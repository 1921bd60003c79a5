/*
 * Adapts the Beldelin platform's login, purchase, exit, role reporting and activity lifecycle
 * calls onto the QuickSDK channel SDK. init has to run first: it stores the activity and proxy,
 * reads productCode, productKey and orientation from the proxy metadata, and registers the init,
 * logout and switch-account notifiers before starting the SDK. A channel login flows from the
 * LoginNotifier through loginWithUserInfo to Beldelin.thirdPartyLogin; when real-name verification
 * is needed it goes on through messageHandler to a dialog whose realNameListener finishes the
 * caller's login. A purchase first obtains an order ID through Beldelin.getOrder, and
 * purchaseWithQuickSdk, which OrderPurchaseTask calls with that ID, sends the QuickSDK order along
 * with the role last stored by submitRoleInfo.
 */
package com.beldelin.platform.android.gamecenter.luyiba;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.BeldelinLoginAppDialog;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinProxyStub;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.widget.BeldelinDialog;
import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bridges the Beldelin platform calls to the QuickSDK channel SDK. The login, pay, exit, init,
 * logout and switch-account notifiers are each registered on the shared QuickSDK instance, so the
 * latest registration receives the callbacks.
 */
public class BeldelinProxyStubImpl4luyiba implements
        BeldelinProxyStub {

    /**
     * Assigned only in init; the pay-success, logout, switch-account and indulge paths read its
     * listeners, so they rely on init having run.
     */
    private BeldelinProxy proxy;
    /**
     * Last listener passed to doLogin or reLogin; realNameListener reports to it, and the
     * switch-account notifier skips the new login while it is still null.
     */
    Beldelin.LoginListener loginListener;
    /**
     * Built by submitRoleInfo and passed to every Payment.pay call; it stays null until a role has
     * been submitted.
     */
    GameRoleInfo gameRoleInfo;
    /**
     * Set in init; showLoginDialog does nothing while this is null.
     */
    Activity activity;
    BeldelinLoginAppDialog loginDialog;

    /**
     * Both are read from metadata in init and passed to Sdk.init; productCode also goes into the
     * login data and productKey into each order's extras.
     */
    String productCode = "";
    String productKey = "";

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that constructed this stub. loginWithUserInfo sends what 1, and realNameListener
     * sends what 2 on success.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1：显示实名认证弹框；其他：关闭弹框
            if (msg.what == 1) {
                showLoginDialog();
            } else {
                // Any what other than 1 closes the dialog only if it is currently showing.
                if (activity != null && loginDialog.isShowing())
                    loginDialog.dismiss();
            }
        }
    };

    /**
     * Does nothing if no dialog has been created yet or it is already hidden.
     */
    private void dismissLoginDialog() {
        if (loginDialog != null && loginDialog.isShowing())
            loginDialog.dismiss();
    }

    /**
     * Receives the outcome of the real-name form opened by showLoginDialog and completes the login
     * that loginWithUserInfo held back.
     */
    Beldelin.DialogListener realNameListener = new Beldelin.DialogListener() {
        @Override
        public void onComplete(int code, String msg) {
            if (code == 0) {
                Message message = Message.obtain();
                message.what = 2;
                messageHandler.sendMessage(message);
                // The caller receives the entity returned by Beldelin.getUserEntity(), not the one
                // carried in the handler message.
                loginListener.onComplete(code, msg, Beldelin
                        .getUserEntity());
                checkRealNameIndulge(Beldelin.getUserEntity());
                dismissLoginDialog();
            } else {
                // On failure the type mark for 1000 decides the result: "2", "6" or "7" still
                // report success with code 0, and "1" reports -102 with a null entity. Any other
                // value reports nothing and leaves the dialog open.
                String typeFromMark2 = BeldelinUtil.getTypeFromMark2(1000);
                if ("2".equals(typeFromMark2) || "7".equals(typeFromMark2) || "6".equals(typeFromMark2)) {
                    loginListener.onComplete(0, "login success", Beldelin.getUserEntity());
                    checkRealNameIndulge(Beldelin.getUserEntity());
                    dismissLoginDialog();
                }
                if("1".equals(typeFromMark2)) {
                    loginListener.onComplete(-102, "登录失败，需要实名认证", null);
                    dismissLoginDialog();
                }
            }
        }
    };


    /**
     * Registers a fresh PayNotifier for this order, then starts the channel payment. Cancel maps
     * to -1, failure to -2, and success to 0; on success the proxy's purchaseListener, if any, is
     * told before the caller's listener.
     */
    final void purchaseWithQuickSdk(Activity activity,
                                    String productName, double price, int count,
                                    String orderId, Beldelin.PurchaseDialogListener listener) {

        PayNotifier payNotifier = new PayNotifier() {
            @Override
            public void onCancel(String cancelOrderId) {
                listener.onComplete(-1, "quick onPayment cancle");
            }

            @Override
            public void onFailed(String failedOrderId, String errMsg, String trace) {
                listener.onComplete(-2, "quick onPayment error");
            }

            @Override
            public void onSuccess(String sdkOrderId, String paidOrderId, String extras) {
                if (proxy.purchaseListener != null) {
                    proxy.purchaseListener.onComplete(0, "");
                }
                listener.onComplete(0, "quick onPaymentCompleted");
            }

        };

        QuickSDK.getInstance().setPayNotifier(payNotifier);

        // The first run of digits in the product name becomes the quantity, and every digit is
        // stripped to make the goods name. For example, "Gems60" gives count 60 and name "Gems",
        // and a name with no digits gives count 1. A digit run beyond int range makes parseInt
        // throw.
        Pattern p = Pattern.compile("[0-9]+");
        Matcher m = p.matcher(productName);
        String productCount = "1";
        if (m.find()) {
            productCount = m.group();
        }
        String goodsName = productName.replaceAll("[0-9]", "");

        OrderInfo order = new OrderInfo();
        order.setCpOrderID(orderId);
        order.setGoodsName(goodsName);
        order.setGoodsDesc(goodsName);
        // The goods ID is the price truncated to an int: 6.0 and 6.99 both give "6".
        order.setGoodsID(((int) price) + "");
        order.setCount(Integer.parseInt(productCount));
        order.setAmount(price);
        // The Beldelin order ID and the product key travel together, split by three underscores.
        order.setExtrasParams(orderId + "___" + productKey);

        // gameRoleInfo is whatever submitRoleInfo stored last, or null if it has not been called.
        Payment.getInstance().pay(activity, order, gameRoleInfo);

    }

    /**
     * A null userInfo returns without calling the listener. Otherwise each list entry is a key and
     * value already joined by the inner quote-colon-quote, and BeldelinUtil.listToJson turns the
     * list into the data string for the platform login.
     */
    private void loginWithUserInfo(UserInfo userInfo, Activity activity, Beldelin.LoginListener loginListener) {
        if (userInfo != null) {
            List list = new ArrayList();
            list.add("uid\":\"" + userInfo.getUID());
            list.add("token\":\"" + userInfo.getToken());
            list.add("product_code\":\"" + productCode);
            list.add("channel_type\":\"" + Extend.getInstance().getChannelType());
            String data = BeldelinUtil.listToJson(list);

            // The progress dialog opened here is hidden in the thirdPartyLogin callback, whatever
            // the result.
            BeldelinToastUtil.showProgressDialog(activity, "", "加载中……");
            Beldelin.thirdPartyLogin(activity, data, "luyiba", Beldelin.isDebug(),
                    new Beldelin.RegistListener() {
                        @Override
                        public void onComplete(int code, String msg,
                                               BeldelinEntity userEntity) {

                            BeldelinToastUtil.hideProgressDialog();
                            // When real-name verification is required, a successful login goes to
                            // the dialog instead of the caller, and realNameListener finishes it
                            // later. A failure goes straight to the caller.
                            if (code == 0 && BeldelinUtil.isNeedRealName()) {
                                Message message = Message.obtain();
                                message.obj = userEntity;
                                message.what = 1;
                                messageHandler.sendMessage(message);
                            } else {
                                loginListener.onComplete(code, msg, userEntity);
                                // On the direct path, the indulge check runs only when
                                // BeldelinUtil.isCertification() is true.
                                if (BeldelinUtil.isCertification()) {
                                    checkRealNameIndulge(userEntity);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Stores the listener and registers a LoginNotifier before the channel login starts. Cancel
     * reports -1 and failure reports -2, both with a null entity; success continues in
     * loginWithUserInfo.
     */
    @Override
    public void doLogin(Activity activity,
                        Beldelin.LoginListener loginListener) {
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "login");
        this.loginListener = loginListener;
        LoginNotifier loginNotifier = new LoginNotifier() {

            @Override
            public void onCancel() {
                System.out.println("dfp_quick:login cancel");
                loginListener.onComplete(-1, "login cancel", null);
            }

            @Override
            public void onFailed(String errCode, String errMsg) {
                System.out.println("dfp_quick:" + errCode);
                loginListener.onComplete(-2, "login error", null);
            }

            @Override
            public void onSuccess(UserInfo userInfo) {
                loginWithUserInfo(userInfo, activity, loginListener);
            }

        };
        QuickSDK.getInstance().setLoginNotifier(loginNotifier);
        User.getInstance().login(activity);
    }

    /**
     * Reports nothing to loginListener directly; it is stored so the switch-account notifier from
     * init can finish a new login through it.
     */
    @Override
    public void reLogin(Activity activity,
                        final Beldelin.LoginListener loginListener) {
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "relogin");
        this.loginListener = loginListener;
        // 渠道支持功能107时调用该功能，否则直接登出
        if (Extend.getInstance().isFunctionSupported(107)) {
            Extend.getInstance()
                    .callFunction(activity, 107);
        } else {
            User.getInstance().logout(activity);
        }
        return;
    }

    @Override
    public void purchase(Activity activity, String productName,
                         int amountInCents, int count, String extra,
                         Beldelin.PurchaseDialogListener listener) {
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "purchase:" + productName
                + "," + amountInCents + "," + count + "," + extra);

        // The progress dialog opens after the channel purchase is prepared. The actual payment
        // starts once Beldelin.getOrder returns an order ID to the callback.
        Beldelin.prepareSingleChannelPurchase
                (activity, extra, listener);
        BeldelinToastUtil.showProgressDialog(activity, "", "加载中……");

        // The callback keeps this stub and the purchase arguments, with the amount still in cents,
        // for OrderPurchaseTask to read once the order ID arrives.
        OrderCallback callback = new OrderCallback(this, activity,
                amountInCents, productName, count, listener);
        Beldelin.getOrder("luyiba", callback);
    }

    /**
     * realProductCode is ignored; the call goes to the shorter overload with the other arguments
     * unchanged.
     */
    @Override
    public void purchase(Activity activity, String realProductCode,
                         String productName, int amountInCents, int count, String extra,
                         Beldelin.PurchaseDialogListener listener) {
        purchase(activity, productName, amountInCents, count, extra, listener);
        return;
    }

    /**
     * Only a successful channel exit reaches callback; failure is ignored.
     */
    @Override
    public void exit(Activity activity, final Beldelin.ExitCallback callback) {
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "exit");
        ExitNotifier exitNotifier = new ExitNotifier() {
            @Override
            public void onFailed(String errCode, String errMsg) {
            }

            @Override
            public void onSuccess() {
                callback.onComplete();
            }
        };
        QuickSDK.getInstance().setExitNotifier(exitNotifier);
        // If the channel shows its own exit dialog, exit is called at once. Otherwise a confirm
        // dialog is shown, and only the positive button calls exit, while the negative button just
        // closes it.
        if (QuickSDK.getInstance().isShowExitDialog()) {
            Sdk.getInstance().exit(activity);
        } else {
            final BeldelinDialog dialog = new BeldelinDialog(activity);
            dialog.setTitle("您确定要退出游戏吗？");
            dialog.setNegativeButton("取消", null);
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    Sdk.getInstance().exit(activity);
                }
            });
            dialog.show();
        }
    }

    @Override
    public void init(final Activity activity, final Beldelin.initCallback callback) {
        // proxy and activity must be set before the notifiers below run, since their callbacks use
        // them.
        proxy = BeldelinProxy.getInstance();
        this.activity = activity;
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "init");
        BeldelinToastUtil.showProgressDialog(activity, "", "正在初始化资源");
        // The codes have to be read before Sdk.init, which receives them, and before any login or
        // purchase, which embed them.
        productCode = this.proxy.getMetaData().getString("Beldelin.quick.productCode");
        productKey = this.proxy.getMetaData().getString("Beldelin.quick.productKey");
        boolean isLandscape = this.proxy.getMetaData().getBoolean("Beldelin.quick.isLandscape");
        QuickSDK.getInstance().setIsLandScape(isLandscape);
        InitNotifier initNotifier = new InitNotifier() {
            @Override
            public void onSuccess() {
                // Success and failure both report to callback, with 0 or -1, and hide the progress
                // dialog opened above.
                callback.onComplete(0, "init success");
                BeldelinToastUtil.hideProgressDialog();
            }

            @Override
            public void onFailed(String errCode, String errMSg) {
                callback.onComplete(-1, "init error");
                BeldelinToastUtil.hideProgressDialog();
            }
        };
        // A channel logout is forwarded to the proxy's logoutListener, if one is set; a failed
        // logout is ignored.
        LogoutNotifier notifier = new LogoutNotifier() {

            @Override
            public void onSuccess() {

                if (proxy.logoutListener != null) {
                    proxy.logoutListener.onLogout("success");
                }
            }

            @Override
            public void onFailed(String errCode, String errMSg) {
            }
        };
        // A switch is treated as a logout followed by a login: the platform is told about the
        // logout first, then the new channel user goes through loginWithUserInfo with the stored
        // listener.
        SwitchAccountNotifier switchAccountNotifier = new SwitchAccountNotifier() {

            @Override
            public void onSuccess(UserInfo user) {

                if (proxy.logoutListener != null) {
                    proxy.logoutListener.onLogout("success");
                }
                if (loginListener == null) return;
                loginWithUserInfo(user, activity, loginListener);

            }

            @Override
            public void onFailed(String errCode, String errMSg) {
            }

            @Override
            public void onCancel() {
            }
        };
        // The notifiers are registered before Sdk.init so the init result and later logout or
        // switch events reach them.
        QuickSDK.getInstance().setInitNotifier(initNotifier)
                .setLogoutNotifier(notifier).setSwitchAccountNotifier(switchAccountNotifier);
        Sdk.getInstance().init(activity, productCode, productKey);

        Sdk.getInstance().onCreate(activity);
    }

    /**
     * This and the other lifecycle methods below only log and forward to the matching Sdk call;
     * onCreate(Application) only logs.
     */
    @Override
    public void onDestroy(Activity activity) {
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "onDestroy");
        Sdk.getInstance().onDestroy(activity);
    }

    @Override
    public void onPause(Activity activity) {
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "onPause");
        Sdk.getInstance().onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "onResume");
        Sdk.getInstance().onResume(activity);
    }

    @Override
    public void onStop(Activity activity) {
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "onStop");
        Sdk.getInstance().onStop(activity);
    }

    @Override
    public void onCreate(Application application) {
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "onCreate");
    }

    @Override
    public void onRestart(Activity activity) {
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "onRestart");
        Sdk.getInstance().onRestart(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode,
                                 int resultCode, Intent data) {

        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba",
                "onActivityResult: requestCode=" + requestCode + ",resultCode="
                        + resultCode + ",data=" + data);
        Sdk.getInstance().onActivityResult(activity, requestCode, resultCode,
                data);
    }


    public void onNewIntent(Activity activity, Intent intent) {
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "onNewIntent");
        // Only the intent is forwarded; the activity is not passed on.
        Sdk.getInstance().onNewIntent(intent);
        return;
    }


    public void onStart(Activity activity) {
        BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "onStart");
        Sdk.getInstance().onStart(activity);
        return;
    }

    /**
     * Builds the channel role from the Bundle and reports it through User.setGameRoleInfo, keeping
     * it in gameRoleInfo for later payments. isCreate is true only when submitType is
     * "createRole"; a missing submitType is logged and treated as an update.
     */
    public void submitRoleInfo(Activity activity, Bundle roleInfo) {

        boolean isCreate = false;
        if (!roleInfo.containsKey("submitType")) {
            BeldelinUtil.logd("KunlunProxyStubImpl4luyiba",
                    "beldelin err：please set SUBMIT_TYPE");
        } else {
            String tmpType = roleInfo.getString("submitType");
            if ("createRole".equals(tmpType)) {
                isCreate = true;
            }
        }

        // A missing key leaves its field as an empty string, except the server name and power,
        // which have their own fallbacks below.
        String roleLevel = "";
        String roleName = "";
        String roleId = "";
        String unionName = "";
        String vipLevel = "";
        String diamonds = "";
        String serverName = "";
        String roleCreateTime = "";

        if (roleInfo.containsKey("roleLevel")) {
            roleLevel = roleInfo.getString("roleLevel");

        }
        if (roleInfo.containsKey("roleName")) {
            roleName = roleInfo.getString("roleName");
        }
        if (roleInfo.containsKey("roleId")) {
            roleId = roleInfo.getString("roleId");
        }
        if (roleInfo.containsKey("remark")) {
            unionName = roleInfo.getString("remark");
        }
        if (roleInfo.containsKey("vipLevel")) {
            vipLevel = roleInfo.getString("vipLevel");
        }
        if (roleInfo.containsKey("roleBalance")) {
            diamonds = roleInfo.getString("roleBalance");
        }
        if (roleInfo.containsKey("zoneName")) {
            serverName = roleInfo.getString("zoneName");
        } else {
            // Without zoneName the server name is "s" followed by the server ID, for example "s12"
            // for server 12.
            serverName = "s" + Beldelin.getServerId();
        }
        if (roleInfo.containsKey("roleCTime")) {
            // roleCTime is read as a long, so by Bundle rules a value stored under another type
            // reads as 0.
            roleCreateTime = roleInfo.getLong("roleCTime") + "";
        }
        String rolePower = "1";
        if (roleInfo.containsKey("rolePower")) {
            rolePower = roleInfo.getString("rolePower");
        }

        gameRoleInfo = new GameRoleInfo();
        gameRoleInfo.setServerID(Beldelin.getServerId());
        gameRoleInfo.setServerName(serverName);
        gameRoleInfo.setGameRoleName(roleName);
        gameRoleInfo.setGameRoleID(roleId);
        gameRoleInfo.setGameUserLevel(roleLevel);
        gameRoleInfo.setVipLevel(vipLevel);
        gameRoleInfo.setGameBalance(diamonds);
        gameRoleInfo.setPartyName(unionName);
        gameRoleInfo.setRoleCreateTime(roleCreateTime);
        // The party, gender, profession and friend-list fields are fixed values that do not depend
        // on the role data.
        gameRoleInfo.setPartyId("0");
        gameRoleInfo.setGameRoleGender("无");
        gameRoleInfo.setGameRolePower(rolePower);
        gameRoleInfo.setPartyRoleId("无");
        gameRoleInfo.setPartyRoleName("无");
        gameRoleInfo.setProfessionId("1");
        gameRoleInfo.setProfession("法师");
        gameRoleInfo.setFriendlist("无");
        User.getInstance().setGameRoleInfo(activity, gameRoleInfo, isCreate);
    }

    /**
     * Builds a new dialog on each call and opens the real-name form on it, with realNameListener
     * receiving the outcome. Nothing is shown while the activity is finishing.
     */
    private void showLoginDialog() {
        if (activity == null) return;
        loginDialog = new BeldelinLoginAppDialog(activity,
                null);
        loginDialog.isFromPurchase = true;
        loginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // 屏蔽返回键
                return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
            }

        });
        if (!activity.isFinishing()) {
            loginDialog.show();
            loginDialog.showRealName(realNameListener);
        }
    }

    /**
     * An empty indulge value returns at once. "3" is only logged, and any other value is passed to
     * proxy.setIndulgeTime. Exceptions, such as those from a null entity, are logged and not
     * rethrown.
     */
    private void checkRealNameIndulge(BeldelinEntity userEntity) {
        try {
            if (TextUtils.isEmpty(userEntity.getIndulge())) return;
            if ("3".equals(String.valueOf(userEntity.getIndulge()))) {//是成年人
                BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "实名认证成功，成年人");
            } else {
                BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", "实名认证失败，成年人");
                proxy.setIndulgeTime(userEntity);
            }
        } catch (Exception e) {
            BeldelinUtil.logd("KunlunProxyStubImpl4luyiba", e.getMessage());
        }
    }
}
