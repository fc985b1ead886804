// Stand-in for the Play Billing library's client, with no store behind it. It connects, knows every
// product it is asked about, and answers unpaid: a purchase flow ends as cancelled by the user, and
// nothing is owned unless a test's own call adds it. Answers come on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import billing.BillingClientStateListener;
import billing.ConsumeParams;
import billing.ConsumeResponseListener;
import billing.PurchasesResponseListener;
import billing.PurchasesUpdatedListener;
import billing.SkuDetailsResponseListener;

public class BillingClient {
    public static class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static int queryResponseCode = BillingResponseCode.OK;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the store then owns this purchase. */
    public static void addOwnedPurchaseForTest(Purchase purchase) {
        synchronized (ownedPurchases) {
            ownedPurchases.add(purchase);
        }
    }

    /** The purchases the store owns now. */
    public static List<Purchase> getOwnedPurchases() {
        synchronized (ownedPurchases) {
            return new ArrayList<>(ownedPurchases);
        }
    }

    /** For tests only: the response code that product and purchase queries answer with. */
    public static void setQueryResponseCodeForTest(int responseCode) {
        queryResponseCode = responseCode;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        BillingResult result = queryResult();
        if (result.getResponseCode() != BillingResponseCode.OK) {
            responseListener.onSkuDetailsResponse(result, null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(result, details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * The skuType argument is ignored here, so every owned purchase comes back whatever its type,
     * whereas the Play Billing library answers only with purchases of the type asked for.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        BillingResult result = queryResult();
        List<Purchase> purchases = result.getResponseCode() == BillingResponseCode.OK ? getOwnedPurchases() : new ArrayList<Purchase>();
        responseListener.onQueryPurchasesResponse(result, purchases);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed = false;
        synchronized (ownedPurchases) {
            for (Iterator<Purchase> it = ownedPurchases.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(params.getPurchaseToken())) {
                    it.remove();
                    consumed = true;
                }
            }
        }
        int code = consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        responseListener.onConsumeResponse(new BillingResult(code), params.getPurchaseToken());
    }

    private BillingResult queryResult() {
        return new BillingResult(ready ? queryResponseCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks, unlike the Play Billing library, whose build() throws when no
         * purchases-updated listener was set or enablePendingPurchases() was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
