/*
 * Bridges the Beldelin platform interface to the AGLoginApi/AGPayApi channel SDK. init starts the
 * login API, asks for a device token whose result is only logged, and reports success at once.
 * doLogin first routes the SDK's user-info and pay-state events to Beldelin's user-info listener,
 * then starts the channel login and hands its result to the stored login listener. reLogin
 * notifies the proxy's logout listener, logs out, requests a new token and logs in again. A
 * purchase registers the order with Beldelin, then starts channel payment; the channelExtra field
 * carries server info from the seven-argument overload to the payment call and is cleared when the
 * result arrives.
 */
package com.beldelin.platform.android.gamecenter.leyou;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.arkgames.loginsdk.AGLoginApi;
import com.arkgames.loginsdk.AGPayApi;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinProxyStub;
import com.beldelin.platform.android.BeldelinUtil;

public class BeldelinProxyStubImpl4leyou implements BeldelinProxyStub {
	/**
	 * Set in init; reLogin reads its logoutListener, so init has to run before reLogin.
	 */
	private BeldelinProxy proxy;
	/**
	 * Replaced on every doLogin; the login callback reads this field, so a pending earlier login
	 * reports to the most recently passed listener.
	 */
	private Beldelin.LoginListener loginListener;
	/**
	 * Extra value sent with each AGPayApi payment: set by the purchase overload that takes
	 * serverInfo, and reset after every payment result in notifyPurchaseResult.
	 */
	String channelExtra = "";



	@Override
	public void init(final Activity activity, final Beldelin.initCallback callback) {
		proxy = BeldelinProxy.getInstance();
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "init");
		AGLoginApi.init(activity);

		// The token request is not awaited: its code and location are only logged, and init goes
		// on regardless.
		Beldelin.getDeviceToken(activity, new Beldelin.DialogListener() {
			@Override
			public void onComplete(int code, String location) {
				BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "reLogin_getDeviceToken:" + code + location);
			}
		});
		// Success (code 0) is reported synchronously, right after AGLoginApi.init returns.
		callback.onComplete(0, "初始化成功");
	}

	@Override
	public void onPause(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "onPause");
	}

	@Override
	public void onResume(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "onResume");
	}

	@Override
	public void onCreate(Application application) {
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "onCreate");
	}

	@Override
	public void reLogin(Activity activity, Beldelin.LoginListener listener) {
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "reLogin");
		// Order: the game is told of the logout before Beldelin.logout runs; then a fresh device
		// token is requested and a new login starts.
		if (proxy.logoutListener != null) {
			proxy.logoutListener.onLogout("user logout");
		}
		Beldelin.logout(activity);

		Beldelin.getDeviceToken(activity, new Beldelin.DialogListener() {
			@Override
			public void onComplete(int code, String location) {
				BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "reLogin_getDeviceToken:" + code + location);
			}
		});

		doLogin(activity, listener);
	}
	@Override
	public void doLogin(Activity activity, final Beldelin.LoginListener listener) {
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "login");
		loginListener = listener;
		// Registered before login starts so that events raised during the login already reach
		// Beldelin.
		AGLoginApi.setBeldelinLoginUserInfoListener(new AGLoginApi.BeldelinLoginUserInfoListener() {
			@Override
			public void callBack(int code, String message, String result) {
				// User-info and pay-state events are dropped when no Beldelin listener is
				// registered.
				if (Beldelin.getUserInfoListener() != null) {
					Beldelin.getUserInfoListener().callBack(code, message, result);
				}
			}

			@Override
			public void payStateCallBack(int code,
										 String message, String uniqueId,
										 String productKey, int productNumber, String orderId) {
				if (Beldelin.getUserInfoListener() != null) {
					Beldelin.getUserInfoListener().payStateCallBack(code, message, uniqueId, productKey, productNumber, orderId);
				}

			}
		});

		AGLoginApi.login(activity, new Beldelin.LoginListener() {
			@Override
			public void onComplete(int code, String msg, BeldelinEntity beldelinEntity) {
				// Uses the field, not the listener parameter, so the result goes to whichever
				// listener the latest doLogin stored.
				BeldelinProxyStubImpl4leyou.this.loginListener.onComplete(code,msg,beldelinEntity);
			}
		});

	}


	@Override
	public void onRestart(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "onRestart");
	}

	@Override
	public void onDestroy(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "onDestroy");
	}
	@Override
	public void onStop(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "onStop");
	}

	@Override
	public void exit(final Activity activity, final Beldelin.ExitCallback callback) {
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "exit");

		// No exit dialog is shown; the caller is told to handle exiting itself.
		callback.onNodialog();//无退出窗
	}

	@Override
	public void purchase(final Activity activity, String skuDetail, int amount, int level, String orderId,
			final Beldelin.PurchaseDialogListener listener) {
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "purchase:"+skuDetail+","+amount+","+level+","+orderId);
		// The order and listener are registered with Beldelin before the channel payment is started.
		Beldelin.prepareSingleChannelPurchase(activity,orderId,listener);
		AGPayApi.purchage(activity, amount, orderId, channelExtra, skuDetail, (retCode, retMsg) -> notifyPurchaseResult(listener, retCode, retMsg));
	}

	@Override
	public void purchase(Activity activity, String serverInfo, String skuDetail, int amount, int level, String orderId,
			Beldelin.PurchaseDialogListener listener) {
		// Stored before delegating, so the six-argument purchase sends serverInfo as the payment's
		// extra value.
		channelExtra = serverInfo;
		purchase(activity,skuDetail,amount,level,orderId,listener);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "onActivityResult: requestCode=" + requestCode + ",resultCode=" + resultCode + ",data=" + data);



	}

	/**
	 * Passes the channel's code and message to the listener unchanged, then clears channelExtra so
	 * a later purchase without server info does not reuse it.
	 */
	private void notifyPurchaseResult(final Beldelin.PurchaseDialogListener listener, int retCode, String retMsg) {
		BeldelinUtil.logd("KunlunProxyStubImpl4leyou", "onComplete retCode:" + retCode + " retMsg:" + retMsg);
		listener.onComplete(retCode, retMsg);
		channelExtra = "";
	}
}
