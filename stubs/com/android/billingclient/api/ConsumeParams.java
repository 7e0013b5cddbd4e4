// Stand-in for Google Play's billing client library (com.android.billingclient.api), whose store is not
// here: only the members that Billing calls. See BillingClient.
package com.android.billingclient.api;

// Its own builder: newBuilder() and build() give the same object.
public final class ConsumeParams {
    String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}
