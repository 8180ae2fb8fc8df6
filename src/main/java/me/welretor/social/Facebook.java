/*
 * Holds a Facebook app's settings and the token gained from the browser sign-in, then looks up the
 * user's Facebook id. The authorize URL is built once in the constructor. After the sign-in
 * redirects to the callback URL, retrieveAccessToken pulls the token out of that URL's fragment,
 * and getId sends it to the Graph API on a background task and waits for the answer.
 * retrieveAccessToken must run before getId, which otherwise sends the literal "null" as the
 * token.
 */
package me.welretor.social;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.welretor.util.CrashReportUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Facebook extends BaseSocialProvider {
	private String facebookApplicationId;
	private String callbackUrl;
	private String authorizeUrl;
	private String facebookConsumerKey;
	private String facebookConsumerSecret;
	private String accessToken;
	private String userPartnerId;

	public Facebook(String authorizeUrlTemplate, String appId, String callbackUrlTemplate, String consumerKey, String consumerSecret){

		this.facebookApplicationId = appId;
		this.callbackUrl = callbackUrlTemplate;
		this.facebookConsumerKey = consumerKey;
		this.facebookConsumerSecret = consumerSecret;
		// The template's first format argument receives the app id and the second receives the
		// callback URL.
		this.authorizeUrl = String.format(authorizeUrlTemplate, this.facebookApplicationId, this.callbackUrl);

	}
	
	public String getFacebookConsumerKey() {
		return facebookConsumerKey;
	}

	public String getFacebookConsumerSecret() {
		return facebookConsumerSecret;
	}
	
	public String getAuthorizeUrl(){
		return authorizeUrl;
	}
	public String getCallbackUrl(){
		return callbackUrl;
	}
	
	/**
	 * Takes the part after the first '#', then its first '&'-separated pair, then the text after
	 * that pair's '='; "cb#access_token=abc&expires_in=60" gives "abc". A URL with no '#' throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void retrieveAccessToken(String callbacksUrl){
		//Parse closeUrl for accessToken
		String[] urlAfterHash = callbacksUrl.split("#");
		String afterHashNoReturn = urlAfterHash[1].split("&")[0];
		accessToken = afterHashNoReturn.split("=")[1]; 
	}

	public String getAccessToken(){
		return this.accessToken; 
	}
	
	/**
	 * Blocks the calling thread on the task's get() until the request ends; returns null if the
	 * request fails or the wait is interrupted or aborted.
	 */
	public String getId(){
		String facebookUserIDUrlWithToken =  "https://graph.facebook.com/me?access_token=" + this.accessToken;
		String userId = null;
		try {
			FaceBookUserIdTask facebookTask = new FaceBookUserIdTask();
		
				userId = facebookTask.execute(facebookUserIDUrlWithToken).get();
			} catch (InterruptedException e) {
				CrashReportUtils.reportException(e);
				Logger.getLogger(getClass().getName()).log(Level.WARNING,
						"Error retrieving id.", e);
			} catch (ExecutionException e) {
				CrashReportUtils.reportException(e);
				Logger.getLogger(getClass().getName()).log(Level.WARNING,
						"Error retrieving id.", e);
			}
		
		return userId;

	}
	
	/**
	 * Fetches the URL passed as its only argument and reads the "id" field of the JSON reply
	 * through PartnerUser; any exception, including an unreadable reply, is reported and yields
	 * null.
	 */
	class FaceBookUserIdTask extends AsyncTask<String, Void, String> {
	    private Exception exception;

	    protected String doInBackground(String... url) {
	    	String userId = null;
	        try {
	            HttpGet httpget = new HttpGet(url[0]);
	    		HttpClient httpclient = new DefaultHttpClient();
	    		HttpResponse response = httpclient.execute(httpget);

	    		InputStream in = response.getEntity().getContent();
	    		Gson gson = new Gson();
	    		PartnerUser partnerUser = gson.fromJson(new InputStreamReader(in), PartnerUser.class);
	    		userId = partnerUser.id;
	        } catch (Exception e) {
				CrashReportUtils.reportException(e);
	            Logger.getLogger(getClass().getName()).log(Level.WARNING,
    					"Error retrieving id.", e);
    			userId = null;
	        }
	        
			return userId;
	        
	    }

	    protected void onPostExecute(String userId) {
	    	
	    }
	}
	
	/**
	 * Gson target holding only the id; other fields in the reply are ignored.
	 */
	public static class PartnerUser{
		String id;
	}
	
}
