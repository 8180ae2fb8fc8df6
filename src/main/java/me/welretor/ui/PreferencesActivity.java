/*
 * Builds its screen in code: check boxes for agenda reminders, for sending updates to followers
 * and for each social network named in the cloud config, plus buttons to change the event, e-mail
 * support and log out. Local settings are stored through StateManager as soon as a box changes.
 * Social boxes mirror the stored user: a click resets the box, then either deletes the token
 * through BaseSocialProvider, whose callback rebinds, or opens an OAuth sign-in screen, whose
 * result rebinds. Changing the event or logging out restarts the app through restartApp.
 */
package me.welretor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.view.MenuItem;

import me.welretor.R;
import me.welretor.SignInEventPickerActivity;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.DDTracker;
import me.welretor.api.model.CurrentUserSettings;
import me.welretor.api.model.v2.OAuthPartner;
import me.welretor.api.model.v2.User;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.social.BaseSocialProvider;
import me.welretor.social.UpdateUserCallback;
import me.welretor.ui.dialog.LogoutAlertDialog;
import me.welretor.ui.phone.WebOAuthFragmentActivity;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang.StringUtils;

/**
 * The settings microapp: agenda reminders, sending updates to followers, the linked social accounts (connect /
 * disconnect), changing the event, the support e-mail and logout.
 */
public class PreferencesActivity extends BaseFragmentActivity {

	/**
	 * Request codes: onActivityResult handles CHANGE_EVENT alone and treats every other code as a
	 * return from an OAuth screen.
	 */
	private static final int CHANGE_EVENT = 1;
	private static final int FACEBOOK_AUTHORIZATION = 200;
	private static final int TWITTER_AUTHORIZATION = 201;
	private static final int LINKEDIN_AUTHORIZATION = 202;

	private static final int PADDING_DP = 16;

	private CheckBox mAgendaReminders;
	private CheckBox mSendToFollowers;
	private CheckBox mFacebook;
	private CheckBox mTwitter;
	private CheckBox mLinkedIn;

	/** set once the user asked to log out here */
	private boolean mLogoutRequested;

	/**
	 * Passed to BaseSocialProvider.deleteToken so the boxes refresh once the updated user comes
	 * back.
	 */
	private final UpdateUserCallback mUserUpdated = new UpdateUserCallback() {
		@Override
		public void userUpdated(User user) {
			bindSocialAccounts();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A non-blank TITLE extra is localized through Utils; otherwise the default settings title
		// is used.
		String title = getIntent().getStringExtra("TITLE");
		if (StringUtils.isNotBlank(title)) {
			setFlockActionBarTitle(Utils.getLocalizeString(this, title));
		} else {
			setFlockActionBarTitle(R.string.settings);
		}

		// The content view has to exist first, because bindSettings uses the check box fields it
		// creates.
		setContentView(createContentView());
		bindSettings();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DDTracker.getInstance().trackViewWithValue("settings");
	}

	private View createContentView() {
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP, getResources().getDisplayMetrics());

		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(padding, padding, padding, padding);

		mAgendaReminders = addCheckBox(list, R.string.settings_agenda_reminders);
		mSendToFollowers = addCheckBox(list, R.string.settings_send_to_followers);

		// the social networks the event works with
		String socialNetworks = CloudConfigFileManager.getSetting(this, CloudConfigSetting.SOCIAL_NETWORKS);
		// Each network box is visible only if the configured string names its plugin; a hidden box
		// is still bound and its checked state still set.
		mFacebook = addCheckBox(list, R.string.facebook);
		mFacebook.setVisibility(socialNetworks.contains("FacebookPlugin") ? View.VISIBLE : View.GONE);
		mTwitter = addCheckBox(list, R.string.twitter);
		mTwitter.setVisibility(socialNetworks.contains("TwitterPlugin") ? View.VISIBLE : View.GONE);
		mLinkedIn = addCheckBox(list, R.string.linkedin);
		mLinkedIn.setVisibility(socialNetworks.contains("LinkedInPlugin") ? View.VISIBLE : View.GONE);

		addButton(list, R.string.choose_event).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PreferencesActivity.this, SignInEventPickerActivity.class);
				// Tells the picker it was opened from inside the app; a RESULT_OK return restarts
				// the app in onActivityResult.
				intent.putExtra(SignInEventPickerActivity.FROM_MAIN_ACTIVITY_KEY, true);
				startActivityForResult(intent, CHANGE_EVENT);
			}
		});
		addButton(list, R.string.settings_email_support).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.sendSupportEmail(PreferencesActivity.this);
			}
		});
		addButton(list, R.string.settings_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the dialog shows, so that a later finish() after logging out can be
				// told apart from an ordinary close.
				mLogoutRequested = true;
				new LogoutAlertDialog(PreferencesActivity.this).show();
			}
		});

		// Lets the rows scroll when they are taller than the screen.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return scrollView;
	}

	private CheckBox addCheckBox(LinearLayout list, int textRes) {
		CheckBox checkBox = new CheckBox(this);
		checkBox.setText(textRes);
		list.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return checkBox;
	}

	private Button addButton(LinearLayout list, int textRes) {
		Button button = new Button(this);
		button.setText(textRes);
		list.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return button;
	}

	private void bindSettings() {
		// The stored state is applied before the listener is attached, so binding neither stores
		// it again nor starts the alarm service.
		mAgendaReminders.setChecked(StateManager.isAgendaNotificationEnabled(this));
		mAgendaReminders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				StateManager.setAgendaNotificationEnabled(PreferencesActivity.this, isChecked);
				// set or drop the reminders of the user's agenda
				Intent intent = new Intent(getApplicationContext(), AgendaAlarmService.class);
				// The CREATE or CANCEL action tells AgendaAlarmService whether to set or drop the
				// reminders.
				intent.setAction(isChecked ? AgendaAlarmService.CREATE : AgendaAlarmService.CANCEL);
				getApplicationContext().startService(intent);
			}
		});

		mSendToFollowers.setChecked(StateManager.getUserSettings(this).isSendToFollowers());
		mSendToFollowers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reads the stored settings afresh, changes the one flag and stores them back.
				CurrentUserSettings settings = StateManager.getUserSettings(PreferencesActivity.this);
				settings.setSendToFollowers(isChecked);
				StateManager.keepUserSettings(PreferencesActivity.this, settings);
			}
		});

		// Facebook and Twitter sign in on the drawer screen (WebOAuthFragment); LinkedIn, which it lacks, on WebOAuthActivity
		mFacebook.setOnClickListener(new SocialAccountClickListener(OAuthPartner.FACEBOOK, WebOAuthFragmentActivity.class, WebOAuthFragment.MODE_FACEBOOK, FACEBOOK_AUTHORIZATION));
		// Each listener pairs a partner with its sign-in screen, the mode that screen opens in and
		// the request code its result returns with.
		mTwitter.setOnClickListener(new SocialAccountClickListener(OAuthPartner.TWITTER, WebOAuthFragmentActivity.class, WebOAuthFragment.MODE_TWITTER, TWITTER_AUTHORIZATION));
		mLinkedIn.setOnClickListener(new SocialAccountClickListener(OAuthPartner.LINKEDIN, WebOAuthActivity.class, WebOAuthActivity.MODE_LINKEDIN, LINKEDIN_AUTHORIZATION));
		// Sets the starting state of the three social boxes.
		bindSocialAccounts();
	}

	/**
	 * Shows which social accounts the user's profile is connected to.
	 */
	private void bindSocialAccounts() {
		User user = StateManager.getUser(this);
		// With no stored user, every account shows as not connected.
		mFacebook.setChecked(user != null && user.isOAuthConnectedToFacebook());
		mTwitter.setChecked(user != null && user.isOAuthConnectedToTwitter());
		mLinkedIn.setChecked(user != null && user.isOAuthConnectedToLinkedIn());
	}

	/**
	 * Same lookup as bindSocialAccounts for one partner; a missing user or any other partner
	 * counts as not connected.
	 */
	private boolean isConnected(OAuthPartner partner) {
		User user = StateManager.getUser(this);
		if (user == null) {
			return false;
		}
		switch (partner) {
		case FACEBOOK:
			return user.isOAuthConnectedToFacebook();
		case TWITTER:
			return user.isOAuthConnectedToTwitter();
		case LINKEDIN:
			return user.isOAuthConnectedToLinkedIn();
		default:
			return false;
		}
	}

	/**
	 * Connects a social account (the OAuth web flow) or disconnects it.
	 */
	private class SocialAccountClickListener implements View.OnClickListener {
		private final OAuthPartner mPartner;
		private final Class<?> mSignInScreen;
		private final int mMode;
		private final int mRequestCode;

		SocialAccountClickListener(OAuthPartner partner, Class<?> signInScreen, int mode, int requestCode) {
			mPartner = partner;
			mSignInScreen = signInScreen;
			mMode = mode;
			mRequestCode = requestCode;
		}

		@Override
		public void onClick(View v) {
			// Read from the stored user before rebinding, not from the box, whose checked state
			// the click has already toggled.
			boolean connected = isConnected(mPartner);
			// the box shows the account's state, which changes only once the server has answered
			bindSocialAccounts();
			if (connected) {
				// The box stays as it is until mUserUpdated fires with the updated user.
				BaseSocialProvider.deleteToken(PreferencesActivity.this, mPartner, mUserUpdated);
			} else {
				Intent intent = new Intent(PreferencesActivity.this, mSignInScreen);
				// Both sign-in screens read the mode under WebOAuthActivity's key.
				intent.putExtra(WebOAuthActivity.INTENT_ARG_MODE, mMode);
				startActivityForResult(intent, mRequestCode);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled event change leaves this screen as it is.
		if (requestCode == CHANGE_EVENT) {
			if (resultCode == RESULT_OK) {
				// another event was chosen (or the user logged out there): start over
				restartApp();
			}
		} else {
			// WebOAuthActivity has stored the updated user
			bindSocialAccounts();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Goes through the overridden finish(), so leaving by Up after a logout also restarts
			// the app.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Leaving after a logout ({@link LogoutAlertDialog} logs out and finishes this activity) goes back to sign-in.
	 */
	@Override
	public void finish() {
		// Restarts only when logout was asked for here and the user is now logged out; a dismissed
		// dialog leaves the user logged in, and the activity just closes. The isFinishing() check
		// keeps a second call on a finishing activity from restarting again.
		if (mLogoutRequested && !isFinishing() && !StateManager.isLoggedIn(this)) {
			restartApp();
		} else {
			super.finish();
		}
	}

	/**
	 * Closes the app's screens and starts the onboarding flow again (sign-in, event, main screen).
	 */
	private void restartApp() {
		// Calls super.finish() directly at the end, so the overridden finish() is not run again.
		Utils.sendSuicideBroadcast(this);
		startActivity(OnboardingFlowActivity.createIntent(this));
		super.finish();
	}
}
