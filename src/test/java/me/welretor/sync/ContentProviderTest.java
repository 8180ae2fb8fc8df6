/*
 * Checks what the syncs store through DDProvider and UserContextCache, read as the screens read
 * them. column() queries a URI and gathers one column, and itemNames and peopleFound build the
 * list and global-search URIs on it. Changes are made on the server with onAnotherDevice, and
 * relaunch makes the app sync them. The tests check the item lists, the cached user actions and
 * the search index.
 */
package me.welretor.sync;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import me.welretor.R;
import me.welretor.cache.UserContextCache;
import me.welretor.db.tables.GlobalSearchFTSTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.api.model.v2.UserAction;
import me.welretor.ui.itemlists.UtilCursor;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** DDProvider and UserContextCache: what the syncs store, as the screens read it. */
public class ContentProviderTest extends SyncTestCase {

	/**
	 * The cursor is closed in finally, so it is released even when reading a row throws.
	 */
	private List<String> column(Uri uri, String[] projection, String sortOrder, int index) {
		List<String> values = new ArrayList<String>();
		Cursor c = host.app().getContentResolver().query(uri, projection, null, null, sortOrder);
		try {
			while (c.moveToNext()) {
				values.add(c.getString(index));
			}
		} finally {
			c.close();
		}
		return values;
	}

	private List<String> itemNames(String listId) {
		return column(ItemTable.CONTENT_URI.buildUpon().appendPath("list").appendPath(listId).build(),
				new String[] { "items.name" }, null, 0);
	}

	/** The people the global search finds for this word (their user ids). */
	private List<String> peopleFound(String word) {
		// The word is appended as the last path segment of the search URI. The screen's own
		// projection and sort order are used, and USER_ID is the column index read.
		List<String> ids = column(Uri.withAppendedPath(GlobalSearchFTSTable.CONTENT_URI, word), UtilCursor.IGlobalSearchQuery.PROJECTION,
				GlobalSearchFTSTable.GLOBAL_SEARCH_SORT_ORDER, UtilCursor.IGlobalSearchQuery.USER_ID);
		// Rows without a user id are not people, so only people's ids remain.
		ids.removeIf(id -> id == null);
		return ids;
	}

	@Test
	public void whatTheUserDidOnAnotherDeviceIsMirroredAfterTheNextStart() throws Exception {
		startSignedIn();
		String anna = BackendServer.USER_ID;
		UserContextCache cache = UserContextCache.getInstance();
		// The item starts as not a favorite, so the assertion after the relaunch shows that the
		// sync set it.
		assertFalse(cache.isFavorite("103"));

		onAnotherDevice(anna, "POST", "activities/CHK-5002/likes", null);
		onAnotherDevice(anna, "POST", "users/" + anna + "/favorites", "{\"ItemId\":\"103\"}");
		onAnotherDevice(anna, "POST", "items/103/ratings", "{\"Rating\":4,\"Comments\":\"Clear and practical\"}");
		onAnotherDevice(anna, "POST", "items/103/showups", null);
		onAnotherDevice(anna, "POST", "users/" + BackendServer.PASSWORDLESS_ID + "/followers", null);
		// After the relaunch the cache is fetched again rather than read from the old reference.
		relaunch();

		cache = UserContextCache.getInstance();
		// The like was posted on activity CHK-5002, and the cache answers for "5002".
		assertTrue(cache.isLiked("5002"));
		assertTrue(cache.isFavorite("103"));
		assertEquals(4, cache.getRating("103").getRating());
		assertTrue(cache.hasShownupForItem("103"));
		assertNotNull(cache.getUserAction(UserAction.FOLLOWING, BackendServer.PASSWORDLESS_ID));
		// Item 102 is a favorite in the server's seed. The merged actions must keep it alongside
		// the new ones.
		assertTrue(cache.isFavorite("102"));
	}

	@Test
	public void pickingAnotherEventWipesTheFirstEventsData() {
		startSignedIn();
		assertTrue(itemNames("11").contains("Opening Keynote: Designing for Everyone"));

		openFromDrawer("Settings");
		host.tap(host.top().getString(R.string.choose_event));
		host.tap("DesignWest Winter Meetup");
		// Switching events syncs in the background, so the test waits for an item of the new
		// event's list 31.
		host.until(() -> itemNames("31").contains("Winter Welcome"));

		assertEquals(new ArrayList<String>(), itemNames("11"));
		// Both the first event's list and its cached favorites are gone after the switch.
		assertFalse(UserContextCache.getInstance().isFavorite("102"));
	}

	@Test
	public void aPersonsSearchEntryFollowsTheirProfileChange() throws Exception {
		startSignedIn();
		assertEquals(List.of(BackendServer.USER_ID), peopleFound("UX"));

		onAnotherDevice(BackendServer.USER_ID, "PUT", "users/" + BackendServer.USER_ID, "{\"Title\":\"Research Lead\"}");
		relaunch();

		assertEquals(List.of(BackendServer.USER_ID), peopleFound("Research"));
		// The old title no longer matches, so the person's search entry is replaced, not added to.
		assertEquals(new ArrayList<String>(), peopleFound("UX"));
	}
}
