/*
 * Checks the settings microapp, opened from the main screen, through the effects each setting has
 * elsewhere. Turning agenda reminders off and on is checked in Robolectric's alarm manager shadow
 * and in StateManager. The followers setting is checked on a later update's server record.
 * Choosing another event is checked in EventConfigManager and on the start screen. Support e-mail
 * is checked through the intents sent outside the app. Logout is checked through the server's
 * Logouts list and StateManager.
 */
package me.welretor.notify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import me.welretor.EventConfigManager;
import me.welretor.Host;
import me.welretor.SignInEventPickerActivity;
import me.welretor.SigninEnterEmailActivity;
import me.welretor.StateManager;
import me.welretor.ui.TTUrlFragmentActivity;
import me.welretor.ui.UpdateFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings microapp: reminders, sending updates to followers, changing the event, support e-mail, logout. */
public class SettingsTest extends NotifyTestCase {

	@Test
	public void agendaRemindersOffDropTheAlarmsAndOnSetThemAgain() {
		startSignedIn();
		Activity settings = openMicroapp("Settings");
		// Reminders start on.
		assertTrue(checkBox(settings, "Agenda reminders").isChecked());

		host.tap("Agenda reminders");
		assertFalse(checkBox(settings, "Agenda reminders").isChecked());
		// Off cancels every scheduled alarm and stores the setting as off.
		assertEquals(0, alarms().size());
		assertFalse(StateManager.isAgendaNotificationEnabled(host.app()));

		host.tap("Agenda reminders");
		// the session on the user's agenda ("Prototyping with Paper and Code", tomorrow) is reminded again
		assertEquals(1, alarms().size());
	}

	@Test
	public void updatesGoToFollowersOnlyWhileTheSettingIsOn() {
		startSignedIn();
		Activity settings = openMicroapp("Settings");
		assertTrue(checkBox(settings, "Send my updates to followers").isChecked());
		host.tap("Send my updates to followers");
		// Closes settings so the next microapp opens from the main screen.
		settings.finish();
		host.settle();

		UpdateFragmentActivity update = (UpdateFragmentActivity) openMicroapp("Check in");
		JsonObject posted = postUpdate(update, "Quiet update");
		// With the setting off, the server records the update with $Notify false.
		assertFalse(posted.get("$Notify").getAsBoolean());
	}

	@Test
	public void changingTheEventStartsTheAppAgainAtTheOtherEvent() {
		startSignedIn();
		openMicroapp("Settings");
		host.tap("Choose Event");
		host.top(SignInEventPickerActivity.class);
		host.tap("DesignWest Winter Meetup");

		// The chosen event becomes the current event config.
		assertEquals(BackendServer.PAST_EVENT_ID, EventConfigManager.getInstance(host.app()).getEventConfig().getId());
		// the other event's start screen: its agenda
		Activity main = host.top(TTUrlFragmentActivity.class);
		assertTrue(Host.describe(main), Host.texts(main).contains("Winter Welcome"));
	}

	@Test
	public void supportMailAndLogout() {
		startSignedIn();
		openMicroapp("Settings");
		host.tap("E-mail support");
		// The mail is the last intent the app sent outside itself.
		Intent mail = host.outsideIntents().get(host.outsideIntents().size() - 1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		host.tap("Log out");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Logout happens only after the confirmation dialog's positive button.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();

		// The server has one logout record, the stored user is gone, and the app is back at e-mail
		// sign-in.
		assertEquals(1, BackendServer.state().getAsJsonArray("Logouts").size());
		assertNull(StateManager.getGlobalUser(host.app()));
		host.top(SigninEnterEmailActivity.class);
	}

	private List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms() {
		AlarmManager am = (AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE);
		// Lists the alarms still scheduled, which reminders off is expected to clear.
		return shadowOf(am).getScheduledAlarms();
	}
}
