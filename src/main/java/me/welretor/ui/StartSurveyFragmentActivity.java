package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.Toast;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.DDTracker;
import me.welretor.api.model.SurveyQuestion;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.tasks.UpdateSurveyTask;
import me.welretor.ui.itemlists.UtilCursor;

/**
 * Takes a survey: marks it started, then shows its unanswered questions one page at a time (the question pages call
 * {@link #nextPage()} once answered) and marks the survey completed after the last one.
 * Reached from the survey list and from "dd://survey/&lt;surveyId&gt;[/&lt;itemId&gt;]" routes.
 */
public class StartSurveyFragmentActivity extends BaseNavigationDrawerFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String SURVEY_ID = "survey_id";
	private static final String ITEM_ID = "item_id";
	private static final String ACTIVITY_ID = "activity_id";

	private static final String SAVED_QUESTIONS = "survey_questions";
	private static final String SAVED_PAGE = "survey_page";

	private static final int QUESTIONS_LOADER = 0;

	private String mSurveyId;
	private String mItemId;
	private String mActivityId;

	/** the questions left to answer, in order; null until loaded */
	private ArrayList<SurveyQuestion> mQuestions;
	private int mPage;

	private final Handler mHandler = new Handler();

	public static Intent createIntent(Context context, String surveyId, String itemId, String activityId) {
		Intent intent = new Intent(context, StartSurveyFragmentActivity.class);
		intent.putExtra(SURVEY_ID, surveyId);
		intent.putExtra(ITEM_ID, itemId);
		intent.putExtra(ACTIVITY_ID, activityId);
		return intent;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSurveyId = getIntent().getStringExtra(SURVEY_ID);
		mItemId = getIntent().getStringExtra(ITEM_ID);
		mActivityId = getIntent().getStringExtra(ACTIVITY_ID);

		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_QUESTIONS)) {
			// the current page fragment is restored by the fragment manager
			mQuestions = (ArrayList<SurveyQuestion>) savedInstanceState.getSerializable(SAVED_QUESTIONS);
			mPage = savedInstanceState.getInt(SAVED_PAGE);
			updateTitle();
		} else {
			UpdateSurveyTask.startSurvey(mSurveyId, mItemId, null);
			getSupportLoaderManager().initLoader(QUESTIONS_LOADER, null, this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DDTracker.getInstance().trackViewWithValue("survey", mSurveyId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mQuestions != null) {
			outState.putSerializable(SAVED_QUESTIONS, mQuestions);
			outState.putInt(SAVED_PAGE, mPage);
		}
	}

	/**
	 * Shows the next question, or completes the survey after the last one.
	 */
	public void nextPage() {
		mPage++;
		if (mPage < mQuestions.size()) {
			showPage();
		} else {
			completeSurvey();
		}
	}

	private void showPage() {
		SurveyQuestion question = mQuestions.get(mPage);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.root_container, FreeResponseSurveyQuestionFragment.createFragment(question, mItemId, mActivityId))
				.commit();
		updateTitle();
	}

	private void updateTitle() {
		if (mQuestions != null && mPage < mQuestions.size()) {
			setFlockActionBarTitle(getString(R.string.n_of_n, mPage + 1, mQuestions.size()));
		}
	}

	private void completeSurvey() {
		UpdateSurveyTask.completeSurvey(mSurveyId, mItemId, null);
		Toast.makeText(this, R.string.survey_complete, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, SurveyQuestionsTable.buildQuestionsForSurveyUri(mSurveyId),
				UtilCursor.ISurveyQuestionsQuery.PROJECTION, null, null, SurveyQuestionsTable.DEFAULT_SORT);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mQuestions != null) {
			// the questions are taken once; later changes don't restart the survey
			return;
		}

		ArrayList<SurveyQuestion> questions = new ArrayList<SurveyQuestion>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				SurveyQuestion question = new SurveyQuestion(cursor);
				// free response is the only kind of question page there is
				if (question.getType() == SurveyQuestion.TYPE_FREE_RESPONSE
						&& !StateManager.isSurveyQuestionAnswered(question.getId(), mItemId)) {
					questions.add(question);
				}
			} while (cursor.moveToNext());
		}
		mQuestions = questions;
		mPage = 0;

		// fragment transactions are not allowed inside onLoadFinished
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (mQuestions.isEmpty()) {
					completeSurvey();
				} else {
					showPage();
				}
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
