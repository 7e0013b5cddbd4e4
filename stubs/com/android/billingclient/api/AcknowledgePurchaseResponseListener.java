// Stand-in for Google Play's billing client library (com.android.billingclient.api), whose store is not
// here: only the members that Billing calls. See BillingClient.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
