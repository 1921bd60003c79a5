package com.beldelin.platform.android.gamecenter.quick;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinEntity;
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

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BeldelinProxyStubImpl4quick implements BeldelinProxyStub {

	private BeldelinProxy proxy;
	Beldelin.LoginListener loginListener;
	GameRoleInfo roleInfo;

	String productCode = "";
	String productKey = "";

	@Override
	public void doLogin(final Activity activity,
			final Beldelin.LoginListener listener) {
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "login");
		// Kept so a later account switch can log in again through the same listener.
		loginListener = listener;
		// Each call replaces the login notifier, so only the newest listener is answered. Cancel
		// gives -1 and failure gives -2.
		QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {

			@Override
			public void onSuccess(UserInfo userInfo) {
				loginWithQuick(userInfo, activity, listener);
			}
			

			@Override
			public void onCancel() {
				listener.onComplete(-1, "login cancel", null);
			}

			@Override
			public void onFailed(String message, String trace) {
				listener.onComplete(-2, "login error", null);
			}
		});
		User.getInstance().login(activity);

	}

	/**
	 * Method: exit Description: Uses the Quick SDK exit dialog if it has one,
	 * otherwise shows a confirm dialog. callback.onComplete() is invoked when
	 * the Quick SDK reports a successful exit.
	 * 
	 * @param activity
	 *            Current activity
	 * @param callback
	 *            Exit callback
	 */
	@Override
	public void exit(final Activity activity,
			final Beldelin.ExitCallback callback) {
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "exit");
		QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {
			
			@Override
			public void onSuccess() {
				callback.onComplete();
			}
			
			@Override
			public void onFailed(String message, String trace) {
			}
		});
		// When Quick shows its own exit dialog it exits at once. Otherwise the player confirms
		// first. callback fires only on Quick's exit success, never on failure.
		if(QuickSDK.getInstance().isShowExitDialog()){
			Sdk.getInstance().exit(activity);
		}else{
			final BeldelinDialog dialog = new BeldelinDialog(activity);
			dialog.setTitle("您确定要退出游戏吗？");
			dialog.setNegativeButton("取消", null);
			dialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					Sdk.getInstance().exit(activity);
				}
			});
			dialog.show();
		
		}
		
	}

	/**
	 * Method: init Description: Reads the Quick product settings from the
	 * metadata, registers the Quick SDK notifiers and initializes the SDK.
	 * 
	 * @param activity
	 *            Current activity
	 * @param callback
	 *            Init callback
	 */
	@Override
	public void init(final Activity activity,
			final Beldelin.initCallback callback) {
		proxy = BeldelinProxy.getInstance();
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "init");
		BeldelinToastUtil.showProgressDialog(activity, "", "正在初始化资源");
		// productCode is later sent with each login and productKey is appended to each payment, so
		// init must run before login or purchase.
		productCode = proxy.getMetaData().getString("Beldelin.quick.productCode");
		productKey = proxy.getMetaData().getString("Beldelin.quick.productKey");
		boolean isLandscape = proxy.getMetaData().getBoolean("Beldelin.quick.isLandscape");
		QuickSDK.getInstance().setIsLandScape(isLandscape);
		// The notifiers are registered before Sdk init so the init result and later events have a
		// receiver.
		QuickSDK.getInstance().setInitNotifier(new InitNotifier() {

								   @Override
								   public void onSuccess() {
									   callback.onComplete(0, "init success");
									   BeldelinToastUtil.hideProgressDialog();
									   //初始化成功
								   }

								   @Override
								   public void onFailed(String message,
										   String exception) {
									   callback.onComplete(-1, "init error");
									   BeldelinToastUtil.hideProgressDialog();
									   //初始化失败
								   }
							   }).setLogoutNotifier(new LogoutNotifier() {
			
			@Override
			public void onSuccess() {
				// A logout is forwarded only when a logout listener is set.
				if (proxy.logoutListener != null) {
					proxy.logoutListener.onLogout("success");
				}
			}
			
			@Override
			public void onFailed(String message, String trace) {
			}
		}).setSwitchAccountNotifier(new SwitchAccountNotifier() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onFailed(String message, String trace) {
			}

			// A switch counts as a logout followed by a login. The login is forwarded only to the
			// listener saved by doLogin or reLogin. With none saved, only the logout is reported.
			@Override
			public void onSuccess(UserInfo userInfo) {
				if (proxy.logoutListener != null) {
					proxy.logoutListener.onLogout("success");
				}
				if (loginListener == null) {
					return;
				}
				loginWithQuick(userInfo, activity, loginListener);

			}
		});
		// init comes before onCreate. The progress dialog is hidden in both init outcomes.
		Sdk.getInstance().init(activity, productCode, productKey);
		Sdk.getInstance().onCreate(activity);
	}

	/**
	 * Method: onActivityResult Description: Forwards the result to the Quick
	 * SDK.
	 * 
	 * @param activity
	 *            Current activity
	 * @param requestCode
	 *            Current requestCode
	 * @param resultCode
	 *            Current resultCode
	 * @param data
	 *            Current intent
	 * @see Activity
	 */
	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "onActivityResult: requestCode="
				+ requestCode + ",resultCode=" + resultCode + ",data=" + data);

		Sdk.getInstance().onActivityResult(activity, requestCode, resultCode,
				data);
	}

	/**
	 * Method: onCreate Description: Only logs the call.
	 * 
	 * @param application
	 *            Current application
	 * @see Application
	 */
	@Override
	public void onCreate(Application application) {
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "onCreate");
	}

	/**
	 * Method: onDestroy Description: Forwards to the Quick SDK.
	 * 
	 * @param activity
	 *            Current activity
	 * @see Activity
	 */
	@Override
	public void onDestroy(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "onDestroy");
		Sdk.getInstance().onDestroy(activity);
	}

	/**
	 * Method: onNewIntent Description: Forwards the intent to the Quick SDK.
	 * 
	 * @param activity
	 *            Current activity
	 * @param intent
	 *            Current intent
	 * @see Activity
	 */
	public void onNewIntent(Activity activity, Intent intent) {
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "onNewIntent");
		Sdk.getInstance().onNewIntent(intent);
	}

	/**
	 * Method: onPause Description: Forwards to the Quick SDK.
	 * 
	 * @param activity
	 *            Current activity
	 * @see Activity
	 */
	@Override
	public void onPause(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "onPause");
		Sdk.getInstance().onPause(activity);

	}

	/**
	 * Method: onRestart Description: Forwards to the Quick SDK.
	 * 
	 * @param activity
	 *            Current activity
	 * @see Activity
	 */
	@Override
	public void onRestart(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "onRestart");
		Sdk.getInstance().onRestart(activity);

	}

	/**
	 * Method: onResume Description: Forwards to the Quick SDK.
	 * 
	 * @param activity
	 *            Current activity
	 * @see Activity
	 */
	@Override
	public void onResume(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "onResume");
		Sdk.getInstance().onResume(activity);
	}

	/**
	 * Method: onStart Description: Forwards to the Quick SDK.
	 * 
	 * @param activity
	 *            Current activity
	 * @see Activity
	 */
	public void onStart(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "onStart");
		Sdk.getInstance().onStart(activity);
	}

	/**
	 * Method: onStop Description: Forwards to the Quick SDK.
	 * 
	 * @param activity
	 *            Current activity
	 * @see Activity
	 */
	@Override
	public void onStop(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "onStop");
		Sdk.getInstance().onStop(activity);
	}

	/**
	 * Method: purchase Description: Gets an order id from beldelin and then
	 * starts the Quick SDK payment on the UI thread.
	 * 
	 * @param activity
	 *            Current activity
	 * @param productName
	 *            Product name
	 * @param priceCents
	 *            Price in cents
	 * @param quantity
	 *            Product quatity
	 * @param callbackInfo
	 *            CP callback info
	 * @param listener
	 *            Purchase listener
	 * @see Beldelin
	 */
	@Override
	public void purchase(final Activity activity, final String productName,
			final int priceCents, final int quantity,final String callbackInfo,
			final Beldelin.PurchaseDialogListener listener) {

		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "purchase:" + productName + ","
				+ priceCents + "," + quantity + "," + callbackInfo);
		
        // Runs before the order request so the purchase is set up for this channel before any
        // result can come back.
        Beldelin.prepareSingleChannelPurchase(activity, callbackInfo, listener);
        
        
		BeldelinToastUtil.showProgressDialog(activity, "", "加载中……");
		Beldelin.getOrder("quick", new Beldelin.GetOrderListener() {
			
			@Override
			public void onComplete(int resultCode, String message,BeldelinDataEntity data) {
				BeldelinToastUtil.hideProgressDialog();
				if(resultCode == 0){
					String json = data.getData();
					
					try {
						// A response without order_id also throws JSONException and is reported as
						// -1.
						final String orderId=BeldelinUtil.parseJson(json).getString("order_id");
						BeldelinUtil.logd("beldelin", "orderId:"+orderId);
						// The order callback may arrive off the UI thread, so the payment is
						// started on it.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Converts cents to yuan as a double, e.g. 650 cents becomes 6.5.
								double price=priceCents/100.0;
								pay2(activity, productName, price, quantity, orderId, listener);
							}
						});
					} catch (JSONException e) {
						BeldelinToastUtil.showMessage(activity, "生成订单失败，请稍后再试");
						listener.onComplete(-1, "生成订单失败，请稍后再试");
					}
				}else{
					BeldelinToastUtil.showMessage(activity, message);
					listener.onComplete(resultCode, message);
				}
				
			}
		});
	
	}
	
	@Override
	public void purchase(Activity activity, String item, 
			String productName,
			int priceCents, int quantity, String callbackInfo,
			Beldelin.PurchaseDialogListener listener) {
		
		// item is not used by this channel.
		purchase(activity, productName, priceCents, quantity, callbackInfo, listener);
	}	

	/**
	 * (Optional)Method: reLogin Description: Re-Login.
	 * 
	 * @param activity
	 *            Current activity
	 * @see Activity
	 */
	@Override
	public void reLogin(final Activity activity, final Beldelin.LoginListener listener) {
		BeldelinUtil.logd("KunlunProxyStubImpl4quick", "relogin");
		// The saved listener receives the login that follows the switch or logout.
		loginListener = listener;
		// Use extended function 107 when the channel supports it, otherwise log out
		if (Extend.getInstance()
				.isFunctionSupported(107)) {
			Extend.getInstance().callFunction(activity,
					107);
		} else {
			User.getInstance().logout(activity);
		}

	}

	/**
	 * Reports the role to Quick. submitType "createRole" marks a new role; any other value or a
	 * missing key counts as an update. Missing keys keep the defaults below.
	 */
	public void submitRoleInfo(final Activity activity, Bundle data) {
		boolean isCreate = false;
		if (data.containsKey("submitType")) {
			String submitType = data.getString("submitType");
			if ("createRole".equals(submitType)) {
				isCreate = true;
			}
		} else {
			BeldelinUtil.logd("KunlunProxyStubImpl4quick", "beldelin err：" + "please set SUBMIT_TYPE");
		}

		String profession = "法师";
		String gender = "无";
		String powerValue = "1";
		String roleLevel = "";
		String roleName = "";
		String roleID = "";
		String zoneName = "";
		String balance = "";
		String vipLevel = "";
		String partyName = "";
		String roleCTime = "";
		String professionId = "1";
		String partylId = "0";

		if (data.containsKey("roleLevel")) {
			roleLevel = data.getString("roleLevel");
		}
		if (data.containsKey("roleName")) {
			roleName = data.getString("roleName");
		}
		if (data.containsKey("roleId")) {
			roleID = data.getString("roleId");
		}
		if (data.containsKey("remark")) {
			partyName = data.getString("remark");
		}
		if (data.containsKey("vipLevel")) {
			vipLevel = data.getString("vipLevel");
		}
		if (data.containsKey("roleBalance")) {
			balance = data.getString("roleBalance");
		}
		if (data.containsKey("zoneName")) {
			zoneName = data.getString("zoneName");
		}else{
			// Without zoneName the server name is derived from the server id, e.g. server 3 gives
			// "s3".
			zoneName = "s" + Beldelin.getServerId();
		}
		if (data.containsKey("roleCTime")) {
			// roleCTime must be stored as a long and is sent as its decimal string.
			roleCTime = data.getLong("roleCTime") + "";
		}
		if (data.containsKey("rolePower")) {
			 powerValue = data.getString("rolePower");
		}
		
		roleInfo = new GameRoleInfo();
        roleInfo.setServerID(Beldelin.getServerId());
        roleInfo.setServerName(zoneName);
        roleInfo.setGameRoleName(roleName);
        roleInfo.setGameRoleID(roleID);
        roleInfo.setGameUserLevel(roleLevel);
        roleInfo.setVipLevel(vipLevel);
        roleInfo.setGameBalance(balance);
        // 所属帮派取自 remark
        roleInfo.setPartyName(partyName);
        roleInfo.setRoleCreateTime(roleCTime);
        roleInfo.setPartyId(partylId);
        roleInfo.setGameRoleGender(gender);
        roleInfo.setGameRolePower(powerValue);
        roleInfo.setPartyRoleId("无");
        roleInfo.setPartyRoleName("无");
        roleInfo.setProfessionId(professionId);
        roleInfo.setProfession(profession);
        roleInfo.setFriendlist("无");
        
        User.getInstance().setGameRoleInfo(activity, roleInfo, isCreate);
	}
	
	/**
	 * With a null userInfo nothing is sent and the listener is never called.
	 */
	private void loginWithQuick(UserInfo userInfo, final Activity activity, final Beldelin.LoginListener listener) {
		if (userInfo != null) {
			// Each entry already holds key, separator and value, e.g. uid":"123.
			List parameter = new ArrayList();
			parameter.add("uid\":\"" + userInfo.getUID());
			parameter.add("token\":\"" + userInfo.getToken());
			parameter.add("product_code\":\"" + productCode);
			String query = BeldelinUtil.listToJson(parameter);

			BeldelinToastUtil.showProgressDialog(activity, "", "加载中……");

			Beldelin.thirdPartyLogin(activity, query, "quick", Beldelin.isDebug(),
					new Beldelin.RegistListener() {
						@Override
						public void onComplete(int code, String message,
											   BeldelinEntity data) {
							BeldelinToastUtil.hideProgressDialog();
							// Forwards the beldelin login result code and data unchanged.
							listener.onComplete(code, message, data);
						}
					});
		}
	}

	final void pay2(final Activity activity,  final String productName,  final double price,final int quantity, final String cporderId,
								   final Beldelin.PurchaseDialogListener listener){
		// Each purchase replaces the pay notifier, so only the listener of the latest pay2 call
		// gets results. Only success also notifies proxy.purchaseListener.
		QuickSDK.getInstance().setPayNotifier(new PayNotifier() {
			
			@Override
			public void onSuccess(String sdkOrderId, String paidOrderId, String extras) {
				
				if (proxy.purchaseListener != null) {
					proxy.purchaseListener.onComplete(0,"");
				}
				
				listener.onComplete(0, "quick onPaymentCompleted");
			}
			
			@Override
			public void onFailed(String failedOrderId, String errMsg, String trace) {
				listener.onComplete(-2, "quick onPayment error");
			}
			
			@Override
			public void onCancel(String cancelOrderId) {
				listener.onComplete(-1, "quick onPayment cancle");
			}
		});
		
		// The first number in the product name is the count, the rest is the name
		Pattern pt = Pattern.compile("[0-9]+");
		// For example, "60钻石" gives count "60" and name "钻石". A name with no digits keeps count
		// "1".
		Matcher mc = pt.matcher(productName);
		String count  = "1";
		if (mc.find()) {
			count = mc.group();
		}
		// This strips every digit, not only the first number, so "10x2 gems" gives count 10 and
		// name "x gems".
		String name = productName.replaceAll("[0-9]", "");
		final OrderInfo order = new OrderInfo();
		order.setCpOrderID(cporderId);
		order.setGoodsName(name);
		// 商品ID 取整数金额
		order.setGoodsID((int) price+"");
		// A digit run beyond int range makes parseInt throw NumberFormatException here.
		order.setCount(Integer.parseInt(count));
		// 金额，以元为单位
		order.setAmount(price);
		// Joins the beldelin order id and the productKey read in init with three underscores, e.g.
		// "A1___key".
		order.setExtrasParams(cporderId + "___" + productKey);

		// roleInfo is assigned only in submitRoleInfo, so a purchase started before any role
		// submit passes null here.
		Payment.getInstance().pay(activity, order, roleInfo);
	}

}
