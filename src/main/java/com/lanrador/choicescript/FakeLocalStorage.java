/*
 * Backs the page's storage calls with string entries in one SharedPreferences file, so values
 * survive restarts. Keys matching the login pattern get extra handling: storing one also records
 * the store name and sets login to true, and removing one sets login to false. Each call commits
 * synchronously before returning, so a later read on any thread sees the value. Text zoom is fixed
 * when the object is built and only reported back.
 */
package com.lanrador.choicescript;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Persistent storage for the page, as "androidStorage", kept in the shared "settings" preferences.
 * The login that the sign-in page stores under "PS" + store + "PSlogin" also sets "storeName" and
 * "login", which the menu and onResume read.
 */
class FakeLocalStorage {
    /**
     * The group captures the text between PS and PSlogin. For example, the key PSacmePSlogin gives
     * storeName acme, and a key of PSPSlogin gives an empty store name.
     */
    private static final Pattern loginKeyPattern = Pattern.compile("^PS(.*)PSlogin$");
    private final SharedPreferences settings;
    private final int textZoom;

    FakeLocalStorage(Context context, SharedPreferences settings, int textZoom) {
        this.settings = settings;
        this.textZoom = textZoom;
    }

    @JavascriptInterface
    public String getItem(String key) {
        // Returns null for a key that was never set or has been removed.
        return settings.getString(key, null);
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        // The login extras go into the same editor, so the value and the login fields are
        // committed together.
        SharedPreferences.Editor edit = settings.edit().putString(key, value);
        Matcher matcher = loginKeyPattern.matcher(key);
        if (matcher.matches()) {
            edit.putString("storeName", matcher.group(1)).putBoolean("login", true);
        }
        edit.commit();
    }

    @JavascriptInterface
    public void removeItem(String key) {
        SharedPreferences.Editor edit = settings.edit().remove(key);
        if (loginKeyPattern.matcher(key).matches()) {
            // Removing a login key clears login but keeps storeName, so the last store name is
            // still there after sign-out.
            edit.putBoolean("login", false);
        }
        edit.commit();
    }

    @JavascriptInterface
    public int getTextZoom() {
        return textZoom;
    }
}
