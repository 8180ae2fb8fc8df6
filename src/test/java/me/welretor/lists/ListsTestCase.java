package me.welretor.lists;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import me.welretor.AppTestCase;
import me.welretor.Host;
import me.welretor.R;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the list, item and web page tests: menus, the pane, the lists on screen. */
public abstract class ListsTestCase extends AppTestCase {

	/** An action bar menu item with this id, as the menu would hand it to the screen. */
	protected static ActionMenuItem menuItem(Activity screen, int id) {
		// The title is null; the screen reads only the id.
		return new ActionMenuItem(screen, 0, id, 0, 0, null);
	}

	/** Picks the menu item with this id on the screen's pane (as the action bar does), then runs the app. */
	protected void pickMenu(int id) {
		((SherlockFragment) pane()).onOptionsItemSelected(menuItem(host.top(), id));
		host.settle();
	}

	/** The fragment in the top screen's pane. */
	protected Fragment pane() {
		return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.root_container);
	}

	/** The visible texts under a view (a dialog's, say), each after " | ". */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// A hidden view adds nothing, and neither does anything under it.
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				sb.append(" | ").append(((TextView) v).getText());
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					sb.append(texts(((ViewGroup) v).getChildAt(i)));
				}
			}
		}
		return sb.toString();
	}

	/** Types into the quick search of the pane's action bar (as the user does), then runs the app; returns the search item. */
	protected MenuItem search(SherlockFragment fragment, String text) {
		// The fragment fills a fresh menu itself, so the search item is the one its own code sets
		// up.
		MenuBuilder menu = new MenuBuilder(host.top());
		fragment.onCreateOptionsMenu(menu, ((SherlockFragmentActivity) host.top()).getSupportMenuInflater());
		MenuItem item = menu.findItem(R.id.menu_search);
		// The action view is expanded before the query is set, as the user opens search before
		// typing.
		item.expandActionView();
		((SearchView) item.getActionView()).setQuery(text, false);
		host.settle();
		return item;
	}

	/** Closes the quick search, then runs the app. */
	protected void closeSearch(MenuItem searchItem) {
		searchItem.collapseActionView();
		host.settle();
	}

	/** Installs an outside app on the device whose screen takes this action for this URI scheme (a browser, mail). */
	protected void installApp(String name, String action, String scheme) {
		installApp(name, action, scheme, null);
	}

	/** Installs an outside app whose screen takes this action for this URI scheme or MIME type (a calendar). */
	protected void installApp(String name, String action, String scheme, String mimeType) {
		// The outside app lives in its own package under com.example.
		ComponentName screen = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		ShadowPackageManager pm = shadowOf(host.app().getPackageManager());
		pm.addActivityIfNotPresent(screen);
		IntentFilter filter = new IntentFilter(action);
		// startActivity only matches implicit intents against filters that carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		if (mimeType != null) {
			try {
				filter.addDataType(mimeType);
			} catch (IntentFilter.MalformedMimeTypeException e) {
				// A malformed MIME type fails the setup as an unchecked exception.
				throw new IllegalArgumentException(e);
			}
		}
		pm.addIntentFilterForActivity(screen, filter);
	}

	/** The last intent the app sent to an outside app. */
	protected Intent lastOutsideIntent() {
		List<Intent> sent = host.outsideIntents();
		// null when the app has sent nothing outside.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	/** The first web view under a view. */
	protected static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	/** What the top screen's web view was asked to show last: its URL, or the HTML it was given. */
	protected String webPage() {
		ShadowWebView web = shadowOf(webView(host.top().getWindow().getDecorView()));
		// HTML given by loadData, then by loadDataWithBaseURL, takes precedence over any URL
		// loaded.
		return web.getLastLoadData() != null ? web.getLastLoadData().data
				: web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadedUrl();
	}

	/** The title the top screen's action bar shows. */
	protected String actionBarTitle() {
		// valueOf turns a null title into "null" instead of throwing.
		return String.valueOf(((SherlockFragmentActivity) host.top()).getSupportActionBar().getTitle());
	}

	/** Loads a page as the web view would (the web view itself loads nothing under Robolectric). */
	protected static String fetch(String url) {
		try {
			java.io.InputStream in = new java.net.URL(url).openStream();
			try {
				// readAllBytes needs Java 9 or later; the page is decoded as UTF-8.
				return new String(in.readAllBytes(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (java.io.IOException e) {
			// Any I/O failure fails the test and names the URL.
			throw new AssertionError(url, e);
		}
	}

	/** Scrolls the top screen's list (as the user does) until a row shows this text. */
	protected void scrollTo(String text) {
		// The first visible ListView under the top screen's pane.
		ListView list = list(host.top().findViewById(R.id.root_container));
		for (int i = 0; i < list.getCount(); i++) {
			scrollToRow(list, i);
			// The scroll stops at the first position where the text appears.
			if (Host.find(list, text) != null) {
				host.settle();
				return;
			}
		}
		// The failure names the text and describes the screen.
		throw new AssertionError("no row shows \"" + text + "\": " + Host.describe(host.top()));
	}

	private static ListView list(View v) {
		// Hidden lists are skipped, so the list on screen is the one found.
		if (v instanceof ListView && v.getVisibility() == View.VISIBLE) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}
}
