/*
 * Wraps the Play billing client so the page can buy, check and restore in-app products, caching
 * ownership as booleans keyed by product id in shared preferences. Every store call goes through
 * connected. That method runs the call on the UI thread once the client is ready; otherwise it
 * queues the call and starts a single connection, and onBillingSetupFinished later drains the
 * queue. Purchase results arrive asynchronously, in onPurchasesUpdated or in query callbacks, and
 * each ownership flip also stamps lastPurchaseChange. onStart opens the connection early, and
 * onStop drops queued work and ends the connection.
 */
package com.lanrador.choicescript;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Purchases through the Google Play store's billing client. What is owned is kept in the
 * preferences named after choiceScriptParent, so secondary screens share it with their parent.
 */
public class Billing implements IBilling, BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * Preference key for ad-free granted to the account through updateAdfree; it is separate from
     * any purchase of the adfree product.
     */
    private static final String ADFREE_ACCOUNT = "adfreeAccount";
    /**
     * Set only after a successful restore, so a failed restore is retried by the next
     * maybeRestoreTransactions.
     */
    private static final String RESTORED = "restored";
    /**
     * Milliseconds since the epoch of the last flag flip; it is read as 0 when no flip has
     * happened yet.
     */
    private static final String LAST_PURCHASE_CHANGE = "lastPurchaseChange";
    private final ChoiceScriptActivity choiceScriptActivity;
    private final SharedPreferences purchases;
    private final BillingClient billingClient;
    // Tasks waiting for the connection; only touched on the UI thread.
    private final List<Runnable> whenConnected = new ArrayList<>();

    public Billing(ChoiceScriptActivity choiceScriptActivity, String choiceScriptParent) {
        this.choiceScriptActivity = choiceScriptActivity;
        // Opening the file by the parent's name lets every screen started with the same
        // choiceScriptParent read the same ownership flags.
        purchases = choiceScriptActivity.getSharedPreferences(choiceScriptParent, Context.MODE_PRIVATE);
        billingClient = BillingClient.newBuilder(choiceScriptActivity).setListener(this)
                .enablePendingPurchases().build();
    }

    private void connected(final Runnable task) {
        // JavascriptInterface methods run off the UI thread.
        choiceScriptActivity.runOnUiThread(() -> {
            if (billingClient.isReady()) {
                task.run();
            } else if (whenConnected.add(task) && whenConnected.size() == 1) {
                billingClient.startConnection(this);
            }
        });
    }

    /**
     * Records in the settings preferences whether billing works, then runs queued tasks only on
     * OK. On any other code the tasks are dropped, so a purchase asked for at that moment never
     * opens, and the page must ask again.
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        boolean supported = result.getResponseCode() == BillingResponseCode.OK;
        choiceScriptActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("billingSupported", supported).commit();
        // Copying and then clearing means the list is not iterated while a task that queues more
        // work would change it.
        List<Runnable> tasks = new ArrayList<>(whenConnected);
        whenConnected.clear();
        if (supported) {
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // The next call connects again.
    }

    /**
     * Writes only on a real change, so lastPurchaseChange moves only when a flag flips. A purchase
     * moves it from false to true; a restore that confirms what was already stored leaves it
     * alone.
     */
    private void change(String key, boolean value) {
        if (purchases.getBoolean(key, false) != value) {
            purchases.edit().putBoolean(key, value)
                    .putLong(LAST_PURCHASE_CHANGE, System.currentTimeMillis()).commit();
        }
    }

    // The products of completed purchases; those not yet acknowledged are acknowledged.
    private Set<String> owned(List<Purchase> purchaseList) {
        Set<String> result = new HashSet<>();
        for (Purchase purchase : purchaseList) {
            // Pending purchases are skipped. They neither count as owned nor get acknowledged
            // until a later update reports them PURCHASED.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                result.addAll(purchase.getProducts());
                if (!purchase.isAcknowledged()) {
                    // The acknowledgement runs asynchronously, and its result is only logged;
                    // ownership is reported whether or not it succeeds.
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(),
                            r -> Log.v(choiceScriptActivity.LOG_TAG, "acknowledged " + r.getResponseCode()));
                }
            }
        }
        return result;
    }

    private QueryPurchasesParams inApp() {
        return QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList) {
        Log.v(choiceScriptActivity.LOG_TAG, "onPurchasesUpdated " + result.getResponseCode());
        // Only additions happen here. A failed or cancelled flow, or a null list, leaves the
        // stored flags untouched.
        if (result.getResponseCode() == BillingResponseCode.OK && purchaseList != null) {
            for (String product : owned(purchaseList)) {
                change(product, true);
            }
        }
    }

    @Override
    @JavascriptInterface
    public boolean alreadyPurchased(String product) {
        // A product is owned if it is built in as pre-purchased or marked bought in the
        // preferences. For adfree only, it is also owned when the account flag set by updateAdfree
        // is true.
        return Arrays.asList(choiceScriptActivity.prePurchasedProductList).contains(product)
                || purchases.getBoolean(product, false)
                || ("adfree".equals(product) && purchases.getBoolean(ADFREE_ACCOUNT, false));
    }

    @Override
    public boolean alreadyRestoredTransactions() {
        return purchases.getBoolean(RESTORED, false);
    }

    @Override
    @JavascriptInterface
    public void forceRestoreTransactions() {
        // Unlike onPurchasesUpdated, this can clear flags. Every known product is set to whether
        // the store lists it, so a known product missing from the list becomes false. Products the
        // store lists that are not in knownProducts are never stored.
        connected(() -> billingClient.queryPurchasesAsync(inApp(), (result, purchaseList) -> {
            if (result.getResponseCode() == BillingResponseCode.OK) {
                Set<String> owned = owned(purchaseList);
                for (String product : choiceScriptActivity.knownProducts()) {
                    change(product, owned.contains(product));
                }
                purchases.edit().putBoolean(RESTORED, true).commit();
            }
        }));
    }

    @Override
    public void maybeRestoreTransactions() {
        // Restores once per preferences file. After one success, RESTORED stays true and later
        // calls do nothing; forceRestoreTransactions still runs a restore every time.
        if (!alreadyRestoredTransactions()) {
            forceRestoreTransactions();
        }
    }

    @Override
    public void maybeCheckBillingSupported() {
        // The empty task only forces a connection, whose setup callback records billingSupported.
        connected(() -> {
        });
    }

    @Override
    @JavascriptInterface
    public void purchase(final String product) {
        // The billing flow needs product details, so they are queried first. An unknown id gives
        // an empty list, and nothing is shown. The purchase result then arrives in
        // onPurchasesUpdated.
        QueryProductDetailsParams.Product query = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(product).setProductType(BillingClient.ProductType.INAPP).build();
        connected(() -> billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(query)).build(), (result, details) -> {
            if (result.getResponseCode() == BillingResponseCode.OK && !details.isEmpty()) {
                billingClient.launchBillingFlow(choiceScriptActivity, BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams
                                .newBuilder().setProductDetails(details.get(0)).build())).build());
            }
        }));
    }

    @Override
    @JavascriptInterface
    public void updateAdfree(boolean adfree) {
        // Changes only the account flag; the product's own purchase flag stays as it is. So
        // alreadyPurchased("adfree") can still be true after this sets false, if adfree itself was
        // bought.
        change(ADFREE_ACCOUNT, adfree);
    }

    @Override
    public void consumePurchaseForTesting(final String product) {
        // Consumes every purchase that contains the product. The flag clears only when the consume
        // reports OK, and each consume answers separately.
        connected(() -> billingClient.queryPurchasesAsync(inApp(), (result, purchaseList) -> {
            for (Purchase purchase : purchaseList) {
                if (purchase.getProducts().contains(product)) {
                    billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken())
                            .build(), (consumed, token) -> {
                        if (consumed.getResponseCode() == BillingResponseCode.OK) {
                            change(product, false);
                        }
                    });
                }
            }
        }));
    }

    @Override
    public long getLastPurchaseChange() {
        return purchases.getLong(LAST_PURCHASE_CHANGE, 0);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing client delivers its results to onPurchasesUpdated, not to activity results.
        return false;
    }

    @Override
    public void onStart() {
        maybeCheckBillingSupported();
    }

    @Override
    public void onStop() {
        // Tasks queued before a connection finished are dropped, not run after the next start;
        // ending the connection makes the next call reconnect.
        whenConnected.clear();
        billingClient.endConnection();
    }
}
