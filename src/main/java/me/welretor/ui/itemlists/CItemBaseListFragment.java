/*
 * Lists items on top of AbstractListView, filling in its hooks for the query, row layout, section
 * column, loader id and click handling. Rows are sorted with undated items last, then by start
 * date and end date. Launched with a search URI, it queries that URI directly. goSearch opens the
 * platform search with a bundle holding this list's search URI.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;

import java.util.Date;
import java.util.regex.Pattern;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.DDTracker;
import me.welretor.api.model.Admin;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.views.CircularPersonView;

public class CItemBaseListFragment extends AbstractListView implements
		UtilCursor.IItemsQuery {

	/**
	 * Extra key that holds the list id when the screen is not a search.
	 */
	public static final String INTENT_ARGS = "ARGS";
	public static final int ITEM_LIST_FRAGMENT_IDENTIFIER = 1;

	private Context mContext;

	private String listId;
	private String mEventTimeZone;
	private ActionBar mActionBar;
	/**
	 * Never set to true in this class; it is read only by isAgenda(Cursor), which ignores its
	 * cursor.
	 */
	private boolean isAgenda = false;
	private static final String ID_KEY = "id";
	private static final Pattern IMG_PATTERN = Pattern.compile("<img.*?>",
			Pattern.CASE_INSENSITIVE);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = getActivity();

		super.onCreate(savedInstanceState);

		mActionBar = getFlockActionBar();

		Admin admin = CloudConfigFileManager.getEventConfig(mContext);
		if (admin != null) {
			mEventTimeZone = admin.getTimeZone();
		}
	}

	@Override
	protected void onItemSelection(AbsListView l, View v, int position, long id) {
		startItemOnClickActivity(l, v, position, id);
	}

	@Override
	protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
		return getActivity().getLayoutInflater().inflate(
				R.layout.generic_list_item, parent, false);
	}

	@Override
	/**
	 * all the logic in the getView will take place here.
	 */
	protected void getViewImpl(final View view, Context context, Cursor cursor) {
		// The same cursor column mapping applies as in BaseItemsListFragment: 4 is the name, 3 the
		// image URL, 20 and 21 the start and end times, and 25 the summary.
		TextView descTextView = (TextView) view
				.findViewById(R.id.generic_list_item_description);
		final TextView text = (TextView) view
				.findViewById(R.id.generic_list_item_text);
		String name = cursor.getString(4);

		text.setText(name);

		// Reset on every bind because recycled rows may have been hidden before.
		descTextView.setVisibility(View.VISIBLE);
		if (UtilCursor.hasTimigs(cursor)) {

			Date endDate = new Date(cursor.getLong(21));
			Date startDate = new Date(cursor.getLong(20));
			boolean isInPast = DateUtils.isInPast(endDate);

			if (!isInPast) {
				descTextView.setTextColor(getResources().getColor(
						R.color.dark_text_color));
				descTextView.setText(DateUtils.getPeriod(startDate, endDate,
						mEventTimeZone));
			} else {
				descTextView.setText(DateUtils.getFriendlyTime(endDate));
				descTextView.setTextColor(getResources().getColor(
						R.color.text_color));
			}
		} else if (UtilCursor.hasSummary(cursor)) {
			String summary = cursor.getString(25);
			descTextView.setText(summary);
		} else {
			descTextView.setVisibility(View.GONE);
		}

		CircularPersonView imageView = (CircularPersonView) view
				.findViewById(R.id.generic_list_item_icon);
		String imageUrl = cursor.getString(3);
		imageView.setData(imageUrl, cursor.getString(4));

	}

	@Override
	protected boolean getCanAdd() {
		boolean isBundledApp = StateManager.isBundledApp(getActivity());
		return isBundledApp
				&& !CloudConfigFileManager.isSettingEnabled(getActivity(),
						CloudConfigSetting.DISABLE_ITEM_ADDITIONS, false);
	}

	@Override
	protected CursorLoader createCursorLoader(int id, Bundle arg1) {

		CursorLoader mCursorLoader;

		if (!isSearch()) {
			Uri itemsUri = ItemTable.buildGetByTopicUri(getListId());
			mCursorLoader = new CursorLoader(getActivity(), itemsUri,
					getProjections(), null, null,
					"case when start_date is  null then 1 else 0 end , start_date , end_date");
		} else {
			Uri itemsUri = getIntent().getData();
			mCursorLoader = new CursorLoader(getActivity(), itemsUri,
					getProjections(), null, null,
					"case when start_date is  null then 1 else 0 end , start_date , end_date");
		}

		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Only results from the loader with id 1 reach the superclass and refresh the adapter;
		// results from any other loader id are ignored.
		switch (loader.getId()) {
		case ITEM_LIST_FRAGMENT_IDENTIFIER:
			super.onLoadFinished(loader, cursor);
			getAbstractAdapter().notifyDataSetChanged();
			break;
		}
	}

	protected boolean isAgenda(Cursor cursor) {
		return isAgenda;
	}

	protected void startItemOnClickActivity(AbsListView l, View v,
			int position, long id) {
		// Column 1 of the clicked row is the item id passed to the details screen.
		String businessId = ((Cursor) getAbstractAdapter().getItem(position))
				.getString(1);
		Intent intent = ItemDetailsFragmentActivity
				.createItemDetailsIntent(businessId,mContext);
		startActivity(intent);

	}

	private String[] getProjections() {
		return PROJECTION;
	}

	@Override
	protected int getLoaderIndentifier() {
		return ITEM_LIST_FRAGMENT_IDENTIFIER;
	}

	@Override
	protected void getIntentArgs() {
		if (isSearch()) {
			Uri uri = getIntent().getData();
			listId = uri.getPathSegments().get(2);
		} else {
			String args = getIntent().getStringExtra(INTENT_ARGS);
			if (args == null) {
				Toast.makeText(mContext,
						R.string.error_bad_screen_configuration_,
						Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
			listId = args;
		}

	}

	@Override
	protected boolean isSearch() {
		boolean isSearch = false;
		if (getIntent() != null) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				isSearch = ItemTable.isBusinessSearch(uri);
			}
		}
		return isSearch;
	}

	@Override
	protected void goSearch() {
		Bundle bundle = createSearchBundle();
		// Opens the platform search with no initial query and no global search, passing the bundle
		// as app search data.
		getActivity().startSearch(null, false, bundle, false);
	}

	protected Bundle createSearchBundle() {
		Bundle bundle = new Bundle();
		// Stored under "URI" as a string: the search URI for this list, built with a null filter.
		bundle.putString(
				"URI",
				ItemTable.buildSearchUri(listId,
						null).toString());
		return bundle;
	}

	@Override
	protected int getGroupColumn() {
		// Column 4 is the name column, so section grouping uses names even though rows are sorted
		// by date.
		return 4;
	}

	@Override
	protected int getHeaderLayout() {
		return R.layout.list_section_separator;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	@Override
	protected boolean isRefreshButtonVisible() {
		return false;
	}

	@Override
	protected void triggerDataSync() {

	}

	@Override
	public void onResume() {
		super.onResume();

		// Unlike BaseItemsListFragment, this reports every resume regardless of list type.
		DDTracker.getInstance().trackViewWithValue("list", listId);

	}

}
