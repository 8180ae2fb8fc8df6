/*
 * Builds a tabbed pager of exhibitors for one list: the first tab is an ExhibitorGridFragment, and
 * each further tab lists the filters of one filter group. onActivityCreated starts a loader for
 * the list's filter groups. When it finishes, a Handler posts the work of turning the rows into
 * FilterGroup objects, and initializePager then builds the adapter and binds the tab strip. Search
 * text from the action bar is kept in isInSearchMode and mSearchText and is forwarded only to the
 * fragment on the current page. Selecting another page replays the current search state to that
 * page. onCreateView must have set the pager and tab strip before the load result is applied.
 */
package me.welretor.ui.exhibitor;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.model.v2.FilterGroup;
import me.welretor.db.tables.FilterTable;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.PagerSlidingTabStrip;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SearchHelper;

import org.apache.commons.lang.StringUtils;

public class ExhibitorTabPagerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ViewPager mExhibitorViewPager;
    private PagerSlidingTabStrip mExhibitorTabIndicator;
    private String mListId;

    /**
     * onLoadFinished acts only on results from this loader id.
     */
    private static final int FILTER_GROUP_LOADER_ID = 135;
    private Context mContext;
    private ExhibitorViewPagerAdapter mFragmentPagerAdapter;
    private FragmentManager mChildFragmentManager;
    /**
     * The search state is kept here so each newly selected page can be given the same query or
     * close.
     */
    private boolean isInSearchMode = false;
    private String mSearchText;
    /**
     * The Handler is bound to the looper of the thread that creates the fragment.
     */
    private Handler mHandler = new Handler();

    /**
     * The list id goes under "ARGS" and the title under "TITLE"; onCreate reads "ARGS" back.
     */
    public static ExhibitorTabPagerFragment createInstance(String listId, String title) {
        ExhibitorTabPagerFragment exhibitorTabPagerFragment = new ExhibitorTabPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS",listId);
        bundle.putString("TITLE",title);
        exhibitorTabPagerFragment.setArguments(bundle);
        return exhibitorTabPagerFragment;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChildFragmentManager = getChildFragmentManager();
        // getArguments() is non-null here only when the fragment was made through createInstance.
        mListId = getArguments().getString("ARGS");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.exhibitor_pager, container, false);

        mExhibitorViewPager = (ViewPager) view.findViewById(R.id.exhibitor_view_pager);
        mExhibitorTabIndicator = (PagerSlidingTabStrip) view.findViewById(R.id.exhibitor_pager_indicator);
        mExhibitorTabIndicator.setThemeColor(UIUtils.getPrimaryColor(mContext));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The state is recorded before it is forwarded, so onPageSelected can replay it later.
        SearchHelper.setupQuickSearch(menu, inflater, new SearchHelper.SearchHandler() {
            @Override
            public void onSearch(String filterText) {
                isInSearchMode = true;
                mSearchText = filterText;
                alertFragmentsHandleSearch(filterText);

            }

            @Override
            public void onSearchClose() {
                isInSearchMode = false;
                mSearchText = null;
                alertFragmentsHandleSearchClose();
            }
        });
    }
    private void alertFragmentsHandleSearch(String filterText) {
        // The adapter exists only after the filter groups have loaded; a search before that is
        // only recorded, and the first selected page receives it.
        if(mFragmentPagerAdapter==null){
            return;
        }
        // getItem returns the instance the adapter holds for the current page; a fragment not yet
        // added is skipped.
        Fragment fragment = mFragmentPagerAdapter.getItem(mExhibitorViewPager.getCurrentItem());
        if(fragment!=null && fragment.isAdded()){
            // The cast requires the page's fragment to implement SearchHandler.
            SearchHelper.SearchHandler searchHandler = (SearchHelper.SearchHandler) fragment;
            searchHandler.onSearch(filterText);
        }
    }
    private void alertFragmentsHandleSearchClose() {
        Fragment fragment = mFragmentPagerAdapter.getItem(mExhibitorViewPager.getCurrentItem());
        if(fragment!=null && fragment.isAdded()){
            SearchHelper.SearchHandler searchHandler = (SearchHelper.SearchHandler) fragment;
            searchHandler.onSearchClose();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().restartLoader(FILTER_GROUP_LOADER_ID , null, this);
    }

    private void initializePager(List<FilterGroup> filterGroups) {
        // Invalidating the menu makes onCreateOptionsMenu, and so the search setup, run again.
        getSherlockActivity().supportInvalidateOptionsMenu();
        ExhibitorGridFragment exhibitorGridFragment = new ExhibitorGridFragment();
        // The grid gets this fragment's own arguments bundle, which holds "ARGS" and "TITLE" but
        // no filter keys, so the grid runs in its unfiltered mode.
        Bundle bundle = getArguments();
        if(bundle==null){
            bundle = new Bundle();
        }
        bundle.putString("ARGS",mListId);
        exhibitorGridFragment.setArguments(bundle);

        // With no groups the tab strip is hidden and the pager holds only the grid page.
        // onLoadFinished always passes a non-null list.
        if(filterGroups==null||filterGroups.size()==0){
            mExhibitorTabIndicator.setVisibility(View.GONE);
        }
        final int numberOfTabs = filterGroups.size();
        ArrayList<ExhibitorFilterGroupListFragment> exhibitorFilterGroupListFragments = new ArrayList<ExhibitorFilterGroupListFragment>();
        // One list fragment per group, in cursor order, so group i becomes tab i + 1.
        for(int i = 0;i<numberOfTabs;i++){
            final ExhibitorFilterGroupListFragment exhibitorFilterGroupListFragment = ExhibitorFilterGroupListFragment.getInstance(filterGroups.get(i), mListId);
            exhibitorFilterGroupListFragments.add(exhibitorFilterGroupListFragment);
        }
        mExhibitorViewPager.setVisibility(View.VISIBLE);
        // The child fragment manager makes the page fragments children of this fragment.
        mFragmentPagerAdapter = new ExhibitorViewPagerAdapter(mChildFragmentManager, exhibitorGridFragment, exhibitorFilterGroupListFragments);
        mExhibitorViewPager.setAdapter(mFragmentPagerAdapter);
        mExhibitorTabIndicator.setViewPager(mExhibitorViewPager);
        // Example: after searching "abc" on the grid tab, swiping to tab 2 calls onSearch("abc")
        // on that tab; after the search closes, each selected tab gets onSearchClose.
        mExhibitorTabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(isInSearchMode){
                    alertFragmentsHandleSearch(mSearchText);
                }
                else{
                    alertFragmentsHandleSearchClose();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // A blank list id yields a null loader.
        if(!StringUtils.isBlank(mListId)){
            Uri filterGroupUri = FilterTable.buildFilterByListID(mListId);
            loader = new CursorLoader(mContext, filterGroupUri, UtilCursor.IFilterGroupQuery.PROJECTION,null,null,null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        if(loader.getId()==FILTER_GROUP_LOADER_ID){
            // Posting moves the pager setup out of the onLoadFinished callback, where the loader
            // framework does not allow fragment transactions such as those the pager adapter
            // performs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // By the time the runnable runs the activity may be gone or finishing; in that
                    // case the pager is not built.
                    if(getActivity()!=null&&!getActivity().isFinishing()){
                        List<FilterGroup> filterGroups = new ArrayList<FilterGroup>();
                        if(cursor!=null){
                            // A fresh loader cursor is positioned before its first row, so
                            // moveToNext visits every row once.
                            while(cursor.moveToNext()){
                                filterGroups.add(new FilterGroup(cursor));
                            }
                        }
                        initializePager(filterGroups);
                    }
                }
            });

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
