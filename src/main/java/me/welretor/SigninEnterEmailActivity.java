/*
 * Collects the email address on the first sign-in screen and passes it to the inherited
 * authenticate with a null password. The outcome arrives in onAuthenticationSuccess or
 * onAuthenticationError. setupUI rebuilds the whole layout on creation and on every configuration
 * change. It carries over the typed text and the no-access alert flag, so the screen looks the
 * same after rotation. The continue button is enabled only when the address passes the check and,
 * when the privacy checkbox resource flag is on, the box is checked.
 */
package me.welretor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import me.welretor.api.model.GlobalUser;
import me.welretor.api.services.ResponseException;

public class SigninEnterEmailActivity extends SignInBaseActivity {

  private EditText mEmailEditText;
  private Button mContinue;
  private TextView mEmailSupportTextView;
  private TextView mPrivacyPolicyTextView;
  private TextView mNoAccessAlertTextView;
  private CheckBox mPrivacyPolicyCheckbox;
  private Context mContext;
  private View mNoAccessContainer;
  private TransitionDrawable mAlertTransitionDrawable;
  /**
   * Kept outside the views so that setupUI can show the alert again after it replaces the layout.
   * showNoAccessAlert sets it and hideIncorrectPasswordAlert clears it.
   */
  private boolean mCurrentlyHasNoAccess = false;

  @Override
  protected void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept so the anonymous listeners can build intents with this activity as their context.
    mContext = this;
    setupUI();
    getSupportActionBar().hide();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setupUI();
  }

  private void setupUI() {
    // A fresh drawable is fetched on each rebuild and is attached to the new alert container
    // further down.
    mAlertTransitionDrawable = getAlertTransitionDrawable();
    String emailText = null;
    // The text must be read before setContentView replaces the views. On the first call the field
    // is still null, so nothing is carried over.
    if (mEmailEditText != null) {
      emailText = mEmailEditText.getText().toString();
    }
    setContentView(R.layout.signin_enter_email);
    mEmailEditText = (EditText) findViewById(R.id.signin_email);
    mContinue = (Button) findViewById(R.id.signin_continue);
    mEmailSupportTextView = (TextView) findViewById(R.id.signin_email_support);
    mNoAccessAlertTextView = (TextView) findViewById(R.id.signin_no_access_text);
    mNoAccessContainer = findViewById(R.id.signin_no_access_container);
    mPrivacyPolicyCheckbox = (CheckBox) findViewById(R.id.signin_privacy_policy_checkbox);
    // The resource flag picks which of the two privacy layouts becomes visible and which text view
    // opens the policy screen.
    if (privacyPolicyCheckboxEnabled()) {
      findViewById(R.id.privacy_policy_checkbox_layout).setVisibility(View.VISIBLE);
      mPrivacyPolicyTextView = (TextView) findViewById(R.id.signin_privacy_policy_checkbox_text);
    } else {
      findViewById(R.id.privacy_policy_layout).setVisibility(View.VISIBLE);
      mPrivacyPolicyTextView = (TextView) findViewById(R.id.signin_privacy_policy);
    }
    mEmailSupportTextView.setPaintFlags(mEmailSupportTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    mContinue.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String emailAddress = mEmailEditText.getText().toString();
        // No checkbox or format check is made here, because the button is only clickable after
        // toggleContinueButton has enabled it.
        authenticate(emailAddress, null);
      }
    });

    mPrivacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent(mContext, PrivacyPolicyActivity.class));
      }
    });

    mEmailSupportTextView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        sendSupportEmail(mEmailEditText.getText().toString());
      }
    });

    mEmailEditText.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        toggleContinueButton();
        // Any typed character hides the alert. The visibility check stops the fade-out and reverse
        // transition from replaying when the alert is already hidden.
        if (s.length() > 0 && mNoAccessAlertTextView.getVisibility() == View.VISIBLE) {
          hideIncorrectPasswordAlert();
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void afterTextChanged(Editable s) {
      }
    });

    mEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard action bypasses the disabled button, so the checkbox rule is checked again
        // here. Only the checkbox condition is applied, not the email pattern used in
        // toggleContinueButton.
        if (actionId == EditorInfo.IME_ACTION_DONE &&
            (!privacyPolicyCheckboxEnabled()
                || ((privacyPolicyCheckboxEnabled() && mPrivacyPolicyCheckbox.isChecked())))) {
          String emailAddress = mEmailEditText.getText().toString();
          authenticate(emailAddress, null);
        }
        // Returning false leaves the action unconsumed, so the system's default handling of the
        // editor action still runs.
        return false;
      }
    });
    if (emailText != null) {
      // This runs after the watcher is attached, so onTextChanged fires and toggleContinueButton
      // sets the button state to match the restored text.
      mEmailEditText.setText(emailText);
    }

    mEmailEditText.requestFocus();
    // The new drawable must be in place before showNoAccessAlert starts its transition.
    mNoAccessContainer.setBackgroundDrawable(mAlertTransitionDrawable);
    if (mCurrentlyHasNoAccess) {
      showNoAccessAlert();
    }

    mPrivacyPolicyCheckbox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleContinueButton();
      }
    });
  }


  @Override
  protected void onAuthenticationSuccess(GlobalUser globalUser) {
    saveGlobalUser(globalUser);
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void onAuthenticationError(String emailAddress, ResponseException e) {
    // For error code 1404 the address is stored through StateManager and the activity finishes
    // with the same RESULT_OK as on success.
    if (e.getErrorCode() == 1404) {
      StateManager.keepUsername(this, emailAddress);
      setResult(RESULT_OK);
      finish();
    } else if (e.getErrorCode() == 1405) {
      showNoAccessAlert();
    } else if (e.getErrorCode() == 1405) {
      showNoAccessAlert();
    } else {
      // For any code other than 1404 or 1405, the exception message is shown as a short toast.
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Fades the text in and runs the container's background transition over the duration taken from
   * resources. It also sets the flag so that a later rebuild shows the alert again.
   */
  private void showNoAccessAlert() {
    mCurrentlyHasNoAccess = true;
    mNoAccessAlertTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
    mAlertTransitionDrawable.startTransition(getResources().getInteger(R.integer.v3_animation_duration));
    mNoAccessAlertTextView.setVisibility(View.VISIBLE);
  }

  /**
   * Reverses showNoAccessAlert. INVISIBLE rather than GONE keeps the text's space in the layout,
   * so the fields below do not shift.
   */
  private void hideIncorrectPasswordAlert() {
    mCurrentlyHasNoAccess = false;
    mNoAccessAlertTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
    mAlertTransitionDrawable.reverseTransition(getResources().getInteger(R.integer.v3_animation_duration));
    mNoAccessAlertTextView.setVisibility(View.INVISIBLE);
  }

  private boolean shouldValidateEmailAddress() {
    return getResources().getBoolean(R.bool.validate_email_addresses);
  }

  private void toggleContinueButton() {
    String email = mEmailEditText.getText().toString();
    boolean validEmailAddress = false;
    if (email.length() > 0 && (Patterns.EMAIL_ADDRESS.matcher(email).matches() || !shouldValidateEmailAddress())) {
      validEmailAddress = true;
    }
    boolean checkboxEnabled = privacyPolicyCheckboxEnabled();
    boolean enabled = validEmailAddress && (!checkboxEnabled || (checkboxEnabled && mPrivacyPolicyCheckbox.isChecked()));
    if (mContinue != null) {
      mContinue.setEnabled(enabled);
    }
  }

  private boolean privacyPolicyCheckboxEnabled() {
    return getResources().getBoolean(R.bool.privacy_policy_checkbox_enabled);
  }
}
