/*
 * Wraps SDK calls so the game sees only its own listener interfaces, with adapters relaying the
 * SDK's result code and message. Every login route, including the password inherit, funnels into
 * onLoginComplete. That method records the entity in login_info_entity and reports to the shared
 * loginlistener field. SubmitData turns a JSON string into a Bundle, keeps it in roleinfo_data and
 * hands it to the SDK on the UI thread; ShowEuPrivacy, ShowUserCenter and DelAccount also post
 * their work to the UI thread. Activity lifecycle callbacks go one-to-one to the SDK singleton,
 * and Google game services and Play product queries are adapted the same way.
 */
package com.beldelin.kl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.android.billingclient.api.ProductDetails;
import com.beldelin.platform.android.BeldeLinLoginDialog;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.BeldelinNoticeUtil;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinServerListEntity;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.android.google.GooglePlaySdk;
import com.beldelin.platform.android.google.GoogleSdk;
import com.beldelin.platform.widget.BeldelinDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Bridge from the game to the Beldelin SDK and the Google SDKs. The game must set mainActivity, and
 * mainContext for the methods that use it, before calling anything. Results are flattened to ints,
 * strings or JSON text for the caller.
 */
public class MyKlProxy {

    /**
     * Only logs; nothing here is usable until the caller has assigned mainActivity.
     */
    public MyKlProxy() {
        Log.i("zyx", "kl proxy");
    }

    /**
     * Hands mainActivity to the SDK initializer and relays its result code and object unchanged.
     * If the SDK call throws, the error is only logged and cbCallback never fires, so a caller
     * waiting on it gets no answer.
     */
    public void init(String strParam, initCallback cbCallback) {
        try {
            BeldelinProxy.getInstance().init(mainActivity,
                    new Beldelin.initCallback() {
                        @Override
                        public void onComplete(int resultCode, Object obj) {
                            Log.i("zyx", "initsdk ook:"+resultCode);
                            cbCallback.onComplete(resultCode, obj);
                        }
                    });
        } catch (Exception e) {
            Log.i("zyx", "initsdk fail:"+e.toString());
        }
    }

    /**
     * Starts the SDK login flow. The outcome reaches the game only through onLoginComplete and the
     * loginlistener field, not through a return value.
     */
    public void doLogin() {
        BeldelinProxy.getInstance().doLogin(mainActivity, new Beldelin.LoginListener() {
            @Override
            public void onComplete(int code, String info, BeldelinEntity entity) {
                onLoginComplete(code, info, entity);
            }
        });
    }

    /**
     * Logs in with the given auth name through the SDK's autoPlay and reports the same way as
     * doLogin.
     */
    public void autologin(String authName) {
        Beldelin.autoPlay(mainActivity, authName, new Beldelin.LoginListener() {
            @Override
            public void onComplete(int code, String info, BeldelinEntity entity) {
                onLoginComplete(code, info, entity);
            }
        });
    }

    /**
     * If the SDK call throws, the error is logged and shown as a toast with the exception text,
     * and loginlistener is not called.
     */
    public void reLogin() {
        try {
            BeldelinProxy.getInstance().reLogin(mainActivity,
                    new Beldelin.LoginListener() {
                        @Override
                        public void onComplete(int code, String info, BeldelinEntity entity) {
                            onLoginComplete(code, info, entity);
                        }
                    });
        } catch (Exception e) {
            Log.i("zyx", e.toString());
            BeldelinToastUtil.showMessage(mainActivity, e.toString());
        }
    }

    /**
     * Shared completion for every login route, where code 0 means success. On success the entity
     * is kept in login_info_entity and its fields are packed into JSON, for example
     * {"klsso":"t","username":"u","userid":"42","isnew":false}. Any other code clears
     * login_info_entity and forwards the SDK's info text as is. loginlistener must be set
     * beforehand, since it is called without a null check.
     */
    void onLoginComplete(int code, String info, BeldelinEntity entity) {

        if (code == 0) {
            login_info_entity = entity;
            String strsso = entity.getKLSSO();
            String strUname = entity.getUname();
            String strUid = entity.getUserId();
            boolean bnew = entity.getIsNewUser();
            // A getter that returns null leaves its key out, since org.json's put with a null
            // value removes the mapping.
            JSONObject obj = new JSONObject();
            try {
                obj.put("klsso",strsso);
                obj.put("username",strUname);
                obj.put("userid",strUid);
                obj.put("isnew",bnew);
            } catch (JSONException e) {
                Log.i("zyx",e.toString());
            }
            loginlistener.onComplete(code,obj.toString());
        } else {
            login_info_entity = null;
            loginlistener.onComplete(code,info);
        }
    }

    public void SetLoginType(String loginType) {
    }

    /**
     * Passes a ready Bundle straight through, skipping the JSON parsing and the roleinfo_data
     * bookkeeping done by SubmitData.
     */
    public void submitRoleInfo(Activity act, Bundle bundle) {
        BeldelinProxy.getInstance().submitRoleInfo(act, bundle);
    }

    public void showReLogin() {
    }

    /**
     * The lifecycle forwarders use the Activity passed in, not mainActivity, so they act on
     * whichever activity calls them.
     */
    public void onStart(Activity act) {
        BeldelinProxy.getInstance().onStart(act);
    }

    public void onNewIntent(Activity act, Intent intent) {
        BeldelinProxy.getInstance().onNewIntent(act, intent);
    }

    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        BeldelinProxy.getInstance().onActivityResult(act, requestCode, resultCode, data);
    }

    public void onDestroy(Activity act) {
        BeldelinProxy.getInstance().onDestroy(act);
    }

    public void onPause(Activity act) {
        BeldelinProxy.getInstance().onPause(act);
    }

    public void onRestart(Activity act) {
        BeldelinProxy.getInstance().onRestart(act);
    }

    public void onStop(Activity act) {
        BeldelinProxy.getInstance().onStop(act);
    }

    public void onResume(Activity act) {
        BeldelinProxy.getInstance().onResume(act);
    }

    /**
     * Must be set by the game. GetOpenUDID, getSystemLang, getSystemLocation and ShowUserCenter
     * read mainContext, while other SDK calls here read mainActivity, and neither field is
     * null-checked.
     */
    public Context mainContext = null;
    public Activity mainActivity = null;

    /**
     * Shows s as an SDK toast on the given context.
     */
    public void showMessage(Context context, String s) {
        BeldelinToastUtil.showMessage(context, s);
    }

    static final public String SUBMIT_TYPE = "submitType";
    static final public String CREATE_ROLE = "createRole";
    static final public String LEVEL_UP = "upgrade";
    static final public String ROLE_LEVEL = "roleLevel";

    /**
     * Receives every login result from onLoginComplete: JSON text on code 0, the SDK's message
     * otherwise.
     */
    public LoginListener loginlistener = null;

    /**
     * The SDK's message id is passed into the parameter that PushCallback names category.
     */
    public void setOnMessageRecived(PushCallback callback) {
        BeldelinNoticeUtil.setOnMessageRecived(new BeldelinNoticeUtil.PushCallback()
        {
            @Override
            public void onMessageRecived(String title, String msg, String msgId) {
                callback.onMessageRecived(title,msg,msgId);
            }
        });
    }

    /**
     * Reports to the SDK that the push message identified by s was opened; errors are only logged.
     */
    public void pushMsg_open(String s) {
        try {
            BeldelinNoticeUtil.reportMsgOpened(mainActivity, s);
        } catch (Exception e) {
            Log.i("zyx",e.toString());
        }
    }

    /**
     * Reports to the SDK that the push message identified by s was closed; errors are only logged.
     */
    public void pushMsg_close(String s) {
        try {
            BeldelinNoticeUtil.reportMsgClosed(mainActivity, s);
        } catch (Exception e) {
            Log.i("zyx",e.toString());
        }
    }

    public void pushMsg_addlistener(pushMsg_addlistenerCallback cb) {

    }

    /**
     * Entity from the last successful login, or null after a failed one; it is written only in
     * onLoginComplete.
     */
    public BeldelinEntity login_info_entity = null;

    /**
     * The SDK's logout object reaches the game as its toString text.
     */
    public void setLogoutListener(LogoutListener listener) {
        BeldelinProxy.getInstance().setLogoutListener(
                new Beldelin.LogoutListener() {
                    @Override
                    public void onLogout(Object obj) {
                        listener.onLogout(obj.toString());
                    }
                });
    }

    /**
     * Failures are logged and also shown to the player as a toast containing the exception text.
     */
    public void setBeldelinServerId(String sid) {
        try {
            BeldelinProxy.getInstance().setBeldelinServerId(sid);
        } catch (Exception e) {
            Log.i("zyx",e.toString());
            BeldelinToastUtil.showMessage(mainActivity, e.toString());
        }
    }

    /**
     * Last Bundle built by SubmitData. It is the same object that later gets gameName and is
     * submitted, so it includes gameName too. A parse failure leaves the previous value in place,
     * because the assignment comes after the loop.
     */
    public Bundle roleinfo_data = null;

    /**
     * Example: s = {"roleType":"1","roleCTime":"1700000000","roleName":"Ann"} with username "g".
     * The resulting Bundle holds roleIsNewCreate=true, roleCTime=1700000000L, roleName="Ann" and
     * gameName="g". roleType itself is not copied into the Bundle.
     */
    public void SubmitData(String s, String username) {
        try {
            Bundle KLdata = new Bundle();
            JSONTokener jsonparser = new JSONTokener(s);
            JSONObject maptable = new JSONObject(jsonparser);
            Iterator<String> iter = maptable.keys();
            while(iter.hasNext()) {
                String key = iter.next();
                // getString also returns numbers as text, so a numeric roleType 1 still matches
                // "1"; nested objects or arrays arrive as their JSON text.
                String value = maptable.getString(key);
                if(key.equals("roleType")) {
                    if(value.equals("1")) {
                        KLdata.putBoolean("roleIsNewCreate", true);
                    } else if(value.equals("2")) {
                        // role type 2 leaves roleIsNewCreate unset
                    } else if(value.equals("3")) {
                        KLdata.putBoolean("roleIsNewCreate", false);
                    } else {
                        KLdata.putBoolean("roleIsNewCreate", false);
                    }
                } else if(key.equals("roleCTime")) {
                    // roleCTime is parsed as a long, so a millisecond timestamp fits. A value that is
                    // no number throws NumberFormatException, and the outer catch drops the whole
                    // submission.
                    KLdata.putLong("roleCTime", Long.parseLong(value));
                } else {
                    KLdata.putString(key, value);
                }
            }
            roleinfo_data = KLdata;
            // Because it is put after the loop, gameName always overrides a gameName key in the
            // JSON.
            KLdata.putString("gameName", username);
            Log.i("zyx", "main gameRoleInfo:" + KLdata.toString());
            // The runnable submits this call's own Bundle, so two calls made before the UI thread
            // gets to them submit both roles.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BeldelinProxy.getInstance().submitRoleInfo(mainActivity, KLdata);
                    } catch (Exception e) {
                        Log.i("zyx", "submitRoleInfo fail:"+e.toString());
                    }
                }
            });
        } catch (Exception e) {
            Log.i("zyx", "SubmitData fail:"+e.toString());
        }
    }


    /**
     * Forwards extparams, productid, payparam101 and userid to the SDK purchase, and the listener
     * gets the SDK's code and message. A synchronous throw is logged and toasted on the given
     * activity, and the listener is not called.
     */
    public void purchase(Activity activity, String extparams, String info, String info2,
                         int productid, int payparam101, String userid, PurchaseDialogListener listener) {

        try{
            BeldelinProxy.getInstance().purchase(activity, extparams, productid, payparam101, userid, new Beldelin.PurchaseDialogListener() {
                @Override
                public void onComplete(int code, String info) {
                    listener.onComplete(code, info);
                }
            });
        } catch (Exception e) {
            Log.i("zyx","dopaykl err:"+e.toString());
            BeldelinToastUtil.showMessage(activity, e.toString());
        }
    }

    /**
     * Starts an SDK purchase from a raw payParams string on mainActivity and relays the result
     * unchanged. Errors thrown synchronously are toasted and the listener stays silent.
     */
    public void dopayother3(int payType, String payParams, PurchaseListener listener) {
        try {
            Beldelin.purchase(mainActivity, payParams, new Beldelin.PurchaseDialogListener() {
                @Override
                public void onComplete(int code, String info) {
                    listener.onComplete(code, info);
                }
            });
        } catch (Exception e) {
            Log.i("zyx","SetBeldelinServerId:"+e.toString());
            BeldelinToastUtil.showMessage(mainActivity, e.toString());
        }
    }


    public void SetProductArea(String s) {
    }
    public void ShowWeb(String url) {
        // Opens url in the SDK web view with no completion listener, so the game is not told when
        // it closes.
        BeldelinProxy.getInstance().showWeb(mainActivity,url,null);
    }

    /**
     * The SDK either finishes the exit itself and calls onComplete, or calls onNodialog to ask for
     * a confirm dialog. In the second case the game's title and button texts are used: the
     * negative button reports onCancel and the positive one reports onComplete.
     */
    public void exit(String title, String closetext, String exittext, ExitCallback exitCallback) {
        BeldelinProxy.getInstance().exit(mainActivity, new Beldelin.ExitCallback() {
            public void onNodialog() {
                BeldelinDialog mDialog = new BeldelinDialog(mainActivity);
                mDialog.setTitle(title);
                mDialog.setNegativeButton(closetext, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("zyx","appquit cancel");
                        exitCallback.onCancel();
                    }
                });
                mDialog.setPositiveButton(exittext, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitCallback.onComplete();
                    }
                });
                mDialog.show();
            }

            public void onComplete() {
                exitCallback.onComplete();
            }
        });
    }



    /**
     * The Google achievement and score adapters relay the Google SDK's code and message unchanged.
     */
    public void unlockAchievements(String id, GoogleSdkCallback callback) {
        GoogleSdk.unlockAchievements(mainActivity, id, new GoogleSdk.Callback() {
            @Override
            public void onComplete(int code, String info) {
                callback.onComplete(code, info);
            }
        });
    }

    public void incrementAchievements(String id, int step,
                                      GoogleSdkCallback callback) {
        GoogleSdk.incrementAchievements(mainActivity, id, step, new GoogleSdk.Callback() {
            @Override
            public void onComplete(int code, String info) {
                callback.onComplete(code, info);
            }
        });
    }

    public void showAchievements() {
        GoogleSdk.showAchievements(mainActivity);
    }

    /**
     * Errors opening the leaderboard are logged and toasted; there is no callback.
     */
    public void showLeaderboards(String id) {
        try{
            GoogleSdk.showLeaderboards(mainActivity, id);
        } catch (Exception e) {
            Log.i("zyx",e.toString());
            BeldelinToastUtil.showMessage(mainActivity, e.toString());
        }
    }

    /**
     * Logs and relays the Google SDK result. A synchronous failure is only logged, so callback may
     * never fire.
     */
    public void submitScore(String id, int score, String extra, GoogleSdkCallback callback) {
        try {
            GoogleSdk.submitScore(mainActivity, id, score, new GoogleSdk.Callback() {
                @Override
                public void onComplete(int code, String info) {
                    Log.i("zyx", "submitScore:retCode:" + code + "|retMsg:" + info);
                    callback.onComplete(code, info);
                }
            });
        } catch (Exception e) {
            Log.i("zyx",e.toString());
        }
    }
    /**
     * signIn is handed straight to the Google SDK, and its code and message are relayed.
     */
    public void connectGoogle(boolean signIn,GoogleSdkCallback callback) {
        GoogleSdk.connectGoogle(mainActivity, signIn, new GoogleSdk.Callback() {
            @Override
            public void onComplete(int code, String info) {
                callback.onComplete(code, info);
            }
        });
    }
    /**
     * Shows the consent dialog on the UI thread, so it is safe to call from the game's own thread.
     * cb gets 0 when the player accepts and 1 when they press back. The detail button does not
     * call cb.
     */
    public void ShowEuPrivacy(String title, String message, String accept, String detail, String url, ShowEuPrivacyback cb) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                BeldelinDialog dialog = new BeldelinDialog(mainActivity);
                dialog.setCancelable(false);
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setPositiveButton(accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("zyx","ShowEuPrivacy accept");
                        cb.onComplete(0);
                    }
                });
                dialog.setNegativeButton(detail, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The web view result is ignored; this handler neither dismisses the
                        // consent dialog nor calls cb.
                        new BeldeLinLoginDialog(mainActivity, url).showWeb(new Beldelin.DialogListener() {
                            @Override
                            public void onComplete(int retcode, String retmsg) {
                            }
                        });
                    }
                });

                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back dismisses the dialog and reports 1. Returning true consumes the
                        // key, while returning false for other keys lets them take their default
                        // handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            cb.onComplete(1);
                            Log.i("zyx", "back");
                            return true;
                        }
                        return false;
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Result of ShowEuPrivacy: 0 for accept, 1 for back.
     */
    public interface ShowEuPrivacyback {
        void onComplete(int retcode);
    }

    /**
     * Reads from mainContext, which must be set separately from mainActivity.
     */
    public String GetOpenUDID() {
        return Beldelin.getOpenUDID(mainContext);
    }

    public void GetAllPromotions() {
    }

    public String GetProductArea() {
        return "";
    }

    public String GetProductAreaInfo() {
        return "";
    }

    /**
     * The locale and company setters and getters pass straight to the SDK's static methods.
     */
    public void setCompany(String company) {
        Beldelin.setCompany(company);
    }

    public void setLang(String lang) {
        Beldelin.setLang(lang);
    }

    public void setLocation(String location) {
        Beldelin.setLocation(location);
    }

    public String getLang() {
        return Beldelin.getLang();
    }

    public String getLocation() {
        return Beldelin.getLocation();
    }

    public String getSystemLang() {
        return Beldelin.getSystemLang(mainContext);
    }

    public String getSystemLocation() {
        return Beldelin.getSystemLocation(mainContext);
    }


    /**
     * Registers a standing purchase listener with the SDK singleton and relays its code and
     * message. It is separate from the per-call listeners given to purchase.
     */
    public void setPurchaseSuccessListener(PurchaseListener listener) {
        BeldelinProxy.getInstance().setPurchaseSuccessListener(
                new Beldelin.PurchaseListener() {
                    @Override
                    public void onComplete(int code, String info) {
                        listener.onComplete(code, info);
                    }
                });
    }

    public void showLogin() {
    }

    public String getFbUserName() {
        return "";
    }

    public String getGgUserName() {
        return "";
    }

    public String getOfficialName() {
        return "";
    }

    public boolean isBindAccount() {
        return false;
    }

    /**
     * Errors are only logged.
     */
    public void facebookLogout() {
        try {
            Beldelin.facebookLogout(mainActivity);
        } catch (Exception e) {
            Log.i("zyx", "facebookLogout:" + e.toString());
        }
    }

    public void showBind(showBindCallback callback) {
    }

    /**
     * The proxy takes the password first and the game name second, but the SDK receives the game
     * name first. A successful inherit is reported like a login through onLoginComplete and
     * replaces login_info_entity.
     */
    public void setInheritByPwd(String strPwd, String strGamename) {
        Beldelin.setInheritByPwd(mainActivity, strGamename, strPwd, new Beldelin.LoginListener() {
            @Override
            public void onComplete(int code, String info, BeldelinEntity entity) {
                onLoginComplete(code, info, entity);
            }
        });
    }

    public int getIndulgeTime() {
        return Beldelin.getIndulgeTime();
    }

    public String GetDnsip(String domain) {
        return "";
    }

    public void GetIpInfo(GetIpInfoListener listener) {
    }

    /**
     * On code 0 each server becomes a JSON object and the caller gets the array as text, for
     * example [{"Id":1,"ServerName":"S1",...}]. Otherwise the SDK's raw result string is passed
     * on.
     */
    public void GetServerList(GetServerListListener getServerListListener) {
        Beldelin.getServerList(mainActivity, new Beldelin.GetServerListListener(){

            @Override
            public void onComplete(int resultCode, String result,
                                   ArrayList<BeldelinServerListEntity> retList, String retMsg) {
                JSONArray jArray = new JSONArray();
                if (resultCode == 0) {
                    try {
                        for (BeldelinServerListEntity info : retList) {
                            JSONObject server = new JSONObject();
                            server.put("Id", info.getId());
                            server.put("ProductId", info.getProductId());
                            server.put("RegionId", info.getRegionId());
                            server.put("RunningStatus", info.getRunningStatus());
                            server.put("OnlineStatus", info.getOnlineStatus());
                            server.put("ActivitiesStatus", info.getActivitiesStatus());
                            server.put("ServerName", info.getServerName());
                            server.put("ServerHost", info.getServerHost());
                            server.put("ServerPort", info.getServerPort());
                            // The key names are part of the contract with the caller, including
                            // getServerDate and CheckServer, which differ from their getter names.
                            server.put("getServerDate", info.getServerDate());
                            server.put("ServerStatus", info.getServerStatus());
                            server.put("ServerUrl", info.getServerUrl());
                            server.put("CheckServer", info.getMjCheckServer());
                            server.put("Inited", info.getInited());
                            server.put("InitedTime", info.getInitedTime());
                            // roleinfo is stored as a string, so the caller must parse it a second
                            // time; servers without role info omit the key.
                            JSONArray roleInfo = info.getRoleInfo();
                            if(roleInfo != null) {
                                server.put("roleinfo", roleInfo.toString());
                            }
                            jArray.put(server);
                        }
                    } catch (JSONException e) {
                        Log.i("zyx","serverlist err:\n" + e.toString());
                    }
                    getServerListListener.onComplete(resultCode,jArray.toString());
                } else {
                    getServerListListener.onComplete(resultCode, result);
                }
            }

        }, true);
    }

    /**
     * Queries one-time ("inapp") products. Each product adds currencycode, price and sku joined by
     * &, closed by ], as in
     * currencycode=USD&price=$0.99&sku=gem1]currencycode=USD&price=$4.99&sku=gem2]. cb is called
     * only when the query succeeds with at least one product.
     */
    public void GetProductInfo(final ArrayList<String> listArray, GetProductInfoCallback cb) {
        GooglePlaySdk.getInstance().getSkuDetails(mainActivity, listArray, "inapp",
                new GooglePlaySdk.QuerySkuListener() {
                    @Override
                    public void onFinished(int errorCode, List<ProductDetails> skuDetailsList) {
                        try {
                            if (errorCode == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                                String sendstr = "";
                                for(ProductDetails product : skuDetailsList) {
                                    sendstr += "currencycode=";
                                    sendstr += product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                                    // getFormattedPrice includes the currency symbol, so price is
                                    // display text, not a number.
                                    sendstr += "&price=" + product.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                    sendstr += "&sku=" + product.getProductId();
                                    sendstr += "]";
                                }
                                Log.i("zyx", "onSkuDetailsResponse ok,sendstr:" + sendstr);
                                cb.onComplete(sendstr);
                            } else {
                                Log.i("zyx", "get onSkuDetailsResponse  errcode:" + errorCode);
                            }
                        } catch (Exception e) {
                            Log.i("zyx",e.toString());
                        }
                    }
                });
    }

    /**
     * cb receives the bitmap only when retCode is 0 and a bitmap came back. Otherwise the SDK
     * message is toasted and cb is never called.
     */
    public void getUserCode(getUserCodeCallback cb) {
        Beldelin.getUserCode(mainActivity, new Beldelin.GetUserCodeListener() {
            @Override
            public void onComplete(int retCode, String retMsg, Bitmap bitmap) {
                if (retCode == 0 && bitmap != null) {
                    Log.i("zyx", "get pic ok");
                    cb.onComplete(bitmap);
                } else {
                    BeldelinToastUtil.showMessage(mainActivity, retMsg);
                    Log.i("zyx","get pic error:"+retMsg);
                }
            }
        });
    }

    /**
     * On success cb receives the entity's data string; on failure the message is toasted and cb
     * stays silent.
     */
    public void getInheritPwd(String strGamename, getInheritPwdCallback cb){
        Beldelin.getInheritPwd(mainActivity, strGamename, new Beldelin.RequestDataListener() {
            @Override
            public void onComplete(int retCode, String retMsg, BeldelinDataEntity entity) {
                if(retCode == 0) {
                    String data = entity.getData();
                    Log.i("zyx","get password ok");
                    cb.onComplete(data);
                } else {
                    BeldelinToastUtil.showMessage(mainActivity, retMsg);
                    Log.i("zyx","get password error:"+retMsg);
                }
            }
        });
    }

    /**
     * When logged in, opens the user center on the UI thread using mainContext. Otherwise it
     * starts doLogin, whose result goes to loginlistener instead.
     */
    public void ShowUserCenter() {
        if (Beldelin.isLogin()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Beldelin.showUserCenter(mainContext, new Beldelin.DialogListener() {
                            @Override
                            public void onComplete(int code, String info) {
                                Log.i("zyx", "show user center:retCode" + code + " retMsg:" + info);
                            }
                        });
                    } catch (Exception e) {
                        Log.i("zyx", e.toString());
                        BeldelinToastUtil.showMessage(mainContext, "" + e.toString());
                    }
                }
            });
        } else {
            doLogin();
        }
    }
    public void googlePlayConsumePurchase(String exPurchase, String purchase, String date) {
    }

    public boolean isBindingPhoneForGame() {
        // This returns the negation of BeldelinUtil.isBindingPhoneForGame. Callers depend on this
        // inverted sense.
        if(BeldelinUtil.isBindingPhoneForGame()) {
            return false;
        }
        return true;
    }

    /**
     * This and the binding adapters below log the SDK's code and message, then relay them
     * unchanged.
     */
    public void getBindMobileCode(String phoneNo,getBindMobileCodeback cb) {
        Beldelin.getMobileCode(mainActivity, phoneNo, new Beldelin.DialogListener() {
            @Override
            public void onComplete(int retcode, String retmsg) {
                Log.i("zyx", "getMobileCode complete: " + retcode + "#" + retmsg);
                cb.onComplete(retcode, retmsg);
            }
        });
    }


    public void bindMobilephone(String phoneNo,String bindcode, bindMobilephoneBack cb) {
        Beldelin.bindMobilephone(phoneNo, bindcode, new Beldelin.DialogListener() {
            @Override
            public void onComplete(int retcode, String retmsg) {
                Log.i("zyx", "bindMobilephone complete: " + retcode + "#" + retmsg);
                cb.onComplete(retcode, retmsg);
            }
        });

    }


    public void bindEmailCode(String email, String ecode, bindEmailCodeback cb) {
        Log.i("zyx", "bindEmailCode : " + email);
        Beldelin.bindEmail(email, ecode, new Beldelin.DialogListener() {
            @Override
            public void onComplete(int retcode, String retmsg) {
                Log.i("zyx", "bindEmailCode complete: " + retcode + "#" + retmsg);
                cb.onComplete(retcode, retmsg);
            }
        });
    }

    public void getEmailCode(String email, getEmailCodeBack cb) {
        Beldelin.getEmailCode(email, new Beldelin.DialogListener() {
            @Override
            public void onComplete(int retcode, String retmsg) {
                Log.i("zyx", "getEmailCode complete: " + retcode + "#" + retmsg);
                cb.onComplete(retcode, retmsg);
            }
        });
    }

    /**
     * Same inverted sense as isBindingPhoneForGame: returns true when the SDK reports no bound
     * email. The log shows the SDK's value before inversion.
     */
    public boolean isBindEmailForGame() {
        boolean ret = BeldelinUtil.isBindingEmailForGame();
        Log.i("zyx", "isBindEmailForGame : " + ret);
        if(ret) {
            return false;
        }
        return true;
    }


    public boolean CheckUid(String fbid) {
        return true;
    }


    /**
     * Runs the SDK account deletion on the UI thread. If the call throws, the error is only logged
     * and listener is not called.
     */
    public void DelAccount(DelAccountListener listener) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Beldelin.destoryAccount(mainActivity, new Beldelin.DialogListener() {
                        @Override
                        public void onComplete(int retcode, String retmsg) {
                            listener.onComplete(retcode, retmsg);
                        }
                    });
                } catch (Exception e) {
                    Log.i("zyx",e.toString());
                }
            }
        });

    }

    public void setLogId(String mj_logid) {

    }

    public interface pushMsg_addlistenerCallback {
        public void OnMsg(String msgInfo);
    }

    public interface getUserCodeCallback {
        public void onComplete(Bitmap bp);
    }

    public interface getInheritPwdCallback {
        public void onComplete(String newPwd);
    }

    public interface getBindMobileCodeback {
        public void onComplete(int retCode,String retMsg);
    }

    public interface getEmailCodeBack {
        public void onComplete(int retCode,String retMsg);
    }

    public interface bindEmailCodeback {
        public void onComplete(int retCode,String retMsg);
    }

    public interface bindMobilephoneBack {
        public void onComplete(int retCode,String retMsg);
    }

    public interface showBindCallback {
        public void OnComplete(int code, String msg);
    }

    /**
     * response is the JSON array text built in GetServerList on code 0, or the SDK's raw result
     * otherwise.
     */
    public interface GetServerListListener {
        public void onComplete(int resultCode, String response);
    }

    public interface GetIpInfoListener {
        public void onComplete(int resultCode, String response);
    }

    /**
     * onCancel comes only from the proxy's own dialog, while onComplete can come from either exit
     * path.
     */
    public interface ExitCallback {
        public void onComplete();
        public void onCancel();
    }

    /**
     * obj is the SDK's own result object, passed through untyped.
     */
    public interface initCallback {
        public void onComplete(int code, Object obj);
    }

    /**
     * PurchaseListener and PurchaseDialogListener have the same shape. purchase uses the dialog
     * one, while dopayother3 and setPurchaseSuccessListener use this one.
     */
    public interface PurchaseListener {
        public void onComplete(int code, String msg);
    }

    public interface PurchaseDialogListener {
        public void onComplete(int code, String msg);
    }

    /**
     * response is JSON text from onLoginComplete on code 0, otherwise the SDK's message.
     */
    public interface LoginListener {
        public void onComplete(int resultCode, String response);
    }

    public interface LogoutListener {
        public void onLogout(String msg);
    }



    public interface PushCallback {
        public void onMessageRecived(String title, String message, String category);
    }

    /**
     * skuinfo uses the ]-terminated format built in GetProductInfo.
     */
    public interface GetProductInfoCallback {
        public void onComplete(String skuinfo);
    }

    public interface DelAccountListener {
        public void onComplete(int retCode, String retmsg);
    }

    public interface GoogleSdkCallback {
        public void onComplete(int retCode, String retMsg);
    }
}
