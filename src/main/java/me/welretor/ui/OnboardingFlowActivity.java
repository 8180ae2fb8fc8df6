package me.welretor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

import me.welretor.EventConfigManager;
import me.welretor.ProfileFillerActivity;
import me.welretor.SignInChooseAccountActivity;
import me.welretor.SignInEventPickerActivity;
import me.welretor.SigninEnterPasswordActivity;
import me.welretor.StateManager;
import me.welretor.api.model.v2.User;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang.StringUtils;

/**
 * Routes every start (and every new sign-in after a session ended) to the step still missing:
 * sign in (choose an account or enter an e-mail; then the password if the server asks for it), choose an
 * event, complete the profile; then the main screen. Each step is started for result; backing out of a
 * step ends the flow.
 */
public class OnboardingFlowActivity extends Activity {

	/**
	 * Request codes double as step ids for nextStep, where 0 means no step finished. No step may
	 * use 0.
	 */
	private static final int SIGN_IN = 1;
	private static final int ENTER_PASSWORD = 2;
	private static final int PICK_EVENT = 3;
	private static final int FILL_PROFILE = 4;

	private static final String TITLE_FIELD = "title";
	private static final String COMPANY_FIELD = "company";

	public static Intent createIntent(Context context) {
		return new Intent(context, OnboardingFlowActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// when re-created, the running step reports back through onActivityResult
		if (savedInstanceState == null) {
			nextStep(0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled step, including backing out of the first, ends the whole flow.
		if (resultCode == RESULT_CANCELED) {
			finish();
		} else {
			// Every other result re-checks the state from the start, so a step that did not
			// complete its job runs again.
			nextStep(requestCode);
		}
	}

	/**
	 * Starts the first step that is still missing.
	 *
	 * @param finishedStep the step that just ended, 0 at the start
	 */
	private void nextStep(int finishedStep) {
		if (StateManager.getGlobalUser(this) == null) {
			// the server kept the username and asks for the password
			if (finishedStep == SIGN_IN && StringUtils.isNotBlank(StateManager.getUsername(this))) {
				// The password step follows only a sign-in step that left a username. When it ends
				// without a user, sign-in starts again.
				startStep(SigninEnterPasswordActivity.class, ENTER_PASSWORD);
			} else {
				startStep(SignInChooseAccountActivity.class, SIGN_IN);
			}
		} else if (!isEventChosen()) {
			startStep(SignInEventPickerActivity.class, PICK_EVENT);
		} else if (isProfileIncomplete()) {
			startStep(ProfileFillerActivity.class, FILL_PROFILE);
		} else {
			Utils.startMainActivity(this);
			// Finished so that back from the main screen does not return here.
			finish();
		}
	}

	private void startStep(Class<? extends Activity> step, int requestCode) {
		startActivityForResult(new Intent(this, step), requestCode);
	}

	private boolean isEventChosen() {
		// Both a non-blank event id and a logged-in state are needed.
		return StringUtils.isNotBlank(EventConfigManager.getInstance(this).getEventConfig().getId())
				&& StateManager.isLoggedIn(this);
	}

	/**
	 * Whether the event user still lacks a field the event requires at registration: first and last name,
	 * and title and company when the event's REQUIRED_FIELDS_FOR_REGISTRATION names them. Guests may go on
	 * without a profile.
	 */
	private boolean isProfileIncomplete() {
		User user = StateManager.getUser(this);
		if (user.isGuest()) {
			return false;
		}
		// Fields are matched as substrings of the lowercased setting; for example, "Title,
		// Company" requires both. The setting must not be null.
		String requiredFields = CloudConfigFileManager.getSetting(this,
				CloudConfigSetting.REQUIRED_FIELDS_FOR_REGISTRATION).toLowerCase(Locale.US);
		return StringUtils.isBlank(user.getFirstName())
				|| StringUtils.isBlank(user.getLastName())
				|| (requiredFields.contains(TITLE_FIELD) && StringUtils.isBlank(user.getTitle()))
				|| (requiredFields.contains(COMPANY_FIELD) && StringUtils.isBlank(user.getCompany()));
	}
}
