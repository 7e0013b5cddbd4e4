/*
 * Appends an AppLovin MAX banner view to the activity's mainLayout and removes it again.
 * showBanner builds a fresh view each time, full width and banner_height tall, adds it and starts
 * its load. hideBanner destroys the view and detaches it from its parent. The listener only logs
 * load and display failures.
 */
package com.lanrador.choicescript;

import android.util.Log;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.lanrador.dragon.R;

public class AppLovinBannerManager implements BannerManager {
    protected final String LOG_TAG = this.getClass().getSimpleName();
    final ChoiceScriptActivity activity;
    /**
     * Set by showBanner and cleared by hideBanner; it records that a banner view was added, not
     * that an ad has loaded.
     */
    boolean isBannerEnabled;
    /**
     * Null before the first showBanner and after each hideBanner.
     */
    private MaxAdView banner;

    AppLovinBannerManager(ChoiceScriptActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isBannerEnabled() {
        return isBannerEnabled;
    }

    @Override
    public void showBanner() {
        ViewGroup rootView = activity.findViewById(R.id.mainLayout);
        // getDimensionPixelSize converts the dimension to whole pixels for the current screen
        // density.
        int adHeight = activity.getResources().getDimensionPixelSize(R.dimen.banner_height);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                adHeight
        );
        String appLovinBannerAdUnitId = activity.getString(R.string.applovin_banner);
        // A new view is made on every call, so calls must alternate with hideBanner; a second
        // showBanner would leave the earlier view in the layout with no field still pointing at
        // it.
        banner = new MaxAdView(appLovinBannerAdUnitId, activity);
        banner.setLayoutParams(lp);
        banner.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // when AdView was loaded
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                // when AdView could not load an ad
                Log.e(LOG_TAG, "onAdLoadFailed: " + maxError);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                // when AdView could not show an ad
                Log.e(LOG_TAG, "onAdDisplayFailed: " + error);
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                // when AdView show an ad
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // when AdView hide an ad
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                // when AdView is clicked
            }

            @Override
            public void onAdExpanded(MaxAd ad) {
                // when AdView was expanded
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                // when AdView was collapsed
            }
        });
        // Added as the last child of mainLayout, so where the banner sits depends on that layout's
        // type.
        rootView.addView(banner);
        banner.loadAd();
        isBannerEnabled = true;
    }

    @Override
    public void hideBanner() {
        // Requires an earlier showBanner, since banner is used here without a null check.
        banner.destroy();
        ViewGroup parent = (ViewGroup) banner.getParent();
        parent.removeView(banner);
        banner = null;
        isBannerEnabled = false;
    }

    @Override
    public void destroy() {
        // Checked for null because destroy may run after hideBanner or with no banner ever shown.
        if (banner != null) {
            banner.destroy();
        }

    }

    /**
     * The MAX view is neither paused nor resumed along with the activity.
     */
    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
