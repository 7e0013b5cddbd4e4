/*
 * Declares the purchase operations the activity and the page use, met here by a store-backed
 * version and a store-less one. onStart and onStop frame the store connection's lifetime.
 * handleActivityResult tells the caller whether it consumed the result.
 */
package com.lanrador.choicescript;

import android.content.Intent;

/**
 * Purchases of the game's products; the page reaches it as "androidBilling".
 */
public interface IBilling {
    boolean alreadyPurchased(String product);

    boolean alreadyRestoredTransactions();

    void forceRestoreTransactions();

    void maybeRestoreTransactions();

    void maybeCheckBillingSupported();

    void purchase(String product);

    void updateAdfree(boolean adfree);

    void consumePurchaseForTesting(String product);

    long getLastPurchaseChange();

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void onStart();

    void onStop();
}
