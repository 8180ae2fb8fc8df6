package me.welretor.notify;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.api.model.v2.User;
import me.welretor.ui.PreferencesActivity;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.phone.WebOAuthFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Social accounts: the update screen's switches and the settings connect Facebook, Twitter and LinkedIn through the
 * providers' pages (the backend stand-in's); the server keeps the token. The steps that ask the providers' own
 * public hosts for the account id (Graph /me, verify_credentials, LinkedIn people) can't be reached here and give
 * no id, as on a device without network; the flow goes on past them.
 */
public class SocialAccountsTest extends NotifyTestCase {

	@Test
	public void connectingFromTheUpdateScreenSendsTheUpdateThere() {
		startSignedIn();
		UpdateFragmentActivity update = (UpdateFragmentActivity) openMicroapp("Check in");
		connect(update, R.id.update_facebook);
		connect(update, R.id.update_twitter);

		host.top(UpdateFragmentActivity.class);
		List<JsonObject> requests = oauthRequests();
		assertEquals("1", requests.get(0).get("$Partner").getAsString());
		assertTrue(requests.toString(), requests.get(0).get("Token").getAsString().startsWith("fb-token-"));
		assertEquals("2", requests.get(1).get("$Partner").getAsString());
		assertTrue(requests.toString(), requests.get(1).get("Token").getAsString().startsWith("twitter-at-"));
		assertTrue(requests.toString(), requests.get(1).get("TokenSecret").getAsString().startsWith("twitter-ats-"));
		assertTrue(connected("Facebook") && connected("Twitter"));
		User stored = StateManager.getUser(host.app());
		assertTrue(stored.isOAuthConnectedToFacebook() && stored.isOAuthConnectedToTwitter());

		JsonObject posted = postUpdate(update, "Off to the keynote");
		assertTrue(posted.get("$PostToFacebook").getAsBoolean());
		assertTrue(posted.get("$PostToTwitter").getAsBoolean());
		assertFalse(posted.get("$PostToLinkedIn").getAsBoolean());
	}

	/** Taps the network's switch on the update screen and allows the app on the provider's page. */
	private void connect(UpdateFragmentActivity update, int switchId) {
		update.findViewById(switchId).performClick();
		host.settle();
		WebView page = host.top(WebOAuthActivity.class).findViewById(R.id.webOAuthView);
		tapLink(page, loadPage(page), "allow");
	}

	@Test
	public void cancellingOnTheFacebookPageConnectsNothing() {
		startSignedIn();
		UpdateFragmentActivity update = (UpdateFragmentActivity) openMicroapp("Check in");
		update.findViewById(R.id.update_facebook).performClick();
		host.settle();
		WebView page = host.top(WebOAuthActivity.class).findViewById(R.id.webOAuthView);
		tapLink(page, loadPage(page), "deny");

		host.top(UpdateFragmentActivity.class);
		assertEquals(0, oauthRequests().size());
		assertFalse(connected("Facebook"));
		assertFalse(postUpdate(update, "Off to the keynote").get("$PostToFacebook").getAsBoolean());
	}

	@Test
	public void theSettingsConnectAndDisconnectTheAccounts() {
		startSignedIn();
		PreferencesActivity settings = (PreferencesActivity) openMicroapp("Settings");

		host.tap("Twitter");
		WebView page = (WebView) host.top(WebOAuthFragmentActivity.class).findViewById(R.id.webOAuthView);
		tapLink(page, loadPage(page), "allow");
		host.top(PreferencesActivity.class);
		assertTrue(checkBox(settings, "Twitter").isChecked());
		assertTrue(connected("Twitter"));
		assertTrue(oauthRequests().get(0).get("Token").getAsString().startsWith("twitter-at-"));

		host.tap("LinkedIn");
		page = host.top(WebOAuthActivity.class).findViewById(R.id.webOAuthView);
		tapLink(page, loadPage(page), "allow");
		host.top(PreferencesActivity.class);
		assertTrue(checkBox(settings, "LinkedIn").isChecked());
		JsonObject linkedIn = oauthRequests().get(1);
		assertTrue(linkedIn.toString(), linkedIn.get("Token").getAsString().startsWith("linkedin-at-"));
		assertTrue(linkedIn.toString(), linkedIn.has("Verifier"));

		// connected: the box disconnects
		host.tap("LinkedIn");
		assertFalse(checkBox(settings, "LinkedIn").isChecked());
		assertFalse(connected("LinkedIn"));
		User stored = StateManager.getUser(host.app());
		assertFalse(stored.isOAuthConnectedToLinkedIn());
		assertTrue(stored.isOAuthConnectedToTwitter());
	}

	@Test
	public void aLinkToAnotherSiteOnALoginPageOpensInTheBrowser() {
		startSignedIn();
		openMicroapp("Settings");
		host.tap("Twitter");
		opensOutside((WebView) host.top(WebOAuthFragmentActivity.class).findViewById(R.id.webOAuthView));
		host.top().finish();
		host.settle();
		host.tap("LinkedIn");
		opensOutside(host.top(WebOAuthActivity.class).findViewById(R.id.webOAuthView));
	}

	/** The user taps a link to another site on the login page: the browser opens it, the login page stays. */
	private void opensOutside(WebView page) {
		String other = "https://example.org/help";
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, other));
		host.settle();
		assertFalse(other.equals(shadowOf(page).getLastLoadedUrl()));
		assertEquals(other, host.outsideIntents().get(host.outsideIntents().size() - 1).getDataString());
	}

	@Test
	public void theSsoPageHandsBackTheTokenEmailAndUserId() throws Exception {
		// no screen of the app starts the SSO mode: the host starts it as the caller would
		Intent intent = new Intent(host.app(), WebOAuthActivity.class);
		intent.putExtra(WebOAuthActivity.INTENT_ARG_MODE, WebOAuthActivity.MODE_SSO);
		final WebOAuthActivity sso = (WebOAuthActivity) host.launch(WebOAuthActivity.class, intent);
		WebView view = sso.findViewById(R.id.webOAuthView);
		String form = loadPage(view);
		assertTrue(form, form.contains("<form method=\"post\""));

		// the user signs in on the page; the web view follows the answer's redirect to callback.aspx
		String callback = postForm(shadowOf(view).getLastLoadedUrl(), "email=" + BackendServer.USER_EMAIL + "&password="
				+ BackendServer.USER_PASSWORD);
		view.loadUrl(callback);
		final String html = loadPage(view);
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processSSOData("));
		// the page's script hands its HTML to the app, on the web view's JavaBridge thread
		Thread bridge = new Thread(new Runnable() {
			@Override
			public void run() {
				sso.processSSOData("<head>" + html + "</head>");
			}
		}, "JavaBridge");
		bridge.start();
		bridge.join();
		host.settle();

		assertTrue(sso.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sso).getResultCode());
		Intent result = shadowOf(sso).getResultIntent();
		assertEquals("gtok8701", result.getStringExtra(WebOAuthActivity.INTENT_RESULT_TOKEN));
		assertEquals(BackendServer.USER_EMAIL, result.getStringExtra(WebOAuthActivity.INTENT_RESULT_USER_EMAIL));
		assertEquals("8701", result.getStringExtra(WebOAuthActivity.INTENT_RESULT_GLOBAL_USER_ID));
	}

	/** Whether the server has the seed user connected to this network. */
	private static boolean connected(String network) {
		JsonObject me = BackendServer.state().getAsJsonObject("Users").getAsJsonObject(BackendServer.USER_ID);
		return me.has("IsOAuthConnectedTo" + network) && me.get("IsOAuthConnectedTo" + network).getAsBoolean();
	}

	private static List<JsonObject> oauthRequests() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : BackendServer.state().getAsJsonArray("OAuthRequests")) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	/** Submits the page's form as the browser does; returns where the answer redirects. */
	private static String postForm(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		assertEquals(302, c.getResponseCode());
		return new URL(new URL(url), c.getHeaderField("Location")).toString();
	}
}
