// Stand-in for Google Play's billing client library (com.android.billingclient.api), whose store is not
// here: only the members that Billing calls. See BillingClient.
package com.android.billingclient.api;

/**
 * No debug message, unlike the library's result.
 */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
