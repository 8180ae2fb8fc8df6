package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * The surveys of an item (item details "view surveys", the session's survey button).
 */
public class SurveyListFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	public static Intent createIntent(Context context, ArrayList<String> surveyIds, String itemId) {
		Intent intent = new Intent(context, SurveyListFragmentActivity.class);
		intent.putStringArrayListExtra(SurveyListFragment.SURVEY_IDS, surveyIds);
		intent.putExtra(SurveyListFragment.ITEM_ID, itemId);
		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
		Fragment fragment = new SurveyListFragment();
		fragment.setArguments(intentToFragmentArguments(getIntent()));
		return fragment;
	}
}
