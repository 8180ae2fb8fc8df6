/*
 * Shows one survey question with a free-text answer box and sends the typed answer to the server.
 * The factory methods put the question, the activity id and, optionally, an item id into the
 * fragment arguments. onCreateView fills the layout from the inherited mSurveyQuestion. Each edit
 * enables or disables the Submit menu item. Choosing Submit sends the text through an ApiCaller,
 * whose callback records the question as answered and moves the host to its next page. The typed
 * text is kept across recreation through the saved-state bundle.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.model.SurveyQuestion;
import me.welretor.api.model.v2.requests.SurveyQuestionRequest;
import me.welretor.api.services.ResponseException;

import org.apache.commons.lang.StringUtils;

public class FreeResponseSurveyQuestionFragment extends BaseSurveyQuestionFragment {

	/**
	 * Bundle key for the typed answer; onSaveInstanceState writes it and onCreateView reads it
	 * back.
	 */
	private static final String SAVED_ANSWER_TEXT = "savedAnswer";

	private EditText mQuestionResponseView;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why toggleSubmitButtonState checks it
	 * before use.
	 */
	private MenuItem mSubmitButton;

	public FreeResponseSurveyQuestionFragment() {
	}

	/**
	 * Builds the fragment without an item_id argument, so answerSurveyQuestion later uses the
	 * answer call that takes no item id.
	 */
	public static Fragment createFragment(SurveyQuestion surveyQuestion, String activityId) {

		FreeResponseSurveyQuestionFragment fragment = new FreeResponseSurveyQuestionFragment();

		Bundle args = new Bundle();
		args.putSerializable("survey_question", surveyQuestion);
		args.putString("activity_id", activityId);
		fragment.setArguments(args);

		return fragment;

	}

	/**
	 * Adds an item_id argument, which makes answerSurveyQuestion use the item-specific call and is
	 * stored with the answered state.
	 */
	public static Fragment createFragment(SurveyQuestion surveyQuestion, String itemId, String activityId) {

		FreeResponseSurveyQuestionFragment fragment = new FreeResponseSurveyQuestionFragment();

		Bundle args = new Bundle();
		args.putSerializable("survey_question", surveyQuestion);
		args.putString("item_id", itemId);
		args.putString("activity_id", activityId);
		fragment.setArguments(args);

		return fragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is not called and the Submit item never exists.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.free_response_survey_question, null);
		TextView nameView = (TextView) root.findViewById(R.id.survey_question_name);
		nameView.setText(mSurveyQuestion.getName());

		TextView descView = (TextView) root.findViewById(R.id.survey_question_description);
		String desc = mSurveyQuestion.getDescription();
		// A null, empty or whitespace-only description hides the view with GONE, so it takes no
		// space.
		if (!StringUtils.isBlank(desc)) {
			descView.setVisibility(View.VISIBLE);

			descView.setText(mSurveyQuestion.getDescription());
		} else {
			descView.setVisibility(View.GONE);
		}
		mQuestionResponseView = (EditText) root.findViewById(R.id.survey_question_response);

		// Re-checks the Submit item after every edit, including the restoring setText below.
		mQuestionResponseView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				toggleSubmitButtonState();
			}
		});

		// The text is restored after the listener is attached, so the restored answer also updates
		// the Submit item if the menu already exists.
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_ANSWER_TEXT)) {
			mQuestionResponseView.setText(savedInstanceState.getString(SAVED_ANSWER_TEXT));
		}

		return root;
	}

	/**
	 * Enables Submit only when the box holds at least one character, and whitespace counts: a
	 * single space enables it. While the menu item does not exist yet, the call has no effect.
	 */
	private void toggleSubmitButtonState() {
		if (mQuestionResponseView != null && mQuestionResponseView.getText() != null && mQuestionResponseView.getText().toString().length() > 0) {
			if (mSubmitButton != null) {
				mSubmitButton.setEnabled(true);
			}
		} else {
			if (mSubmitButton != null) {
				mSubmitButton.setEnabled(false);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current text so that onCreateView can put it back after recreation.
		outState.putString(SAVED_ANSWER_TEXT, mQuestionResponseView.getText().toString());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.survey_question_menu, menu);

		// The first item of the inflated menu is taken as Submit, and its state is set at once
		// from the current text.
		mSubmitButton = menu.getItem(0);

		toggleSubmitButtonState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// Any other item is passed to the superclass, and its result is returned.
		if (item.getItemId() == R.id.menu_submit_response) {

			answerSurveyQuestion(mQuestionResponseView.getText().toString());

			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private void answerSurveyQuestion(final String answer) {
		// The constructor gets the host activity, a title and a progress message from resources,
		// and null as its last argument.
		ApiCaller<SurveyQuestionRequest> apiCaller = new ApiCaller<SurveyQuestionRequest>(getActivity(), getActivity().getString(R.string.survey), getActivity().getString(R.string.submitting_response_), null) {

			@Override
			protected SurveyQuestionRequest callApi(Object... args) throws ResponseException {
				// Reads the arguments at call time; a missing or blank item_id selects the
				// overload without an item id.
				final String itemId = getArguments().getString("item_id");
				final String activityId = getArguments().getString("activity_id");
				
				SurveyQuestionRequest response;
				
				if (StringUtils.isNotBlank(itemId))
					response = ServerApi.answerFreeFormQuestion(mSurveyQuestion.getSurveyId(), mSurveyQuestion.getId(), answer, itemId, activityId);
				else
					response = ServerApi.answerFreeFormQuestion(mSurveyQuestion.getSurveyId(), mSurveyQuestion.getId(), answer, activityId);

				return response;
			}

			@Override
			protected void onCallback(SurveyQuestionRequest result, Object... args) {
				// Marks the question answered using the id the server returned, together with the
				// item id, which is null when no item id was given. Then it advances the host's
				// page.
				String questionId = result.getQuestionId();
				String itemId = getArguments().getString("item_id");
				StateManager.storeSurveyQuestionAnswered(questionId, itemId);

				mActivity.nextPage();
			}

		};

		// Passes answer as args, although callApi uses the captured final parameter instead.
		apiCaller.doCall(answer);
	}
}
