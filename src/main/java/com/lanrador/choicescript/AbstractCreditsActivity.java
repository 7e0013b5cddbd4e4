/*
 * Shows the game's credits page in a WebView inside a toolbar activity with an Up button. The
 * page's address is on a publisher domain, but a WebViewAssetLoader answers requests under its
 * /assets/ path from the app's bundled assets. The nested WebViewClient sends every request
 * through that loader first. It keeps navigation to file URLs inside the view, drops reloads of
 * the credits page, and hands other links to an outside app. The view is made visible once a page
 * finishes loading.
 */
package com.lanrador.choicescript;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;

import com.lanrador.dragon.R;

public class AbstractCreditsActivity extends AppCompatActivity {

	final String LOG_TAG = getClass().getName();
	WebView appView;
	WebViewAssetLoader assetLoader;
	/**
	 * Its path begins with /assets/, so the loader below serves the bundled asset
	 * mygame/credits.html for it; the query string does not change which file is served.
	 */
	final String creditsUrl = "https://www.games-publisher.example/assets/mygame/credits.html?embedded=1";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.credits);
		// From Android 11 the window draws behind the system bars, and the insets listener below
		// pads mainLayout by the bar sizes so content stays clear of them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		}
		setSupportActionBar(findViewById(R.id.my_toolbar));
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			findViewById(R.id.mainLayout).setPadding(insets.left, insets.top, insets.right, insets.bottom);
			// Consuming the insets stops child views from applying the same padding a second time.
			return WindowInsetsCompat.CONSUMED;
		});

		// turn on back button
		ActionBar actionBar = getSupportActionBar();
		// Relies on setSupportActionBar above; without it getSupportActionBar would return null
		// here.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);

		appView = findViewById(R.id.appView);
		// The domain must match the host of creditsUrl, or the loader matches nothing and the
		// WebView fetches the page from the network.
		assetLoader = new WebViewAssetLoader.Builder()
				.setDomain("www.games-publisher.example")
				.addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
				.build();
		appView.setWebViewClient(new OverridingWebViewClient());


		WebSettings settings = appView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		appView.setBackgroundColor(Color.TRANSPARENT);
		appView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Remote debugging of the page's contents is switched on only in debuggable builds.
		if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		appView.loadUrl(creditsUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}


	public class OverridingWebViewClient extends WebViewClient {
		OverridingWebViewClient() {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Returns null for any URL outside the loader's domain and /assets/ path, which lets
			// the WebView load it in the normal way.
			return assetLoader.shouldInterceptRequest(Uri.parse(url));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(LOG_TAG, "Who should handle: "+url);
			if (url == null) {
				return true;
			}
			if ("about:blank".equals(url)) {
				return true;
			}
			// ignore navigation from the credits page to the credits page
			if (url.startsWith(creditsUrl) && view.getUrl().startsWith(creditsUrl)) {
				return true;
			}
			// file URLs load inside this view; everything else, such as http or mailto links, goes
			// to another app through ACTION_VIEW.
			if (url.startsWith("file:///")) {
				return false;
			}
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Required when starting an activity with a flag-free task context; the outside app
			// opens in its own task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(LOG_TAG, "onPageFinished "+url);
			appView.setVisibility(View.VISIBLE);
		}
	}
}
