/*
 * Runs an OAuth 1.0a sign-in against Twitter with the signpost library, then reads the account's
 * screen name. A caller first gets an authorization URL from getRequestToken and lets the user
 * approve it. It then passes the verifier, or a PIN scraped by retrievePinCode, to
 * retrieveAccessToken. The shared consumer holds whichever token the last step produced, and
 * getToken, getTokenSecret and getScreenName read it or sign with it. With a callback URL the flow
 * redirects there; without one it uses the out-of-band PIN flow.
 */
package me.welretor.social;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.util.CrashReportUtils;
import me.welretor.util.LogUtils;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Twitter extends BaseSocialProvider {

    private static final String TAG = LogUtils.getTag(Twitter.class);

    private CommonsHttpOAuthProvider provider;
    private CommonsHttpOAuthConsumer consumer;
    private String id;

    private String authorizeUrl;
    private String callbackUrl;

    public Twitter(String consumerKey, String consumerSecret, String requestUrl,
                   String accessUrl, String authorizeUrl, String callbackUrl) {
        super();

        this.authorizeUrl = authorizeUrl;
        // An empty callback is stored as null, which switches the instance to the out-of-band PIN
        // flow.
        this.callbackUrl = callbackUrl == null || "".equals(callbackUrl) ? null : callbackUrl;

        consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
        provider = new CommonsHttpOAuthProvider(requestUrl, accessUrl,
                authorizeUrl);
    }

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public boolean isInCallbackMode() {
        return callbackUrl != null;
    }

    public boolean isCallingCallbackUrl(String url) {
        return isInCallbackMode() && url.startsWith(callbackUrl)
                && url.toLowerCase(Locale.US).contains("oauth_token")
                && url.toLowerCase(Locale.US).contains("oauth_verifier");
    }

    public String getRequestToken(Context context) {
        try {
            // Blocks the calling thread until the background task ends. The task returns
            // signpost's authorization URL, or null on failure; if waiting itself throws, id keeps
            // its earlier value.
            id = new TwitterRequestTokenTask().execute().get();
        } catch (InterruptedException e) {
            CrashReportUtils.reportException(e);
            Log.e(TAG, e.getMessage(), e);
        } catch (ExecutionException e) {
            CrashReportUtils.reportException(e);
            Log.e(TAG, e.getMessage(), e);
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error retrieving token.", e);
        }
        return id;
    }

    public String getVerifierQueryParameter() {
        return OAuth.OAUTH_VERIFIER;
    }

    public void retrieveAccessToken(String pinCode) {
        try {
            provider.retrieveAccessToken(consumer, pinCode);
        } catch (Exception e) {
            // Clearing the token on failure makes getToken and getTokenSecret return null rather
            // than the leftover request token.
            consumer.setTokenWithSecret(null, null);
            CrashReportUtils.reportException(e);
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public String getToken() {
        return consumer.getToken();
    }

    public String getTokenSecret() {
        return consumer.getTokenSecret();
    }

    public String getScreenName() {
        String screen_name = null;
        String url = "https://api.twitter.com/1.1/account/verify_credentials.json";

        try {
            // Signing appends the OAuth parameters to the query string, so the access token must
            // already be set. Any failure, including an empty body that leaves user null, ends in
            // the catch with a null result.
            url = consumer.sign(url);
            HttpGet req = new HttpGet(url);

            HttpClient client = new DefaultHttpClient();
            HttpResponse resp = client.execute(req);
            InputStream in = resp.getEntity().getContent();


            Gson gson = new Gson();

            PartnerUser user = gson.fromJson(new InputStreamReader(in), PartnerUser.class);

            screen_name = user.screen_name;
        } catch (Exception e) {
            CrashReportUtils.reportException(e);
            Log.e(TAG, e.getMessage(), e);
        }

        return screen_name;
    }

    public String retrievePinCode(String html) {



        // First isolates the element that holds the code, then pulls out its digits, e.g. <code>
        // 1234567 </code> gives 1234567. If the page lacks the element, group() throws
        // IllegalStateException to the caller.
        Pattern p = Pattern.compile("<kbd aria-labelledby=\"code-desc\"><code>\\s*[0-9]+\\s*</code></kbd>");
        Matcher m = p.matcher(html);
        m.find();
        String code = m.group();

        p = Pattern.compile("[0-9]+");
        m = p.matcher(code);
        m.find();
        code = m.group();

        return code;
    }

    class TwitterRequestTokenTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... urlStrings) {
            String id = null;
            try {
                // A callback URL makes the service redirect there after approval; OUT_OF_BAND asks
                // it to show a PIN instead.
                if (isInCallbackMode()) {
                    id = provider.retrieveRequestToken(consumer, callbackUrl);
                } else {
                    id = provider.retrieveRequestToken(consumer, OAuth.OUT_OF_BAND);
                }
            } catch (Exception e) {
                CrashReportUtils.reportException(e);
                Log.e(TAG, e.getMessage(), e);
            }
            return id;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Gson fills these fields by matching the JSON keys screen_name and name.
     */
    public static class PartnerUser {

        String screen_name;
        String name;

    }
}
