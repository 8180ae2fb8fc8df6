/*
 * Checks the agenda pager against the sessions BackendServer holds. It covers one page per event
 * day, each listing its sessions in order with times and track colours, as well as the page the
 * agenda opens on and the track filter. Days and times are computed in UTC relative to the current
 * clock, as day names pages, so the sessions land on the pages day(1) and day(2) whenever the test
 * runs. A test that changes TimeZone's default restores it in finally, since the default is shared
 * by the rest of the run.
 */
package me.welretor.agenda;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.welretor.R;
import me.welretor.ui.agenda.AgendaViewFragment;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AgendaTest extends AgendaTestCase {

	/**
	 * One day in milliseconds. n * DAY is computed as a long, so a negative n gives past days.
	 */
	private static final long DAY = 86400000L;

	/** The event's (UTC) day, n days from now, as the agenda names its pages. */
	private static String day(int n) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// For example, day(1) is tomorrow's UTC date, the name the pager gives that page.
		return f.format(new Date(System.currentTimeMillis() + n * DAY));
	}

	private static int colour(View sideBar, int i) {
		// Each child of the side indicator is one coloured strip whose background is a
		// ColorDrawable.
		return ((ColorDrawable) ((ViewGroup) sideBar).getChildAt(i).getBackground()).getColor();
	}

	/** Swipes the agenda to this day's page. */
	private void swipeTo(AgendaViewFragment agenda, int page) {
		((ViewPager) agenda.getView().findViewById(R.id.pager)).setCurrentItem(page);
		// Settling lets the pager create the page's fragment, which day() then looks up.
		host.settle();
	}

	@Test
	public void theAgendaHasAPagePerEventDayListingItsSessions() {
		TimeZone device = TimeZone.getDefault();
		// a device far from the event: the days and times stay the event's (UTC)
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
		try {
			AgendaViewFragment agenda = openAgenda();
			ViewPager pager = (ViewPager) agenda.getView().findViewById(R.id.pager);
			assertEquals(2, pager.getAdapter().getCount());
			// With no session today, it opens on page 0.
			assertEquals(0, pager.getCurrentItem());
			SimpleDateFormat title = new SimpleDateFormat("EEE, MMM dd", Locale.US);
			title.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The first page is titled by tomorrow's UTC date, not the device's Auckland date.
			assertEquals(title.format(new Date(System.currentTimeMillis() + DAY)), pager.getAdapter().getPageTitle(0));

			ListView first = day(agenda, day(1)).getAbsListView();
			assertEquals(KEYNOTE + ", " + PROTOTYPING + ", " + DESIGN_SYSTEMS, names(first));
			View keynote = row(first, KEYNOTE);
			String time = ((TextView) keynote.findViewById(R.id.generic_list_item_description)).getText().toString();
			// The keynote runs 9 to 10 AM in event time; the regex allows any separator between
			// the hours.
			assertTrue(time, time.matches(".*\\b9\\W+10\\WAM"));
			View bar = keynote.findViewById(R.id.agenda_list_item_side_indicator);
			// One strip: the keynote has a single track, shown in that colour.
			assertEquals(1, ((ViewGroup) bar).getChildCount());
			assertEquals(Color.parseColor("#E91E63"), colour(bar, 0));
			assertEquals(View.VISIBLE, keynote.findViewById(R.id.agenda_list_item_add_to_agenda_button).getVisibility());

			swipeTo(agenda, 1);
			ListView second = day(agenda, day(2)).getAbsListView();
			assertEquals(PANEL + ", " + WORKSHOP + ", " + PARTY, names(second));
			View workshop = row(second, WORKSHOP).findViewById(R.id.agenda_list_item_side_indicator);
			// The workshop shows two strips.
			assertEquals(2, ((ViewGroup) workshop).getChildCount());
			String party = ((TextView) row(second, PARTY).findViewById(R.id.generic_list_item_description)).getText().toString();
			assertTrue(party, party.matches(".*\\b6\\W+9\\WPM"));
		} finally {
			TimeZone.setDefault(device);
		}
	}

	@Test
	public void theAgendaOpensOnToday() {
		long now = System.currentTimeMillis();
		// Moves session 102 to yesterday and 103 to the current moment. Yesterday, today, tomorrow
		// and the day after give 4 pages, and today is index 1.
		BackendServer.reschedule("102", now - DAY, now - DAY + 3600000L);
		BackendServer.reschedule("103", now - 1000, now + 3600000L);
		AgendaViewFragment agenda = openAgenda();
		ViewPager pager = (ViewPager) agenda.getView().findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Only the rescheduled session 103 is on today's page.
		assertEquals(DESIGN_SYSTEMS, names(day(agenda, day(0)).getAbsListView()));
	}

	@Test
	public void trackFiltersNarrowTheAgendaUntilCleared() {
		AgendaViewFragment agenda = openAgenda();
		assertTrue(me.welretor.Host.texts(host.top()).contains("Filter"));
		menu(agenda, R.id.menu_filter);
		Dialog filters = dialog();
		// Choosing the Engineering track and applying it leaves one session per day and sets the
		// action bar subtitle.
		tapIn(filters.getWindow().getDecorView(), "Engineering");
		tapIn(filters.getWindow().getDecorView(), "Apply");
		assertEquals("Filtering on", agenda.getSherlockActivity().getSupportActionBar().getSubtitle());
		assertEquals(DESIGN_SYSTEMS, names(day(agenda, day(1)).getAbsListView()));
		swipeTo(agenda, 1);
		assertEquals(WORKSHOP, names(day(agenda, day(2)).getAbsListView()));

		menu(agenda, R.id.menu_filter);
		filters = dialog();
		// Clear removes the subtitle and restores the full first day.
		tapIn(filters.getWindow().getDecorView(), "Clear");
		tapIn(filters.getWindow().getDecorView(), "Apply");
		assertNull(agenda.getSherlockActivity().getSupportActionBar().getSubtitle());
		assertEquals(KEYNOTE + ", " + PROTOTYPING + ", " + DESIGN_SYSTEMS, names(day(agenda, day(1)).getAbsListView()));
	}
}
