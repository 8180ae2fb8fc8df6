package me.welretor.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.model.v2.OAuthPartner;
import me.welretor.api.model.v2.User;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.social.Facebook;
import me.welretor.social.Twitter;
import me.welretor.social.UpdateUserCallback;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.LogUtils;

/**
 * This class is used for web-based oAuth authorization flows (Twitter or Facebook, chosen by the MODE argument).
 * The result is returned to the hosting activity via setResult.
 */
public class WebOAuthFragment extends BaseFragment {
	// Constants
	public static final int MODE_TWITTER = 1;
	public static final int MODE_FACEBOOK = 2;
	
	public static final String INTENT_RESULT_USER		=	"USER";
	public static final String INTENT_RESULT_USER_ID	=	"USER_ID";
	public static final String INTENT_RESULT_TOKEN		=	"TOKEN";
	public static final String INTENT_RESULT_SECRET		=	"SECRET";
	public static final String INTENT_ARG_MODE			=	"MODE";
	
	// Private Static Constants
	private static final String TAG = LogUtils.getTag(WebOAuthFragment.class);
	
	//Private members
	private int mode;
	private Twitter twitter;
	private Facebook facebook;
	private WebView webView;
	private Intent intent;
	private String mLoginUrl;
	private FragmentActivity fActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());
	}
	
	/**
	 * {@inheritDoc}
	 * Here we initialize the view and twitter and facebook objects.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		fActivity = getActivity();
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.web_oauth, container, false);

		WelreTorApplication app = ((WelreTorApplication) fActivity.getApplication());
		twitter = new Twitter(app.getTwitterConsumerKey(),app.getTwitterConsumerSecret(), 
				app.getTwitterRequestUrl(),	app.getTwitterAccessUrl(), 
				app.getTwitterAuthorizeUrl(), app.getTwitterCallbackUrl());

		facebook = new Facebook(app.getFacebookAuthorizeUrl(), app.getFacebookAppId(), app.getFacebookCallbackUrl(), 
				app.getFacebookConsumerKey(), app.getFacebookConsumerSecret());

		webView = (WebView)root.findViewById(R.id.webOAuthView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient());
		webView.addJavascriptInterface(this, "HTMLOUT");
		
		// Determine mode from passed in extra
		mode = getIntent().getIntExtra(INTENT_ARG_MODE, -1);
		if (mode == MODE_TWITTER) {
			launchOAuthTwitter();
		} else if (mode == MODE_FACEBOOK) {
			launchOAuthFacebook();
		} else {
			fActivity.setResult(Activity.RESULT_CANCELED);
			fActivity.finish();
		}
		return root;
	}
	
	
	/**
	 * Launches the facebook authorization web page
	 */
	protected void launchOAuthFacebook() {
		try {
			String authUrl = facebook.getAuthorizeUrl();
			mLoginUrl = authUrl;
			webView.loadUrl(authUrl);
		}catch (Exception e) {
			CrashReportUtils.reportException(e);
			onError(e);
		}
	}

	
	/**
	 * Launches the twitter authorization web page
	 */
	protected void launchOAuthTwitter()	{
		try {
			String authUrl = twitter.getRequestToken(getActivity());
			mLoginUrl = authUrl;
			webView.loadUrl(authUrl);
		} catch (Exception e) {
			CrashReportUtils.reportException(e);
			onError(e);
		}
	}
	
	/**
	 * Process result of oAuth authorization
	 * @param unparsedResponse Raw authorization response (live url, code or tokens as appropriate)
	 */
	@JavascriptInterface
	protected void processResult(final String unparsedResponse) {
		Intent intent = new Intent();
		intent.putExtra(INTENT_ARG_MODE, mode);
		
		if (mode == MODE_FACEBOOK) {
			try {
				final String currentUrl = unparsedResponse;
				
				//Now use the url with code param to fetch the access token
				Uri.parse(currentUrl);
				facebook.retrieveAccessToken(currentUrl);
				final String token = facebook.getAccessToken();
				final String userId = facebook.getId();
				final OAuthTokenRequest request = new OAuthTokenRequest();
				request.setToken(token);
				request.setFacebookUserId(userId);
				facebook.updateToken(fActivity, OAuthPartner.FACEBOOK, request, new UpdateUserCallback() {
	                
	                @Override
	                public void userUpdated(User user) {
	                    final Intent intent = new Intent();
	                    intent.putExtra(INTENT_ARG_MODE, mode);
	                    intent.putExtra(INTENT_RESULT_USER, user);
	                    intent.putExtra(INTENT_RESULT_TOKEN, token);
	                    intent.putExtra(INTENT_RESULT_USER_ID, userId);
	                    fActivity.setResult(Activity.RESULT_OK, intent);
	                    fActivity.finish();
	                }
	            });
			} catch (Exception e) {
				CrashReportUtils.reportException(e);
				onError(e);
			}
			
			
		} else if (mode == MODE_TWITTER) {
			String verifier = "";
			if (twitter.isInCallbackMode()) {
				Uri uri = Uri.parse(unparsedResponse);
				verifier = uri.getQueryParameter(twitter.getVerifierQueryParameter());
			} else {
				verifier = unparsedResponse;
			}
			final String pin = verifier;
			// the access token and the screen name come over the network: off the UI thread
			new Thread(new Runnable() {
				@Override
				public void run() {
			try {
				twitter.retrieveAccessToken(pin);
				final String token = twitter.getToken();
				final String secret = twitter.getTokenSecret();
				final String screenName = twitter.getScreenName();
				final OAuthTokenRequest request = new OAuthTokenRequest();
				request.setToken(token);
				request.setTokenSecret(secret);
				request.setTwitterUserName(screenName);
				fActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
				twitter.updateToken(fActivity, OAuthPartner.TWITTER, request,
						new UpdateUserCallback() {
							@Override
							public void userUpdated(User user) {
								Intent intent = new Intent();
								intent.putExtra(INTENT_ARG_MODE, mode);
								intent.putExtra(INTENT_RESULT_USER, user);
								intent.putExtra(INTENT_RESULT_TOKEN, token);
								intent.putExtra(INTENT_RESULT_SECRET, secret);
								intent.putExtra(INTENT_RESULT_USER_ID,screenName);
								fActivity.setResult(Activity.RESULT_OK, intent);
								fActivity.finish();
							}
						});
					}
				});
			} catch (Exception e) {
				CrashReportUtils.reportException(e);
				onError(e);
			}
				}
			}).start();
			
			
		} else {
			fActivity.setResult(Activity.RESULT_CANCELED);
			fActivity.finish();
		}
	}
	
	/**
	 * Handles errors that can occur in the oAuth authorization process
	 * @param e The error that occurred
	 */
	protected void onError(final Exception e) {
		Log.e(TAG, e.getMessage(), e);
		fActivity.setResult(Activity.RESULT_CANCELED);
		fActivity.finish();
		
	}
	
	/**
	 * Handles result from twitter authorization web page form to fetch the PIN Code
	 * @param html Html page content
	 */
	@JavascriptInterface
	public void processTwitterPinCode(String html) {
		try {
			String pincode = twitter.retrievePinCode(html);
			processResult(pincode);
		} catch (Exception e) {
			CrashReportUtils.reportException(e);
			Log.e(TAG, e.getMessage(), e);
			onError(e);
		}
		
	}
	
	/**
	 * CustomWebViewClient that overrides the onLoadResource() and 
	 * onPageFinished() methods to handle the callbacks when a callback url
	 * is received from oauth providers. 
	 */
	private class CustomWebViewClient extends WebViewClient	{
		@Override
		public void onLoadResource(WebView view, String url) {

			// Let's check if we're being called back with a callback url
			if (url.startsWith(facebook.getCallbackUrl()) || twitter.isCallingCallbackUrl(url)) {
				processResult(url);
			} else {
				super.onLoadResource(view, url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)	{
			super.onPageFinished(view, url);
			
			// This will get the PIN code out from twitter page
			if (!twitter.isInCallbackMode()	&& url.compareToIgnoreCase(twitter.getAuthorizeUrl()) == 0)	{
				webView.loadUrl("javascript:window.HTMLOUT.processTwitterPinCode" +
						"('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!isLoginPage(url)) {
				// another site opens in the browser, away from the page's JavaScript object (HTMLOUT)
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			webView.loadUrl(url);
			return true;
		}
	}

	/** Whether the page is one of the login's callbacks or on the login's own site (the scheme, host and port of its first page). */
	private boolean isLoginPage(String url) {
		return url.startsWith(facebook.getCallbackUrl()) || twitter.isCallingCallbackUrl(url)
				|| BaseCustomWebFragment.isSameOrigin(mLoginUrl, url);
	}
	
	
	/**
	 * Convenience method to return the intent built from this fragment's arguments
	 * @return Intent built from the fragment arguments
	 */
	private Intent getIntent() {
		return intent;
	}
	
}
