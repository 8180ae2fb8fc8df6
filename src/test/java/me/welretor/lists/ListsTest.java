/*
 * Opens lists from the drawer and checks what they show on screen. The tests cover a sectioned
 * sponsor list with quick search, a subject screen that leads to its lists and items, and a
 * documents list whose links go to outside apps or are mailed. The last test removes a file at the
 * stub server and relaunches the app, then expects the list to drop that file.
 */
package me.welretor.lists;

import android.content.Intent;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import me.welretor.Host;
import me.welretor.R;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.itemlists.FileLinksListFragment;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ItemsWithDescriptionFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Lists: a list opened by its type, in sections with quick search; subjects leading to their lists; file links. */
public class ListsTest extends ListsTestCase {

	@Test
	public void regularListShowsSectionsSearchesAndOpensItsItems() {
		startSignedIn();
		openFromDrawer("Sponsors");
		assertTrue(pane() instanceof BaseItemsListFragment);
		// in the list's display order, a section per initial; a timed item shows its time instead of its summary
		String screen = Host.texts(host.top());
		// Sections follow the list's display order, not the alphabet, so N comes before B and S.
		assertTrue(screen, screen.contains(" | N | Nimbus Cloud | Gold sponsor | B | Bright Paints | Silver sponsor | S | Sponsor Breakfast | "));
		// The timed item shows its time and hides its summary.
		assertTrue(screen, screen.contains("7:30") && !screen.contains("Meet the sponsors"));

		MenuItem searchItem = search((BaseItemsListFragment) pane(), "nim");
		screen = Host.texts(host.top());
		// Search keeps only names that contain the text, and closing the search brings the full
		// list back.
		assertTrue(screen, screen.contains("Nimbus Cloud") && !screen.contains("Bright Paints") && !screen.contains("Sponsor Breakfast"));
		closeSearch(searchItem);
		assertTrue(Host.texts(host.top()).contains("Bright Paints"));

		host.tap("Bright Paints");
		host.top(ItemDetailsFragmentActivity.class);
		assertTrue(webPage().contains("Colour for every wall."));
	}

	@Test
	public void subjectLeadsToItsListsAndTheirItems() {
		startSignedIn();
		openFromDrawer("Topics");
		String screen = Host.texts(host.top());
		// The topics screen lists only subject lists, so the sponsor list must not appear.
		assertTrue(screen, screen.contains("Design topics") && screen.contains("Engineering topics") && !screen.contains("Sponsors"));

		host.tap("Design topics");
		host.top(ItemsWithDescriptionFragmentActivity.class);
		screen = Host.texts(host.top());
		assertTrue(screen, screen.contains("Colour theory") && screen.contains("Typography") && !screen.contains("Front-end performance"));

		host.tap("Typography");
		host.top(ItemDetailsFragmentActivity.class);
		assertTrue(webPage().contains("Everything about readable text."));
	}

	@Test
	public void fileLinksOpenOrMailTheFiles() {
		startSignedIn();
		openFromDrawer("Documents");
		host.tap("Event guide");
		// No browser is installed yet, so the tap only shows a toast and no intent leaves the app.
		assertEquals(host.top().getString(R.string.action_cannot_be_handled), ShadowToast.getTextOfLatestToast());
		assertTrue(host.outsideIntents().isEmpty());

		installApp("browser", Intent.ACTION_VIEW, "http");
		host.tap("Event guide");
		assertEquals(BackendServer.BASE_URL + "/files/event-guide.html", lastOutsideIntent().getDataString());

		FileLinksListFragment files = (FileLinksListFragment) pane();
		ListView list = (ListView) files.getAbsListView();
		// Checking row 1's box selects that link, and the screen then shows "1 link selected".
		list.getChildAt(1).findViewById(R.id.file_multi_mode_checkBox).performClick();
		host.settle();
		assertTrue(Host.texts(host.top()), Host.texts(host.top()).contains("1 link selected"));
		// The e-mail action is called directly with a built menu item. The mail intent is wrapped
		// in EXTRA_INTENT, as a chooser does.
		files.onActionItemClicked(null, menuItem(host.top(), R.id.menu_file_email));
		host.settle();
		Intent mail = lastOutsideIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("Links from DesignWest Summit", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body numbers each selected link and ends it with two newlines.
		assertEquals("1. " + BackendServer.BASE_URL + "/files/floor-plan.html\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void fileRemovedByTheOrganisersLeavesTheListAtTheNextStart() {
		startSignedIn();
		BackendServer.removeFile(BackendServer.CURRENT_EVENT_ID, "92");
		// The removal shows only after a fresh launch, so the test waits for the feed screen
		// before it opens Documents.
		launch();
		host.until(() -> host.top() instanceof ActivityFeedFragmentActivity);
		openFromDrawer("Documents");
		String screen = Host.texts(host.top());
		assertTrue(screen, screen.contains("Event guide") && !screen.contains("Floor plan"));
	}
}
