/*
 * Shows a tabbed pager of child fragments, built from the list of (fragment class, argument
 * Bundle) pairs that subclasses return from getTabsForPager. The inner PagerAdapter creates each
 * page fragment and also listens for page changes so it can record the selected position. It then
 * rebuilds the options menu for the new page. Menu creation and item clicks are passed on to the
 * child fragment at the selected position. That fragment is found through the tag
 * FragmentPagerAdapter gives it, which makeFragmentName reproduces.
 */
package me.welretor.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

/**
 * A Page Indicator Fragment
 */
public abstract class BaseTabsFragment extends BaseFragment {

	/**
	 * Set in onCreateView; null until then, which is why hideViewPager and switchToPage check it.
	 */
	private ViewPager mViewPager;
	private PagerAdapter mTabsAdapter;
	/**
	 * Tab list fetched in onCreate; the adapter gets its own list from a second getTabsForPager
	 * call.
	 */
	private List<Pair<Class<?>, Bundle>> mTabs;
	private PagerSlidingTabStrip mPageIndicator;
	/**
	 * Index of the current tab, used to look up which child fragment owns the options menu.
	 */
	private int mSelectedFragmentPosition;
	/**
	 * Bundle key each tab's arguments use for its tab title.
	 */
	public static final String INTENT_TITLE = "TITLE";
	/**
	 * Menu and inflater from the last onCreateOptionsMenu call, kept so onPageSelected can rebuild
	 * the menu outside the normal menu callback.
	 */
	private Menu mMenu;
	private MenuInflater mMenuInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework never calls onCreateOptionsMenu, so no child menu would be
		// shown.
		setHasOptionsMenu(true);
		mTabs = getTabsForPager();
		setSelectedFragmentPosition(0);

	}

	/**
	 * Removes the child fragments tagged for positions 0 and 1 and hides the pager; called from
	 * onDestroy.
	 */
	public void hideViewPager() {
		if (mViewPager != null) {
			mViewPager.setVisibility(View.GONE);
			mViewPager.removeAllViews();
			for (int i = 0; i < 2; i++) {
				Fragment fragment = getChildFragmentManager().findFragmentByTag(makeFragmentName(i));

				if (null != fragment) {
					// commitAllowingStateLoss avoids the IllegalStateException a plain commit
					// throws once the host's state has been saved, which is likely by the time
					// onDestroy runs.
					getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_singlepane_empty, container, false);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mViewPager.setVisibility(View.VISIBLE);
		// The child fragment manager makes each page a nested child of this fragment, which is
		// where the tag lookups below search.
		setmTabsAdapter(new PagerAdapter(getChildFragmentManager(), getActivity(), getTabsForPager()));
		mViewPager.setAdapter(getmTabsAdapter());
		mPageIndicator = (PagerSlidingTabStrip) view.findViewById(R.id.pager_indicator);
		mPageIndicator.setVisibility(View.VISIBLE);
		mPageIndicator.setViewPager(mViewPager);
		// The adapter is registered as the strip's page-change listener, not the pager's.
		mPageIndicator.setOnPageChangeListener(getmTabsAdapter());
		int primaryColor = UIUtils.getPrimaryColor(getActivity());
		mPageIndicator.setThemeColor(primaryColor);
		return view;
	}

	public abstract List<Pair<Class<?>, Bundle>> getTabsForPager();

	public class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
		private List<Pair<Class<?>, Bundle>> mTabs;
		private final Context mContext;

		public PagerAdapter(FragmentManager fm, FragmentActivity activity, List<Pair<Class<?>, Bundle>> pages) {
			super(fm);
			mContext = activity;
			mTabs = pages;

		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment with that position's tag
			// exists yet. Each page is built by class name, with its Bundle as arguments.
			Fragment mFragment = Fragment.instantiate(mContext, mTabs.get(position).first.getName(), mTabs.get(position).second);
			return mFragment;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// The position must be stored before the rebuild, because onCreateOptionsMenu looks up
			// the child by the stored position.
			setSelectedFragmentPosition(position);
			// rebuild the menu so it reflects the newly selected tab
			if(mMenu!=null && mMenuInflater!=null){
				onCreateOptionsMenu(mMenu, mMenuInflater);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Each tab's Bundle must be non-null, since the title is read from it under
			// INTENT_TITLE.
			return mTabs.get(position).second.getString(INTENT_TITLE);
		}
	}

	public PagerAdapter getmTabsAdapter() {
		return mTabsAdapter;
	}

	/**
	 * Does nothing before onCreateView has created the pager.
	 */
	public void switchToPage(int pageId) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(pageId);
		}
	}

	/**
	 * Matches FragmentPagerAdapter's default tag when item id equals position; index 1 gives
	 * "android:switcher:" plus the pager id plus ":1".
	 */
	public static String makeFragmentName(int index) {
		return "android:switcher:" + R.id.pager + ":" + index;
	}

	public void setmTabsAdapter(PagerAdapter mTabsAdapter) {
		this.mTabsAdapter = mTabsAdapter;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("DD", "Ondestroy called");
		hideViewPager();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;
		mMenuInflater = inflater;
		FragmentManager childFragmentManager = getChildFragmentManager();
		// The menu is cleared only if the selected child exists; otherwise existing items stay and
		// only the activity's and super's items are added.
		if (childFragmentManager != null && childFragmentManager.findFragmentByTag(makeFragmentName(getSelectedFragmentPosition())) != null) {
			mMenu.clear();
			Fragment pagerFragment = childFragmentManager.findFragmentByTag(makeFragmentName(getSelectedFragmentPosition()));
			if (pagerFragment instanceof SherlockFragment) {
				((SherlockFragment) pagerFragment).onCreateOptionsMenu(menu, inflater);
			}else if(pagerFragment instanceof SherlockListFragment){
				((SherlockListFragment)pagerFragment).onCreateOptionsMenu(menu, inflater);
			}
		}
		((BaseNavigationDrawerFragmentActivity) getActivity()).onCreateOptionsMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager childFragmentManager = getChildFragmentManager();
		// The child's return value is ignored; the result always comes from super, so the child
		// and this fragment may both handle the same item.
		if (childFragmentManager != null && childFragmentManager.findFragmentByTag(makeFragmentName(getSelectedFragmentPosition())) != null) {
			Fragment pagerFragment = childFragmentManager.findFragmentByTag(makeFragmentName(getSelectedFragmentPosition()));
			if (pagerFragment instanceof SherlockFragment) {
				((SherlockFragment) pagerFragment).onOptionsItemSelected(item);
			}else if(pagerFragment instanceof SherlockListFragment){
				((SherlockListFragment)pagerFragment).onOptionsItemSelected(item);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public int getSelectedFragmentPosition() {
		return mSelectedFragmentPosition;
	}

	public void setSelectedFragmentPosition(int mSelectedFragmentPosition) {
		this.mSelectedFragmentPosition = mSelectedFragmentPosition;
	}
}
