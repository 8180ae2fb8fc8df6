package me.welretor.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.db.tables.SurveyTable;
import me.welretor.image.Utils;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang.StringUtils;

/**
 * The surveys the user can take: the event's global surveys (the "survey" microapp) or, with the arguments
 * "survey_ids" and "item_id" ({@link SurveyListFragmentActivity}), the surveys of an item. Open surveys come
 * first; a tap starts the survey.
 */
public class SurveyListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	static final String SURVEY_IDS = "survey_ids";
	static final String ITEM_ID = "item_id";
	private static final String TITLE = "TITLE";

	private static final int SURVEY_LIST_LOADER = 0;

	private ArrayList<String> mSurveyIds;
	private String mItemId;
	private CursorAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mSurveyIds = args.getStringArrayList(SURVEY_IDS);
			mItemId = args.getString(ITEM_ID);
		}

		mAdapter = new CursorAdapter(getActivity(), null, 0) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return getActivity().getLayoutInflater().inflate(R.layout.generic_list_item, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				bindSurvey(view, cursor);
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String title = getArguments() != null ? getArguments().getString(TITLE) : null;
		if (StringUtils.isNotBlank(title)) {
			setFlockActionBarTitle(Utils.getLocalizeString(getActivity(), title));
		} else {
			setFlockActionBarTitle(R.string.view_surveys);
		}

		setListAdapter(mAdapter);
		getLoaderManager().restartLoader(SURVEY_LIST_LOADER, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		DDTracker.getInstance().trackViewWithValue("surveys", mItemId);
	}

	private void bindSurvey(View view, Cursor cursor) {
		String name = cursor.getString(UtilCursor.ISurveysQuery.NAME);
		((TextView) view.findViewById(R.id.generic_list_item_text)).setText(name);

		TextView descTextView = (TextView) view.findViewById(R.id.generic_list_item_description);
		String description = cursor.getString(UtilCursor.ISurveysQuery.DESCRIPTION);
		if (cursor.getInt(UtilCursor.ISurveysQuery.COMPLETED) != 0) {
			descTextView.setVisibility(View.VISIBLE);
			descTextView.setText(R.string.survey_complete);
		} else if (StringUtils.isNotBlank(description)) {
			descTextView.setVisibility(View.VISIBLE);
			descTextView.setText(Html.fromHtml(description));
		} else {
			descTextView.setVisibility(View.GONE);
		}

		CircularPersonView imageView = (CircularPersonView) view.findViewById(R.id.generic_list_item_icon);
		imageView.setData(null, name);
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		String surveyId = cursor.getString(UtilCursor.ISurveysQuery.SURVEY_ID);
		startActivity(StartSurveyFragmentActivity.createIntent(getActivity(), surveyId, mItemId, null));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri;
		if (StringUtils.isNotBlank(mItemId) && mSurveyIds != null && !mSurveyIds.isEmpty()) {
			uri = SurveyTable.buildSurveyListUri(mItemId, mSurveyIds);
		} else {
			uri = SurveyTable.GLOBAL_SURVEY_URI;
		}
		return new CursorLoader(getActivity(), uri, UtilCursor.ISurveysQuery.PROJECTION, null, null, SurveyTable.DEFAULT_SORT);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
}
