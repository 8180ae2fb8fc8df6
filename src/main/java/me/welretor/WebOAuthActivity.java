/*
 * Hosts a WebView that walks the user through a Twitter, Facebook, LinkedIn or SSO sign-in, chosen
 * by the MODE extra, and returns the outcome as the activity result. onCreate builds the three
 * provider helpers from application settings, clears cookies and loads the first page of the
 * chosen flow, keeping that page in mLoginUrl. CustomWebViewClient watches page and resource loads
 * and sends callback URLs to processResult. For the Twitter PIN page and the SSO callback page, it
 * injects JavaScript that passes the page HTML back through the HTMLOUT bridge to
 * processTwitterPinCode or processSSOData. On success, RESULT_OK is set with token and user
 * extras; caught failures go through onError, which sets RESULT_CANCELED and finishes.
 */
package me.welretor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.api.model.v2.OAuthPartner;
import me.welretor.api.model.v2.User;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.social.AccessToken;
import me.welretor.social.Facebook;
import me.welretor.social.LinkedIn;
import me.welretor.social.Twitter;
import me.welretor.social.UpdateUserCallback;
import me.welretor.ui.BaseCustomWebFragment;
import me.welretor.util.CrashReportUtils;

import org.apache.commons.lang.StringUtils;

/**
 * WebView running the Twitter, Facebook, LinkedIn and SSO login flows
 * 
 */

@SuppressLint("Registered")
public class WebOAuthActivity extends Activity {
	

	/**
	 * Key of the int extra that selects the flow, one of the MODE_ values; any other value,
	 * including the -1 default when the extra is absent, cancels at once.
	 */
	public final static String INTENT_ARG_MODE			= "MODE";

	public static final int MODE_TWITTER = 1;
	public static final int MODE_FACEBOOK = 2;
	public static final int MODE_LINKEDIN = 3;
	public static final int MODE_SSO = 4;
	/**
	 * Result extra keys; every success result also carries MODE. Facebook sets USER, TOKEN and
	 * USER_ID. Twitter adds SECRET and puts the screen name under USER_ID. LinkedIn sets USER,
	 * TOKEN and SECRET. SSO sets TOKEN, USER_EMAIL and GLOBAL_USER_ID.
	 */
	public final static String	INTENT_RESULT_USER				= "USER";
	public final static String	INTENT_RESULT_TOKEN				= "TOKEN";
	public final static String	INTENT_RESULT_SECRET			= "SECRET";
	public final static String	INTENT_RESULT_USER_ID			= "USER_ID";
	public final static String	INTENT_RESULT_USER_EMAIL	= "USER_EMAIL";
	public final static String	INTENT_RESULT_GLOBAL_USER_ID	= "GLOBAL_USER_ID";
	private View mLoadingSpinner;
	private WebView webView;
	private int mode;
	/**
	 * First URL loaded for the flow; isLoginPage compares each navigation's origin against it, so
	 * it stays null if launching failed before the assignment.
	 */
	private String mLoginUrl;

	private static final String TAG = WebOAuthActivity.class.getSimpleName();
	private Twitter twitter;
	private Facebook facebook;
	private LinkedIn linkedIn;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_oauth);
		
		mLoadingSpinner = (ProgressBar)findViewById(R.id.loading_spinner);

		WelreTorApplication app = (WelreTorApplication) getApplication();
		
		// All three helpers are built whatever the mode, because the web view client and
		// isLoginPage query each of them on every load.
		twitter = new Twitter(app.getTwitterConsumerKey(), 
				app.getTwitterConsumerSecret(), 
				app.getTwitterRequestUrl(), 
				app.getTwitterAccessUrl(), 
				app.getTwitterAuthorizeUrl(),
				app.getTwitterCallbackUrl());
		
		facebook	= new Facebook(
				app.getFacebookAuthorizeUrl(), 
				app.getFacebookAppId(), 
				app.getFacebookCallbackUrl(), 
				app.getFacebookConsumerKey(), 
				app.getFacebookConsumerSecret());
		
		linkedIn = new LinkedIn(
				app.getLinkedInAppId(), 
				app.getLinkedInSecret(),
				app.getLinkedInRequestTokenUrl(), 
				app.getLinkedInAccessTokenUrl(), 
				app.getLinkedInAuthorizeUrl(), 
				app.getLinkedInCallbackUrl());

		webView = (WebView) findViewById(R.id.webOAuthView);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebViewClient(new CustomWebViewClient());
		// Exposes this activity's @JavascriptInterface methods to page scripts as window.HTMLOUT,
		// the name the injected javascript: URLs in onPageFinished call.
		webView.addJavascriptInterface(this, "HTMLOUT");
		
		// Done before the first page loads, so the flow starts without cookies left in the web
		// view from earlier sign-ins.
		clearCookies();

		mode = getIntent().getIntExtra(INTENT_ARG_MODE, -1);

		if (mode == MODE_TWITTER) {
			launchOAuthTwitter();
		} else if (mode == MODE_FACEBOOK) {
			launchOAuthFacebook();
		} else if (mode == MODE_LINKEDIN) {
			launchOAuthLinkedIn();
		} else if (mode == MODE_SSO){
			launchOAuthSSO();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}

		// getActionBar is only available from Honeycomb, so older versions skip hiding it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().hide();
		}
	}

	/**
	 * Clear any cookies in the webview app to start fresh
	 */
	@SuppressWarnings("deprecation")
	private void clearCookies() {
		// The sync manager is created before CookieManager is used, as older platform versions
		// require.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	
	private void launchOAuthSSO(){
		try{
			String url = createSSOUrl();
			mLoginUrl = url;
			webView.loadUrl(url);
		} catch (Exception e){
			CrashReportUtils.reportException(e);
			onError(e);
		}
	}
	
	private String createSSOUrl(){
		// The SSO address is a string resource formatted with the bundle id that StateManager
		// returns for this context.
		return getResources().getString(R.string.sso_url, StateManager.getBundleId(getBaseContext()));
	}
	
	protected void launchOAuthFacebook(){
		try{
			String authUrl;
			authUrl = facebook.getAuthorizeUrl();
			mLoginUrl = authUrl;
			webView.loadUrl(authUrl);
		} catch (Exception e){
			CrashReportUtils.reportException(e);
			onError(e);
		}
	}

	protected void launchOAuthTwitter(){
		try{
			String requestToken;
			// The value returned by getRequestToken is loaded directly as the page URL.
			requestToken = twitter.getRequestToken(this);				
			mLoginUrl = requestToken;
			webView.loadUrl(requestToken);
		} catch(Exception e){
			CrashReportUtils.reportException(e);
			onError(e);
		}
	}
	
	protected void launchOAuthLinkedIn(){
		try{
			String authorizeUrl;
			// Only these two checked exceptions are caught here; anything else thrown propagates
			// out of onCreate.
			authorizeUrl = linkedIn.getAuthorizeURL(this);
			mLoginUrl = authorizeUrl;
			webView.loadUrl(authorizeUrl);
		} catch(InterruptedException e){
			CrashReportUtils.reportException(e);
			onError(e);
		} catch(ExecutionException e){
			CrashReportUtils.reportException(e);
			onError(e);
		}
	}
	
	
	/**
	 * Webview catching all the redirection URLs
	 * 
	 */
	private class CustomWebViewClient extends WebViewClient {
		

		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			
			// Each load hides the web view behind the spinner; onPageFinished restores both,
			// whichever branch it takes.
			mLoadingSpinner.setVisibility(View.VISIBLE); 
			webView.setVisibility(View.INVISIBLE);
			
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			// PIN mode: when Twitter is not in callback mode and the finished URL equals the
			// authorize URL (ignoring case), the page HTML goes to processTwitterPinCode. The
			// LinkedIn branch is skipped while linkedIn reports it is getting the access token.
			if (twitter.isInCallbackMode() == false &&
					url.compareToIgnoreCase(twitter.getAuthorizeUrl()) == 0){
				webView.loadUrl("javascript:window.HTMLOUT.processTwitterPinCode('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');"); 	
			} else if (url.startsWith(linkedIn.getCallbackUrl()) && !linkedIn.isGettingAccessToken()) {
				processResult(url);
			} else if (url.toLowerCase(Locale.US).contains("callback.aspx") && mode == WebOAuthActivity.MODE_SSO){
				webView.loadUrl("javascript:window.HTMLOUT.processSSOData('<head>'+document.documentElement.outerHTML+'</head>');");
			}
			
			mLoadingSpinner.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}
	
		@Override
		public void onLoadResource(WebView view, String url) {
			
			// Authorise return from Facebook / Twitter redirecting.
			if (url.startsWith(facebook.getCallbackUrl()) || twitter.isCallingCallbackUrl(url)) {
				processResult(url);
				return;
			}
			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Both branches return true: login and callback URLs are reloaded in this web view,
			// and every other URL goes to an external viewer.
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
		return url.startsWith(facebook.getCallbackUrl()) || twitter.isCallingCallbackUrl(url) || url.startsWith(linkedIn.getCallbackUrl())
				|| BaseCustomWebFragment.isSameOrigin(mLoginUrl, url);
	}
	
	protected void processResult(String url){
		// Replaces whatever the web view was showing before the token exchange starts.
		webView.loadData("", "text/html", "utf-8");
		
		if (mode == MODE_FACEBOOK) {
			try {
				@SuppressWarnings("unused")
				Uri uri = Uri.parse(url);
				// The Facebook helper parses the token and user id from the callback URL. They are
				// sent to the server through updateToken, and the result is only set once
				// userUpdated is called.
				facebook.retrieveAccessToken(url);
				final String token = facebook.getAccessToken();
				final String userId = facebook.getId();
				
				
				
				OAuthTokenRequest request = new OAuthTokenRequest();
				request.setFacebookUserId(userId);
				request.setToken(token);
				
				
				
				
				facebook.updateToken(this, OAuthPartner.FACEBOOK, request, new UpdateUserCallback() {
					
					
					
					@Override
					public void userUpdated(final User updatedUser) {
						Intent intent = new Intent();
						intent.putExtra(INTENT_ARG_MODE, mode);
						intent.putExtra(INTENT_RESULT_USER, updatedUser);
						intent.putExtra(INTENT_RESULT_TOKEN, token);
						intent.putExtra(INTENT_RESULT_USER_ID, userId);
						setResult(RESULT_OK, intent);
						WebOAuthActivity.this.finish();
					}
				});
				
				
			} catch (Exception e) {
				CrashReportUtils.reportException(e);
				onError(e);
			}

		} else if (mode == MODE_TWITTER) {
			String pin;
			
			// In callback mode the verifier is read from the query parameter named by the helper.
			// Otherwise the argument is not a URL but the PIN already extracted by
			// processTwitterPinCode.
			if (twitter.isInCallbackMode() == true) {
				Uri uri = Uri.parse(url);
				pin = uri.getQueryParameter(twitter.getVerifierQueryParameter());
			} else {
				pin = url;
			}
			final String verifier = pin;

			// the access token and the screen name come over the network: off the UI thread
			new Thread(new Runnable() {
				@Override
				public void run() {
			try {
				twitter.retrieveAccessToken(verifier);
				final String token			= twitter.getToken();
				final String secret			= 	twitter.getTokenSecret();
				final String screenName	= 	twitter.getScreenName();
				
				
				final OAuthTokenRequest request = new OAuthTokenRequest();
				
				request.setToken(token);
				request.setTokenSecret(secret);
				request.setTwitterUserName(screenName);
				
				// The token request is built on the worker thread and handed back to the UI thread
				// before updateToken is called with the activity.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				twitter.updateToken(WebOAuthActivity.this, OAuthPartner.TWITTER, request, new UpdateUserCallback() {
					
					@Override
					public void userUpdated(final User updatedUser) {
						Intent intent = new Intent();
						intent.putExtra(INTENT_ARG_MODE, mode);
						intent.putExtra(INTENT_RESULT_USER, updatedUser);
						intent.putExtra(INTENT_RESULT_TOKEN, token);
						intent.putExtra(INTENT_RESULT_SECRET, secret);
						intent.putExtra(INTENT_RESULT_USER_ID, screenName);
						setResult(RESULT_OK, intent);
						WebOAuthActivity.this.finish();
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

		} else if(mode == MODE_LINKEDIN){
			Uri url2 = Uri.parse(url);
			
			// The verifier comes from the oauth_verifier query parameter of the LinkedIn callback
			// URL.
			final String oAuthverifier = url2.getQueryParameter("oauth_verifier");
			try {
				
				// Unlike Twitter, this exchange runs on the calling thread, which is the UI thread
				// when called from onPageFinished.
				final AccessToken accessToken = linkedIn.getAccessToken(oAuthverifier);	
				final String linkedInId = linkedIn.getLinkedInId();
				
				OAuthTokenRequest request = new OAuthTokenRequest();
				
				request.setToken(accessToken.getToken());
				request.setTokenSecret(accessToken.getSecret());
				request.setLinkedInId(linkedInId);
				request.setVerifier(oAuthverifier);
				
				linkedIn.updateToken(this, OAuthPartner.LINKEDIN, request, new UpdateUserCallback() { 
					
					@Override
					public void userUpdated(final User updatedUser) {
						Intent intent = new Intent();
						intent.putExtra(INTENT_ARG_MODE, mode);
						intent.putExtra(INTENT_RESULT_USER, updatedUser);
						intent.putExtra(INTENT_RESULT_TOKEN, accessToken.getToken());
						intent.putExtra(INTENT_RESULT_SECRET, accessToken.getSecret());
						setResult(RESULT_OK, intent);
						WebOAuthActivity.this.finish();
					}
				});
			
				 
			} catch (Exception e) {
				CrashReportUtils.reportException(e);
				onError(e);
				e.printStackTrace();
				Log.e(TAG, "Error:", e);
			}
		} else if (mode == MODE_SSO) {
			// SSO results are delivered through processSSOData
		} else {
			// Authorization denied
			setResult(RESULT_CANCELED);
		}
	}

	protected void onError(Exception e){
		// Every failure path logs, cancels and finishes the activity, so callers only need to
		// report the exception first.
		Log.e(TAG,e.getMessage(),e);
		
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@JavascriptInterface
	public void processTwitterPinCode (String content) {
		
		try {
			
			// Runs on the JavaBridge thread; retrievePinCode pulls the PIN out of the page HTML,
			// and any failure cancels the activity.
			final String pincode = twitter.retrievePinCode(content);
			// called from the page's script (the JavaBridge thread): the web view wants the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					processResult(pincode);
				}
			});
			
		} catch (Exception e) {
			CrashReportUtils.reportException(e);
			Log.e(TAG, e.getMessage(), e);
			onError(e);
		}
		
	}
	
	
	@JavascriptInterface
	public void processSSOData (String content) {
		
		String passwordToken;
		String email;
		String id;
		
		try {
			
			passwordToken = getSSOProperty("PasswordToken",content);
			email = getSSOProperty("EmailAddress",content);
			id = getSSOProperty("GlobalUserId",content);
			
			// The result is only set when both the id and the password token are found; otherwise
			// the activity stays open with no result, and the email may be empty.
			if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(passwordToken)) {
			
				Intent intent = new Intent();
	    		intent.putExtra(WebOAuthActivity.INTENT_ARG_MODE, mode);
	    		intent.putExtra(WebOAuthActivity.INTENT_RESULT_TOKEN, passwordToken);
	    		intent.putExtra(WebOAuthActivity.INTENT_RESULT_USER_EMAIL, email);
	    		intent.putExtra(WebOAuthActivity.INTENT_RESULT_GLOBAL_USER_ID, id);
	    		setResult(RESULT_OK, intent);

	    		finish();
			}
		} catch (Exception e) {
			CrashReportUtils.reportException(e);
			onError(e);
		}
		
	}
	
	
	private String getSSOProperty (String property, String content) {
		
		// Matches the property name, '=', then a run of letters, digits, dots, @, underscores or
		// hyphens, ignoring case. For example, "globaluserid=ab12-x&y" gives
		// "globaluserid=ab12-x", and stripping the prefix leaves "ab12-x"; with no match, the
		// result is empty.
		Pattern p = Pattern.compile(property + "=[.@0-9a-zA-Z_-]+", 
	               Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(content);
		if (m.find()) {
			String id = m.group();
			if (id != null)
				return id.replaceAll("(?i)"+property+"\\=", "");
		}
		
		return "";
	}
}
