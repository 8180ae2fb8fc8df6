/*
 * Runs a three-legged OAuth 1.0a sign-in with the signpost library and then reads the member's id.
 * mOAuthConsumer is the shared state. getAuthorizeURL obtains a request token into it and returns
 * the page the user approves; getAccessToken trades the verifier from the callback for an access
 * token held in the same consumer; and getLinkedInId signs its request with that token. The three
 * calls must therefore run in this order on one instance. Each starts an AsyncTask and blocks on
 * get(), and errors inside the tasks are reported and turned into a null result.
 */
package me.welretor.social;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;

import me.welretor.api.model.LinkedInResponse;
import me.welretor.util.CrashReportUtils;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LinkedIn extends BaseSocialProvider {
	
	private static final String TAG = LinkedIn.class.getSimpleName();

	private final CommonsHttpOAuthConsumer mOAuthConsumer;
	private final CommonsHttpOAuthProvider mOAuthProvider;
	private String mCallbackUrl; 

	public LinkedIn(String consumerKey, String consumerSecret,
			String requestTokenEndpointUrl, String accessTokenEndpointUrl,
			String authorizationWebsiteUrl, String callbackUrl) {

		mOAuthConsumer = new CommonsHttpOAuthConsumer(consumerKey,
				consumerSecret);

		mOAuthProvider = new CommonsHttpOAuthProvider(
				requestTokenEndpointUrl, accessTokenEndpointUrl,
				authorizationWebsiteUrl);

		mCallbackUrl = callbackUrl;
	}

	/**
	 * Returns null if the request-token step fails inside the task.
	 */
	public String getAuthorizeURL(Context context) throws InterruptedException, ExecutionException {
		RequestTokenTask requestTokenTask = new RequestTokenTask();
		String url = requestTokenTask.execute().get();		
		return url;
	}

	public AccessToken getAccessToken(String oauthVerifier) throws OAuthMessageSignerException,
			OAuthNotAuthorizedException, OAuthExpectationFailedException,
			OAuthCommunicationException, InterruptedException, ExecutionException {
		// Set before the exchange starts and never cleared in this class; callers reset it through
		// setGettingAccessToken.
		gettingAccessToken = true;
		// A failed exchange is caught inside AccessTokenTask, which then returns null.
		return new AccessTokenTask().execute(oauthVerifier).get();
	}

	/**
	 * Needs the access token from getAccessToken already in the consumer; returns null on any
	 * failure.
	 */
	public String getLinkedInId() throws InterruptedException, ExecutionException {
		
		FetchLinkedInIDTask fetchLinkedInIDTask = new FetchLinkedInIDTask();
		
		return fetchLinkedInIDTask.execute().get();
	}

	public String getToken() {
		return mOAuthConsumer.getToken();
	}

	public String getTokenSecret() {
		return mOAuthConsumer.getTokenSecret();
	}
	
	public String getCallbackUrl() {
		return mCallbackUrl;
	}

	/**
	 * Joins the lines without separators, so "a\nb" becomes "ab"; on a read error it returns
	 * whatever was gathered before the error.
	 */
	public String read(InputStream in) {
		StringBuilder sb = new StringBuilder();

		try {
			BufferedReader bufferedreader = new BufferedReader(
					new InputStreamReader(in));
			String line = null;
			while ((line = bufferedreader.readLine()) != null) {
				sb.append(line);
			}
			bufferedreader.close();
		} catch (Exception e) {
			CrashReportUtils.reportException(e);
			e.printStackTrace();
		}
		return sb.substring(0);
	}

	private class RequestTokenTask extends
			AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String osURL = null;
			try {
				// retrieveRequestToken stores the request token and secret in mOAuthConsumer and
				// returns the authorization URL that carries that token and the callback.
				osURL = mOAuthProvider.retrieveRequestToken(
						mOAuthConsumer, mCallbackUrl);

			} catch (OAuthMessageSignerException e) {
				CrashReportUtils.reportException(e);
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				CrashReportUtils.reportException(e);
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				CrashReportUtils.reportException(e);
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				CrashReportUtils.reportException(e);
				e.printStackTrace();
			}
			
			return osURL;
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}  

	private class AccessTokenTask extends
	AsyncTask<String, Void, AccessToken> {
		@Override
		protected AccessToken doInBackground(String...params) {
			String verifier = params[0];
			AccessToken accessToken= null;
			try {
				// On success, signpost replaces the consumer's request token with the access
				// token, which is then copied into the returned AccessToken.
				mOAuthProvider.retrieveAccessToken(mOAuthConsumer, verifier);
				accessToken = new AccessToken();
				accessToken.setToken(mOAuthConsumer.getToken());
				accessToken.setSecret(mOAuthConsumer.getTokenSecret());
			} catch (Exception e) {
				CrashReportUtils.reportException(e);
				Log.e(TAG, "Error: ", e);
				e.printStackTrace();
			}			
			
			return accessToken;
		}

		@Override
		protected void onPostExecute(AccessToken result) {

		}
	}  
	private class FetchLinkedInIDTask extends
	AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String userInfo= null;
			String ret = null;
			try {
				HttpGet request = new HttpGet(
						"https://api.linkedin.com/v1/people/~:(id)?format=json");

				// Signs the request with the consumer's current token, so this needs the access
				// token from AccessTokenTask.
				mOAuthConsumer.sign(request);
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(request);
				InputStream inputStream = response.getEntity().getContent();
				userInfo = read(inputStream);

				Gson gson = new Gson();
				// The JSON is read as a LinkedInResponse and only its id is returned; a reply Gson
				// can't parse falls into the catches below and gives null.
				LinkedInResponse linkedin = gson.fromJson(userInfo, LinkedInResponse.class);
				ret = linkedin.getId();
			} catch (OAuthMessageSignerException e) {
				CrashReportUtils.reportException(e);
				Log.e(TAG, "Error: ", e);
			} catch (OAuthExpectationFailedException e) {
				CrashReportUtils.reportException(e);
				Log.e(TAG, "Error: ", e);
			} catch (OAuthCommunicationException e) {
				CrashReportUtils.reportException(e);
				Log.e(TAG, "Error: ", e);
			} catch (ClientProtocolException e) {
				CrashReportUtils.reportException(e);
				Log.e(TAG, "Error: ", e);
			} catch (IOException e) {
				CrashReportUtils.reportException(e);
				Log.e(TAG, "Error: ", e);
			} catch (Exception e) {
				CrashReportUtils.reportException(e);
				Log.e(TAG, "Error: ", e);
			}	
			return ret;
		}

	}
	/**
	 * Declared after the tasks but part of the object's state; true once getAccessToken has been
	 * called.
	 */
	private boolean gettingAccessToken = false;

	public boolean isGettingAccessToken() {
		return gettingAccessToken;
	}
	public void setGettingAccessToken(boolean gettingAccessToken) {
		this.gettingAccessToken = gettingAccessToken;
	}


}
