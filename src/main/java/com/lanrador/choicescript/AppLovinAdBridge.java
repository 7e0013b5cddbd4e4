/*
 * Gives the game's JavaScript interstitial ads through AdBridge and listens to the AppLovin MAX
 * interstitial's lifecycle. One ad is kept preloaded. Loading starts in the constructor and
 * restarts after an ad is hidden or fails to show, and after a failed load with growing delays.
 * When the script asks for an ad, a ready one is shown; otherwise runOnLoad is set and a 30-second
 * timeout starts. Whichever comes first, a load, a load failure or the timeout, clears the flag
 * before acting. The script is told to continue through the activity's advertisementCallback.
 */
package com.lanrador.choicescript;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.lanrador.dragon.R;

public class AppLovinAdBridge implements AdBridge, MaxAdListener {
    private final Handler mainHandler;
    private final MaxInterstitialAd interstitialAd;
    private final ChoiceScriptActivity choiceScriptActivity;
    /**
     * Consecutive load failures; reset to 0 on a successful load and used as the exponent of the
     * retry delay.
     */
    private int retryAttempt;
    protected final String LOG_TAG = "AppLovinAdBridge";
    /**
     * True while a script request waits for an ad; volatile because JavaScript-interface calls
     * arrive on a background thread, not the UI thread.
     */
    private volatile boolean runOnLoad = false;
    private Runnable loadTimeoutRunnable;

    public AppLovinAdBridge(ChoiceScriptActivity choiceScriptActivity) {
        this.choiceScriptActivity = choiceScriptActivity;
        // Tied to the main looper, so the load timeout runs on the UI thread whichever thread
        // started it.
        this.mainHandler = new Handler(choiceScriptActivity.getMainLooper());
        String appLovinInterstitialAdUnitId = choiceScriptActivity.getString(R.string.applovin_interstitial);
        interstitialAd = new MaxInterstitialAd(appLovinInterstitialAdUnitId, choiceScriptActivity);
        interstitialAd.setListener(this);
        // Starts the first preload so an ad may already be ready when the script asks.
        interstitialAd.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.v(LOG_TAG, "onAdLoaded interstitial");
        // Reset retry attempt
        retryAttempt = 0;
        cancelLoadTimeout();
        // A waiting request is served as soon as the ad arrives; the timeout was cancelled just
        // above, so only this path answers it.
        if (runOnLoad) {
            runOnLoad = false;
            displayFullScreenAdvertisement();
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.v(LOG_TAG, "onAdDisplayed interstitial");
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Interstitial ad is hidden. Pre-load the next ad
        Log.v(LOG_TAG, "onAdHidden interstitial");
        interstitialAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.v(LOG_TAG, "onAdClicked interstitial");
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.v(LOG_TAG, "onAdLoadFailed interstitial");
        cancelLoadTimeout();
        // A waiting script is released with the callback now rather than kept waiting through the
        // retry delay.
        if (runOnLoad) {
            runOnLoad = false;
            choiceScriptActivity.callback("advertisementCallback");
        }

        // Interstitial ad failed to load. Retry with exponentially higher delays
        // up to a maximum delay (in this case 64 seconds).

        retryAttempt++;
        // Delay is 2^min(6, retryAttempt) seconds: the 1st failure waits 2 s, the 3rd waits 8 s,
        // and the 6th and later wait 64 s.
        long delayMillis = (long) Math.pow(2, Math.min(6, retryAttempt)) * 1000L;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Interstitial ad failed to display. Load the next ad.
        Log.v(LOG_TAG, "onAdDisplayFailed interstitial");
        interstitialAd.loadAd();
    }

    @Override
    @JavascriptInterface
    public void displayFullScreenAdvertisement() {
        // The ad-free purchase is checked on every request, before any ad state is looked at.
        if (choiceScriptActivity.purchasedAdFree()) {
            // An ad-free player is released at once.
            choiceScriptActivity.callback("advertisementCallback");
        } else if (interstitialAd.isReady()) {
            // showAd is posted to the UI thread because this method may be called from the
            // JavaScript bridge thread.
            choiceScriptActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(LOG_TAG, "will display an interstitial ad");
                    interstitialAd.showAd();
                }
            });
            // Sent right after the show is posted, not when the ad is later hidden.
            choiceScriptActivity.callback("advertisementCallback");
        } else {
            Log.v(LOG_TAG, "not ready");
            // A repeated request while still waiting restarts the 30-second window, since
            // startLoadTimeout cancels the previous timeout.
            runOnLoad = true;
            startLoadTimeout();
        }
    }

    @JavascriptInterface
    public boolean supportsAdvertisementCallback() {
        // Always true, reporting to the script that this bridge answers through
        // advertisementCallback.
        return true;
    }

    @Override
    public void destroy() {
    }

    /**
     * synchronized together with cancelLoadTimeout, so the pending-runnable field is replaced and
     * cleared by one thread at a time.
     */
    private synchronized void startLoadTimeout() {
        cancelLoadTimeout();
        loadTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.v(LOG_TAG, "load timeout - treating as failure");
                if (runOnLoad) {
                    runOnLoad = false;
                    choiceScriptActivity.callback("advertisementCallback");
                }
            }
        };
        // If neither a load nor a load failure comes within 30 seconds, a still-waiting request is
        // released the same way as on a failure.
        mainHandler.postDelayed(loadTimeoutRunnable, 30_000L);
    }

    private synchronized void cancelLoadTimeout() {
        if (loadTimeoutRunnable != null) {
            mainHandler.removeCallbacks(loadTimeoutRunnable);
            loadTimeoutRunnable = null;
        }
    }
}
