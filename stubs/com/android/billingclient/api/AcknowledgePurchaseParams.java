// Stand-in for Google Play's billing client library (com.android.billingclient.api), whose store is not
// here: only the members that Billing calls. See BillingClient.
package com.android.billingclient.api;

// Its own builder: newBuilder() and build() give the same object.
public final class AcknowledgePurchaseParams {
    String purchaseToken;

    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public AcknowledgePurchaseParams build() {
        return this;
    }
}
