package me.welretor.feed;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.welretor.AppTestCase;
import me.welretor.R;
import stubs.backend.BackendServer;

/** The main screen's drawer and feed as a user works them: picks, scrolls, cards and menus. */
abstract class FeedTestCase extends AppTestCase {

	/** The fragment in the top screen's pane. */
	Fragment pane() {
		// The pane is the fragment in R.id.root_container; this cast fails when the top screen is
		// not a FragmentActivity.
		return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.root_container);
	}

	/** Selects a menu item of the screen's pane (or the given fragment), as a tap in the action bar does. */
	void menu(Fragment fragment, int id) {
		((SherlockFragment) fragment).onOptionsItemSelected(new ActionMenuItem(host.top(), 0, id, 0, 0, ""));
		// The menu handler may start screens or requests, so the app is run before the test checks
		// anything.
		host.settle();
	}

	/** The list of the feed in the given fragment. */
	static ListView list(Fragment fragment) {
		return (ListView) fragment.getView().findViewById(R.id.base_list_list);
	}

	/** Scrolls the list to the first card showing this text and returns the card (null when none does). */
	View card(ListView list, String text) {
		// getCount() is read again on every pass, so rows paged in while scrolling are visited
		// too.
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			host.settle();
			// getChildAt counts only the rows laid out on screen, not adapter positions. Position
			// 7 with row 5 at the top is child 2, and a row not laid out gives null.
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (row != null && texts(row).contains(text)) {
				return row;
			}
		}
		return null;
	}

	/** Taps the first card showing this text, as a tap on a list row does. */
	void tapCard(ListView list, String text) {
		View row = card(list, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		host.settle();
	}

	/** All texts of the list's cards, scrolling from top to bottom (the feed pages back when it reaches the end). */
	String cards(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			host.settle();
			sb.append(texts(list.getChildAt(i - list.getFirstVisiblePosition()))).append('\n');
		}
		return sb.toString();
	}

	/** The visible texts of a view, each after " | ". */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// A hidden or gone view adds nothing, and neither do its children.
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so a blank view adds no " | ".
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" | ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The seed's current event as the server holds it now. */
	static JsonObject event() {
		return BackendServer.state().getAsJsonObject("Events").getAsJsonObject(BackendServer.CURRENT_EVENT_ID);
	}

	/** An activity of the feed as the server holds it now. */
	static JsonObject activity(String id) {
		for (JsonElement e : event().getAsJsonArray("Activities")) {
			if (id.equals(e.getAsJsonObject().get("Id").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		// Fails the test with the missing id rather than returning null.
		throw new AssertionError("no activity " + id + " at the server");
	}

	/** The signed-in seed user's check-ins at the server, oldest first. */
	static List<JsonObject> myCheckins() {
		List<JsonObject> mine = new ArrayList<JsonObject>();
		for (JsonElement e : event().getAsJsonArray("Activities")) {
			JsonObject a = e.getAsJsonObject();
			// Only ids starting "CHK-" and sourced by the seed user count. They are returned in
			// the server array's order.
			if (a.get("Id").getAsString().startsWith("CHK-") && BackendServer.USER_ID.equals(a.get("$SourceId").getAsString())) {
				mine.add(a);
			}
		}
		return mine;
	}

	/** The signed-in seed user's newest check-in at the server. */
	static JsonObject newest() {
		List<JsonObject> mine = myCheckins();
		// Throws IndexOutOfBoundsException when the user has no check-in.
		return mine.get(mine.size() - 1);
	}

	/** Clicks the view, then runs the app. */
	void click(View v) {
		v.performClick();
		host.settle();
	}

	/**
	 * Returns its argument so the call can sit inside an expression.
	 */
	static Activity finish(Activity a) {
		a.finish();
		return a;
	}
}
