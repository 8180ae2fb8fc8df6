package me.welretor;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.BaseTabsFragment;

/**
 * A navigation-drawer activity whose content is a ViewPager of tabs.
 */
public abstract class BaseFragmentTabsPagerActivity extends BaseNavigationDrawerFragmentActivity {

	/** The tag a FragmentPagerAdapter gives the fragment of the page at {@code index}. */
	public static String makeFragmentName(int index) {
		// Delegates so the activity and its tabs fragment build the same tag and look up the same
		// pages.
		return BaseTabsFragment.makeFragmentName(index);
	}
}
