package me.welretor.people;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import me.welretor.AppTestCase;
import me.welretor.Host;
import me.welretor.R;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.itemlists.CUsersListFragment;
import stubs.backend.BackendServer;

/** Helpers of the people tests: the action bar's list navigation and menus, lists, the backend. */
public abstract class PeopleTestCase extends AppTestCase {

	/** The fragment in the top screen's pane. */
	protected Fragment pane() {
		// These screens hold their fragment in root_container. A screen without one gives null.
		return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.root_container);
	}

	/** Picks the entry with this title in the action bar's list navigation (the groups of a users list). */
	protected void navigateTo(String title) {
		// Only a CUsersListFragment pane has this navigation. Any other pane fails the cast.
		ListAdapter adapter = ((CUsersListFragment) pane()).getUserGroupNavigationCursorAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Column 2 of the navigation cursor holds the entry's title. Titles must match
			// exactly.
			if (title.equals(((Cursor) adapter.getItem(i)).getString(2))) {
				((SherlockFragmentActivity) host.top()).getSupportActionBar().setSelectedNavigationItem(i);
				// Selecting the entry starts the reload, and settle runs it.
				host.settle();
				return;
			}
		}
		throw new AssertionError("no " + title + " in the list navigation");
	}

	/** Picks the menu item with this id on the pane, as the action bar does. */
	protected void pickMenu(int id) {
		((SherlockFragment) pane()).onOptionsItemSelected(new ActionMenuItem(host.top(), 0, id, 0, 0, null));
		host.settle();
	}

	/** Scrolls the pane's list until a row shows the text (a list lays out only the rows that fit). */
	protected void scrollTo(String text) {
		AbsListView list = ((BaseListFragment) pane()).getAbsListView();
		// Each position is tried once. A text that is in no row fails after the last one.
		for (int i = 0; i < list.getCount(); i++) {
			// setSelection alone doesn't lay the rows out here. Measuring and laying the list out
			// at its own size brings row i into the view tree before the search.
			list.setSelection(i);
			list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			if (Host.find(list, text) != null) {
				return;
			}
		}
		throw new AssertionError("no row shows " + text + " on " + Host.describe(host.top()));
	}

	/** The list row (or card) of the top screen that shows the text. */
	protected View rowWith(String text) {
		View v = Host.find(host.top().getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("no " + text + " on " + Host.describe(host.top()));
		}
		// Climbs to the list's direct child, the row. A text outside any list climbs until the
		// parent is no longer a View and fails the cast.
		while (!(v.getParent() instanceof AbsListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The profile header's action button (Follow, Following or Edit profile): the button beside the subtitle. */
	protected String profileAction(String subtitle) {
		// The subtitle and the button sit side by side in the same header.
		android.view.ViewGroup header = (android.view.ViewGroup) Host.find(host.top().getWindow().getDecorView(), subtitle).getParent();
		for (int i = 0; i < header.getChildCount(); i++) {
			if (header.getChildAt(i) instanceof android.widget.Button) {
				return ((android.widget.Button) header.getChildAt(i)).getText().toString();
			}
		}
		throw new AssertionError("no profile button on " + Host.describe(host.top()));
	}

	/** Runs the app until the top screen shows the text. */
	protected void waitFor(final String text) {
		host.until(() -> shows(text));
	}

	protected boolean shows(String text) {
		// Host.texts joins the texts with " | ". Requiring the separators around the text, or the
		// end of the string, matches whole texts only, so "Ben" doesn't match "Ben Builder".
		return Host.texts(host.top()).contains(" | " + text + " |") || Host.texts(host.top()).endsWith(" | " + text);
	}

	/** The backend's record of a seed user (its user groups and so on). */
	protected static JsonObject backendUser(String id) {
		return BackendServer.state().getAsJsonObject("Users").getAsJsonObject(id);
	}

	/** The ids of the users the user follows, as the backend has them. */
	protected static List<String> backendFollowing(String userId) {
		List<String> ids = new ArrayList<String>();
		// Follows are kept per event, and only the current event's follows are read.
		for (JsonElement e : BackendServer.state().getAsJsonObject("Events").getAsJsonObject(BackendServer.CURRENT_EVENT_ID)
				.getAsJsonArray("Follows")) {
			JsonObject f = e.getAsJsonObject();
			// A follow flagged IsDisabled counts as removed. One without the flag counts as
			// active.
			if (userId.equals(f.get("FollowerId").getAsString())
					&& !(f.has("IsDisabled") && f.get("IsDisabled").getAsBoolean())) {
				ids.add(f.get("FolloweeId").getAsString());
			}
		}
		return ids;
	}
}
