/*
 * Posted to the UI thread by OrderCallback, it wraps the order's payment data as the PayModel
 * server info and starts the SDK payment with a PayResultListener.
 */
package com.beldelin.platform.android.gamecenter.kwai;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.model.PayModel;

class PayRunnable implements Runnable {
	final OrderCallback orderCallback;
	final String serverInfo;

	PayRunnable(OrderCallback orderCallback, String serverInfo) {
		this.orderCallback = orderCallback;
		this.serverInfo = serverInfo;
	}

	@Override
	public void run() {
		PayModel payModel = new PayModel();
		payModel.setServerInfo(serverInfo);
		AllInSDKClient.pay(payModel, new PayResultListener(this));
	}
}
