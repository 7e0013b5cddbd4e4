/*
 * Runs a ChoiceScript game inside a WebView and connects it to native billing, ads, menus and
 * settings. The asset loader serves the game's https asset URL from the app's bundled assets.
 * onCreate registers a set of JavaScript bridge objects on the page, picks a billing
 * implementation by flavor, starts ads and loads getUrl(). Native menu items and bridge calls
 * reach back into the page through callback(), which runs a guarded javascript: URL on the UI
 * thread. The statsMode flag is shared by the action bar, the menu, back handling and the page,
 * and it survives activity recreation. onResume reloads the page when billing reports a newer
 * purchase change or the saved login flag flips.
 */
package com.lanrador.choicescript;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.lanrador.dragon.AchievementsActivity;
import com.lanrador.dragon.CreditsActivity;
import com.lanrador.dragon.LoginActivity;
import com.lanrador.dragon.R;
import com.lanrador.dragon.UpgradeActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays ChoiceScript files in an HTML view.
 */
public abstract class ChoiceScriptActivity extends AppCompatActivity {
  /**
   * Uses the runtime class name, so each concrete subclass logs under its own name.
   */
  final String LOG_TAG = getClass().getName();

  /**
   * Menu item ids. addMenu also passes each id as the item's order, so these values decide where
   * items appear in the menu.
   */
  private static final int STATS = 0;
  private static final int UPGRADE = 1;
  private static final int RESTART = 2;
  private static final int ACHIEVEMENTS = 3;
  private static final int ABOUT = 4;
  private static final int MORE_GAMES = 5;
  private static final int SUBSCRIBE = 6;
  private static final int BLOG = 7;
  private static final int CONTACT_US = 8;
  private static final int TEST_CONSUME = 9;
  private static final int OPTIONS = 11;

  /**
   * LOGIN and LOGOUT are never added in onCreateOptionsMenu; onPrepareOptionsMenu swaps one for
   * the other according to the saved "login" flag.
   */
  private static final int LOGOUT = 12;
  private static final int LOGIN = 13;
  private static final int CHOOSE_LANGUAGE = 14;
  private static final String DEFAULT_LANGUAGE = "en";
  private static final int NO_GROUP_ID = 0;

  private static final Pattern marketUrlPattern = Pattern.compile("^market://details\\?id=([^&]*)&referrer=.*?%26utm_source%3D(.*)$");

  WebView appView;
  WebViewAssetLoader assetLoader;
  private ImageView splashScreen;
  private SharedPreferences settings;
  /**
   * Found by reflection in onCreate. While it is null, forceSync does nothing.
   */
  private Method syncFromRamToFlash = null;
  private CookieSyncManager csm;
  /**
   * Assigned once in onCreate, which is why the lifecycle methods guard against null.
   */
  IBilling billing = null;
  /**
   * Passed as an intent extra to the upgrade, achievements and login screens.
   */
  private String choiceScriptParent = null;

  private OnBackPressedCallback backPressedCallback;

  /**
   * True while the stats screen is shown. It is written to the instance state, read by the page
   * through StatsMode.get, and it empties the options menu.
   */
  private boolean statsMode = false;
  private SoundPlayer soundPlayer;
  private String[] knownProductList;
  String[] prePurchasedProductList;
  String actualProductList;
  /**
   * Snapshot of billing's last-change value. onResume reloads the page only when billing reports a
   * larger value.
   */
  long lastPurchaseChange = 0;
  /**
   * Last seen value of the "login" setting, compared in onResume to detect sign-in or sign-out.
   */
  boolean lastRegistered = false;
  /**
   * Time in milliseconds of the last upgrade nag. Starting at 0 lets the first eligible check show
   * the dialog.
   */
  private long nagTimer = 0;

  /**
   * Reads the resource on each call. onCreate keeps a copy in knownProductList.
   */
  public String[] knownProducts() {
      return getResources().getStringArray(R.array.knownProducts);
  }

  public String[] prePurchasedProducts() {
      return getResources().getStringArray(R.array.prePurchasedProducts);
  }

  Map<String, String> linkIntercepts;
  /**
   * Walks the XML pull events and adds one src-to-dest entry for each intercept start tag. A
   * repeated src keeps the later dest. A parse error is logged, and the entries collected so far
   * are still returned.
   */
  public Map<String, String> linkIntercepts() {
    HashMap<String, String> result = new HashMap<String, String>();
    XmlResourceParser parser;
    parser = getResources().getXml(R.xml.intercepts);
    try {
      while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
        if ((parser.getEventType() == XmlPullParser.START_TAG) && ("intercept".equals(parser.getName()))) {
          result.put(parser.getAttributeValue(null, "src"),
                     parser.getAttributeValue(null, "dest"));
        }
        parser.next();
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error parsing intercepts.xml", e);
    }
    parser.close();
    return result;
  }

  BannerManager bannerManager;
  private AdBridge adBridge = null;
  Flavor flavor = Flavor.currentFlavor();
  boolean isAmazon = flavor == Flavor.AMAZON;

  /**
   * Returns the saved choice first, then the device language if it is listed as supported, else
   * "en". For example, with no saved choice and a device language of "fr" that is not listed, the
   * result is "en".
   */
  public String getLanguage() {
    String result = settings.getString("language", null);
    if (result != null) {
      return result;
    }
    result = Locale.getDefault().getLanguage();
    String[] strings = getResources().getStringArray(R.array.supportedLanguages);
    for (String string : strings) {
      if (string.equals(result)) {
        return result;
      }
    }
    return DEFAULT_LANGUAGE;
  }

  /**
   * "en" maps to the plain mygame folder, and any other code gets a suffix; for example, "de"
   * gives mygame-de. The path sits under /assets/ on the asset loader's domain, so the page is
   * served from bundled assets.
   */
  public String getUrl() {
    String language = getLanguage();
    String game = "mygame-" + language;
    if ("en".equals(language)) {
      // English is the default language
      game = "mygame";
    }
    return "https://www.game-studio.example/assets/" + game + "/index.html";
  }

  /**
   * Exposed to the page as androidQueryString. The SCREENSHOTS flavor forces the screenshots
   * scene; every other flavor gets a bare "?".
   */
  public QueryString getQueryString() {
    QueryString result = new QueryString();

    // some flavors want to modify the query string here
    if (flavor == Flavor.SCREENSHOTS) {
      result.queryString = "?forcedScene=screenshots";
    } else {
      result.queryString = "?";
    }
    return result;
  }
  
  public boolean hasAchievements() {
    return getResources().getBoolean(R.bool.hasAchievements);
  }

  private class OverridingWebViewClient extends WebViewClient {


    /**
     * Every request is offered to the asset loader. Anything outside its domain and /assets/ path
     * yields null, and the WebView then loads it normally.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
      Uri uri = Uri.parse(urlString);
      return assetLoader.shouldInterceptRequest(uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
      Log.v(LOG_TAG, "Who should handle: " + url);

      if (url == null) {
        return true;
      } else if ("about:blank".equals(url)) {
        return true;
      } else if (url.startsWith(getUrl()) && view.getUrl().startsWith(getUrl())) {
        // in-app navigation
        return true;
      } else if (url.startsWith("file:///")) {
        // local assets
        return false;
      }

      // Lookup is by exact URL string, so any difference in the query string skips the intercept.
      if (linkIntercepts.containsKey(url)) {
        url = linkIntercepts.get(url);
        Log.v(LOG_TAG, "Intercepted: " + url);
      }

      // For the AMAZON flavor, a matching market URL is rewritten into a store link built from the
      // two captured groups. A non-matching URL is left as it is.
      if (isAmazon) {
        Log.v(LOG_TAG, "Amazon");
        Matcher matcher = marketUrlPattern.matcher(url);
        if (matcher.find()) {
          url = "http://www.amazon.com/gp/mas/dl/android?p=" + matcher.group(1) + "&t=ASSOCIATE_TAG&ref=" + matcher.group(2);
          Log.v(LOG_TAG, "Amazon reintercepted");
        } else {
          Log.v(LOG_TAG, "No match");
        }
      }

      // The prefix is 20 characters long, so substring(20) keeps only what follows "://". That
      // value is sent as an extra with a custom shop-details action.
      if (url.startsWith("choiceofgamesnook://")) {
        String product_details_ean = url.substring(20);
        Intent intent = new Intent();
        intent.setAction("com.bn.sdk.shop.details");
        intent.putExtra("product_details_ean", product_details_ean);
        startActivity(intent);
      } else {
        // Any other URL is handed to whichever app handles ACTION_VIEW, in a new task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      Log.v(LOG_TAG, "onPageFinished " + url);
      // This runs for every finished page, including reloads, so the splash screen stays hidden
      // after the first load.
      appView.setVisibility(View.VISIBLE);
      splashScreen.setVisibility(View.GONE);
    }
  }

  /**
   * Bridge object whose string the page reads through get().
   */
  class QueryString {
    String queryString;

    @JavascriptInterface
    public String get() {
      return queryString;
    }
  }

  class StatsMode {
    @JavascriptInterface
    public boolean get() {
      return statsMode;
    }

    @JavascriptInterface
    public void redirectFromStats(final String scene, final String label, final String originLine) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          disableStatsMode(false);
          Log.v(LOG_TAG, "DGF scene " + scene);
          Log.v(LOG_TAG, "DGF label " + label);
          Log.v(LOG_TAG, "DGF originLine " + originLine);
          callback("redirectScene", quote(scene), quote(label), quote(originLine));
        }

        private String quote(String s) {
          return ("\"" + s + "\"");
        }
      });
    }

    @JavascriptInterface
    public void restoreCheckpointFromStats(final String slot) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          disableStatsMode(false);
          Log.v(LOG_TAG, "DGF slot " + slot);
          callback("restoreCheckpoint", quote(slot));
        }

        private String quote(String s) {
          return ("\"" + s + "\"");
        }
      });
    }

    @JavascriptInterface
    public void returnToGame() {
      runOnUiThread(new Runnable(){
        @Override
        public void run() {
          disableStatsMode();
        }
      });
    }
  }

  /**
   * Lets the page trigger the same back handling as the hardware button. In stats mode that leaves
   * stats; otherwise it falls through to the default back behavior.
   */
  class Closer {
    @JavascriptInterface
    public void close() {
      runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          getOnBackPressedDispatcher().onBackPressed();
        } catch (Exception e) {
          Log.e(LOG_TAG, "Error pressing back button", e);
        }
      }
    });
    }
  }

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FirebaseAnalytics.getInstance(this);
    // Product lists are cached before billing and the menu read them.
    knownProductList = knownProducts();
    prePurchasedProductList = prePurchasedProducts();
    linkIntercepts = linkIntercepts();

    setContentView(R.layout.main);

    // Draw edge to edge; insets are applied as padding below
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Edge-to-edge drawing is only enabled on API 30 and above. The insets listener below pads
      // the layout either way.
      WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }

    // Getting a toolbar
    Toolbar toolbar = findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);

    // Applying padding to parent layout of WebView from system insets to avoid overlapping content with control buttons
    final View rootView = findViewById(android.R.id.content);
    // Pads mainLayout by the system bar insets. Returning CONSUMED stops the insets from also
    // reaching child views.
    ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
      Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      View mainView = findViewById(R.id.mainLayout);
      mainView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      return WindowInsetsCompat.CONSUMED;
    });

    // Stats mode must be restored before the action bar is configured, because the two branches
    // set up the title differently.
    if (savedInstanceState != null) {
      statsMode = savedInstanceState.getBoolean("statsMode");
    }
    if (statsMode) {
      enableStatsMode();
    } else {
      ActionBar bar = getSupportActionBar();
      if (bar != null) {
        bar.setDisplayShowTitleEnabled(shouldShowTitle());
      }
    }
    splashScreen = findViewById(R.id.splashScreen);
    appView = findViewById(R.id.appView);

    // Maps the /assets/ path on this domain to the APK's assets folder. That is what lets
    // getUrl()'s https address load offline.
    assetLoader = new WebViewAssetLoader.Builder()
            .setDomain("www.game-studio.example")
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();

    final WebSettings webSettings = appView.getSettings();
    appView.setWebChromeClient(new AlertWebChromeClient(ChoiceScriptActivity.this, ChoiceScriptActivity.this));
    appView.setWebViewClient(new OverridingWebViewClient());

    // see what preferences we have
    settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

    // migrate values from the old activity preferences into the shared settings
    upgradeAndroidStorage();

    // The text zoom is read here, before setTextZoom(100) further down, so FakeLocalStorage gets
    // the WebView's starting zoom rather than 100.
    appView.addJavascriptInterface(new FakeLocalStorage(this, settings, webSettings.getTextZoom()), "androidStorage");

    // allow third party cookies
    CookieManager.getInstance().setAcceptThirdPartyCookies(appView, true);

    // find out what choicescript parent class we're using
    choiceScriptParent = getIntent().getStringExtra("choiceScriptParent");
    if (choiceScriptParent == null) {
      // no intent given, go with this class
      choiceScriptParent = this.getLocalClassName();
    }

    getResources().getString(R.string.mopub_banner);

    // Ads are initialized with AppLovin MAX mediation. The ad bridge and banner manager are built
    // right away, without waiting for onSdkInitialized.
    AppLovinSdk.getInstance(ChoiceScriptActivity.this).setMediationProvider("max");
    AppLovinSdk.initializeSdk(ChoiceScriptActivity.this, new AppLovinSdk.SdkInitializationListener() {
      @Override
      public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
        Log.v(LOG_TAG, "appLovin onSdkInitialized");
      }
    });
    adBridge = new AppLovinAdBridge(this);
    bannerManager = new AppLovinBannerManager(this);

    // reject intercept destinations that still contain escaped ampersands
    for (String s : linkIntercepts.values()) {
      if (s.contains("&amp;")) {
        throw new RuntimeException("Invalid link, &amp; is forbidden: " + s);
      }
    }

    appView.addJavascriptInterface(adBridge, "adBridge");
    // For the AMAZON flavor, AmazonBilling is loaded by reflection only when some known product is
    // not pre-purchased; otherwise FakeBilling is used. For example, known {adfree, skiponce} with
    // pre-purchased {adfree} finds skiponce and loads AmazonBilling. A load failure also falls
    // back to FakeBilling. All other flavors use Billing.
    if (isAmazon) {
      try {
        HashSet<String> prePurchasedSet = new HashSet<String>(Arrays.asList(prePurchasedProducts()));
        for (String product : knownProducts()) {
          if (!prePurchasedSet.contains(product)) {
            // In Amazon Build, we should only try using Amazon Billing if there is a product that is not pre-purchased.
            // Otherwise, simply use FakeBilling.
            // this will fail on other flavors
            billing = (IBilling) Class.forName("com.lanrador.choicescript.AmazonBilling")
                    .getConstructor(ChoiceScriptActivity.class, String.class)
                    .newInstance(ChoiceScriptActivity.this, choiceScriptParent);
            break;
          }
        }
        if (billing ==  null) {
          billing = new FakeBilling(ChoiceScriptActivity.this);
        }
      } catch (Exception e) {
        Log.wtf(LOG_TAG, "Couldn't load AmazonBilling", e);
        billing = new FakeBilling(ChoiceScriptActivity.this);
      }
    } else {
      billing = new Billing(ChoiceScriptActivity.this, choiceScriptParent);
    }
    // Takes a baseline so that onResume reloads only for purchase changes made after startup.
    lastPurchaseChange = billing.getLastPurchaseChange();
    billing.maybeCheckBillingSupported();
    // Needs billing and bannerManager, which are both assigned above.
    manageAdPurchase();
    lastRegistered = settings.getBoolean("login", false);

    // All bridges are registered before loadUrl, so the first page load can see them.
    appView.addJavascriptInterface(new FlavorHelper(isAmazon), "flavor");
    appView.addJavascriptInterface(getQueryString(), "androidQueryString");
    soundPlayer = new SoundPlayer(this);
    appView.addJavascriptInterface(soundPlayer, "androidSound");
    appView.addJavascriptInterface(billing, "androidBilling");
    appView.addJavascriptInterface(new UrlSupportDetector(this), "urlSupport");
    appView.addJavascriptInterface(new NotificationBridge(this), "notificationBridge");
    appView.addJavascriptInterface(new StatsMode(), "statsMode");
    appView.addJavascriptInterface(new Closer(), "closer");

    webSettings.setJavaScriptEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    // LOAD_NO_CACHE keeps pages from being served from the WebView cache.
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    webSettings.setTextZoom(100);

    appView.setBackgroundColor(Color.TRANSPARENT);
    appView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

    // Remote WebView debugging is turned on only in debuggable builds.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    appView.loadUrl(getUrl());

    // Searches CookieSyncManager's declared methods for a no-argument syncFromRamToFlash.
    try {
      // we don't have this function officially available in Android, but we can still fake it if we're cautious
      Method[] methods = CookieSyncManager.class.getDeclaredMethods();
      for (Method method : methods) {
        if ("syncFromRamToFlash".equals(method.getName())) {
          Class[] parameterTypes = method.getParameterTypes();
          if (parameterTypes.length == 0) {
            syncFromRamToFlash = method;
            break;
          }
        }
      }
      // If no matching method was found, this call throws. The exception is caught and logged, the
      // field stays null, and forceSync then does nothing.
      syncFromRamToFlash.setAccessible(true);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Couldn't get syncFromRamToFlashMethod", e);
    }
    // getInstance throws IllegalStateException until createInstance has been called once in the
    // process, hence the fallback.
    try {
      csm = CookieSyncManager.getInstance();
    } catch (IllegalStateException e) {
      csm = CookieSyncManager.createInstance(this);
    }
    forceSync();

    // try to restore transactions
    billing.forceRestoreTransactions();

    // Detect phone back button
    setupBackPressedCallback();
  }

  /**
   * Runs once, guarded by "firstRun", which defaults to true. It copies each entry from this
   * activity's own preferences into "settings" according to its type; any other type, such as a
   * string set, is only logged. commit writes the values and the flag synchronously, before
   * FakeLocalStorage is created.
   */
  private void upgradeAndroidStorage() {
    if (settings.getBoolean("firstRun", true)) {
      Map<String, ?> oldData = getPreferences(Context.MODE_PRIVATE).getAll();
      SharedPreferences.Editor edit = settings.edit();
      for (Map.Entry<String, ?> entry : oldData.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();

        if (value instanceof String) {
          edit.putString(key, (String) value);
        } else if (value instanceof Integer) {
          edit.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
          edit.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
          edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
          edit.putFloat(key, (Float) value);
        } else {
          Log.e(LOG_TAG, "Couldn't upgrade " + key + " of type " + value.getClass() + ": " + value);
        }
      }
      edit.putBoolean("firstRun", false);
      edit.commit();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the WebView state and the stats flag. onCreate reads the flag back, but it always
    // reloads getUrl().
    appView.saveState(outState);
    outState.putBoolean("statsMode", statsMode);
    forceSync();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.v(LOG_TAG, "onStart");
    if (billing!=null) {
      billing.onStart();
    }
  }

  /**
   * Restores transactions, updates ads and may nag first. At most one reload happens: a newer
   * purchase change wins, and otherwise a change in the login flag triggers it. Notifications are
   * then cleared, and the menu is invalidated so onPrepareOptionsMenu runs again.
   */
  @Override
  public void onResume() {
    super.onResume();
    Log.v(LOG_TAG, "onResume");
    if (billing != null) {
      billing.maybeRestoreTransactions();
      manageAdPurchase();
      maybeNag();
      if (lastPurchaseChange < billing.getLastPurchaseChange()) {
        lastPurchaseChange = billing.getLastPurchaseChange();
        appView.reload();
      } else {
        // check if the user logged in or out and if so, reload
        boolean registered = settings.getBoolean("login", false);
        if (lastRegistered != registered) {
          lastRegistered = registered;
          appView.reload();
        }
      }
    }
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      notificationManager.cancelAll();
    }
    supportInvalidateOptionsMenu();
  }

  /**
   * A nag needs all of the following: the upgradeNag resource, transactions already restored,
   * "billingSupported" (default true) and no ad-free purchase. It shows at most once every
   * 5*60*1000 = 300000 ms. A resume 4 minutes after a nag shows nothing; one after 6 minutes shows
   * the dialog.
   */
  protected void maybeNag() {
    if (getResources().getBoolean(R.bool.upgradeNag)) {
      if (billing != null && billing.alreadyRestoredTransactions()) {
        // check if billing is supported on this device
        boolean canPurchase = settings.getBoolean("billingSupported", true);
        if (!purchasedAdFree() && canPurchase) {
          long time = System.currentTimeMillis();
          if (time - nagTimer > 5 * 60 * 1000) {
            nagTimer = time;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.upgrade_nag));
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                upgrade();
              }
            });
            builder.setNegativeButton(R.string.no_thanks_action, null);
            builder.show();
          }
        }
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.v(LOG_TAG, "onStop");
    if (billing != null) {
      billing.onStop();
    }
    if (soundPlayer != null){
      // Sound is stopped on both pause and stop.
      soundPlayer.stop();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Both ad objects are created in onCreate, so they may be null only if creation never
    // finished.
    if (bannerManager != null) {
      bannerManager.destroy();
    }
    if (adBridge != null) {
      adBridge.destroy();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.v(LOG_TAG, "onPause");
    if (soundPlayer != null){
      soundPlayer.stop();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // In stats mode the menu stays empty, so only the up arrow is available.
    if (statsMode) {
      return true;
    }
    if (getResources().getBoolean(R.bool.showStats)) {
      addMenu(menu, STATS, getResources().getString(R.string.show_stats_button)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }
    if (!purchasedEverything()) {
      addMenu(menu, UPGRADE, getResources().getString(R.string.upgrade_button)).setIcon(R.drawable.upgrade);
    }
    addMenu(menu, RESTART, getResources().getString(R.string.restart_button)).setIcon(android.R.drawable.ic_menu_revert);
    if (hasAchievements()) {
      addMenu(menu, ACHIEVEMENTS, getResources().getString(R.string.achievements_button));
    }
    addMenu(menu, ABOUT, getResources().getString(R.string.about_button));
    addMenu(menu, MORE_GAMES, getResources().getString(R.string.more_games_button));
    addMenu(menu, SUBSCRIBE, getResources().getString(R.string.subscribe_button));
    addMenu(menu, BLOG, getResources().getString(R.string.blog_button));
    addMenu(menu, CONTACT_US, getResources().getString(R.string.contact_us_button));
    addMenu(menu, OPTIONS, getResources().getString(R.string.settings_button));
    String[] strings = getResources().getStringArray(R.array.supportedLanguages);
    // The language item is added only when more than one language is supported.
    if (strings != null && strings.length > 1) {
      addMenu(menu, CHOOSE_LANGUAGE, getResources().getString(R.string.choose_language_button));
    }
    // An empty consumeForTesting string hides the test item.
    if (!getResources().getString(R.string.consumeForTesting).isEmpty()) {
      addMenu(menu, TEST_CONSUME, "Test Consume");
    }
    return true;
  }

  /**
   * The id is used as both item id and order, keeping the position stable when
   * onPrepareOptionsMenu re-adds items.
   */
  private MenuItem addMenu(Menu menu, int id, String title) {
    return menu.add(NO_GROUP_ID, id, id, title);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (statsMode) {
      return true;
    }
    // An upgrade item is shown only while some paid product is unbought and billing is supported.
    // LOGIN and LOGOUT replace each other according to the login flag.
    boolean canPurchase = settings.getBoolean("billingSupported", true);
    boolean registered = settings.getBoolean("login", false);
    if (!purchasedEverything() && canPurchase) {
      if (menu.findItem(UPGRADE) == null) {
        // Re-added at the same position UPGRADE has in onCreateOptionsMenu.
        menu.add(NO_GROUP_ID, UPGRADE, UPGRADE, getResources().getString(R.string.upgrade_button));
      }
    } else {
      menu.removeItem(UPGRADE);
    }
    if (registered) {
      menu.removeItem(LOGIN);
      if (menu.findItem(LOGOUT) == null) {
        addMenu(menu, LOGOUT, getResources().getString(R.string.sign_out_button));
      }
    } else {
      menu.removeItem(LOGOUT);
      if (menu.findItem(LOGIN) == null) {
        addMenu(menu, LOGIN, getResources().getString(R.string.sign_in_button));
      }
    }
    return true;
  }

  /**
   * Counts known products other than "skiponce". For example, {adfree, skiponce} counts 1 and buys
   * knownProductList[0] directly, while {adfree, chapter2, skiponce} counts 2 and opens
   * UpgradeActivity.
   */
  private void upgrade() {
    manageAdPurchase();
    // show the upgrade screen when more than one paid product is known
    int nonfreeProducts = 0;
    for (String productId : knownProducts()) {
      if (!"skiponce".equals(productId)) {
        nonfreeProducts++;
      }
    }
    if (nonfreeProducts > 1) {
      Intent buyIntent = new Intent(ChoiceScriptActivity.this, UpgradeActivity.class);
      buyIntent.putExtra("choiceScriptParent", choiceScriptParent);
      startActivity(buyIntent);
    } else {
      billing.purchase(knownProductList[0]);
    }
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
    // Home is consumed only in stats mode, where it leaves stats. Otherwise it falls through to
    // the superclass.
    case android.R.id.home:
      if (statsMode) {
        disableStatsMode();
        return true;
      }
      break;
    case UPGRADE:
      upgrade();
      return true;
    case STATS:
      // Stats mode is set natively first, then window.showStats is asked to render the stats
      // screen.
      enableStatsMode();
      callback("showStats");
      return true;
    case RESTART:
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getResources().getString(R.string.restart_confirm));
      builder.setTitle(getResources().getString(R.string.restart_confirm_title));
      builder.setPositiveButton(R.string.restart_button, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          callback("restartGame");
        }
      });
      builder.setNegativeButton(R.string.cancel_action, null);
      builder.show();
      return true;
    case ACHIEVEMENTS:
      intent = new Intent(ChoiceScriptActivity.this, AchievementsActivity.class);
      intent.putExtra("choiceScriptParent", choiceScriptParent);
      startActivity(intent);
      return true;
    case ABOUT:
      startActivity(new Intent(ChoiceScriptActivity.this, CreditsActivity.class));
      return true;
    case MORE_GAMES:
      callback("moreGames");
      return true;
    case SUBSCRIBE:
      callback("subscribeLink");
      return true;
    case BLOG:
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.game-studio.example/blog/")));
      return true;
    case CONTACT_US:
      // The mail local part is "support-", then the last segment of the runtime class's package,
      // then a flavor suffix. For a package ending in .dragon on a non-AMAZON flavor, that gives
      // support-dragon-gps.
      String[] split = getClass().getPackage().getName().split("\\.");
      String gameName = split[split.length - 1];
      StringBuilder mailto = new StringBuilder();
      mailto.append("mailto:support-");
      mailto.append(gameName);
      mailto.append('-');
      if (isAmazon) {
        mailto.append("aaa");
      } else {
        mailto.append("gps");
      }
      mailto.append("@game-studio.example");
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mailto.toString())));
      return true;
    case OPTIONS:
      callback("textOptionsMenu");
      return true;
    case LOGIN:
      intent = new Intent(this, LoginActivity.class);
      intent.putExtra("choiceScriptParent", choiceScriptParent);
      startActivity(intent);
      return true;
    case LOGOUT:
      // Does nothing unless a store name was saved. It removes the store-scoped login key and
      // "login", and clears ad-free. Setting lastRegistered keeps the next onResume from reloading
      // a second time.
      String storeName = settings.getString("storeName", null);
      if (storeName != null) {
        settings.edit().remove("PS" + storeName + "PSlogin")
                .remove("login")
                .commit();
        billing.updateAdfree(false);
        lastRegistered = false;
        appView.reload();
      }
      return true;
    case CHOOSE_LANGUAGE:
      // Names are shown in the device's locale. The chosen code is always saved, but the page is
      // reloaded only when it differs from the previous language.
      String[] supportedLanguages = getResources().getStringArray(R.array.supportedLanguages);
      String[] languageNames = new String[supportedLanguages.length];
      for (int i=0; i<supportedLanguages.length; i++) {
        Locale locale = new Locale(supportedLanguages[i]);
        languageNames[i] = locale.getDisplayLanguage();
      }
      new AlertDialog.Builder(this)
          .setItems(languageNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              String oldLanguage = getLanguage();
              String newLanguage = supportedLanguages[which];
              settings.edit().putString("language", newLanguage).commit();
              if (!oldLanguage.equals(newLanguage)) {
                appView.loadUrl(getUrl());
              }
            }
          })
          .show();
      return true;
    case TEST_CONSUME:
      billing.consumePurchaseForTesting(getResources().getString(R.string.consumeForTesting));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * In stats mode, back only leaves stats. Otherwise the callback disables itself so the
   * dispatcher falls through to the next handler, normally finishing the activity, and then
   * re-enables itself for later presses.
   */
  private void setupBackPressedCallback() {
    backPressedCallback = new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (statsMode) {
          disableStatsMode();
          return;
        }
        setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
      }
    };
    getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
  }

  private void disableStatsMode() {
    disableStatsMode(true);
  }
  /**
   * Pass false when the caller sends its own page call instead of showStats. With no action bar,
   * only the flag is cleared and the menu is not refreshed.
   */
  private void disableStatsMode(boolean callbackToGame) {
    statsMode = false;
    ActionBar actionBar = getSupportActionBar();
    if (actionBar == null) {
      return;
    }
    actionBar.setTitle(getResources().getString(R.string.app_name));
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setDisplayShowTitleEnabled(shouldShowTitle());
    if (callbackToGame) {
      callback("showStats");
    }
    supportInvalidateOptionsMenu();
  }
  /**
   * Turns on stats mode: "Stats" title, up arrow, and an emptied menu after invalidation.
   */
  private void enableStatsMode() {
    statsMode = true;
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle("Stats");
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    supportInvalidateOptionsMenu();
  }

  /**
   * Runs the reflected sync method on the CookieSyncManager instance, if it was found. Failures
   * are only logged.
   */
  private void forceSync() {
    if (syncFromRamToFlash != null) {
      Log.v(LOG_TAG, "Forcing cookie synchronization");
      try {
        //noinspection JavaReflectionInvocation
        syncFromRamToFlash.invoke(csm);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Failed to syncFromRamToFlashMethod", e);
      }
    }
  }

  /**
   * Ad-free status is the purchase state of the "adfree" product.
   */
  boolean purchasedAdFree() {
    return billing.alreadyPurchased("adfree");
  }

  /**
   * "skiponce" is ignored. An empty product list counts as everything purchased.
   */
  private boolean purchasedEverything() {
    for (String productId : knownProductList) {
      if ("skiponce".equals(productId)) continue;
      if (!billing.alreadyPurchased(productId)) {
        return false;
      }
    }
    return true;
  }
  
  // Add or remove banner ad depending on whether ad-free has been purchased
  void manageAdPurchase() {
    // When ad-free is owned, the banner is hidden and the ad bridge is destroyed. Otherwise the
    // banner is shown only if it is not already enabled.
    Log.v(LOG_TAG, "DGF manage ad purchase " + bannerManager.isBannerEnabled());
    if (purchasedAdFree()) {
      if (bannerManager.isBannerEnabled()) { // disable ad
        Log.v(LOG_TAG, "DGF hiding banner");
        bannerManager.hideBanner();
      }
      if (adBridge != null) {
        adBridge.destroy();
      }
    } else {
      if (!bannerManager.isBannerEnabled()) { // enable ad
        bannerManager.showBanner();
      }
    }
  }

  // create a JavaScript call from a method name and arguments
  void callback(String method, String... args) {
    // Arguments are joined with commas exactly as given, so callers must pass ready JavaScript
    // literals, as the quote helpers do.
    StringBuilder argument = new StringBuilder();
    boolean firstArgument = true;
    for (String arg : args) {
      if (firstArgument) {
        firstArgument = false;
      } else {
        argument.append(',');
      }
      argument.append(arg);
    }
    final String joinedArguments = argument.toString();

    // For callback("restartGame") this builds: if (window.restartGame) try {window.restartGame();}
    // catch (e) { alert(e);}. A missing function is skipped, and a thrown error appears as an
    // alert.
    final String js = "if (window." + method + ") try {window." + method + "("
            + joinedArguments + ");} catch (e) { alert(e);}";
    // Callers include bridge methods on background threads, and loadUrl must run on the UI thread.
    runOnUiThread(new Runnable(){
      @Override
      public void run() {
        Log.v(LOG_TAG, "JsCallback: " + js);
        appView.loadUrl("javascript:" + js);
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
    // Billing gets the first chance at each result. Only results it does not handle go to the
    // superclass.
    if ((billing == null) || !billing.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    } else {
      Log.d(LOG_TAG, "onActivityResult handled by billing.");
    }
  }

  /**
   * Hook that subclasses may override; here it always returns false.
   */
  public boolean isSecondaryActivity() {
    return false;
  }

  /**
   * Hook used for the action bar title whenever stats mode is off.
   */
  public boolean shouldShowTitle() {
    return true;
  }

}
