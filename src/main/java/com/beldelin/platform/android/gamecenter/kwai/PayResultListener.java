/*
 * Turns the kwai SDK payment result into the purchase listener's callback, reached through
 * PayRunnable and its OrderCallback: an error gives code 1002 with the SDK type, and success gives
 * 0 with the result's extension string.
 */
package com.beldelin.platform.android.gamecenter.kwai;

import com.beldelin.platform.android.BeldelinUtil;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.model.PayResultModel;

class PayResultListener implements AllInPayListener {
	final PayRunnable payRunnable;

	PayResultListener(PayRunnable payRunnable) {
		this.payRunnable = payRunnable;
	}

	@Override
	public void onError(int type, String msg) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "pay error:" + type);
		payRunnable.orderCallback.listener.onComplete(1002, "pay error:" + type);
	}

	@Override
	public void finish(PayResultModel result) {
        BeldelinUtil.logd("KunlunProxyStubImpl4kuaishou", "pay success:" + result.getExtension());
		payRunnable.orderCallback.listener.onComplete(0, result.getExtension());
	}
}
