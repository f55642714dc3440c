package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Stands in for Google Play Billing's Purchase.
 */
public class Purchase {
    private final String productId;

    public Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        // Always PURCHASED; the library can also report PENDING.
        return PurchaseState.PURCHASED;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
