/*
 * Adapts the kwai AllIn SDK to the BeldelinProxyStub lifecycle. init keeps the activity, may show
 * a two-second splash image and starts the SDK, which reports back a channel id. doLogin gives the
 * shared userListener to the SDK, and each SDK account becomes a Beldelin third-party login whose
 * result goes to the stored loginListener. purchase builds the order extension from saved role
 * info, channel id and account, asks Beldelin for an order and hands off to OrderCallback, which
 * starts the SDK payment. Most other lifecycle hooks only log.
 */
package com.beldelin.platform.android.gamecenter.kwai;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinProxyStub;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects the kwai AllIn SDK to the Beldelin proxy: the SDK login becomes a Beldelin third-party
 * login, and purchases go through a Beldelin order.
 */
public class BeldelinProxyStubImpl4kwai implements BeldelinProxyStub {
	/**
	 * Set in init from BeldelinProxy.getInstance(); its logoutListener is told of SDK logouts and
	 * account switches.
	 */
	private BeldelinProxy proxy;
    private Activity activity;
    private Beldelin.LoginListener loginListener;
    /**
     * channelId comes from the SDK init callback, appId and account from loginWithAccount,
     * roleInfo from submitRoleInfo; purchase reads all four.
     */
    private String channelId = "";
    private String appId;
    private Bundle roleInfo;
	private AccountModel account;

    @Override
    public void onCreate(Application application) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "onCreate");
        AllInSDKClient.onAppCreate(application);
    }
    
    @Override
    public void init(Activity activity, Beldelin.initCallback initCallback) {
    	this.proxy = BeldelinProxy.getInstance();
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "init");
        this.activity = activity;
        
        // getIdentifier returns 0 when no drawable has that name, so, for example, a landscape
        // screen with only a vertical image gives launcher 0 and the splash is skipped.
        int landscapeResId = activity.getResources().getIdentifier("landscape", "drawable", activity.getPackageName());
        int verticalResId = activity.getResources().getIdentifier("vertical", "drawable", activity.getPackageName());
    	final int launcher = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)?landscapeResId:verticalResId;
    	if(launcher > 0) {
			Dialog dialog = new Dialog(activity,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setOwnerActivity(activity);
			ImageView imageView = new ImageView(activity);
			imageView.setBackgroundResource(launcher);
			dialog.setContentView(imageView);
			dialog.show();
			// Uses the calling thread's looper to dismiss the splash 2000 ms later; init carries
			// on at once, so the SDK starts while the image is showing.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					dialog.dismiss();
				}
			};
			handler.sendEmptyMessageDelayed(0, 2000l);
    	}

        // Success reports 0 with the channel and only then stores it; any error becomes 1001
        // carrying the SDK code. Until success, purchase sends an empty channel_id.
        AllInSDKClient.init(new AllInInitListener() {

            @Override
            public void onSuccess(String channel) {
                initCallback.onComplete(0, "初始化完成："+channel);
                channelId = channel;
            }

            @Override
            public void onError(int code, String msg) {
                initCallback.onComplete(1001, "初始化失败:" + code);
            }

        }, BeldelinUtil.getApplicationName(activity),new int[]{1, 2});

    }

    @Override
    public void onResume(Activity activity) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "onResume");
    }

    @Override
    public void onPause(Activity activity) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "onPause");
    }

    @Override
    public void doLogin(Activity activity, Beldelin.LoginListener loginListener) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "login");
        // The shared userListener and the third-party login callback report to whichever listener
        // was stored last.
        this.loginListener = loginListener;
        AllInSDKClient.login(userListener);
    }

    /**
     * One listener serves every login: success and account switch both go through
     * loginWithAccount, a switch first signalling a logout to the proxy, while SDK errors and
     * query results are reported as code 1001.
     */
    private AllInUserListener userListener = new AllInUserListener() {
            @Override
            public void onSuccess(AccountModel accountModel) {
                loginWithAccount(accountModel);
            }

            @Override
            public void onSwitchAccount(AccountModel accountModel) {
                if (proxy.logoutListener != null) {
                    proxy.logoutListener.onLogout("success");
                }
                loginWithAccount(accountModel);
            }

            @Override
            public void onError(int type, String msg) {
                loginListener.onComplete(1001, "msg:" + msg, null);
            }

            @Override
            public void onQueryResult(String msg) {
                BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "onQueryResult:" + msg);
                loginListener.onComplete(1001, "msg:" + msg, null);
                
            }
            @Override
            public void onLogout() {
               if (proxy.logoutListener != null) {
                   proxy.logoutListener.onLogout("success");
               }
            }

        };

    /**
     * Keeps the account and appId for purchase, then builds the third-party token from the proxy
     * metadata key Beldelin.kwai.appId and the SDK user id and token.
     */
    private void loginWithAccount(AccountModel accountModel){
    	account = accountModel;
    	
        String accessToken = accountModel.getSdkToken();
        String accountId = accountModel.getSdkUserId();
		appId = proxy.getMetaData().getString("Beldelin.kwai.appId");
        List<String> pairs = new ArrayList<>();
		// Each entry holds the key, then quote, colon, quote, then the value, for example
		// app_id":"123; purchase hands listToJson entries in the same form.
		pairs.add("app_id\":\"" + appId);
		pairs.add("game_id\":\"" + accountId);
		pairs.add("game_token\":\"" + accessToken);
		String thirdPartyToken = BeldelinUtil.listToJson(pairs);
		Beldelin.RegistListener listener = new Beldelin.RegistListener(){
			@Override
			public void onComplete(int resultCode, String msg, BeldelinEntity beldelinEntity) {
		    	// Passes the Beldelin result straight to the listener given to doLogin or reLogin.
		    	loginListener.onComplete(resultCode, msg, beldelinEntity);
			}

		};
		// Logs into Beldelin under the kuaishou channel, with the SDK ids as the third-party
		// token.
		Beldelin.thirdPartyLogin(this.activity, thirdPartyToken, "kuaishou", Beldelin.isDebug(), listener);
    }

    /**
     * Drops paySource and forwards to the other overload, with callBackInfo as desc.
     */
    @Override
    public void purchase(Activity activity, String paySource, String productName, int productPrice, int paychannel, String callBackInfo, Beldelin.PurchaseDialogListener listener) {
    	this.purchase(activity, productName, productPrice, paychannel, callBackInfo, listener);
    }
    @Override
    public void purchase(Activity activity, String productName, int productPrice, int paychannel, String desc, Beldelin.PurchaseDialogListener listener) {
    	BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "purchase:" + productName + ',' + productPrice + ',' + paychannel + ',' + desc);
        // Registers desc and the listener with Beldelin before the order is requested;
        // OrderCallback closes the progress dialog shown next once the order reply arrives.
        Beldelin.prepareSingleChannelPurchase(activity, desc, listener);
        BeldelinToastUtil.showProgressDialog(activity, "", "加载中……");
        // Server name is s plus the server id, so id 12 gives s12; the product id is always 1.
        String serverId = Beldelin.getServerId();
        String server_name = "s" + serverId;
		String productId = "1";
    	// Reads the bundle from an earlier submitRoleInfo, turning a missing key into an empty
    	// string; account and appId come from an earlier loginWithAccount.
    	String roleId = roleInfo.containsKey("roleId")?roleInfo.getString("roleId"):"";
        String roleName = roleInfo.containsKey("roleName")?roleInfo.getString("roleName"):"";
        String roleLevel = roleInfo.containsKey("roleLevel")?roleInfo.getString("roleLevel"):"";
        
        List<String> pairs = new ArrayList<>();
        pairs.add("channel_id\":\"" + channelId);
        pairs.add("role_id\":\"" + roleId);
        pairs.add("role_name\":\"" + roleName);
        pairs.add("role_level\":\"" + roleLevel);
        pairs.add("server_id\":\"" + serverId);
        pairs.add("server_name\":\"" + server_name);
        pairs.add("game_id\":\"" + account.getSdkUserId());
        pairs.add("app_id\":\"" + appId);
        pairs.add("product_id\":\"" + productId);
        pairs.add("product_name\":\"" + productName);
        pairs.add("product_desc\":\"" + productName);
        // The price is sent as given, so 600 becomes money 600, with currency CNY; the product
        // name doubles as the description.
        pairs.add("money\":\"" + productPrice);
        pairs.add("currency_type\":\"" + "CNY");
        pairs.add("game_token\":\"" + account.getSdkToken());
		// Set before getOrder so the order request carries these fields; OrderCallback then starts
		// the payment.
		Beldelin.setPayOrderExt(pairs);

        Beldelin.getOrder("kuaishou", new OrderCallback(this, activity, listener));
    }

    @Override
    public void exit(Activity activity, Beldelin.ExitCallback exitCallback) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "exit");
        // Reports onNodialog, so no SDK exit dialog is shown here.
        exitCallback.onNodialog();
    }

    @Override
    public void onStop(Activity activity) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "onDestroy");
    }

    @Override
    public void onRestart(Activity activity) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "onRestart");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "onActivityResult: requestCode=" + requestCode + ",resultCode=" + resultCode + ",data=" + data);
    }

    @Override
    public void reLogin(Activity activity, Beldelin.LoginListener loginListener) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "relogin");
        // Logs off with the shared listener, then starts a fresh login that reports to the new
        // loginListener.
        AllInSDKClient.logoff(userListener);
        doLogin(activity,loginListener);
    }

    /**
     * Only stores the bundle; purchase reads roleId, roleName and roleLevel from it.
     */
    public void submitRoleInfo(Activity activity, Bundle roleInfo) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "submitRoleInfo");
        this.roleInfo = roleInfo;
    }

}
