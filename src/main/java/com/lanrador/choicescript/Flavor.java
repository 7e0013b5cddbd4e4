/*
 * Maps the build flavor name, upper-cased with the root locale, to a constant. valueOf throws
 * IllegalArgumentException for any name not listed here.
 */
package com.lanrador.choicescript;

import com.lanrador.dragon.BuildConfig;

import java.util.Locale;

/**
 * The store a build is made for, named by BuildConfig.FLAVOR.
 */
public enum Flavor {
    GPS, AMAZON, SCREENSHOTS;

    public static Flavor currentFlavor() {
        return valueOf(BuildConfig.FLAVOR.toUpperCase(Locale.ROOT));
    }
}
