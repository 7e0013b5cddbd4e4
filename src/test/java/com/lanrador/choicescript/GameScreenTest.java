/*
 * Robolectric tests of the game screen: link handling in the web view client, the options menu,
 * stats mode, JavaScript dialogs, and closing. The helpers build a fresh RoboMenu through
 * onCreateOptionsMenu and onPrepareOptionsMenu on each call, so titles reflect the activity's
 * current state. select and click idle the main looper so posted work runs before the assertions.
 * launch, GAME_URL and lastUrl come from StartTest, and lastUrl is checked for the JavaScript each
 * action sends to the page.
 */
package com.lanrador.choicescript;

import static com.lanrador.choicescript.StartTest.GAME_URL;
import static com.lanrador.choicescript.StartTest.lastUrl;
import static com.lanrador.choicescript.StartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.lanrador.dragon.AchievementsActivity;
import com.lanrador.dragon.ChoiceOfTheDragon;
import com.lanrador.dragon.CreditsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 2 to 5: links, options menu, stats mode, dialogs, close and back. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    static Menu menu(ChoiceScriptActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static List<String> titles(ChoiceScriptActivity activity) {
        Menu menu = menu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Fails with an AssertionError when no item has the title. It also requires
     * onOptionsItemSelected to report the item as handled.
     */
    static void select(ChoiceScriptActivity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                assertTrue(activity.onOptionsItemSelected(item));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void click(int button) {
        // Acts on whichever alert dialog was created last, so each call must follow the action
        // that opened that dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the three signs of stats mode agree: the up arrow is shown, the title is Stats,
     * and the menu is empty. It returns whether the up arrow is shown.
     */
    static boolean inStats(ChoiceScriptActivity activity) {
        ActionBar bar = activity.getSupportActionBar();
        boolean up = (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
        assertEquals(up, "Stats".equals(bar.getTitle().toString()));
        assertEquals(up, titles(activity).isEmpty());
        return up;
    }

    @Test
    public void linksStayLoadOrOpenOutside() {
        ChoiceScriptActivity activity = launch();
        WebView view = activity.appView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // Same-page and about:blank loads are overridden yet start no activity, while an asset URL
        // is left to the web view to load.
        assertTrue(client.shouldOverrideUrlLoading(view, GAME_URL + "#next"));
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/page.html"));
        assertNull(shadow.getNextStartedActivity());

        // The custom scheme becomes a shop-details intent whose EAN extra is the text after the
        // scheme, 123 here.
        assertTrue(client.shouldOverrideUrlLoading(view, "choiceofgamesnook://123"));
        Intent nook = shadow.getNextStartedActivity();
        assertEquals("com.bn.sdk.shop.details", nook.getAction());
        assertEquals("123", nook.getStringExtra("product_details_ean"));

        // A registered intercept swaps the URL before it opens outside the app in a new task.
        activity.linkIntercepts.put("https://old.example/", "https://new.example/");
        assertTrue(client.shouldOverrideUrlLoading(view, "https://old.example/"));
        Intent outside = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://new.example/", outside.getDataString());
        assertTrue((outside.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void menuFollowsTheShippedSettings() {
        // Pins the exact titles and their order for the shipped settings, so adding, removing or
        // reordering an item fails this test.
        assertEquals(Arrays.asList("Stats", "Upgrade", "Restart", "Achievements", "About", "More games", "Subscribe",
                "Blog", "Contact us", "Settings", "Sign in"), titles(launch()));
    }

    @Test
    public void statsModeIsLeftByBackUpAndThePage() {
        ActivityController<ChoiceOfTheDragon> controller = Robolectric.buildActivity(ChoiceOfTheDragon.class).setup();
        ChoiceScriptActivity activity = controller.get();
        ChoiceScriptActivity.StatsMode statsMode =
                (ChoiceScriptActivity.StatsMode) shadowOf(activity.appView).getJavascriptInterface("statsMode");
        select(activity, "Stats");
        assertTrue(inStats(activity));
        assertTrue(statsMode.get());
        assertTrue(lastUrl(activity).contains("window.showStats()"));

        // Recreating the activity keeps stats mode, so the mode survives a configuration change.
        // Back then leaves stats without finishing the screen.
        activity = controller.recreate().get();
        assertTrue(inStats(activity));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(inStats(activity));
        assertFalse(activity.isFinishing());
        assertTrue(lastUrl(activity).contains("window.showStats()"));

        select(activity, "Stats");
        // Built by hand because the activity's menu has no home item; onOptionsItemSelected must
        // still treat it as leaving stats.
        MenuItem home = new RoboMenu(activity).add(0, android.R.id.home, 0, "Up");
        assertTrue(activity.onOptionsItemSelected(home));
        assertFalse(inStats(activity));

        // Fetched again because the activity was recreated, and the earlier reference belongs to
        // the old web view.
        statsMode = (ChoiceScriptActivity.StatsMode) shadowOf(activity.appView).getJavascriptInterface("statsMode");
        select(activity, "Stats");
        statsMode.returnToGame();
        assertFalse(inStats(activity));
        select(activity, "Stats");
        // The arguments reach the page as quoted strings, so 7 becomes "7" inside
        // window.redirectScene.
        statsMode.redirectFromStats("scene", "label", "7");
        assertFalse(inStats(activity));
        assertTrue(lastUrl(activity).contains("window.redirectScene(\"scene\",\"label\",\"7\")"));
        select(activity, "Stats");
        statsMode.restoreCheckpointFromStats("2");
        assertFalse(inStats(activity));
        assertTrue(lastUrl(activity).contains("window.restoreCheckpoint(\"2\")"));
    }

    @Test
    public void menuItemsCallThePageOrOpenScreens() {
        ChoiceScriptActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        select(activity, "Restart");
        // Restart asks for confirmation first: the URL stays at GAME_URL until the positive button
        // is pressed.
        assertEquals(GAME_URL, lastUrl(activity));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastUrl(activity).contains("window.restartGame()"));
        // Each pair maps a menu title to the window function it must call with no arguments.
        for (String[] pair : new String[][] {{"More games", "moreGames"}, {"Subscribe", "subscribeLink"},
                {"Settings", "textOptionsMenu"}}) {
            select(activity, pair[0]);
            assertTrue(lastUrl(activity).contains("window." + pair[1] + "()"));
        }
        select(activity, "Blog");
        // Blog and Contact us open outside the app; Contact us uses a mailto URL.
        assertEquals("http://www.game-studio.example/blog/", shadow.getNextStartedActivity().getDataString());
        select(activity, "Contact us");
        assertEquals("mailto:support-dragon-gps@game-studio.example", shadow.getNextStartedActivity().getDataString());
        select(activity, "About");
        assertEquals(CreditsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        select(activity, "Achievements");
        Intent achievements = shadow.getNextStartedActivity();
        assertEquals(AchievementsActivity.class.getName(), achievements.getComponent().getClassName());
        // The child screen is given the parent's class simple name, which Billing uses to open the
        // parent's purchase preferences.
        assertEquals("ChoiceOfTheDragon", achievements.getStringExtra("choiceScriptParent"));
    }

    @Test
    public void alertAndConfirmBecomeDialogs() {
        ChoiceScriptActivity activity = launch();
        WebChromeClient chrome = shadowOf(activity.appView).getWebChromeClient();
        // Each JsResult records whether it was confirmed or cancelled, and the listener is empty
        // because only that record is checked.
        JsResult alert = new JsResult(result -> { });
        assertTrue(chrome.onJsAlert(activity.appView, GAME_URL, "Hello", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());

        JsResult confirmed = new JsResult(result -> { });
        assertTrue(chrome.onJsConfirm(activity.appView, GAME_URL, "Sure?", confirmed));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed.getResult());
        JsResult cancelled = new JsResult(result -> { });
        assertTrue(chrome.onJsConfirm(activity.appView, GAME_URL, "Sure?", cancelled));
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the confirm rather than confirming false.
        assertTrue(shadowOf(cancelled).wasCancelled());

        // dismissed by back or a tap outside
        JsResult dismissedAlert = new JsResult(result -> { });
        chrome.onJsAlert(activity.appView, GAME_URL, "Hello", dismissedAlert);
        // cancel stands for back or a tap outside. Idling the looper afterwards lets both cancel
        // listeners run before the results are checked.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        JsResult dismissedConfirm = new JsResult(result -> { });
        chrome.onJsConfirm(activity.appView, GAME_URL, "Sure?", dismissedConfirm);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(dismissedAlert).wasCancelled());
        assertTrue(shadowOf(dismissedConfirm).wasCancelled());
    }

    @Test
    public void closeAndBackLeaveStatsFirstThenTheScreen() {
        ChoiceScriptActivity activity = launch();
        ChoiceScriptActivity.Closer closer =
                (ChoiceScriptActivity.Closer) shadowOf(activity.appView).getJavascriptInterface("closer");
        select(activity, "Stats");
        // The first close only leaves stats mode, and the second finishes the screen.
        closer.close();
        assertFalse(inStats(activity));
        assertFalse(activity.isFinishing());
        closer.close();
        assertTrue(activity.isFinishing());

        activity = launch();
        // Outside stats mode, back finishes the activity directly.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
