/*
 * Checks sign-in and sign-out, the page's storage bridge, the one-time move of old preferences and
 * the credits screen. Helpers open a secondary screen with the choiceScriptParent extra the main
 * screen sends, fetch the androidStorage bridge of an activity's web view, and read the shared
 * settings file, where page storage and flags end up. Sign-in tests pause the main screen while a
 * login screen writes the login key, then resume it and count page reloads and menu titles.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.GameScreenTest.select;
import static com.lanrador.choicescript.GameScreenTest.titles;
import static com.lanrador.choicescript.StartTest.GAME_URL;
import static com.lanrador.choicescript.StartTest.lastUrl;
import static com.lanrador.choicescript.StartTest.launch;
import static com.lanrador.choicescript.StartTest.readAll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import com.lanrador.dragon.AchievementsActivity;
import com.lanrador.dragon.ChoiceOfTheDragon;
import com.lanrador.dragon.CreditsActivity;
import com.lanrador.dragon.LoginActivity;
import com.lanrador.dragon.StatsActivity;
import com.lanrador.dragon.UpgradeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** Jobs 8, 9, 11 and 12: sign in and out, page storage, first-run migration, credits and secondary screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInStorageCreditsTest {
    /**
     * Opens a screen as the main one would, with the parent's name in choiceScriptParent, and runs
     * it to resumed.
     */
    static <T extends Activity> T secondary(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("choiceScriptParent", "ChoiceOfTheDragon");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static FakeLocalStorage storage(ChoiceScriptActivity activity) {
        return (FakeLocalStorage) shadowOf(activity.appView).getJavascriptInterface("androidStorage");
    }

    /**
     * Page storage lands in this file too: the sign-out test reads the page's login key from it.
     */
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void secondaryScreensOpenTheGameOnTheirScene() {
        ChoiceScriptActivity activity = launch();
        select(activity, "Sign in");
        // Sign in starts LoginActivity and passes the main screen's name as the parent.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("ChoiceOfTheDragon", login.getStringExtra("choiceScriptParent"));

        // Each screen loads the same game URL and differs only in the forcedScene its query bridge
        // returns, e.g. "?forcedScene=login" for LoginActivity.
        Object[][] screens = {{LoginActivity.class, "login"}, {AchievementsActivity.class, "achievements"},
                {UpgradeActivity.class, "upgrade"}, {StatsActivity.class, "choicescript_stats"}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            ChoiceScriptActivity opened = secondary((Class<ChoiceScriptActivity>) screen[0]);
            assertEquals(GAME_URL, lastUrl(opened));
            ChoiceScriptActivity.QueryString query =
                    (ChoiceScriptActivity.QueryString) shadowOf(opened.appView).getJavascriptInterface("androidQueryString");
            assertEquals("?forcedScene=" + screen[1], query.get());
        }
    }

    @Test
    public void signInThroughThePageThenSignOut() {
        ActivityController<ChoiceOfTheDragon> controller = Robolectric.buildActivity(ChoiceOfTheDragon.class).setup();
        ChoiceScriptActivity activity = controller.get();
        // The main screen is paused while a login screen writes the page's login key, as when the
        // player signs in there and comes back.
        controller.pause();
        storage(secondary(LoginActivity.class)).setItem("PSmygamePSlogin", "player");
        // Two resumes but one reload: the new login is noticed once and swaps Sign in for Sign
        // out.
        controller.resume().pause().resume();
        assertEquals(1, shadowOf(activity.appView).getReloadInvocations());
        assertTrue(titles(activity).contains("Sign out"));
        assertFalse(titles(activity).contains("Sign in"));

        // Ad-free is set first so the test can show that signing out clears it along with the
        // login key and flag, and reloads the page.
        activity.billing.updateAdfree(true);
        select(activity, "Sign out");
        assertNull(settings().getString("PSmygamePSlogin", null));
        assertFalse(settings().contains("login"));
        assertFalse(activity.billing.alreadyPurchased("adfree"));
        assertEquals(2, shadowOf(activity.appView).getReloadInvocations());
        assertTrue(titles(activity).contains("Sign in"));
    }

    @Test
    public void signOutWithoutStoreNameDoesNothing() {
        // Only the login flag is set before launch; choosing Sign out then leaves it set and does
        // not reload.
        settings().edit().putBoolean("login", true).commit();
        ChoiceScriptActivity activity = launch();
        select(activity, "Sign out");
        assertTrue(settings().getBoolean("login", false));
        assertEquals(0, shadowOf(activity.appView).getReloadInvocations());
    }

    @Test
    public void pageStorageKeepsValuesAcrossActivities() {
        FakeLocalStorage storage = storage(launch());
        assertNull(storage.getItem("unknown"));
        storage.setItem("PSmygamePSsave", "state");
        assertEquals("state", storage.getItem("PSmygamePSsave"));
        // A second launch reads the first one's value, so the storage is not kept per activity.
        FakeLocalStorage later = storage(launch());
        assertEquals("state", later.getItem("PSmygamePSsave"));
        later.removeItem("PSmygamePSsave");
        assertNull(later.getItem("PSmygamePSsave"));
    }

    @Test
    public void firstRunMigratesOldPreferencesOnce() {
        SharedPreferences old = RuntimeEnvironment.getApplication()
                .getSharedPreferences("ChoiceOfTheDragon", Context.MODE_PRIVATE);
        // Old values live in a preferences file named after the launcher class; strings, ints,
        // longs, booleans and floats are copied to settings, a string set is not.
        old.edit().putString("s", "text").putInt("i", 1).putLong("l", 2L).putBoolean("b", true).putFloat("f", 3f)
                .putStringSet("set", Collections.singleton("x")).commit();
        launch();
        SharedPreferences settings = settings();
        assertEquals("text", settings.getString("s", null));
        assertEquals(1, settings.getInt("i", 0));
        assertEquals(2L, settings.getLong("l", 0));
        assertTrue(settings.getBoolean("b", false));
        assertEquals(3f, settings.getFloat("f", 0), 0);
        assertFalse(settings.contains("set"));

        // A changed old value is not copied again on a later launch, so the move runs once.
        old.edit().putString("s", "changed").commit();
        launch();
        assertEquals("text", settings.getString("s", null));
    }

    @Test
    public void creditsScreenLoadsFromAssetsAndOpensOtherLinksOutside() throws Exception {
        String creditsUrl = "https://www.games-publisher.example/assets/mygame/credits.html?embedded=1";
        AbstractCreditsActivity activity = Robolectric.setupActivity(CreditsActivity.class);
        WebView view = activity.appView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Credits load from another host than the game, with ?embedded=1; the intercept still
        // serves the asset mygame/credits.html, so the query is not part of the asset path.
        assertEquals(creditsUrl, shadowOf(view).getLastLoadedUrl());
        assertArrayEquals(readAll(activity.getAssets().open("mygame/credits.html")),
                readAll(client.shouldInterceptRequest(view, creditsUrl).getData()));
        // Hidden until the page finishes loading.
        assertEquals(View.GONE, view.getVisibility());
        client.onPageFinished(view, creditsUrl);
        assertEquals(View.VISIBLE, view.getVisibility());

        // Both URLs are claimed by the client, so the view never loads them itself; only the
        // foreign one starts an activity, a new-task ACTION_VIEW for the link.
        assertTrue(client.shouldOverrideUrlLoading(view, creditsUrl));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/", outside.getDataString());
        assertTrue((outside.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Up: Robolectric does not carry out navigateUpTo, so the arrow and its target are checked.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(ChoiceOfTheDragon.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }
}
