/*
 * Builds a view intent for the URL and asks the package manager whether any activity resolves it.
 * It returns false when none does, for example when no app handles that scheme.
 */
package com.lanrador.choicescript;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/**
 * Tells the page, as "urlSupport", whether some installed app can open a URL.
 */
class UrlSupportDetector {
    private final ChoiceScriptActivity choiceScriptActivity;

    UrlSupportDetector(ChoiceScriptActivity choiceScriptActivity) {
        this.choiceScriptActivity = choiceScriptActivity;
    }

    @JavascriptInterface
    public boolean isSupported(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent.resolveActivity(choiceScriptActivity.getPackageManager()) != null;
    }
}
