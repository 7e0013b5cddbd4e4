// Stand-in for Google Play's billing client library (com.android.billingclient.api), whose store is not
// here: only the members that Billing calls. See BillingClient.
package com.android.billingclient.api;

import java.util.List;

// Its own builder, as is ProductDetailsParams: newBuilder() and build() give the same object.
public final class BillingFlowParams {
    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
        // The store's flow ends cancelled, whatever is offered.
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }

    public static final class ProductDetailsParams {
        public static ProductDetailsParams newBuilder() {
            return new ProductDetailsParams();
        }

        /**
         * The details are dropped here; the library's builder keeps them for the flow.
         */
        public ProductDetailsParams setProductDetails(ProductDetails productDetails) {
            return this;
        }

        public ProductDetailsParams build() {
            return this;
        }
    }
}
