// Stand-in for Google Play's billing client library (com.android.billingclient.api), whose store is not
// here: only the members that Billing calls. See BillingClient.
package com.android.billingclient.api;

// Its own builder: newBuilder() and build() give the same object.
public final class QueryPurchasesParams {
    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    /**
     * The type is dropped here, unlike the library, which keeps it.
     */
    public QueryPurchasesParams setProductType(String productType) {
        // The store sells in-app products only.
        return this;
    }

    public QueryPurchasesParams build() {
        return this;
    }
}
