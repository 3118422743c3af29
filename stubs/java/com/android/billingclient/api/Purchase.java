// Stand-in for Google Play Billing (not served here, not rebuilt): a purchase.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final int purchaseState;
    private final String purchaseToken;
    private final List<String> products;

    Purchase(int purchaseState, String purchaseToken, List<String> products) {
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.products = products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public static final class PurchaseState {
        /**
         * Only PURCHASED is defined here; the library also has PENDING and UNSPECIFIED_STATE.
         */
        public static final int PURCHASED = 1;
    }
}
