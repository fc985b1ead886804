// Stand-in for the Play Billing library's BillingClientStateListener type.
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
