/*
 * Feeds links to the app through openLink and checks which screen ends up on top. Links are built
 * from LINK followed by a route and an id. A route the app does not know opens an error screen. A
 * link with no route, or no data at all, leaves the current screen on top and shows the generic
 * error toast. A link for the other event goes through the event picker, and picking that event
 * switches the event config.
 */
package me.welretor.start;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import me.welretor.EventConfigManager;
import me.welretor.Host;
import me.welretor.R;
import me.welretor.SignInEventPickerActivity;
import me.welretor.SigninEnterEmailActivity;
import me.welretor.ui.AgendaListFragmentActivity;
import me.welretor.ui.StartSurveyFragmentActivity;
import me.welretor.ui.TTUrlFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.MicroAppErrorFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Links dd-designwest://<event id>/<route> opened from outside the app. */
public class DeepLinkTest extends StartTestCase {

	/**
	 * LINK ends in a slash so each test can append route/id, such as item/101.
	 */
	private static final String LINK = "dd-designwest://" + BackendServer.CURRENT_EVENT_ID + "/";

	@Test
	public void aLinkOpensTheItem() {
		startSignedIn();
		openLink(LINK + "item/101");
		assertTrue(Host.texts(host.top(ItemDetailsFragmentActivity.class)).contains("Opening Keynote: Designing for Everyone"));
	}

	@Test
	public void linksOpenTheScreensOfTheirRoutes() {
		startSignedIn();
		openLink(LINK + "profile/702");
		assertTrue(Host.texts(host.top(ProfileDisplayFragmentActivity.class)).contains("Ben Builder"));
		openLink(LINK + "survey/71");
		host.top(StartSurveyFragmentActivity.class);
		openLink(LINK + "agenda/11");
		assertTrue(Host.texts(host.top(AgendaListFragmentActivity.class)).contains("Scaling Design Systems"));
		openLink(LINK + "checkin/5001");
		host.top(CheckinCommentsFragmentActivity.class);
		// The error screen is kept so it can be compared with what the link without a route
		// returns next.
		Activity error = openLink(LINK + "nosuchroute/1");
		host.top(MicroAppErrorFragmentActivity.class);
		// a link without a route
		ShadowToast.reset();
		// assertSame shows that no new screen was pushed for the bare link.
		assertSame(error, openLink(LINK));
		assertEquals(error.getString(R.string.generic_error_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLinkForTheOtherEventOpensTheEventPicker() {
		Activity main = startSignedIn();
		String link = "dd-designwest://" + BackendServer.PAST_EVENT_ID + "/item/901";
		openLink(link);
		// Backing out of the picker must leave the main screen on top without switching the event.
		host.top(SignInEventPickerActivity.class).onBackPressed();
		host.settle();
		assertSame(main, host.top());

		openLink(link);
		host.tap("DesignWest Winter Meetup");
		host.top(TTUrlFragmentActivity.class);
		// Picking the past event in the picker makes it the event config's current event.
		assertEquals(BackendServer.PAST_EVENT_ID, EventConfigManager.getInstance(host.app()).getEventConfig().getId());
	}

	@Test
	public void aLinkWithoutDataOrEventIsNotOpened() {
		// not signed in: the onboarding flow
		Activity signIn = openLink(LINK + "item/101");
		// Nobody is signed in yet, so even a valid link lands on the sign-in screen.
		host.top(SigninEnterEmailActivity.class);
		ShadowToast.reset();
		// A null link leaves the sign-in screen in place and raises the generic error toast.
		assertSame(signIn, openLink(null));
		assertEquals(signIn.getString(R.string.generic_error_message), ShadowToast.getTextOfLatestToast());
	}
}
