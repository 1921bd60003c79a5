/*
 * Handles Beldelin's order reply for a kwai purchase. It first closes the progress dialog opened
 * by purchase. On code 0 it reads the order JSON, whose payParams field is itself JSON text
 * holding the SDK payment data, and posts a PayRunnable to the UI thread. A parse failure reports
 * -1, and any other code is shown and passed on with its message.
 */
package com.beldelin.platform.android.gamecenter.kwai;

import android.app.Activity;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;

import org.json.JSONException;
import org.json.JSONObject;

class OrderCallback implements Beldelin.GetOrderListener {
	final Activity activity;
	final Beldelin.PurchaseDialogListener listener;
	OrderCallback(BeldelinProxyStubImpl4kwai outer, Activity activity, Beldelin.PurchaseDialogListener listener) {
		this.activity = activity;
		this.listener = listener;
	}
	
	@Override
	public void onComplete(int code, String msg, BeldelinDataEntity entity) {
		BeldelinToastUtil.hideProgressDialog();
		if(code == 0) {
			String orderData = entity.getData();
			try {
	            JSONObject json = BeldelinUtil.parseJson(orderData);
	            // fails with JSONException when the order id is missing
	            json.getString("order_id");
	            
	            // payParams is a string, so it is parsed again to reach its data field, which
	            // PayRunnable passes to the SDK as server info.
	            JSONObject payParams = BeldelinUtil.parseJson(json.getString("payParams"));	            
	            String paramData = payParams.getString("data");
				activity.runOnUiThread(new PayRunnable(this, paramData));
			} catch (JSONException e) {
				System.out.println(e.getMessage());
				BeldelinToastUtil.showMessage(activity, "生成订单失败，请稍后再试");
	            listener.onComplete(-1, "生成订单失败，请稍后再试");
			}
		} else {
			BeldelinToastUtil.showMessage(activity, msg);
	        listener.onComplete(code, msg);
		}
	}
}
