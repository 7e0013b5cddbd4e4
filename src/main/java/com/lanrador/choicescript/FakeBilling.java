/*
 * Implements IBilling without any store. Ownership comes only from the activity's pre-purchased
 * list, restore is reported as already done, and every action call, such as purchase, restore or
 * updateAdfree, does nothing. Because of this, the page's purchase buttons have no effect, and no
 * preferences are read or written.
 */
package com.lanrador.choicescript;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.util.Arrays;

/**
 * Billing without a store, for builds with nothing left to buy: only the pre-purchased products
 * are owned.
 */
public class FakeBilling implements IBilling {
    private final ChoiceScriptActivity choiceScriptActivity;

    public FakeBilling(ChoiceScriptActivity choiceScriptActivity) {
        this.choiceScriptActivity = choiceScriptActivity;
    }

    @Override
    @JavascriptInterface
    public boolean alreadyPurchased(String product) {
        return Arrays.asList(choiceScriptActivity.prePurchasedProductList).contains(product);
    }

    @Override
    public boolean alreadyRestoredTransactions() {
        // Reporting restore as done makes callers that check first skip restoring.
        return true;
    }

    @Override
    @JavascriptInterface
    public void forceRestoreTransactions() {
    }

    @Override
    public void maybeRestoreTransactions() {
    }

    @Override
    public void maybeCheckBillingSupported() {
    }

    @Override
    @JavascriptInterface
    public void purchase(String product) {
    }

    @Override
    @JavascriptInterface
    public void updateAdfree(boolean adfree) {
    }

    @Override
    public void consumePurchaseForTesting(String product) {
    }

    @Override
    public long getLastPurchaseChange() {
        // Zero matches the value the store-backed billing returns before any flag has ever
        // flipped.
        return 0;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
