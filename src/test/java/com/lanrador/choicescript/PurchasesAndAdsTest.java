/*
 * Checks the launcher screen's purchase and ad behaviour against the billing stub, which owns only
 * what ownForTesting names and cancels every billing flow. Tests build ChoiceOfTheDragon with
 * Robolectric and step it through its lifecycle. They read the outcome from activity.billing, the
 * last child of mainLayout, the menu titles, the dialogs shown and the page's reload count. The
 * stub answers by posting to the main looper, so tests idle that looper before reading billing
 * state. Ad tests call the adBridge JavaScript object directly, watch the loaded URL for the page
 * callback and the log for failed interstitial loads, and use virtual time for retry delays.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.GameScreenTest.select;
import static com.lanrador.choicescript.GameScreenTest.titles;
import static com.lanrador.choicescript.StartTest.GAME_URL;
import static com.lanrador.choicescript.StartTest.lastUrl;
import static com.lanrador.choicescript.StartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.applovin.mediation.ads.MaxAdView;
import com.lanrador.dragon.ChoiceOfTheDragon;
import com.lanrador.dragon.R;
import com.lanrador.dragon.UpgradeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Jobs 6 and 7: purchases through the store stand-in, banner and interstitial ads. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesAndAdsTest {
    /**
     * The stub's owned map is static, so it outlives a test; calling ownForTesting with no
     * products empties it, so ownership set in one test does not leak into the next.
     */
    @After
    public void storeOwnsNothing() {
        BillingClient.ownForTesting();
    }

    /**
     * Gives the banner only when the last child of mainLayout is a MaxAdView, so a null result is
     * how the tests see that no banner is shown.
     */
    static View banner(ChoiceScriptActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.mainLayout);
        View last = layout.getChildAt(layout.getChildCount() - 1);
        return last instanceof MaxAdView ? last : null;
    }

    // Created, with the store's first answers in, before the first resume.
    static ActivityController<ChoiceOfTheDragon> created() {
        ActivityController<ChoiceOfTheDragon> controller = Robolectric.buildActivity(ChoiceOfTheDragon.class).create();
        // The stub posts its setup and query answers to the main looper; idling here runs them, so
        // the store's state is known before the activity starts and resumes.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void newInstallShowsBannerUpgradeAndOneNag() {
        ActivityController<ChoiceOfTheDragon> controller = created().start().resume();
        ChoiceScriptActivity activity = controller.get();
        assertFalse(activity.billing.alreadyPurchased("adfree"));
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.banner_height),
                banner(activity).getLayoutParams().height);
        assertTrue(titles(activity).contains("Upgrade"));
        assertEquals(activity.getString(R.string.upgrade_nag),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A second resume must not nag again: the one dialog counted is the nag from the first
        // resume.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void upgradeStartsTheStoreFlowThatTheStandInCancels() {
        ActivityController<ChoiceOfTheDragon> controller = Robolectric.buildActivity(ChoiceOfTheDragon.class).setup();
        ChoiceScriptActivity activity = controller.get();
        select(activity, "Upgrade");
        // The stub ends every flow with USER_CANCELED, code 1, so the app is expected to log
        // "onPurchasesUpdated 1" under its tag.
        assertTrue(ShadowLog.getLogsForTag(activity.LOG_TAG).stream()
                .anyMatch(log -> log.msg.equals("onPurchasesUpdated " + BillingClient.BillingResponseCode.USER_CANCELED)));
        controller.pause().resume();
        assertFalse(activity.billing.alreadyPurchased("adfree"));
        // A cancelled flow leaves the purchase-change stamp at 0 and causes no page reload after a
        // pause and resume.
        assertEquals(0, activity.billing.getLastPurchaseChange());
        assertEquals(0, shadowOf(activity.appView).getReloadInvocations());
    }

    @Test
    public void ownedProductIsRestoredAndSharedWithSecondaryScreens() {
        ActivityController<ChoiceOfTheDragon> controller = Robolectric.buildActivity(ChoiceOfTheDragon.class).setup();
        ChoiceScriptActivity activity = controller.get();
        BillingClient.ownForTesting("adfree");
        // Restoring asks the stub for owned purchases; its answer is posted, so the looper is
        // idled before checking.
        activity.billing.forceRestoreTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.billing.alreadyPurchased("adfree"));
        assertTrue(activity.billing.getLastPurchaseChange() > 0);

        // Two resume cycles yet one reload: the owned product is acted on once, dropping the
        // banner and the Upgrade entry.
        controller.pause().resume().pause().resume();
        assertEquals(null, banner(activity));
        assertFalse(titles(activity).contains("Upgrade"));
        assertEquals(1, shadowOf(activity.appView).getReloadInvocations());

        // A secondary screen opened afterwards sees the same ownership, shows no banner and adds
        // no nag dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Intent intent = new Intent(activity, UpgradeActivity.class).putExtra("choiceScriptParent", "ChoiceOfTheDragon");
        ChoiceScriptActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        assertTrue(upgrade.billing.alreadyPurchased("adfree"));
        assertEquals(null, banner(upgrade));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void accountStoreConsumedAndPrePurchasedProducts() {
        ChoiceScriptActivity activity = launch();
        IBilling billing = activity.billing;
        // While the store owns nothing, updateAdfree alone sets and clears ad-free.
        billing.updateAdfree(true);
        assertTrue(billing.alreadyPurchased("adfree"));
        billing.updateAdfree(false);
        assertFalse(billing.alreadyPurchased("adfree"));

        BillingClient.ownForTesting("adfree");
        billing.forceRestoreTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the store owns adfree, clearing the local flag does not remove it; only consuming
        // it, which drops it from the stub's owned map, does.
        billing.updateAdfree(false);
        assertTrue(billing.alreadyPurchased("adfree"));
        billing.consumePurchaseForTesting("adfree");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(billing.alreadyPurchased("adfree"));

        assertFalse(billing.alreadyPurchased("chapter2"));
        // A product named in prePurchasedProductList counts as owned at once, with no restart and
        // no store purchase.
        activity.prePurchasedProductList = new String[] {"chapter2"};
        assertTrue(billing.alreadyPurchased("chapter2"));
    }

    @Test
    public void amazonBuildWithoutItsStoreOwnsOnlyPrePurchasedProducts() {
        ActivityController<ChoiceOfTheDragon> controller = Robolectric.buildActivity(ChoiceOfTheDragon.class);
        ((ChoiceScriptActivity) controller.get()).isAmazon = true;
        ChoiceScriptActivity activity = controller.setup().get();
        assertTrue(activity.billing instanceof FakeBilling);
        assertFalse(activity.purchasedAdFree());
    }

    @Test
    public void withoutBillingSupportThereIsNoUpgradeNorNag() {
        ActivityController<ChoiceOfTheDragon> controller = created();
        ChoiceScriptActivity activity = controller.get();
        // Written after created() has run the stub's answers and before start, so resume sees
        // billing as unsupported.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("billingSupported", false).commit();
        controller.start().resume();
        assertFalse(titles(activity).contains("Upgrade"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /**
     * Reports whether the page was called back since the last check, then loads GAME_URL again so
     * the next call sees only newer callbacks.
     */
    static boolean calledBack(ChoiceScriptActivity activity) {
        boolean called = lastUrl(activity).contains("window.advertisementCallback()");
        activity.appView.loadUrl(GAME_URL);
        return called;
    }

    @Test
    public void interstitialShownWhenReadyElseOnLoad() {
        ChoiceScriptActivity activity = launch();
        AdBridge adBridge = (AdBridge) shadowOf(activity.appView).getJavascriptInterface("adBridge");
        // The first request is called back at once; the second waits until the looper runs pending
        // ad work, is then called back a single time, and a minute more brings nothing.
        adBridge.displayFullScreenAdvertisement();
        assertTrue(calledBack(activity));
        adBridge.displayFullScreenAdvertisement();
        assertFalse(calledBack(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calledBack(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(calledBack(activity));

        // an ad-free player is released at once
        activity.billing.updateAdfree(true);
        adBridge.displayFullScreenAdvertisement();
        assertTrue(calledBack(activity));
    }

    /**
     * Counts failed interstitial loads logged by the ad bridge; the retry loop compares counts
     * before and after each wait.
     */
    static long loadFailures() {
        return ShadowLog.getLogsForTag("AppLovinAdBridge").stream()
                .filter(log -> log.msg.equals("onAdLoadFailed interstitial")).count();
    }

    @Test
    public void offlineLoadsFailAndRetryWhileRequestsAreReleased() {
        ChoiceScriptActivity activity = launch();
        AdBridge adBridge = (AdBridge) shadowOf(activity.appView).getJavascriptInterface("adBridge");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        adBridge.displayFullScreenAdvertisement();
        // With no network the first request is still released at once; idling then runs the first
        // load, which fails.
        assertTrue(calledBack(activity));
        looper.idle();
        assertEquals(1, loadFailures());

        // a waiting request is released by the next failure, 2 s later
        adBridge.displayFullScreenAdvertisement();
        looper.idleFor(Duration.ofMillis(1999));
        assertFalse(calledBack(activity));
        looper.idleFor(Duration.ofMillis(1));
        assertTrue(calledBack(activity));
        assertEquals(2, loadFailures());

        // then 4, 8, 16, 32 and 64 s apart, at the most
        for (long seconds : new long[] {4, 8, 16, 32, 64, 64}) {
            // Each gap is checked 1 ms short, with no new failure, and at its end, with exactly
            // one; the second 64 shows the delay stops doubling there.
            long failures = loadFailures();
            looper.idleFor(Duration.ofSeconds(seconds).minusMillis(1));
            assertEquals(failures, loadFailures());
            looper.idleFor(Duration.ofMillis(1));
            assertEquals(failures + 1, loadFailures());
        }

        // with the next retry 64 s away, a waiting request is released after 30 s, and only once
        adBridge.displayFullScreenAdvertisement();
        looper.idleFor(Duration.ofMillis(29999));
        assertFalse(calledBack(activity));
        looper.idleFor(Duration.ofMillis(1));
        assertTrue(calledBack(activity));
        // The retry due 64 s after the last failure falls in this wait and fails again, but the
        // request already released is not called back a second time.
        looper.idleFor(Duration.ofSeconds(64));
        assertFalse(calledBack(activity));
    }
}
