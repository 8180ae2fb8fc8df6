package me.welretor.notify;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.AppTestCase;
import me.welretor.Host;
import me.welretor.R;
import me.welretor.ui.UpdateFragment;
import me.welretor.ui.UpdateFragmentActivity;
import stubs.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the notification, social account and settings tests: menus and the web pages. */
public abstract class NotifyTestCase extends AppTestCase {

	/** Types the text on the update screen and posts it (the action bar's post button); returns the server's record. */
	protected JsonObject postUpdate(UpdateFragmentActivity update, String text) {
		((EditText) update.findViewById(R.id.update_text)).setText(text);
		UpdateFragment fragment = (UpdateFragment) update.getSupportFragmentManager().findFragmentById(R.id.root_container);
		// The post goes straight to the fragment's handler with a built menu item, since no real
		// action bar gets clicked.
		fragment.onOptionsItemSelected(menuItem(update, R.id.menu_update_post));
		host.settle();
		for (JsonElement e : BackendServer.state().getAsJsonObject("Events").getAsJsonObject(BackendServer.CURRENT_EVENT_ID)
				.getAsJsonArray("Activities")) {
			JsonObject a = e.getAsJsonObject();
			// The first activity whose Notes match wins, so each test should post text no other
			// activity of the event has.
			if (a.has("Notes") && text.equals(a.get("Notes").getAsString())) {
				return a;
			}
		}
		throw new AssertionError("the update never reached the server");
	}

	/** The check box showing this text on the screen. */
	protected static CheckBox checkBox(Activity screen, String text) {
		return (CheckBox) Host.find(screen.getWindow().getDecorView(), text);
	}

	/** An action bar menu item with this id, as the menu would hand it to the screen. */
	protected static ActionMenuItem menuItem(Activity screen, int id) {
		// Handlers only look at the id; group, order and title are left as 0 and null.
		return new ActionMenuItem(screen, 0, id, 0, 0, null);
	}

	/**
	 * Plays the web view's part for the page it was told to load last (Robolectric's WebView loads nothing):
	 * the client hears the page start, load and finish, and the page's HTML comes from the backend.
	 */
	protected String loadPage(WebView view) {
		String url = shadowOf(view).getLastLoadedUrl();
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The callbacks arrive in the order a real web view sends them: start, resource, finish.
		client.onPageStarted(view, url, null);
		client.onLoadResource(view, url);
		client.onPageFinished(view, url);
		host.settle();
		// Settling first lets the app act on page-finished before the HTML is fetched.
		return get(url).body;
	}

	/**
	 * The user taps the link with this id on the page: the backend answers, a redirect goes through the client
	 * as the web view would send it, and the page it leads to loads.
	 */
	protected String tapLink(WebView view, String html, String id) {
		// The link must have id directly before href, exactly as in the pattern; any other
		// attribute order is not found.
		Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(html);
		if (!m.find()) {
			throw new AssertionError("no link " + id + " in " + html);
		}
		// Escaped ampersands in the href are turned back into the URL's own.
		String href = m.group(1).replace("&amp;", "&");
		Response r = get(resolve(shadowOf(view).getLastLoadedUrl(), href));
		// A redirect's target is what the web view would be sent next; without a redirect, it is
		// the link itself.
		String next = r.location != null ? r.location : r.url;
		// When the client takes the URL over, it is not loaded here, and loadPage plays whatever
		// URL the view loaded last.
		if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next)) {
			view.loadUrl(next);
		}
		host.settle();
		return loadPage(view);
	}

	private static String resolve(String base, String href) {
		try {
			return new URL(new URL(base), href).toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A page of the backend stand-in. */
	protected static final class Response {
		String url;
		String location;
		String body;
	}

	protected static Response get(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are not followed, so the Location header can be passed on the way a web
			// view would see it.
			c.setInstanceFollowRedirects(false);
			Response r = new Response();
			r.url = url;
			r.location = c.getHeaderField("Location");
			if (r.location != null) {
				// A relative Location is resolved against the requested URL.
				r.location = resolve(url, r.location);
			}
			// Error statuses are read from the error stream, which can be null; the body is then
			// empty.
			InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end, and the > 0 check stops the loop there.
			for (int n; in != null && (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			r.body = out.toString("UTF-8");
			return r;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
