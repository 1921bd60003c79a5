/*
 * Implements the BeldelinProxyStub hooks for one payment channel, where most lifecycle hooks only
 * log, init reports success at once, and login does nothing beyond logging. A purchase reads an
 * app id from metadata and a gid from the user's third-party JSON, prepares the purchase with
 * Beldelin, then shows a full-screen PurchaseDialog built entirely in code. Each of the dialog's
 * two pay buttons builds a payment URL for its channel code, opens a BeldeLinPaymentDialog on that
 * URL and dismisses the purchase dialog. The close mark and the back key instead report a cancel
 * through Beldelin.purchaseClose with code 2.
 */
package com.beldelin.platform.android.gamecenter.xianlai;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldelin.platform.android.BeldeLinPaymentDialog;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinProxyStub;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.widget.BeldelinProgressDialog;
import com.beldelin.platform.widget.ViewUtil;

import org.json.JSONObject;

import java.text.DecimalFormat;

public class BeldelinProxyStubImpl4xianlai implements BeldelinProxyStub {

	/**
	 * Translucent full-screen dialog whose order values are fixed at construction; the two button
	 * fields are filled in by buildContent.
	 */
	private class PurchaseDialog extends Dialog {
		
		private TextView alipayButton;
		private String appId;
		private int amount;
		private BeldelinProgressDialog progressDialog;
		private Context context;
		private String productName;
		private String gameId;
		private TextView wechatButton;
		
		public PurchaseDialog(Context context, String productName, int amount, String appId, String gameId) {
			super(context,
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			this.context = context;
			this.productName = productName;
			this.amount = amount;
			this.appId = appId;
			this.gameId = gameId;
		} 

		/**
		 * Adding 0.5 before the int cast rounds to the nearest pixel: 12 dp at density 2.75 gives
		 * 33.0 + 0.5, so 33, and 15 dp gives 41.25 + 0.5, so 41.
		 */
		private int dpToPx(int dp) {
			return (int)((float)dp * context.getResources().getDisplayMetrics().density + 0.5F);
		}

		/**
		 * Clears the parent, then adds a header row, three label/value rows and a row with both
		 * pay buttons. All rows share the same rootLayoutParams object, so each gets a 12 dp
		 * bottom margin and a 15 dp right margin.
		 */
		private void buildContent(LinearLayout parent) {
			parent.removeAllViews();
			LinearLayout root = parent;
			LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
			rootLayoutParams.bottomMargin = dpToPx( 12 );
			rootLayoutParams.rightMargin = dpToPx( 15 );
			RelativeLayout rel = new RelativeLayout(context);
			rel.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
			parent.addView(rel);
			
			// The close mark is pinned to the right edge of the header, 12 dp in.
			RelativeLayout.LayoutParams xParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			xParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			xParams.setMargins( 0, 0, dpToPx( 12 ), 0 );
			TextView xView = new TextView(context);
			xView.setText("×");
			xView.setTextColor(Color.LTGRAY);
			xView.setTypeface( Typeface.DEFAULT_BOLD );
			// The size is given in px through dpToPx, so the close mark scales with screen density.
			xView.setTextSize( TypedValue.COMPLEX_UNIT_PX, dpToPx( 40 ) );
			xView.setIncludeFontPadding(false);
			xView.setLayoutParams(xParams);
			rel.addView(xView);
			
			xView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Closing reports code 2 with a cancel message, the same report the back key
					// sends.
					PurchaseDialog.this.dismiss();
					Beldelin.purchaseClose(2, "取消充值");
				}
			});
			
			LinearLayout tel = new LinearLayout(context);
			rel.addView(tel);
			
			// The title is centred in the header with 25 dp above it and 12 dp below it, and this
			// sets the header's height.
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			titleParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
			titleParams.setMargins(0, dpToPx( 25 ), 0, dpToPx( 12 ) );
			tel.setLayoutParams(titleParams);
			
			tel.setGravity(Gravity.CENTER);
			tel.setOrientation(LinearLayout.HORIZONTAL);
			TextView titleView = new TextView(context);
			titleView.setText("游戏支付");
			titleView.setIncludeFontPadding(false);
			titleView.setTextColor(Color.parseColor("#567ea8"));
			titleView.setTextSize(24);
			tel.addView(titleView);
			
			LinearLayout ll = new LinearLayout(context);
			root.addView(ll);
			ll.setLayoutParams(rootLayoutParams);
			
			ll.setOrientation(LinearLayout.HORIZONTAL);
			TextView partner = new TextView(context);
			partner.setTextSize(18);
			partner.setTextColor(Color.parseColor("#b8b8b8"));
			partner.setText("订单金额：");
			ll.addView(partner);

			partner = new TextView(context);
			partner.setTextSize(18);
			partner.setTextColor(Color.parseColor("#313131"));
			// The amount is divided by 100 and shown with two decimals, so an amount of 1234 reads
			// ¥12.34.
			partner.setText("¥" + new DecimalFormat("0.00")
            .format(this.amount / 100.0F));
			ll.addView(partner);
			
			
			ll = new LinearLayout(context);
			root.addView(ll);
			ll.setLayoutParams(rootLayoutParams);
			
			ll.setOrientation(LinearLayout.HORIZONTAL);
			partner = new TextView(context);
			partner.setTextSize(18);
			partner.setTextColor(Color.parseColor("#b8b8b8"));
			partner.setText("商品名称：");
			ll.addView(partner);

			partner = new TextView(context);
			partner.setTextSize(18);
			partner.setTextColor(Color.parseColor("#313131"));
			partner.setText(this.productName);
			ll.addView(partner);
			
			ll = new LinearLayout(context);
			root.addView(ll);
			ll.setLayoutParams(rootLayoutParams);
			
			ll.setOrientation(LinearLayout.HORIZONTAL);
			partner = new TextView(context);
			partner.setTextSize(18);
			partner.setTextColor(Color.parseColor("#b8b8b8"));
			partner.setText("用户ＩＤ：");
			ll.addView(partner);

			// The user id is read when the layout is built, not when the dialog was constructed.
			String userId = Beldelin.getUserId();
			partner = new TextView(context);
			partner.setTextSize(18);
			partner.setTextColor(Color.parseColor("#313131"));
			partner.setText(userId);
			ll.addView(partner);
			
			// 微信和支付宝
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			root.addView(ll);
			
			ll.setLayoutParams(rootLayoutParams);
			// Both buttons share these params with weight 3 and a 3 dp top margin, and each button
			// also sets a fixed width of 130 dp.
			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 3);
			buttonLayoutParams.topMargin = dpToPx( 3 );
			
			alipayButton = new TextView(context);
			alipayButton.setLayoutParams(buttonLayoutParams);
			alipayButton.setGravity(Gravity.CENTER);
			alipayButton.setHeight(dpToPx( 42 ));
			alipayButton.setTextColor(Color.WHITE);
			alipayButton.setTextSize(22);
			alipayButton.setWidth(dpToPx( 130 ));
			alipayButton.setText("支付宝");
			alipayButton.setBackgroundDrawable(ViewUtil.getGradientDrawable(dpToPx( 2 ), 0, 0, Color.parseColor("#5d86b1")));

			alipayButton.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View view) {
					// Channel code "1" goes with this button and "2" with the other, and the code
					// is sent as the payChannel parameter.
					String url = setPaymentUrl("1");
					new BeldeLinPaymentDialog(context, url, false).show();
					// the session token and device data are left out of the log
					BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "purchase url:"+url.substring(0, url.indexOf("&klsso=")));
					// Dismissing here does not call purchaseClose, unlike the close mark and the
					// back key.
					PurchaseDialog.this.dismiss();
					
				} 

			});

			ll.addView(alipayButton);
			
			// Plain 10 dp wide view added between the two buttons as a gap.
			TextView v = new TextView(context);
			v.setWidth(dpToPx( 10 ));
			
			wechatButton = new TextView(context);
			wechatButton.setLayoutParams(buttonLayoutParams);
			wechatButton.setGravity(Gravity.CENTER);
			wechatButton.setHeight(dpToPx( 42 ));
			wechatButton.setTextColor(Color.WHITE);
			wechatButton.setTextSize(22);
			wechatButton.setText("微信支付");
			wechatButton.setWidth(dpToPx( 130 ));
			wechatButton.setBackgroundDrawable(ViewUtil.getGradientDrawable(dpToPx( 2 ), 0, 0, Color.parseColor("#1FBA21")));

			wechatButton.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View view) {
					String url = setPaymentUrl("2");
					new BeldeLinPaymentDialog(context, url, false).show();
					// the session token and device data are left out of the log
					BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "purchase url:"+url.substring(0, url.indexOf("&klsso=")));
					PurchaseDialog.this.dismiss();
					
				} 

			});

			ll.addView(v);
			ll.addView(wechatButton);
		}

		@Override
		public void onBackPressed() {
			// super dismisses the dialog before the cancel is reported.
			super.onBackPressed();
			Beldelin.purchaseClose(2, "取消充值");
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Builds the layout while a progress dialog is shown, and dismisses it once the
			// synchronous build returns.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			progressDialog = new BeldelinProgressDialog(context, "加载中...");
			progressDialog.show();
			RelativeLayout rel = new RelativeLayout(context);
			rel.setGravity(Gravity.CENTER);
			rel.setBackgroundColor(Color.BLACK);
			// Alpha 50 of 255 on a black background dims the screen behind the white card.
			rel.getBackground().setAlpha(50);

			setContentView(rel,
			new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// The card is 290 dp wide with 15 dp of padding on the left only; the rows' 15 dp
			// right margin gives the matching space on the right.
			LinearLayout.LayoutParams layoutPara = new LinearLayout.LayoutParams(dpToPx( 290 ), LayoutParams.WRAP_CONTENT );
			layout.setLayoutParams(layoutPara);
			layout.setPadding(dpToPx( 15 ), dpToPx( 0 ), dpToPx( 0 ),0);
			layout.setBackgroundDrawable(ViewUtil.getGradientDrawable(dpToPx( 10 ), 0, 0, Color.WHITE));
			rel.addView(layout);

			// The card is already attached to the content view when it is filled.
			buildContent(layout);
			progressDialog.dismiss();
		}
		
		/**
		 * The product and application names are URL-encoded; the other values are appended as
		 * given. klsso must stay ahead of udid and mac, because the logged URL is cut at "&klsso=".
		 */
		public String setPaymentUrl( String payChannel ){
			// Server, user, order id and klsso are read when a button is tapped, so the URL
			// carries the session values of that moment. totalFee is the raw int amount: for
			// channel "2" and amount 600 the URL contains payChannel=2 and totalFee=600.
			String rid = Beldelin.getServerId();
			String uid = Beldelin.getUserId();
			String poid = Beldelin.getPartenersOrderId();
			String klsso = Beldelin.getKLSSO();
			
			return "https://pay.beldelin.com/proxy/xianlai/index.php?payChannel="+payChannel+
			"&appid="+appId+
			"&body="+Uri.encode(productName)+
			"&totalFee="+amount+
			"&debug="+Beldelin.isDebug()+
			"&gId="+gameId+
			"&clientType=2&package="+Uri.encode(BeldelinUtil.getApplicationName(context))+
			"&pid="+Beldelin.getProductId()+
			"&rid="+rid+
			"&uid="+uid+
			"&poid="+poid+
			"&klsso="+klsso+
			"&udid="+BeldelinUtil.getDeviceUuid(context)+
			"&mac="+BeldelinUtil.getLocalMacAddress(context);
		}
	}

	/**
	 * These activity lifecycle hooks only write a log line.
	 */
	@Override
	public void onResume(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "onResume");
	}

	@Override
	public void onPause(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "onPause");
	}

	@Override
	public void onStop(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "onStop");
	}

	@Override
	public void onDestroy(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "onDestroy");
	}

	@Override
	public void onRestart(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "onRestart");
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "onActivityResult");
	}

	@Override
	public void onCreate(Application application) {
		BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "onCreate");
	}

	/**
	 * Reports completion at once with code 0 and "finish"; the callback must not be null, since it
	 * is called without a check.
	 */
	@Override
	public void init(Activity activity, Beldelin.initCallback callback) {
		BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "init");
		callback.onComplete(0, "finish");
	}

	/**
	 * Only logs; the listener is never called here or in reLogin.
	 */
	@Override
	public void doLogin(Activity activity, Beldelin.LoginListener listener) {
		BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "doLogin");
	}

	@Override
	public void reLogin(Activity activity, Beldelin.LoginListener listener) {
		BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "reLogin");
	}

	@Override
	public void purchase(Activity activity, String productName, int amount,
			int count, String buyInfo, Beldelin.PurchaseDialogListener listener) {
		// count is only logged and is not passed to the dialog or the URL.
		BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "purchase:"+productName+","+amount+","+count+","+buyInfo);
		try {
			// If either the appid metadata or the gid in the user's third-party data is missing,
			// no dialog opens and the listener gets -1.
			String appid = BeldelinProxy.getInstance().getMetaData().getString("Beldelin.xlAppid");
			JSONObject json = BeldelinUtil.parseJson(Beldelin.getUserEntity().getThirdPartyData());
			String gid = json.getString("gid");
			
			// Runs before the dialog is shown. Any exception here or in constructing or showing
			// the dialog is also caught below and reported as -1.
			Beldelin.prepareSingleChannelPurchase(activity, buyInfo, listener);
			new PurchaseDialog(activity, productName, amount, appid, gid).show();
		} catch (Exception e) {
			BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "err: get xianlai gid err.");
			listener.onComplete(-1, "purchase fail");
		}
	}

	/**
	 * productId is dropped and the call is handed to the overload without it.
	 */
	@Override 
	public void purchase(Activity activity, String productId, String productName, int amount, int count, String buyInfo, Beldelin.PurchaseDialogListener listener) {
		purchase(activity, productName, amount, count, buyInfo, listener);
	}

	@Override
	public void exit(Activity activity, Beldelin.ExitCallback callback) {
		BeldelinUtil.logd("KunlunProxyStubImpl4xianlai", "exit");
		// A null callback is ignored; otherwise the caller is told that no exit dialog is shown.
		if(callback != null) {
			callback.onNodialog();
		}
	}
}
