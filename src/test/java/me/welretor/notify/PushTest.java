/*
 * Feeds GCM messages to the app through the GoogleCloudMessaging stub's deliver. It checks the
 * system notification the app posts, using Robolectric's notification manager shadow. It then
 * sends the notification's PendingIntents and checks which screen opens. In the payload JSON,
 * aps.alert gives the text and Title the heading, while Route or CheckInId chooses the target. A
 * message with neither opens the feed.
 */
package me.welretor.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import me.welretor.Host;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: a message reaches the app's GCM receiver, which shows it as a notification that opens its target. */
public class PushTest extends NotifyTestCase {

	@Test
	public void aPushShowsTheMessageAndOpensItsRoute() throws Exception {
		startSignedIn();
		// Title becomes the content title, and alert the content text. The big text is the alert,
		// then a newline, then Details.
		push("{\"aps\":{\"alert\":\"The keynote moved to the Main Hall\"},\"Title\":\"Room change\","
				+ "\"Details\":\"Doors open at 8:45.\",\"Route\":\"dd://item/101\"}");

		Notification n = theNotification();
		assertEquals("Room change", shadowOf(n).getContentTitle());
		assertEquals("The keynote moved to the Main Hall", shadowOf(n).getContentText());
		assertEquals("The keynote moved to the Main Hall\nDoors open at 8:45.", shadowOf(n).getBigText());
		// Sending the content intent is the user tapping the notification; settle lets the screen
		// open.
		n.contentIntent.send();
		host.settle();
		ItemDetailsFragmentActivity item = host.top(ItemDetailsFragmentActivity.class);
		assertTrue(Host.describe(item), Host.texts(item).contains("Opening Keynote: Designing for Everyone"));
	}

	@Test
	public void aPushAboutACheckinOpensItAndOffersAComment() throws Exception {
		startSignedIn();
		push("{\"aps\":{\"alert\":\"Ben Builder commented on your check-in\"},\"CheckInId\":5001}");

		Notification n = theNotification();
		// A check-in push adds a single action, Comment, as actions[0].
		assertEquals("Comment", n.actions[0].title.toString());
		n.contentIntent.send();
		host.settle();
		CheckinCommentsFragmentActivity checkin = host.top(CheckinCommentsFragmentActivity.class);
		assertTrue(Host.describe(checkin), Host.texts(checkin).contains("Front row for the keynote!"));

		// the Comment action opens the check-in too, and the notification goes
		n.actions[0].actionIntent.send();
		host.settle();
		checkin = host.top(CheckinCommentsFragmentActivity.class);
		assertTrue(Host.describe(checkin), Host.texts(checkin).contains("Front row for the keynote!"));
		// The action also removes the notification, so none are left.
		assertEquals(0, notifications().size());
	}

	@Test
	public void aPushWithNeitherRouteNorCheckinOpensTheAppAndOtherGcmMessagesShowNothing() throws Exception {
		startSignedIn();
		Bundle deleted = new Bundle();
		// A deleted-messages message carries no "message" payload, and the app posts nothing for
		// it.
		deleted.putString("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED);
		GoogleCloudMessaging.deliver(host.app(), deleted);
		host.settle();
		assertEquals(0, notifications().size());

		push("{\"aps\":{\"alert\":\"Lunch is served in the foyer\"}}");
		Notification n = theNotification();
		// With no Title in the payload, the notification falls back to "DesignWest".
		assertEquals("DesignWest", shadowOf(n).getContentTitle());
		n.contentIntent.send();
		host.settle();
		// With neither a Route nor a CheckInId, the tap opens the app at its feed.
		host.top(ActivityFeedFragmentActivity.class);
	}

	/** The push service delivers a message with this payload (GcmIntentService reads it from "message"). */
	private void push(String payload) {
		Bundle data = new Bundle();
		data.putString("message", payload);
		// Settles after delivery so the receiver's work has posted its notification before the
		// test looks.
		GoogleCloudMessaging.deliver(host.app(), data);
		host.settle();
	}

	private List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager shadow = shadowOf(nm);
		return shadow.getAllNotifications();
	}

	private Notification theNotification() {
		List<Notification> all = notifications();
		// Fails unless exactly one notification is showing.
		assertEquals(1, all.size());
		return all.get(0);
	}
}
