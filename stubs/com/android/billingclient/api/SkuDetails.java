// Stand-in for the Play Billing library's SkuDetails: the product id the store knows.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
