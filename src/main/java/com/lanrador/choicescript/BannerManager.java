/*
 * Declares the banner controls an implementation must offer, with pause, resume and destroy hooks
 * for the banner's lifetime.
 */
package com.lanrador.choicescript;

/**
 * The banner advertisement below the game, shown while ad-free is not purchased.
 */
public interface BannerManager {
    boolean isBannerEnabled();

    void showBanner();

    void hideBanner();

    void destroy();

    void pause();

    void resume();
}
