// Stand-in for the AppLovin MAX ad SDK, whose ad servers and key are not here: only the members that the
// app calls. See MaxInterstitialAd.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

// A banner whose ad is a plain dark grey strip.
public class MaxAdView extends View {
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /**
     * Succeeds at once without any network, unlike the SDK's asynchronous fetch from its servers.
     */
    public void loadAd() {
        setBackgroundColor(Color.DKGRAY);
        listener.onAdLoaded(new MaxAd() {
        });
    }

    public void destroy() {
        setBackground(null);
    }
}
