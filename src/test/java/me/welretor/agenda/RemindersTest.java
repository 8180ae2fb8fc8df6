/*
 * Robolectric tests check that each session in the user's agenda gets an alarm ten minutes before
 * it starts. They also check that firing the alarm posts a notification with a Check in action,
 * that the settings switch and a change of event clear the alarms, and that a boot-completed
 * broadcast sets them again. Alarms are read back from the shadow alarm service and keyed by their
 * saved intent's action, which the assertions treat as the session id. Expected times come from
 * at(), in UTC, to match the seed's sessions.
 */
package me.welretor.agenda;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import me.welretor.R;
import me.welretor.SignInEventPickerActivity;
import me.welretor.ui.PreferencesActivity;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.agenda.AgendaDayListFragment;
import me.welretor.ui.agenda.AgendaViewFragment;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemindersTest extends AgendaTestCase {

	/**
	 * Milliseconds in a minute; every expected reminder is the start minus 10 * MINUTE, which is
	 * 600000 ms.
	 */
	private static final long MINUTE = 60000L;

	private ShadowAlarmManager alarms() {
		// The service is looked up on each call, so every read shows the alarms as they stand at
		// that moment.
		return shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The reminders set, by session id: the time each goes off. */
	private Map<String, Long> reminders() {
		// A TreeMap sorts the ids, so toString gives a fixed order such as "{101=..., 102=...}"
		// that the tests compare as plain text; a second alarm with the same action would
		// overwrite the first.
		Map<String, Long> set = new TreeMap<String, Long>();
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
			set.put(shadowOf(a.operation).getSavedIntent().getAction(), a.triggerAtTime);
		}
		return set;
	}

	/** The event's day n days from today at this time (UTC, as the seed's sessions). */
	private static long at(int days, int hour, int minute) {
		// Starts from the current instant in UTC and replaces only the time of day, so at(1, 10,
		// 30) is tomorrow at 10:30:00.000 UTC.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		// Seconds and milliseconds are zeroed so the result equals the alarm time exactly, not
		// just to the minute.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Adding days after setting the hour lets Calendar roll over month and year ends.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	private void toggle(AgendaViewFragment agenda, int page, String name) {
		((android.support.v4.view.ViewPager) agenda.getView().findViewById(R.id.pager)).setCurrentItem(page);
		host.settle();
		// The day list for a pager page is taken from the child fragments at index page + 1, after
		// the pager has settled on that page.
		ListView day = ((AgendaDayListFragment) agenda.getChildFragmentManager().getFragments().get(page + 1)).getAbsListView();
		// The button flips the session's membership, so calling toggle twice on one session adds
		// it and then removes it again.
		row(day, name).findViewById(R.id.agenda_list_item_add_to_agenda_button).performClick();
		host.settle();
	}

	@Test
	public void aSessionInMyAgendaIsRemindedTenMinutesBeforeItStarts() {
		AgendaViewFragment agenda = openAgenda();
		// the server's favourite, from the sign-in
		assertEquals("{102=" + (at(1, 10, 30) - 10 * MINUTE) + "}", reminders().toString());
		toggle(agenda, 0, DESIGN_SYSTEMS);
		// The added session starting tomorrow at 13:00 gets its reminder at 12:50.
		assertEquals(at(1, 13, 0) - 10 * MINUTE, (long) reminders().get("103"));

		ScheduledAlarm alarm = null;
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
			// Keeps the last alarm whose action is "103".
			alarm = "103".equals(shadowOf(a.operation).getSavedIntent().getAction()) ? a : alarm;
		}
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		alarms().fireAlarm(alarm);
		host.settle();
		// The notification's id is the session id, 103.
		Notification n = shadowOf((NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(103);
		assertEquals(DESIGN_SYSTEMS, n.extras.getString(Notification.EXTRA_TITLE));
		// The \W lets any single non-word character stand between the time and PM.
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("Starts at 1:00\\WPM"));
		assertEquals("Check in", n.actions[0].title.toString());
		try {
			// send() can throw a checked exception; it is rethrown so the test fails with its
			// cause.
			n.actions[0].actionIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		host.settle();
		// The check-in action opened the update screen; closing it returns to the agenda.
		host.top(UpdateFragmentActivity.class).finish();
		host.settle();

		toggle(agenda, 0, DESIGN_SYSTEMS);
		// Removing the session from the agenda cancels its alarm, leaving only the favourite from
		// sign-in.
		assertEquals("[102]", reminders().keySet().toString());
	}

	@Test
	public void remindersTurnedOffInTheSettingsAreNotSet() {
		Activity main = startSignedIn();
		openFromDrawer(main, "Settings");
		host.top(PreferencesActivity.class);
		host.tap("Agenda reminders");
		// Turning the setting off also drops the reminder already set for the sign-in favourite.
		assertTrue(reminders().isEmpty());
		host.top().finish();
		host.settle();

		openFromDrawer(main, "Agenda");
		toggle((AgendaViewFragment) screen(AgendaViewFragment.class), 0, DESIGN_SYSTEMS);
		assertTrue(reminders().isEmpty());
	}

	@Test
	public void theRemindersComeBackAfterARestartOfTheDevice() {
		long now = System.currentTimeMillis();
		// Session 104 is moved to start a day ago and last an hour, so it has already ended.
		BackendServer.reschedule("104", now - 86400000L, now - 86400000L + 3600000L);
		AgendaViewFragment agenda = openAgenda();
		toggle(agenda, 0, PANEL);
		toggle(agenda, 1, KEYNOTE);
		// Only 101 and 102 have alarms, because the session moved into the past gets none.
		assertEquals("[101, 102]", reminders().keySet().toString());

		// the device restarts: its alarms are gone until the app sets them again
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
			((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
		}
		// The app must set the reminders again from the stored agenda when this broadcast arrives.
		host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle();
		// the past session has none
		assertEquals("{101=" + (at(1, 9, 0) - 10 * MINUTE) + ", 102=" + (at(1, 10, 30) - 10 * MINUTE) + "}", reminders().toString());
	}

	@Test
	public void choosingAnotherEventDropsTheReminders() {
		Activity main = startSignedIn();
		assertEquals("[102]", reminders().keySet().toString());
		openFromDrawer(main, "Settings");
		host.tap("Choose Event");
		host.top(SignInEventPickerActivity.class);
		host.tap("DesignWest Winter Meetup");
		// Picking another event drops the old event's reminders.
		assertTrue(reminders().isEmpty());
	}
}
