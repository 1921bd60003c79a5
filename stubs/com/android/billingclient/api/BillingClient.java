package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Billing's BillingClient, the members GooglePlaySdk calls. The store's catalogue
 * is empty until a caller adds products with addProduct; setUnavailable makes connections fail as
 * on a device without Play Billing. Listeners run on the main thread, as Play Billing's do.
 */
public class BillingClient {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<String, ProductDetails>();
    private static boolean unavailable;

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    /** Adds a product to the catalogue; a null price leaves it without a one-time offer. */
    public static synchronized void addProduct(String productId, String currencyCode, String formattedPrice) {
        catalogue.put(productId, new ProductDetails(productId, formattedPrice == null ? null
                : new ProductDetails.OneTimePurchaseOfferDetails(currencyCode, formattedPrice)));
    }

    /** While set, connections end with BILLING_UNAVAILABLE. */
    public static synchronized void setUnavailable(boolean value) {
        unavailable = value;
    }

    /**
     * The context is ignored in this stub, while Play Billing's builder keeps it to bind to the
     * Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This stub decides the result at once from the static unavailable flag instead of binding to
     * a service, and it never calls onBillingServiceDisconnected, which Play Billing calls when
     * the service connection drops.
     */
    public void startConnection(final BillingClientStateListener listener) {
        final int code;
        synchronized (BillingClient.class) {
            code = unavailable ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.OK;
        }
        connected = code == BillingResponseCode.OK;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(code, code == BillingResponseCode.OK ? "" : "Billing service unavailable on device."));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    /** The catalogue's products among those asked for; ids it does not hold are left out. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<ProductDetails>();
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.products) {
                if (connected && catalogue.containsKey(product.productId)) found.add(catalogue.get(product.productId));
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(code, ""), found);
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, and build never checks for it, whereas Play Billing's build
         * throws IllegalArgumentException when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient();
        }
    }
}
