package me.welretor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows a web page (e.g. the SSO reset-password page) inside the app.
 */
public class WebViewActivity extends SherlockActivity {

	public static final String URL_KEY = "ARGS";

	private WebView mWebView;

	public static Intent createIntent(Context context, String url) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra(URL_KEY, url);
		return intent;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// follow links inside this screen
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		if (savedInstanceState == null) {
			mWebView.loadUrl(getUrl());
		} else {
			mWebView.restoreState(savedInstanceState);
		}
	}

	/** The page to show. */
	protected String getUrl() {
		return getIntent().getStringExtra(URL_KEY);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
