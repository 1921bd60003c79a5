package com.beldelin.platform.android.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlaySdkTest {
    private int code;
    private List<ProductDetails> found;

    private void query(Activity activity, String... ids) {
        code = 99;
        GooglePlaySdk.getInstance().getSkuDetails(activity, new ArrayList<String>(Arrays.asList(ids)), "inapp", new GooglePlaySdk.QuerySkuListener() {
            @Override
            public void onFinished(int errorCode, List<ProductDetails> list) {
                code = errorCode;
                found = list;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void catalogueProductsComeBackAndAnUnavailableServiceGivesItsCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingClient.addProduct("gp_gem", "USD", "$0.99");
        BillingClient.addProduct("gp_pass", null, null);
        query(activity, "gp_gem", "gp_unknown", "gp_pass");
        assertEquals(0, code);
        assertEquals(2, found.size());
        assertEquals("gp_gem", found.get(0).getProductId());
        assertEquals("$0.99", found.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice());
        assertNull(found.get(1).getOneTimePurchaseOfferDetails());

        BillingClient.setUnavailable(true);
        try {
            query(activity, "gp_gem");
        } finally {
            BillingClient.setUnavailable(false);
        }
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, code);
        assertNull(found);
    }
}
