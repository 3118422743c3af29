package com.android.billingclient.api;

import java.util.Collections;

/** Test-only: what a paying user would have in the store stand-in. */
public final class BillingStore {
    public static void sell(String productId, String formattedPrice) {
        BillingClient.catalogue.add(new ProductDetails(productId, formattedPrice));
    }

    public static void bought(String productId) {
        BillingClient.history.add(new PurchaseHistoryRecord(Collections.singletonList(productId)));
    }

    /** The user finishes the purchase flow that the client launched. */
    public static void completePurchase(BillingClient client, String productId) {
        Purchase purchase = new Purchase(Purchase.PurchaseState.PURCHASED, "token-" + productId, Collections.singletonList(productId));
        client.listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
    }

    public static void clear() {
        BillingClient.catalogue.clear();
        BillingClient.history.clear();
    }
}
