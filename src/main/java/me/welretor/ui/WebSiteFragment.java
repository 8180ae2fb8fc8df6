package me.welretor.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.welretor.analytics.DDTracker;
import me.welretor.image.Utils;

import org.apache.commons.lang.StringUtils;

/**
 * Shows a web page (the "web" microapp, http routes and start urls). The url comes from the argument "ARGS";
 * subclasses can supply another url ({@link #getUrl()}) or decorate it ({@link #formatUrl(String)}).
 */
public class WebSiteFragment extends BaseFragment {

	private static final String ARGS = "ARGS";
	private static final String TITLE = "TITLE";

	private WebView mWebView;

	public static Fragment createFragment(String url) {
		WebSiteFragment fragment = new WebSiteFragment();
		Bundle args = new Bundle();
		args.putString(ARGS, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getArguments() != null ? getArguments().getString(TITLE) : null;
		if (StringUtils.isNotBlank(title)) {
			setFlockActionBarTitle(Utils.getLocalizeString(getActivity(), title));
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		// follow the links inside this view
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new InredisChromeClient(getActivity()));
		return mWebView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// loaded once the view is created: subclasses finish their own setup after super.onCreateView
		mWebView.loadUrl(formatUrl(getUrl()));
	}

	/**
	 * @return the url to show
	 */
	protected String getUrl() {
		return getArguments().getString(ARGS);
	}

	/**
	 * @return the url as it is loaded; by default the url unchanged
	 */
	protected String formatUrl(String url) {
		return url;
	}

	@Override
	public boolean onBackButtonPressed(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onBackButtonPressed(keyCode);
	}

	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
		DDTracker.getInstance().trackViewWithValue("web", getUrl());
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
	}
}
