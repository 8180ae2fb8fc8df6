/*
 * Shows the filters of one filter group as a list, each row giving the filter's name and a
 * pluralised exhibitor count, and opens the exhibitor grid for a filter when its row is tapped.
 * The group arrives serialized in the arguments built by getInstance. onActivityCreated sets up
 * the adapter and starts the unfiltered loader. onSearch restarts a second loader with a search
 * URI, and onSearchClose restarts the unfiltered one. Both loaders feed the same adapter, so each
 * delivered cursor replaces the one shown.
 */
package me.welretor.ui.exhibitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.api.model.v2.FilterGroup;
import me.welretor.db.tables.FilterTable;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.SearchHelper;

import org.apache.commons.lang.StringUtils;

public class ExhibitorFilterGroupListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchHelper.SearchHandler {
    /**
     * The two ids tell onCreateLoader which query to build, so they must differ from each other.
     */
    private static final int NORMAL_LOADER_IDENTIFIER = 134;
    private static final int SEARCH_LOADER_IDENTIFIER = 137;
    /**
     * Horizontal list padding in dp, converted to pixels in onActivityCreated.
     */
    private static final float LIST_PADDING = 8;

    /**
     * Argument key for the serialized FilterGroup; ExhibitorViewPagerAdapter reads the same key to
     * title this fragment's tab.
     */
    public static final String FILTER_GROUP = "filter_group";

    private Context mContext;
    private FilterGroup mFilterGroup;
    private CursorAdapter mCursorAdapter;
    /**
     * Bundle key that carries the search text from onSearch into the search loader's args.
     */
    private static final String SEARCH_FILTER = "search_filter";
    /**
     * The list id is stored under "ARGS" next to the group; the code in this class reads back only
     * the group.
     */
    public static ExhibitorFilterGroupListFragment getInstance(FilterGroup filterGroup, String listId) {
        ExhibitorFilterGroupListFragment exhibitorFilterGroupListFragment = new ExhibitorFilterGroupListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS",listId);
        bundle.putSerializable(FILTER_GROUP, filterGroup);
        exhibitorFilterGroupListFragment.setArguments(bundle);
        return exhibitorFilterGroupListFragment;
    }
    @Override
    protected void setFlockActionBarColor() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a group the user sees a toast and the host activity is finished, because both
        // loaders and onResume need the group's id.
        mFilterGroup = (FilterGroup) getArguments().getSerializable(FILTER_GROUP);
        if(mFilterGroup==null){
            Toast.makeText(getActivity(),R.string.error_bad_screen_configuration_ ,Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        setHasOptionsMenu(false);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Converts the dp padding to pixels, rounding to the nearest pixel: density 1.5 gives 8 *
        // 1.5 + 0.5 = 12.5, cast to 12; density 2 gives 16.
        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (LIST_PADDING * scale + 0.5f);
        getAbsListView().setPadding(pixels,0,pixels,0);
        // The adapter starts without a cursor; rows appear once onLoadFinished supplies one.
        mCursorAdapter = new ExhibitorFilterGroupAdapter(mContext,null);
        setListAdapter(mCursorAdapter);
        getLoaderManager().restartLoader(NORMAL_LOADER_IDENTIFIER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than the two known ones returns null.
        CursorLoader cl = null;
        if( id == NORMAL_LOADER_IDENTIFIER){
            Uri uri = FilterTable.buildFilterItemCountByFilterGroupId(mFilterGroup.getId());
            // Rows are sorted by filter_name. Cursor columns are read by position elsewhere (0
            // name, 1 id, 2 count), so the projection order must hold.
            cl = new CursorLoader(mContext,uri, UtilCursor.IFilterGroupItemCountQuery.PROJECTION,null,null,"filter_name");
        }
        else if(id == SEARCH_LOADER_IDENTIFIER){
            // args is only non-null here because onSearch always passes a bundle when it starts
            // this loader.
            String filter = args.getString(SEARCH_FILTER);
            // Null or empty search text becomes a single space, so the URI builder never gets null
            // or an empty string.
            if(StringUtils.isEmpty(filter)){
                filter = " ";
            }
            Uri uri = FilterTable.buildFilterItemCountByFilterGroupIdSearch(mFilterGroup.getId(),filter);
            cl = new CursorLoader(mContext,uri, UtilCursor.IFilterGroupItemCountQuery.PROJECTION,null,null, "filter_name");
        }
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor also closes the cursor the adapter held before.
        mCursorAdapter.changeCursor(cursor);
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // For a CursorAdapter, getItem returns its cursor moved to the clicked row.
        final Cursor cursor = (Cursor) mCursorAdapter.getItem(position);
        String filterName = cursor.getString(0);
        String filterId = cursor.getString(1);
        final Intent exhibitorGridIntent = ExhibitorGridFragmentActivity.createExhibitorGridFragmentIntent(filterName, filterId, getActivity());
        startActivity(exhibitorGridIntent);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops and closes its cursor when the loader is reset, so no stale cursor
        // stays bound.
        mCursorAdapter.changeCursor(null);
    }

    @Override
    public void onSearch(String searchText) {
        Bundle bundle = new Bundle();
        bundle.putString(SEARCH_FILTER, searchText);
        // Every call replaces the search loader with one built from the new text.
        getLoaderManager().restartLoader(SEARCH_LOADER_IDENTIFIER, bundle, this);

    }

    @Override
    public void onSearchClose() {
        // Closing the search goes back to the unfiltered query.
        getLoaderManager().restartLoader(NORMAL_LOADER_IDENTIFIER, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The group id is logged each time the fragment resumes.
        DDTracker.getInstance().trackViewWithValue("exhibitor_filter_group", mFilterGroup.getId());
    }
    /**
     * Binds one filter row per cursor row into the generic list item layout.
     */
    private class ExhibitorFilterGroupAdapter extends CursorAdapter{
        public ExhibitorFilterGroupAdapter(Context context, Cursor c) {
            super(context, c,0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The row is inflated against the parent without being attached, since the list
            // attaches rows itself.
            return getActivity().getLayoutInflater().inflate(R.layout.generic_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView descTextView = (TextView) view.findViewById(R.id.generic_list_item_description);
            TextView titleTextView = (TextView) view.findViewById(R.id.generic_list_item_text);
            titleTextView.setText(cursor.getString(0));
            int count = cursor.getInt(2);
            // getQuantityString picks the plural form from count and also formats it into the
            // text: count 1 selects the singular form, count 3 the plural form with 3.
            descTextView.setText(getResources().getQuantityString(R.plurals.exhibitors, count, count));
            View iconImageView = view.findViewById(R.id.generic_list_item_icon);
            // The icon view is hidden because these rows have no image.
            iconImageView.setVisibility(View.GONE);
        }
    }
}
