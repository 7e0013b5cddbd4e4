/*
 * Checks the launcher screen's start and holds helpers the other tests share: the game URL,
 * launching the launcher activity, reading the last URL its web view loaded and reading a stream
 * whole.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;

import com.lanrador.dragon.ChoiceOfTheDragon;
import com.lanrador.dragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

/** The app starts as its launcher activity, as Robolectric launches it (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The main screen's page; its path maps to the asset mygame/index.html, as the intercept check
     * shows.
     */
    static final String GAME_URL = "https://www.game-studio.example/assets/mygame/index.html";

    /**
     * Creates, starts and resumes a new launcher activity on each call.
     */
    static ChoiceScriptActivity launch() {
        return Robolectric.setupActivity(ChoiceOfTheDragon.class);
    }

    static String lastUrl(ChoiceScriptActivity activity) {
        return shadowOf(activity.appView).getLastLoadedUrl();
    }

    static byte[] readAll(InputStream in) throws Exception {
        // Closes the stream it is given once read.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void launcherActivityLoadsTheGameFromItsAssets() throws Exception {
        ChoiceScriptActivity activity = launch();
        ShadowWebView webView = shadowOf(activity.appView);
        assertEquals(GAME_URL, webView.getLastLoadedUrl());

        WebResourceResponse response = webView.getWebViewClient().shouldInterceptRequest(activity.appView, GAME_URL);
        assertArrayEquals(readAll(activity.getAssets().open("mygame/index.html")), readAll(response.getData()));

        // The page stays hidden behind the splash until it has finished loading.
        assertEquals(View.GONE, activity.appView.getVisibility());
        webView.getWebViewClient().onPageFinished(activity.appView, GAME_URL);
        assertEquals(View.VISIBLE, activity.appView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.splashScreen).getVisibility());

        // Every bridge the page uses must be registered under these names.
        for (String name : new String[] {"androidStorage", "adBridge", "flavor", "androidQueryString", "androidSound",
                "androidBilling", "urlSupport", "notificationBridge", "statsMode", "closer"}) {
            assertNotNull(name, webView.getJavascriptInterface(name));
        }
    }
}
