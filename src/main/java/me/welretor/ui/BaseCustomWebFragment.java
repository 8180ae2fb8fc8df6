package me.welretor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.welretor.image.Utils;

import org.apache.commons.lang.StringUtils;

/**
 * A web page of the event (venue map, photo feed) that talks back to the app: the page gets a JavaScript object
 * ({@link #getJavascriptInterFace()} named {@link #getJavaScriptInterfaceName()}) and, once loaded, the script of
 * {@link #getJavaScriptFunctionToLoad()} that wires its click handler to that object.
 */
public abstract class BaseCustomWebFragment extends BaseFragment {

	private static final String TITLE = "TITLE";

	private WebView mWebView;
	private String mUrl;

	/**
	 * @return the (signed) url of the page
	 */
	protected abstract String getUrltoLoad();

	/**
	 * @return the "javascript:..." url run when the page has loaded
	 */
	protected abstract String getJavaScriptFunctionToLoad();

	/**
	 * @return the object exposed to the page
	 */
	protected abstract Object getJavascriptInterFace();

	/**
	 * @return the name the page knows the object by
	 */
	protected abstract String getJavaScriptInterfaceName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		String title = getArguments() != null ? getArguments().getString(TITLE) : null;
		if (StringUtils.isNotBlank(title)) {
			setFlockActionBarTitle(Utils.getLocalizeString(getActivity(), title));
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.addJavascriptInterface(getJavascriptInterFace(), getJavaScriptInterfaceName());
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isSameOrigin(mUrl, url)) {
					return false;
				}
				// another site opens in the browser, away from the page's JavaScript object
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (isSameOrigin(mUrl, url)) {
					view.loadUrl(getJavaScriptFunctionToLoad());
				}
			}
		});

		mUrl = getUrltoLoad();
		mWebView.loadUrl(mUrl);
		return mWebView;
	}

	/** Whether the url is on the base's site: the same scheme, host and port. */
	public static boolean isSameOrigin(String baseUrl, String url) {
		if (url == null) {
			return false;
		}
		Uri base = Uri.parse(baseUrl);
		Uri target = Uri.parse(url);
		return StringUtils.equalsIgnoreCase(base.getScheme(), target.getScheme())
				&& StringUtils.equalsIgnoreCase(base.getHost(), target.getHost())
				&& base.getPort() == target.getPort();
	}

	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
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
