/*
 * Looks up the store's details for a list of product ids through Play Billing, opening a new
 * BillingClient for each request and closing it once an answer is in. getSkuDetails builds the
 * product list first, then connects, and queries only after setup reports OK. The shared singleton
 * keeps no state between requests, so overlapping calls use separate clients.
 */
package com.beldelin.platform.android.google;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.beldelin.platform.android.BeldelinUtil;

import java.util.ArrayList;
import java.util.List;

/** Play Billing for the game bridge: the store's details of the game's products. */
public class GooglePlaySdk {
    private static final String TAG = "beldelin.GooglePlaySdk";
    /**
     * Created lazily by getInstance; the class has no other fields, so every request stands alone.
     */
    private static GooglePlaySdk instance;

    public interface QuerySkuListener {
        void onFinished(int errorCode, List<ProductDetails> list);
    }

    /**
     * synchronized so that two threads asking at the same first moment still share one instance.
     */
    public static synchronized GooglePlaySdk getInstance() {
        if (instance == null) {
            instance = new GooglePlaySdk();
        }
        return instance;
    }

    /**
     * Connects to Play Billing and asks for the products ids of type ("inapp" or "subs"). The
     * listener gets the response code and the products found, or the connection's code and null.
     */
    public void getSkuDetails(Activity act, ArrayList<String> ids, String type, final QuerySkuListener listener) {
        final List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        for (String id : ids) {
            // Every id gets the same product type, so ids of mixed types need separate calls.
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build());
        }
        // Play Billing requires a purchases listener on each client; purchase updates are only
        // logged, since this client only runs queries.
        final BillingClient client = BillingClient.newBuilder(act).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                BeldelinUtil.logd(TAG, "purchases updated: " + billingResult.getResponseCode());
            }
        }).enablePendingPurchases().build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    BeldelinUtil.logd(TAG, "billing setup failed: " + billingResult.getDebugMessage());
                    // The client is closed before the listener runs, on failure as on success, so
                    // no connection outlives its request.
                    client.endConnection();
                    // A null list, not an empty one, marks a failed setup, and callers must check
                    // for it.
                    listener.onFinished(billingResult.getResponseCode(), null);
                    return;
                }
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
                client.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
                        client.endConnection();
                        // The response code and list are handed on unfiltered, exactly as the
                        // query returned them.
                        listener.onFinished(result.getResponseCode(), list);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged, with no retry and no listener call, so a request
                // cut off here never answers.
                BeldelinUtil.logd(TAG, "billing service disconnected");
            }
        });
    }
}
