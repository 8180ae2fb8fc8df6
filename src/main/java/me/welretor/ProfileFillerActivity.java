/*
 * Collects the signed-in user's profile details and sends them to the server. The form fields come
 * from a few places: the first device sign-in account, the stored user, and text kept across
 * configuration changes. Cloud config settings decide whether title and company are shown or
 * required. Continue is enabled only while every required field has text, and it posts a User
 * through ApiCaller before finishing with RESULT_OK. Photo picks go through PhotoPicker to
 * ImageUploadService, and the upload result comes back as a broadcast that this screen receives
 * only while resumed.
 */
package me.welretor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;
import java.util.Locale;

import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.Image;
import me.welretor.api.model.v2.User;
import me.welretor.api.services.ImageUploadService;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.ImageFetcher;
import me.welretor.image.Utils;
import me.welretor.ui.UserUpdateContentProviderTask;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.PhotoPicker;

import org.apache.commons.lang.StringUtils;

public class ProfileFillerActivity extends SherlockActivity {

	private Context mAppContext;
	private ImageFetcher mImageFetcher;
	
	private EditText mFirstNameEditText;
	private EditText mLastNameEditText;
	private EditText mTitleEditText;
	private EditText mCompanyEditText;
	private EditText mEmailAddressText;
	private TextView mGuestModeText;
	
	private ImageView mProfilePhotoImageView;
	private Button mContinueButton;
	private User mUser;
	
	private PhotoPicker mPhotoPicker;
	
	/**
	 * Set once in onCreate from the stored user. In guest mode an email field is shown and
	 * required, and names are not prefilled from the stored user.
	 */
	private boolean mGuestModeEnabled;

    private static final String COMPANY_FIELD_SETTING = "company";
    private static final String TITLE_FIELD_SETTING = "title";

    /**
     * Recreated in every onResume and unregistered in onPause, so it receives upload results only
     * while the screen is in the foreground.
     */
    private BroadcastReceiver mPhotoUploadedReceiver;

	
	public static Intent createIntent(Context context) {
		return new Intent(context, ProfileFillerActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		User user = StateManager.getUser(this);
		// Without a stored user id the form cannot be submitted, so the screen closes at once
		// after setLoggedOut(false).
		if (user != null && !StringUtils.isBlank(user.getUserId())) {
			mGuestModeEnabled = user.isGuest();
			
			mPhotoPicker = new PhotoPicker(this, new PhotoPicker.CroppedPhotoHandler() {
				@Override
				public void handleCroppedPhoto(Uri imagePath) {
					uploadImage(imagePath);
				}
			});
			
			setupUI();
			
			getSupportActionBar().setTitle(R.string.profile);
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setHomeButtonEnabled(true);
		} else {
			WelreTorApplication.getInstance().setLoggedOut(false);
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The configuration is handled here instead of by recreating the activity, so setupUI
		// re-inflates the layout and copies over the text typed so far.
		setupUI();
	}

	private void setupUI() {
		// These stay null on the first call, when no views exist yet, so nothing is restored; on
		// later calls they hold the text from the views about to be replaced.
		String firstNameText = null;
		String lastNameText = null;
		String titleText = null;
		String companyText = null;
		
		if (mFirstNameEditText != null) {
			firstNameText = mFirstNameEditText.getText().toString();
		}
		if (mLastNameEditText != null) {
			lastNameText = mLastNameEditText.getText().toString();
		}
		if (mTitleEditText != null) {
			titleText = mTitleEditText.getText().toString();
		}
		if (mCompanyEditText != null) {
			companyText = mCompanyEditText.getText().toString();
		}
		
		// Replacing the content view drops the old views and their listeners, which is why every
		// view reference and listener is set up again below.
		setContentView(R.layout.signin_fill_profile);
		int brandColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(this), R.color.action_bar_background, this);
	    ColorDrawable colorDrawable = new ColorDrawable(brandColor);
	    getSherlock().getActionBar().setBackgroundDrawable(colorDrawable);
		
	    mFirstNameEditText = (EditText) findViewById(R.id.profile_first_name_editText);
	    mLastNameEditText = (EditText) findViewById(R.id.profile_last_name_editText);
	    mTitleEditText = (EditText) findViewById(R.id.profile_title_editText);
		mCompanyEditText = (EditText) findViewById(R.id.profile_company_editText);
		mEmailAddressText = (EditText) findViewById(R.id.profile_email_editText);
		mGuestModeText = (TextView) findViewById(R.id.profile_guest_mode_text);
		mProfilePhotoImageView = (ImageView) findViewById(R.id.profile_image_imageView);
		mContinueButton = (Button) findViewById(R.id.profile_continueButton);
		
		ProfileTextWatcher textWatcher = new ProfileTextWatcher();
		mFirstNameEditText.addTextChangedListener(textWatcher);
		mLastNameEditText.addTextChangedListener(textWatcher);
		mTitleEditText.addTextChangedListener(textWatcher);
		mCompanyEditText.addTextChangedListener(textWatcher);
		mEmailAddressText.addTextChangedListener(textWatcher);
		
		mProfilePhotoImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPhotoPicker.showSelectPhotoDialog();
			}
		});
		mContinueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateProfile();
			}
		});
		
		mUser = StateManager.getUser(this);
		mAppContext = getApplicationContext();
		
		mImageFetcher = new ImageFetcher(this, 110);
		
		// fetchAccounts ends by calling initUI, which applies field visibility, hints and stored
		// user values.
		fetchAccounts();
		
		// Typed text wins over prefilled values after a rotation, but in guest mode the name
		// fields are not restored.
		if(firstNameText != null && !mGuestModeEnabled){
			mFirstNameEditText.setText(firstNameText);
		}
		if(lastNameText != null && !mGuestModeEnabled){
			mLastNameEditText.setText(lastNameText);
		}
		if(titleText != null){
			mTitleEditText.setText(titleText);
		}
		if(companyText != null){
			mCompanyEditText.setText(companyText);
		}
		mContinueButton.setEnabled(areRequiredFieldsFilled());
		
		// Guest mode shows the email field and makes company move focus to it with "next" instead
		// of finishing.
		if (mGuestModeEnabled) {
			mEmailAddressText.setVisibility(View.VISIBLE);
			mGuestModeText.setVisibility(View.VISIBLE);
			mCompanyEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
	}

    /**
     * Runs only from the fetchAccounts callback, so it depends on mUser and the views that setupUI
     * assigned. The focus-chain branches make the last visible field the one that carries the
     * keyboard's done action.
     */
    private void initUI() {
        if (isTitleFieldDisplayed()) {
            // if title field is used, last name will jump to that element when enter is hit.
            mLastNameEditText.setNextFocusDownId(R.id.profile_title_editText);

            if (isCompanyFieldDisplayed()) {
                // if company field is used, title will jump to that element when enter is hit.
                mTitleEditText.setNextFocusDownId(R.id.profile_company_editText);
                // company is the last field
                setDoneAction (mCompanyEditText);
            } else {
                // if company not used, title is the end of the line
                setDoneAction(mTitleEditText);
            }
        } else {
            // since title isn't being used, if company is used, last name jumps to company
            if (isCompanyFieldDisplayed()) {
                mLastNameEditText.setNextFocusDownId(R.id.profile_company_editText);
                // company is the last field
                setDoneAction (mCompanyEditText);
            } else {
                // if company and title are not used, last name is the end of the line.
                setDoneAction(mLastNameEditText);
            }
        }

        // Hidden fields are not required unless the registration setting also names them, and
        // areRequiredFieldsFilled checks that setting on its own.
        if (!isTitleFieldDisplayed()) {
            mTitleEditText.setVisibility(View.GONE);
        } else {
            String titleHint = getString(R.string.title);
            if (!isTitleFieldRequired()) {
                titleHint += " " + getString(R.string._optional_);
            }
            mTitleEditText.setHint(titleHint);
        }

        if (!isCompanyFieldDisplayed()) {
            mCompanyEditText.setVisibility(View.GONE);
        } else {
            String companyHint = getString(R.string.company);
            if (!isCompanyFieldRequired()) {
                companyHint += " " + getString(R.string._optional_);
            }
            mCompanyEditText.setHint(companyHint);
        }

        // A non-empty value stored on the user replaces any value the account prefill put in the
        // same field.
        if (!StringUtils.isEmpty(mUser.getFirstName()) && !mGuestModeEnabled) {
            mFirstNameEditText.setText(mUser.getFirstName());
        }
        if (!StringUtils.isEmpty(mUser.getLastName()) && !mGuestModeEnabled) {
            mLastNameEditText.setText(mUser.getLastName());
        }
        if (!StringUtils.isEmpty(mUser.getTitle())) {
            mTitleEditText.setText(mUser.getTitle());
        }
        if (!StringUtils.isEmpty(mUser.getCompany())) {
            mCompanyEditText.setText(mUser.getCompany());
        }
		// load user's profile photo if they already have one
		String profilePhotoUrl = mUser.getImageUrl();
		// A blank URL, or one containing "noface" in any case, is not loaded, so the default image
		// stays in place.
		if (!StringUtils.isBlank(profilePhotoUrl) && !profilePhotoUrl.toLowerCase(Locale.US).contains("noface")) {
			mImageFetcher.loadImage(profilePhotoUrl, mProfilePhotoImageView);
		}
        mContinueButton.setEnabled (areRequiredFieldsFilled());
    }

    /**
     * The done key submits only when the form is complete, so an incomplete form is never sent
     * from the keyboard.
     */
    private void setDoneAction(EditText editText) {
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (areRequiredFieldsFilled() && actionId == EditorInfo.IME_ACTION_DONE) {
                    updateProfile();
                }
                // Returning false leaves the event unconsumed, so the keyboard's default handling
                // for the action still runs.
                return false;
            }
        });
    }

    /**
     * Only the first account in the list is used. Each filled name or title field moves focus to
     * the field after it, so focus lands after the last prefilled one.
     */
    private void fetchAccounts() {
		SigninAccountHelper.getUserAccounts(this, new SigninAccountHelper.SigninAccountsListListener() {
			@Override
			public void onAccountsRetrieved(List<SigninAccount> accountsList) {
				if (accountsList != null && !accountsList.isEmpty()) {
					SigninAccount mainAccount = accountsList.get(0);
					String firstName = mainAccount.getFirstName();
					String lastName = mainAccount.getLastName();
					String titleText = mainAccount.getTitle();
					String companyText = mainAccount.getCompany();
					Uri profilePictureUri = mainAccount.getProfilePictureUri();
					
					if (!StringUtils.isBlank(firstName)) {
						mFirstNameEditText.setText(firstName);
						mLastNameEditText.requestFocus();
					}
					if (!StringUtils.isBlank(lastName)) {
						mLastNameEditText.setText(lastName);
						mTitleEditText.requestFocus();
					}
					if (!StringUtils.isBlank(titleText)) {
						mTitleEditText.setText(titleText);
						mCompanyEditText.requestFocus();
					}
					if (!StringUtils.isBlank(companyText)) {
						mCompanyEditText.setText(companyText);
					}
					// The contact picture is uploaded only when the user has no usable photo yet,
					// meaning a blank URL or one containing "noface".
					if (profilePictureUri != null) {
						if (StringUtils.isBlank(mUser.getImageUrl()) || mUser.getImageUrl().toLowerCase(Locale.US).contains("noface")) {
							ImageUploadService.uploadContactProfilePhoto(ProfileFillerActivity.this, mUser.getId() + "", profilePictureUri);
						}
					}
				}
                // Called whether or not any account came back, so the form is always set up even
                // for an empty or null list.
                initUI();
			}
		});
	}
	
	 @Override
	  protected void onResume() {
	    super.onResume();
	    // A broadcast carrying an Image stores its URL on the user, saves the user with the
	    // current password token, and shows the photo. Any other broadcast just reloads the URL
	    // already held.
	    mPhotoUploadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.hasExtra("photoUploadResult")){
					Image profilePhoto = (Image) intent.getSerializableExtra("photoUploadResult");
					if(profilePhoto != null){
						mUser.setImageUrl(profilePhoto.getUrl());
						StateManager.updateUser(mAppContext, mUser, StateManager.getPasswordToken(mAppContext));
						mImageFetcher.loadImage(mUser.getImageUrl(), mProfilePhotoImageView);
					}
					else{
						mImageFetcher.loadImage(mUser.getImageUrl(), mProfilePhotoImageView);
					}	
				}
				else{
					mImageFetcher.loadImage(mUser.getImageUrl(), mProfilePhotoImageView);
				}	
			}
		};
	    IntentFilter filter = new IntentFilter("me.welretor.photo_uploaded");
	    // Only senders that hold the app's C2D_MESSAGE permission can deliver to this receiver.
	    registerReceiver(mPhotoUploadedReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
	  }

	  @Override
	  protected void onPause() {
	    super.onPause();
	    // The null check covers a pause with no receiver registered yet.
	    if (mPhotoUploadedReceiver != null) {
	    	unregisterReceiver(mPhotoUploadedReceiver);
	    }
	  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Title and company are needed only when the registration setting names them, and email only
	 * in guest mode. Example: with the setting "title", a first and last name but an empty title
	 * gives false, and the check ignores company.
	 */
	private boolean areRequiredFieldsFilled() {
		boolean areRequiredFieldsFilled = mFirstNameEditText.getText().toString().trim().length() > 0 && 
		       mLastNameEditText.getText().toString().trim().length() > 0 &&
		       (isTitleFieldRequired() && mTitleEditText.getText().toString().trim().length() > 0 || !isTitleFieldRequired()) && 
		       (isCompanyFieldRequired() && mCompanyEditText.getText().toString().trim().length() > 0 || !isCompanyFieldRequired()) &&
		       (mGuestModeEnabled && mEmailAddressText.getText().toString().trim().length() > 0 || !mGuestModeEnabled); // check if email address is not empty for guest mode
		return areRequiredFieldsFilled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// PhotoPicker handles the picker and crop results and in the end calls handleCroppedPhoto,
		// which passes the URI to uploadImage.
		mPhotoPicker.handleOnActivityResult(requestCode, resultCode, imageReturnedIntent);
	}

	private void uploadImage(Uri imagePath) {
		if (imagePath.getScheme() != null && imagePath.getScheme().equalsIgnoreCase("content")) {
			imagePath = Utils.getRealPathFromURI(this, imagePath);
		}
		if (imagePath != null) {
			ImageUploadService.uploadProfilePhotos(this, mUser.getId() + "", imagePath);
        } else {
        	Toast.makeText(this, R.string.error_uploading_photo, Toast.LENGTH_SHORT).show();
        }
	}
	
	private void updateProfile() {
		final String userId = StateManager.getUserId(this);
		final String userName = StateManager.getUserName(this);
		final String firstName = mFirstNameEditText.getText().toString().trim();
		final String lastName = mLastNameEditText.getText().toString().trim();
		final String title = mTitleEditText.getText().toString().trim();
		final String company = mCompanyEditText.getText().toString().trim();
		// Email is sent only in guest mode; otherwise it is null on the outgoing User.
		final String email = mGuestModeEnabled ? mEmailAddressText.getText().toString().trim() : null;

		ApiCaller<User> apiCaller = new ApiCaller<User>(this, getString(R.string.register), R.string.profile_updating) {
			@Override
			protected User callApi(Object ...arg0) throws ResponseException {
				// A fresh User holds only the fields this form edits, plus the stored id and user
				// name, with messaging set to false.
				User user = new User();
				user.setId(userId);
				user.setFirstName(firstName);
				user.setLastName(lastName);
				user.setUserName(userName);
                user.setTitle(title);
                user.setCompany(company);
                user.setEmailAddress(email);
				user.setAllowMessaging(false);
				return ServerApi.updateUser(user);
			}
			
			@Override
			protected void onCallback(User user, Object ...arg0) {
				((WelreTorApplication)getApplication()).updateUser(user);
				
				// update local username if logging in with an anonymous account and email was provided
				if (mGuestModeEnabled) {
					// In guest mode the entered email is kept as the local username.
					StateManager.keepUsername(getApplicationContext(), email);
				}
					
				new UserUpdateContentProviderTask(getApplicationContext()).execute(user);
				super.onCallback(user, arg0);
				// RESULT_OK tells the caller the profile was saved; the Up button, by contrast,
				// returns RESULT_CANCELED.
				setResult(RESULT_OK);
				finish();
			}
			
			@Override
			protected void onError(ResponseException e) {
				// Error code 316 gets its own message about the email being registered to another
				// account; every other error goes to ApiCaller's default handling.
				if (e.getErrorCode() == 316) {
					Toast.makeText(ProfileFillerActivity.this, R.string.this_email_address_is_registered_to_another_account, Toast.LENGTH_SHORT).show();
				} else {
					super.onError(e);
				}
			}
		};
		apiCaller.doCall();
	}

    private boolean isTitleFieldRequired() {
        return isFieldRequired(TITLE_FIELD_SETTING);
    }

    private boolean isCompanyFieldRequired() {
        return isFieldRequired(COMPANY_FIELD_SETTING);
    }

    private boolean isTitleFieldDisplayed() {
        return isFieldDisplayed(TITLE_FIELD_SETTING);
    }

    private boolean isCompanyFieldDisplayed() {
        return isFieldDisplayed(COMPANY_FIELD_SETTING);
    }

    /**
     * A field is shown when its key appears anywhere as a substring of the lowercased setting; for
     * example "title,company" shows both.
     */
    private boolean isFieldDisplayed(String fieldSetting) {
        String keys = CloudConfigFileManager.getSetting(this, CloudConfigSetting.REQUIRED_FIELDS_FOR_SETTINGS).toLowerCase(Locale.US);
        return keys.contains(fieldSetting);
    }

    /**
     * Same substring rule as isFieldDisplayed, but it reads the registration setting to decide
     * whether a field is required.
     */
    private boolean isFieldRequired(String fieldSetting) {
        String keys = CloudConfigFileManager.getSetting(this, CloudConfigSetting.REQUIRED_FIELDS_FOR_REGISTRATION).toLowerCase(Locale.US);
        return keys.contains(fieldSetting);
    }
	
	
	/**
	 * One instance is shared by all five text fields, so an edit to any of them re-checks the
	 * whole form.
	 */
	private class ProfileTextWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// The button is changed only when its state differs from the result of the check, so
			// edits that don't change the outcome leave it untouched.
			if (areRequiredFieldsFilled() && !mContinueButton.isEnabled()) {
				mContinueButton.setEnabled(true);
			} else if (!areRequiredFieldsFilled() && mContinueButton.isEnabled()) {
				mContinueButton.setEnabled(false);
			}
		}
	}
}
