/*
 * Shows exhibitors as cards. When both a filter name and id are in the arguments, it shows the
 * items of that one filter; otherwise it shows whatever the base items-list fragment loads. In
 * filter mode, loader id 1 queries the filter's items and id 103 queries them with search text,
 * and every other case goes to the base class. Each card shows a title and subtitle from fixed
 * cursor columns and opens the item's details on tap. A tinted bookmark icon is shown when the
 * user context cache marks the item as a favorite.
 */
package me.welretor.ui.exhibitor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.api.model.v2.ListType;
import me.welretor.cache.UserContextCache;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang.StringUtils;

public class ExhibitorGridFragment extends BaseItemsListFragment {
    /**
     * These keys are also used by ExhibitorGridFragmentActivity to carry the filter through its
     * intent extras.
     */
    public static final String FILTER_NAME = "filtername";
    public static final String FILTER_ID = "filterid";
    private String mFilterId;

    private Drawable mBookmarkedIcon;

    public static ExhibitorGridFragment createFragment(String filterName, String filterId) {
        Bundle args = new Bundle();
        args.putString(FILTER_NAME, filterName);
        args.putString(FILTER_ID, filterId);
        // The filter id is also stored under "ARGS", the key the other fragments here use for the
        // list id.
        args.putString("ARGS",filterId);
        ExhibitorGridFragment fragment = new ExhibitorGridFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    protected void setFlockActionBarColor() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tinted bookmark drawable is made once per fragment and then set on every card in
        // newViewImpl.
        mBookmarkedIcon  = UIUtils.colorImageDrawablesAndMutate(R.drawable.bookmarked, getActivity(), UIUtils.getPrimaryColor(getActivity()));
        final Bundle args = getArguments();
        // Filter mode needs both values to be non-blank. Otherwise mFilterId stays null, the
        // options menu stays off and every loader request goes to the base class.
        if(args != null && StringUtils.isNotBlank(args.getString(FILTER_NAME)) && StringUtils.isNotBlank(args.getString(FILTER_ID))) {
            setFlockActionBarTitle(args.getString(FILTER_NAME));
            mFilterId = args.getString(FILTER_ID);
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }
        informActionBarModeChange(0);
        setListType(ListType.EXHIBITORS);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Loader<Cursor> loader = null;
        // Both filter queries sort with "name COLLATE NOCASE", so "apple" comes before "Banana"
        // even though uppercase sorts first byte-wise.
        if(StringUtils.isNotBlank(mFilterId)&&loaderId == 1){
            Uri itemsUri = ItemTable.buildGetItemByFilterUri(mFilterId);
            loader = new CursorLoader(getActivity(),itemsUri, UtilCursor.IItemsQuery.PROJECTION,null,null,"name COLLATE NOCASE" );
        } else if(StringUtils.isNotBlank(mFilterId)&&loaderId == 103){
            // "search_filter" is the same literal key that ExhibitorFilterGroupListFragment uses
            // for its search text.
            String filter = bundle.getString("search_filter");
            // Null or empty search text becomes a single space before the URI is built.
            if(StringUtils.isEmpty(filter)){
                filter = " ";
            }
            Uri itemsUri = ItemTable.buildGetItemByFilterSearchUri(mFilterId,filter);
            loader = new CursorLoader(getActivity(),itemsUri, UtilCursor.IItemsQuery.PROJECTION,null,null,"name COLLATE NOCASE" );
        } else{
            loader = super.onCreateLoader(loaderId, bundle);
        }
        return loader;
    }

    @Override
    public int getViewIdToInflate() {
        return R.layout.exhibitors_grid;
    }

    @Override
    protected boolean isSectionEnabled() {
        return false;
    }

    @Override
    protected void setListPadding() {
    }
    @Override
    public View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
        // The bookmark background does not differ between rows, so it is set once per new card;
        // getViewImpl only changes its visibility.
        View view = getActivity().getLayoutInflater().inflate(R.layout.exhibitor_card_item, parent, false);
        View bookmarkedIcon = view.findViewById(R.id.exhibitor_card_bookmarked_icon);
        bookmarkedIcon.setBackgroundDrawable(mBookmarkedIcon);
        return view;
    }

    @Override
    public void getViewImpl(View view, Context context, Cursor cursor) {

        TextView titleView = (TextView) view.findViewById(R.id.exhibitor_card_title);
        TextView subtitleView = (TextView) view.findViewById(R.id.exhibitor_card_subtitle);
        // Columns are read by position in UtilCursor.IItemsQuery.PROJECTION: 4 is the title, 25
        // the subtitle and 1 the item id.
        titleView.setText(cursor.getString(4));
        subtitleView.setText(cursor.getString(25));
        final String businessId = cursor.getString(1);
        // The listener is set again on every bind and captures this row's id, so a reused card
        // opens the item it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(businessId, getActivity());
                startActivity(intent);
            }
        });


        // Favorite state is checked on every bind, so a bookmark change shows up the next time the
        // card is bound.
        boolean itemIsBookmarked = UserContextCache.getInstance().isFavorite(cursor.getString(1));
        View bookmarkedIcon = view.findViewById(R.id.exhibitor_card_bookmarked_icon);

        // Both branches set the visibility, because a reused card may still carry the state of its
        // previous row.
        if(itemIsBookmarked) {
            bookmarkedIcon.setVisibility(View.VISIBLE);
        } else {
            bookmarkedIcon.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Filter mode logs the filter id; otherwise the view is logged as an exhibitor list under
        // the list id.
        if(!StringUtils.isEmpty(mFilterId)){
            DDTracker.getInstance().trackViewWithValue("exhibitor_filter", mFilterId);

        } else {
            DDTracker.getInstance().trackViewWithValue("list", getListId(), "exhibitor");
        }
    }
}
