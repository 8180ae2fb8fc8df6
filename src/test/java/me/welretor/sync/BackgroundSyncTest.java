/*
 * Starts DDService syncs the way screens do, through a list's or the feed's refresh menu item, or
 * through a sync intent built by hand, and checks what the screen shows, what the device state
 * keeps and which status codes reach the result receiver. BackendServer.stop, start and reset
 * stand for an unreachable server and for one that has forgotten the session. Each test runs the
 * app until the sync's answer has been handled before asserting.
 */
package me.welretor.sync;

import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import me.welretor.Host;
import me.welretor.R;
import me.welretor.SignInChooseAccountActivity;
import me.welretor.StateManager;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.cache.service.DDService;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.BaseTabsFragment;
import me.welretor.ui.itemlists.AbstractListView;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** DDService: a screen starts it with a ServerApi method; it stores the answer and reports to the screen. */
public class BackgroundSyncTest extends SyncTestCase {

	/** The Followers list of Friends, synced by its refresh menu. */
	private AbstractListView followers() {
		// Tab 0 of the Friends pane, cast to the list whose refresh menu item starts the sync.
		return (AbstractListView) pane().getChildFragmentManager().findFragmentByTag(BaseTabsFragment.makeFragmentName(0));
	}

	@Test
	public void aRefreshStoresWhatTheServerHasAndTheListShowsIt() throws Exception {
		startSignedIn();
		openFromDrawer("Friends");
		assertTrue(Host.describe(host.top()), Host.find(followers().getView(), "Ben Builder") != null);
		assertNull(Host.find(followers().getView(), "Eva Exhibitor"));

		// Another device makes the exhibitor follow the signed-in user; the app knows nothing of
		// it until a refresh.
		onAnotherDevice(BackendServer.EXHIBITOR_ID, "POST", "users/" + BackendServer.USER_ID + "/followers", null);
		followers().onOptionsItemSelected(menuItem(R.id.menu_refresh));
		host.settle();

		assertTrue(Host.describe(host.top()), Host.find(followers().getView(), "Eva Exhibitor") != null);
		assertTrue(Host.find(followers().getView(), "Ben Builder") != null);
	}

	@Test
	public void withTheServerUnreachableARefreshShowsTheNoNetworkFrameUntilOneGetsThrough() {
		startSignedIn();
		String noNetwork = host.top().getString(R.string.waiting_for_network);
		// Before anything fails, the no-network frame is hidden.
		assertFalse(shows(noNetwork));
		assertFalse(shows(host.top().getString(R.string.loading))); // the feed's sync reported its page end

		// With the server stopped, the refresh fails and the feed shows the no-network frame.
		BackendServer.stop();
		((ActivityFeedFragment) pane()).onOptionsItemSelected(menuItem(R.id.menu_refresh));
		host.settle();
		assertTrue(Host.describe(host.top()), shows(noNetwork));

		// Once the server is back, the next refresh succeeds and hides the frame.
		BackendServer.start();
		((ActivityFeedFragment) pane()).onOptionsItemSelected(menuItem(R.id.menu_refresh));
		host.settle();
		assertFalse(Host.describe(host.top()), shows(noNetwork));
	}

	@Test
	public void aSyncForASessionTheServerNoLongerKnowsSignsOutToTheStart() {
		startAsGuest();
		BackendServer.reset(); // the server drops its guest accounts, this one's session with them

		openFromDrawer("Friends");

		// The sign-out follows the sync's answer, so the test polls until the account chooser is
		// on top.
		host.until(() -> host.top() instanceof SignInChooseAccountActivity);
		// the screen's other syncs may report their own errors after it: the order of their answers is not fixed
		assertTrue(ShadowToast.showedToast(host.top().getString(R.string.session_expired_please_login_again_)));
		// The signed-in user is cleared along with the sign-out.
		assertNull(StateManager.getGlobalUser(host.app()));
	}

	@Test
	public void aSyncStartedWithoutAMethodNameReportsAnErrorInsteadOfCrashing() {
		launch();
		final List<Integer> reported = new ArrayList<Integer>();
		CResultReceiver receiver = new CResultReceiver(new Handler());
		receiver.setReceiver((resultCode, resultData) -> reported.add(resultCode));
		Intent intent = new Intent(Intent.ACTION_SYNC, null, host.app(), DDService.class);
		// An empty argument list: the intent carries no method name for the service to call.
		intent.putExtra(DDService.METHOD_PARAM, new ArrayList<Object>());
		intent.putExtra(DDService.STATUS_RECEIVER, receiver);

		host.app().startService(intent);
		// The service runs off the main thread, so the test polls until FINISHED is reported.
		host.until(() -> reported.contains(DDService.STATUS_FINISHED));

		// Even without a method the service reports RUNNING, then ERROR, then FINISHED, in that
		// order.
		assertEquals(Arrays.asList(DDService.STATUS_RUNNING, DDService.STATUS_ERROR, DDService.STATUS_FINISHED), reported);
	}
}
