// Stand-in for the Play Billing library's Purchase: a product, its token and its state.
package com.android.billingclient.api;

public class Purchase {
    public static class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;

    /**
     * Built from fields; the library's constructor parses purchase JSON and its signature.
     */
    public Purchase(String sku, String purchaseToken, int purchaseState) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
