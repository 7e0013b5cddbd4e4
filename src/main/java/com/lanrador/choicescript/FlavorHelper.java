/*
 * Holds a flag fixed at construction and returns it unchanged to the page on every call.
 */
package com.lanrador.choicescript;

import android.webkit.JavascriptInterface;

/**
 * Tells the page, as "flavor", whether this is an Amazon build.
 */
class FlavorHelper {
    private final boolean isAmazon;

    FlavorHelper(boolean isAmazon) {
        this.isAmazon = isAmazon;
    }

    @JavascriptInterface
    public boolean isAmazon() {
        return isAmazon;
    }
}
