package me.welretor.ui;

import android.app.Activity;
import android.os.Bundle;

import me.welretor.api.model.SurveyQuestion;

/**
 * Base of the survey question pages shown by {@link StartSurveyFragmentActivity}. The question comes from the
 * argument "survey_question" (arguments also hold "item_id" and "activity_id"); once the question is answered the
 * page calls {@link StartSurveyFragmentActivity#nextPage()} on {@link #mActivity}.
 */
public abstract class BaseSurveyQuestionFragment extends BaseFragment {

	protected SurveyQuestion mSurveyQuestion;

	protected StartSurveyFragmentActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a StartSurveyFragmentActivity; any other activity fails the cast on
		// attach.
		mActivity = (StartSurveyFragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with arguments holding "survey_question".
		mSurveyQuestion = (SurveyQuestion) getArguments().getSerializable("survey_question");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Code running after detach must check mActivity for null.
		mActivity = null;
	}
}
