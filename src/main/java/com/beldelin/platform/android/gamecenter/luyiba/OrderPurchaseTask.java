/*
 * Runnable that turns the callback's cents into a currency amount, for example 600 into 6.0, and
 * starts the QuickSDK payment for the given order ID.
 */
package com.beldelin.platform.android.gamecenter.luyiba;

class OrderPurchaseTask implements Runnable {
	OrderPurchaseTask(OrderCallback callback, String cpOrderId) {
		this.callback = callback;
		this.orderId = cpOrderId;
	}

	final OrderCallback callback;
	final String orderId;

	public void run() {
		final double finalPrice = callback.amountInCents / 100.0;
		callback.stub.purchaseWithQuickSdk(callback.activity, callback.productName,
				finalPrice, callback.count, orderId, callback.listener);
	}
}
