// Stand-in for Google Play's billing client library (com.android.billingclient.api), whose store is not
// here: only the members that Billing calls. See BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

// One purchase of one product; the product id serves as its token.
public class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String product;
    private final boolean acknowledged;

    Purchase(String product, boolean acknowledged) {
        this.product = product;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(product);
    }

    /**
     * Always PURCHASED here; the library can also report a pending purchase.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return product;
    }
}
