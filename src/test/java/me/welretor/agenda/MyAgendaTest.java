/*
 * Tests adding sessions to My Agenda from the agenda rows, removing them, and copying them to the
 * device calendar. Each change is checked against BackendServer's Favorites for event 100, the
 * user context cache and the app's user sync provider, which must agree. DeviceCalendar is a
 * minimal calendar provider registered only in the calendar sync test, so the other sync test runs
 * with no calendar provider and sees the app's error toast. Sessions 101, 102 and 103 are the
 * keynote, prototyping and design systems sessions, and 102 starts as the user's only favourite.
 */
package me.welretor.agenda;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.welretor.R;
import me.welretor.cache.UserContextCache;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.ui.agenda.AgendaViewFragment;
import me.welretor.ui.agenda.MyAgendaListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyAgendaTest extends AgendaTestCase {

	/** The device's calendar app: one calendar, keeping the events written to it (Robolectric has none). */
	public static class DeviceCalendar extends ContentProvider {
		/**
		 * Inserted events keyed by the id insert handed out; the TreeMap keeps keySet in ascending
		 * id order, which the test prints.
		 */
		final Map<Long, ContentValues> events = new TreeMap<Long, ContentValues>();
		/**
		 * Ids start at 1 and only grow, so events deleted by a later sync leave gaps.
		 */
		long nextId = 1;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			if (uri.getPath().startsWith("/calendars")) {
				// Any calendars query gets one row, id 7 and a display name, in the caller's
				// projection, which must then have two columns; other paths get an empty cursor.
				c.addRow(new Object[] { 7, "Anna's calendar" });
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			events.put(nextId, values);
			// Returns the Events URI ending in the new id; delete reads the id back from that
			// URI's last segment.
			return CalendarContract.Events.CONTENT_URI.buildUpon().appendPath(String.valueOf(nextId++)).build();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Reports 1 row removed, or 0 when the id is unknown; the selection is ignored.
			return events.remove(Long.parseLong(uri.getLastPathSegment())) == null ? 0 : 1;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates are not applied.
			return 0;
		}
	}

	/** Taps the add/remove button of the session's row. */
	private void toggle(ListView list, String name) {
		// The button toggles: it adds a session not in My Agenda and removes one that is.
		row(list, name).findViewById(R.id.agenda_list_item_add_to_agenda_button).performClick();
		host.settle();
	}

	/** Taps the My Agenda bar: the panel slides up with the user's sessions. */
	private ListView openMyAgenda(AgendaViewFragment agenda) {
		View panel = agenda.getView().findViewById(R.id.sliding_layout);
		View bar = agenda.getView().findViewById(R.id.panel_header);
		int[] at = new int[2];
		int[] own = new int[2];
		bar.getLocationOnScreen(at);
		panel.getLocationOnScreen(own);
		// Centre of the header bar in the panel's own coordinates, from the difference of their
		// screen positions. A down then an up there, 50 ms apart, reaches the sliding panel as a
		// tap.
		float x = at[0] - own[0] + bar.getWidth() / 2f;
		float y = at[1] - own[1] + bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.settle();
		// The My Agenda list lives in the activity's fragment manager, not the agenda's child
		// manager.
		MyAgendaListFragment myAgenda = (MyAgendaListFragment) agenda.getActivity().getSupportFragmentManager()
				.findFragmentById(R.id.my_agenda_fragment_container);
		return myAgenda.getAbsListView();
	}

	/** The items the signed-in user has as favourites on the server. */
	private static List<String> serverFavourites() {
		List<String> ids = new ArrayList<String>();
		for (JsonElement e : BackendServer.state().getAsJsonObject("Events").getAsJsonObject("100").getAsJsonArray("Favorites")) {
			JsonObject f = e.getAsJsonObject();
			// Counts only this user's favourites, skipping those marked IsDisabled.
			if (BackendServer.USER_ID.equals(f.get("UserId").getAsString())
					&& !(f.has("IsDisabled") && f.get("IsDisabled").getAsBoolean())) {
				ids.add(f.get("ItemId").getAsString());
			}
		}
		return ids;
	}

	/** The items the app's provider holds as the user's favourites. */
	private List<String> storedFavourites() {
		List<String> ids = new ArrayList<String>();
		Cursor c = host.app().getContentResolver().query(UserSyncTable.CONTENT_URI, UtilCursor.IUserSyncQuery.PROJECTION,
				null, null, null);
		while (c.moveToNext()) {
			// In this projection, column 1 holds the action's ordinal and column 3 the item id.
			if (c.getInt(1) == me.welretor.api.model.v2.UserAction.FAVORITE.ordinal()) {
				ids.add(c.getString(3));
			}
		}
		c.close();
		return ids;
	}

	private ListView firstDay(AgendaViewFragment agenda) {
		// Takes index 1 of the child fragments as the first day's page, relying on the order the
		// pager added them.
		return ((me.welretor.ui.agenda.AgendaDayListFragment) agenda.getChildFragmentManager().getFragments().get(1))
				.getAbsListView();
	}

	@Test
	public void addedSessionsShowInMyAgendaInTimeOrder() {
		AgendaViewFragment agenda = openAgenda();
		ListView day = firstDay(agenda);
		toggle(day, DESIGN_SYSTEMS);
		toggle(day, KEYNOTE);

		// 102 was already a favourite, then 103 and 101 follow in the order they were added.
		assertEquals("[102, 103, 101]", serverFavourites().toString());
		assertTrue(UserContextCache.getInstance().isFavorite("101"));
		assertTrue(storedFavourites().containsAll(serverFavourites()));
		assertEquals(R.drawable.added_to_agenda, shadowOf(((ImageButton) row(day, KEYNOTE)
				.findViewById(R.id.agenda_list_item_add_to_agenda_button)).getDrawable()).getCreatedFromResId());

		ListView myAgenda = openMyAgenda(agenda);
		// My Agenda sorts by start time, not by when sessions were added.
		assertEquals(KEYNOTE + ", " + PROTOTYPING + ", " + DESIGN_SYSTEMS, names(myAgenda));
	}

	@Test
	public void removingASessionDropsItFromMyAgenda() {
		AgendaViewFragment agenda = openAgenda();
		ListView myAgenda = openMyAgenda(agenda);
		assertEquals(PROTOTYPING, names(myAgenda));
		toggle(myAgenda, PROTOTYPING);

		// Removing from the panel empties the open list at once.
		assertEquals("", names(myAgenda));
		assertTrue(serverFavourites().isEmpty());
		assertFalse(UserContextCache.getInstance().isFavorite("102"));
		assertTrue(storedFavourites().isEmpty());
	}

	@Test
	public void syncWithCalendarWritesMyAgendaToTheDeviceCalendar() {
		DeviceCalendar calendar = Robolectric.buildContentProvider(DeviceCalendar.class).create(CalendarContract.AUTHORITY).get();
		AgendaViewFragment agenda = openAgenda();
		final ListView myAgenda = openMyAgenda(agenda);
		host.tap("Sync with calendar");
		// The toast names the calendar from DeviceCalendar's row, and the event carries its id 7
		// and UTC times.
		assertEquals("Synced with calendar Anna's calendar", ShadowToast.getTextOfLatestToast());
		assertEquals(1, calendar.events.size());
		ContentValues event = calendar.events.get(1L);
		assertEquals(PROTOTYPING, event.getAsString("title"));
		assertEquals("7", event.getAsString("calendar_id"));
		assertEquals("UTC", event.getAsString("eventTimezone"));

		// the next sync replaces the events of the last one
		final int synced = myAgenda.getAdapter().getCount();
		toggle(firstDay(agenda), DESIGN_SYSTEMS);
		// Waits until the panel shows the added session, so the second sync copies both.
		host.until(() -> myAgenda.getAdapter().getCount() > synced);
		host.tap("Sync with calendar");
		// The second sync deleted event 1 and inserted ids 2 and 3, prototyping first, then design
		// systems.
		assertEquals("[2, 3]", calendar.events.keySet().toString());
		assertEquals(DESIGN_SYSTEMS, calendar.events.get(3L).getAsString("title"));
	}

	@Test
	public void syncWithoutACalendarOnTheDeviceIsReported() {
		AgendaViewFragment agenda = openAgenda();
		openMyAgenda(agenda);
		host.tap("Sync with calendar");
		// No provider answers CalendarContract.AUTHORITY in this test, so the app reports that
		// there are no calendars.
		assertEquals("No calendars on this device to sync with.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSessionTheServerCannotAddStaysOutOfMyAgenda() {
		AgendaViewFragment agenda = openAgenda();
		ListView day = firstDay(agenda);
		BackendServer.stop();
		toggle(day, KEYNOTE);

		// With the server down the add fails: the cache still lacks 101, and the button keeps its
		// add icon.
		assertFalse(UserContextCache.getInstance().isFavorite("101"));
		View button = row(day, KEYNOTE).findViewById(R.id.agenda_list_item_add_to_agenda_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(R.drawable.add_to_agenda, shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId());
	}
}
