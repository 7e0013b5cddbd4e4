// Stand-in for the AppLovin MAX ad SDK, whose ad servers and key are not here: only the members that the
// app calls. See MaxInterstitialAd.
package com.applovin.mediation;

public interface MaxAd {
}
