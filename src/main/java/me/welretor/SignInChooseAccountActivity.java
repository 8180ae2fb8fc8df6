/*
 * Sign-in screen that lists the accounts found on the device and signs in with the one the user
 * taps. SigninAccountHelper.getUserAccounts supplies the accounts asynchronously through
 * onAccountsRetrieved; if there are none, the screen goes straight to SigninEnterEmailActivity.
 * Each row calls authenticate; the guest link, shown only when a resource flag enables it, calls
 * authenticateGuest. Success, error code 1404, or an OK result from the email screen all finish
 * with RESULT_OK, while error code 1405 shows an in-place alert. Configuration changes rebuild the
 * layout through setupUI, reusing the cached accounts and the alert flag.
 */
package me.welretor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.api.model.GlobalUser;
import me.welretor.api.services.ResponseException;

public class SignInChooseAccountActivity extends SignInBaseActivity implements SigninAccountHelper.SigninAccountsListListener{


	/**
	 * Set only by showNoAccessAlert; it lets setupUI show the alert again after the layout is
	 * rebuilt.
	 */
	private boolean mCurrentlyHasNoAccess = false;
	private TableLayout mAccountsList;
	private Button mUseAnotherAccount;
	private TextView mGuestModeView;
	private TextView mPrivacyPolicyTextView;
	private TextView mEmailSupportTextView;
	private TextView mNoAccessAlertTextView;
	private View mNoAccessContainer;
	/**
	 * Starts empty, so the first setupUI asks the helper for accounts; later rebuilds reuse this
	 * list.
	 */
	private List<SigninAccount> mAccounts;
	/**
	 * The activity itself, kept so the anonymous listeners can build Intents.
	 */
	private Context mContext;
	private TransitionDrawable mAlertTransitionDrawable;

	/**
	 * The request code that onActivityResult matches to recognise results from the email screen.
	 */
	private static final int ENTER_EMAIL_ADDRESS_ACTIVITY = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_choose_account);

        getSupportActionBar().hide();
        mContext = this;

        mAccounts = new ArrayList<SigninAccount>();

        setupUI();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		// Replacing the content view discards every view and listener, so setupUI must look up and
		// bind them all again.
		setContentView(R.layout.signin_choose_account);
		setupUI();	
	}

	private void setupUI(){
		mAlertTransitionDrawable = super.getAlertTransitionDrawable();
		// Inflated with no parent, so it is not in the layout until fillAccountListView adds it as
		// the last table row.
		mUseAnotherAccount = (Button)getLayoutInflater().inflate(R.layout.signin_use_another_account_button, null);
		mGuestModeView = (TextView) findViewById(R.id.signin_guest_mode);
		boolean guestModeEnabled = getResources().getBoolean(R.bool.guest_mode_enabled);
		// Visibility is only ever turned on here; when the flag is off, the view keeps whatever
		// the layout sets.
		if(guestModeEnabled){
			mGuestModeView.setVisibility(View.VISIBLE);	
		}
		
		mPrivacyPolicyTextView = (TextView)findViewById(R.id.signin_privacy_policy);
		mAccountsList = (TableLayout)findViewById(R.id.signin_accounts_list);
		mEmailSupportTextView = (TextView)findViewById(R.id.signin_email_support);
		mNoAccessAlertTextView = (TextView)findViewById(R.id.signin_no_access_text);
		mNoAccessContainer = findViewById(R.id.signin_no_access_container);

		mPrivacyPolicyTextView.setPaintFlags(mPrivacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		mEmailSupportTextView.setPaintFlags(mEmailSupportTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		mUseAnotherAccount.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SigninEnterEmailActivity.class);
				startActivityForResult(intent, ENTER_EMAIL_ADDRESS_ACTIVITY);
				
			}
			
		});

		mPrivacyPolicyTextView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, PrivacyPolicyActivity.class));
			}

		});
		
		mEmailSupportTextView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				 SignInChooseAccountActivity.super.sendSupportEmail();
			}

		});

		mGuestModeView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				SignInChooseAccountActivity.super.authenticateGuest();

			}
			
		});
		
		// After a rebuild, the cached accounts refill the list without asking the helper again.
		if(mAccounts != null && mAccounts.size() > 0){
			onAccountsRetrieved(mAccounts);
		}else{
			SigninAccountHelper.getUserAccounts(SignInChooseAccountActivity.this, SignInChooseAccountActivity.this);
		}

		// Set before showNoAccessAlert, which starts the transition on this same drawable.
		mNoAccessContainer.setBackgroundDrawable(mAlertTransitionDrawable);
		if(mCurrentlyHasNoAccess){
			showNoAccessAlert();
		}	
	}
	
	@Override
	public void onAccountsRetrieved(List<SigninAccount> accounts) {
		mAccounts = accounts;

		// A null or empty list skips the chooser and opens email entry directly.
		if (mAccounts != null && mAccounts.size() > 0){
			fillAccountListView();
		}else{
			// Go directly to entering the username
			Intent intent = new Intent(mContext, SigninEnterEmailActivity.class);
			startActivityForResult(intent, ENTER_EMAIL_ADDRESS_ACTIVITY);
		}
	}

	private void fillAccountListView(){
		if(mAccounts != null && mAccounts.size() > 0){

			TableLayout.LayoutParams params = new TableLayout.LayoutParams();
			// Left and right use the center margin, and the bottom uses the list bottom margin,
			// which separates the rows.
			params.setMargins(getResources().getDimensionPixelSize(R.dimen.v3_center_margin), 0, getResources().getDimensionPixelSize(R.dimen.v3_center_margin), getResources().getDimensionPixelSize(R.dimen.v3_list_bottom_margin));

			for(final SigninAccount account : mAccounts){
				mAccountsList.addView(getAccountView(account), params);
			}
		}

		TableLayout.LayoutParams useAnotherAccountParams = new TableLayout.LayoutParams();
		useAnotherAccountParams.setMargins(getResources().getDimensionPixelSize(R.dimen.v3_center_button_margin), 0, getResources().getDimensionPixelSize(R.dimen.v3_center_button_margin), 0);
		mAccountsList.addView(mUseAnotherAccount,useAnotherAccountParams);
	}

	
	private View getAccountView(final SigninAccount account){
		View accountView = getLayoutInflater().inflate(R.layout.signin_account_item, null);
		ImageView picture = (ImageView)accountView.findViewById(R.id.signin_account_picture);
		TextView name = (TextView)accountView.findViewById(R.id.signin_account_name);
		TextView email = (TextView)accountView.findViewById(R.id.signin_account_email);

		// Both names null: the email goes in the name line and the email line is hidden, or both
		// lines keep their layout text if the email is also null. First name "Ann" with a null
		// last name gives "Ann ". The picture is set only in the named branch.
		if (account.getFirstName() == null && account.getLastName() == null){
			if(account.getEmail() != null){
				name.setText(account.getEmail());
				email.setVisibility(View.GONE);
			}
		}else{
			String firstName = "";
			String lastName = "";
			if (account.getFirstName() != null){
				firstName = account.getFirstName() + " ";
			}
			
			if(account.getLastName() != null){
				lastName = account.getLastName();
			}
			if(account.getEmail() != null){
				email.setText(account.getEmail());
			}
			
			if (account.getProfilePictureUri() != null){
				picture.setImageURI(account.getProfilePictureUri());
			}
			name.setText(firstName + lastName);
		}
		
		accountView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String emailAddress = account.getEmail();
                // A null password is passed; authenticate skips the server only when the stored
                // user name matches this address.
                authenticate(emailAddress, null);
			}
			
		});
		return accountView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only an OK result from the email screen finishes this one, passing OK up; a cancel
		// leaves the chooser open.
		if(resultCode == RESULT_OK){
			if(requestCode == ENTER_EMAIL_ADDRESS_ACTIVITY){
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	protected void onAuthenticationSuccess(GlobalUser globalUser) {
		// Stores the username as well as the user; the user was already stored in ApiCaller's
		// onCallback.
		super.saveGlobalUser(globalUser);
        setResult(RESULT_OK);
        finish();
	}

	@Override
	protected void onAuthenticationError(String emailAddress, ResponseException responseException) {
		// For errors from authenticateGuest, emailAddress is null, so a null username is kept in
		// this case.
		if (responseException.getErrorCode() == 1404){
            // Keep only the username and let the user in without storing the global user
            StateManager.keepUsername(SignInChooseAccountActivity.this, emailAddress);

            SignInChooseAccountActivity.this.setResult(RESULT_OK);
            SignInChooseAccountActivity.this.finish();
        }
        // Codes other than 1404 and 1405 get no visible response here.
        if (responseException.getErrorCode() == 1405){
            showNoAccessAlert();
        }
        
	}

	/**
	 * Sets the flag first so a later rebuild shows the alert again, then fades in the text and
	 * runs the background transition for the configured duration.
	 */
	private void showNoAccessAlert(){
		mCurrentlyHasNoAccess = true;
		mNoAccessAlertTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		mAlertTransitionDrawable.startTransition(getResources().getInteger(R.integer.v3_animation_duration));
		mNoAccessAlertTextView.setVisibility(View.VISIBLE);
	}

}
