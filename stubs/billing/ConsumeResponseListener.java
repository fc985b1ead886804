// Stand-in for the Play Billing library's ConsumeResponseListener type.
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
