/*
 * Walks through the exhibitor screen's tab pager. It checks the first tab's grid of cards, the
 * filter-group tabs that list filters with exhibitor counts, and the grid opened from one filter.
 * Bookmarks and quick search are checked across all of them. Each tab's page is found through the
 * child fragment manager by its pager tag. The local cards helper turns a grid into
 * comma-separated titles, with a star on each bookmarked card.
 */
package me.welretor.lists;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;

import me.welretor.Host;
import me.welretor.R;
import me.welretor.ui.exhibitor.ExhibitorGridFragmentActivity;
import me.welretor.ui.exhibitor.ExhibitorTabPagerFragment;
import me.welretor.ui.itemlists.BaseItemsListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Exhibitors: the grid with the user's bookmarks, a tab per filter group, the filtered grid, search on each tab. */
public class ExhibitorsTest extends ListsTestCase {

	@Test
	public void gridMarksBookmarksAndFilterGroupTabsOpenFilteredGrids() {
		startSignedIn();
		openFromDrawer("Exhibitors");
		ExhibitorTabPagerFragment tabs = (ExhibitorTabPagerFragment) pane();
		assertTrue(Host.texts(host.top()).startsWith(" | Name | Category | Hall | "));
		// Before any bookmark is added, the grid lists all three exhibitors and none has a star.
		assertEquals("Acme Robotics, Blueprint Software, Fibre Works, ", cards(page(tabs, 0)));

		host.tap("Acme Robotics");
		host.tap(host.top().getString(R.string.add_to_my_favorite));
		host.top().onBackPressed();
		host.settle();
		// Opening from the drawer again rebuilds the grid, so the new bookmark shows as a star.
		openFromDrawer("Exhibitors");
		tabs = (ExhibitorTabPagerFragment) pane();
		assertEquals("Acme Robotics*, Blueprint Software, Fibre Works, ", cards(page(tabs, 0)));

		host.tap("Category");
		assertEquals(" | Robotics | 1 exhibitor | Software | 1 exhibitor | Materials | 1 exhibitor", texts(page(tabs, 1)));
		host.tap("Hall");
		assertEquals(" | Hall A | 2 exhibitors | Hall B | 1 exhibitor", texts(page(tabs, 2)));

		host.tap("Hall A");
		host.top(ExhibitorGridFragmentActivity.class);
		assertEquals("Hall A", actionBarTitle());
		assertEquals("Acme Robotics*, Fibre Works, ", cards(host.top().getWindow().getDecorView()));
	}

	@Test
	public void searchFiltersEachTabAndTheFilteredGrid() {
		startSignedIn();
		openFromDrawer("Exhibitors");
		ExhibitorTabPagerFragment tabs = (ExhibitorTabPagerFragment) pane();
		MenuItem searchItem = search(tabs, "ware");
		assertEquals("Blueprint Software, ", cards(page(tabs, 0)));
		// the search follows the user to the other tabs: the filter groups search their filters' names
		host.tap("Category");
		assertEquals(" | Software | 1 exhibitor", texts(page(tabs, 1)));
		host.tap("Hall");
		// No filter on the Hall tab has "ware" in its name, so the page shows no text at all.
		assertEquals("", texts(page(tabs, 2)));
		closeSearch(searchItem);
		assertEquals(" | Hall A | 2 exhibitors | Hall B | 1 exhibitor", texts(page(tabs, 2)));

		host.tap("Hall A");
		// The filtered grid has its own quick search, which narrows only that hall's exhibitors.
		search((BaseItemsListFragment) pane(), "fib");
		assertEquals("Fibre Works, ", cards(host.top().getWindow().getDecorView()));
	}

	private View page(ExhibitorTabPagerFragment tabs, int position) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
		// finds the page without going through the adapter.
		Fragment f = tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.exhibitor_view_pager + ":" + position);
		return f.getView();
	}

	/** The exhibitor cards under a view: their titles, "*" for a bookmarked one. */
	private static String cards(View v) {
		// A view with no bookmark icon anywhere below it holds no card and yields an empty string.
		View icon = v.findViewById(R.id.exhibitor_card_bookmarked_icon);
		if (icon == null || v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// A direct child of an AdapterView is one card. It yields its title, then "*" if its
		// bookmark icon is visible, then ", ". A bookmarked card titled X gives "X*, ".
		if (v.getParent() instanceof AdapterView) {
			return ((TextView) v.findViewById(R.id.exhibitor_card_title)).getText() + (icon.getVisibility() == View.VISIBLE ? "*" : "") + ", ";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(cards(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
