/*
 * Second sign-in step: asks for the password of the username stored by StateManager and passes
 * both to authenticate. As on the email screen, setupUI rebuilds the layout on creation and on
 * each configuration change, keeping the typed password and the incorrect-password flag. Error
 * code 1401 hides the keyboard and shows an alert that also clears the field. The forgot-password
 * link opens a web view when sso_reset_password_url is not blank. Otherwise it shows a
 * confirmation dialog that calls ServerApi.resetPasswordV2 through ApiCaller.
 */
package me.welretor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.model.GlobalUser;
import me.welretor.api.services.ResponseException;
import me.welretor.ui.WebViewActivity;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang.StringUtils;

public class SigninEnterPasswordActivity extends SignInBaseActivity {

  private String mUsername;
  private EditText mPasswordEditText;
  private TextView mForgotPasswordTextView;
  private TextView mIncorrectPasswordTextView;
  private Button mContinue;
  private TextView mEmailSupportTextView;
  private View mIncorrectPasswordContainer;
  private TransitionDrawable mAlertTransitionDrawable;
  /**
   * Survives setupUI rebuilds so that the incorrect-password alert can be shown again on the new
   * views.
   */
  private boolean mCurrentlyIncorrectPassword;

  @Override
  protected void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupUI();
    getSupportActionBar().hide();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setupUI();
  }

  private void setupUI() {
    mAlertTransitionDrawable = getAlertTransitionDrawable();
    String passwordText = null;
    // The password is read before setContentView discards the old field, and written back near the
    // end of setupUI.
    if (mPasswordEditText != null) {
      passwordText = mPasswordEditText.getText().toString();
    }
    setContentView(R.layout.signin_enter_password);
    // The username is read from StateManager only once. Later rebuilds reuse the cached value.
    if (mUsername == null) {
      mUsername = StateManager.getUsername(this);
    }
    mForgotPasswordTextView = (TextView) findViewById(R.id.signin_forgot_password);
    mEmailSupportTextView = (TextView) findViewById(R.id.signin_email_support);
    mIncorrectPasswordTextView = (TextView) findViewById(R.id.signin_incorrect_password);
    mPasswordEditText = (EditText) findViewById(R.id.signin_password);
    mContinue = (Button) findViewById(R.id.signin_continue);
    mIncorrectPasswordContainer = findViewById(R.id.signin_reset_password_container);
    mForgotPasswordTextView.setText(String.format(Locale.getDefault(), getString(R.string.reset_password_for_email), mUsername));
    mIncorrectPasswordContainer.setBackgroundDrawable(mAlertTransitionDrawable);
    // This runs before the text watcher is attached, so the field cleared inside
    // showIncorrectPasswordAlert triggers no listener here.
    if (mCurrentlyIncorrectPassword) {
      showIncorrectPasswordAlert();
    }
    mForgotPasswordTextView.setPaintFlags(mForgotPasswordTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    mEmailSupportTextView.setPaintFlags(mEmailSupportTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    mContinue.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String password = mPasswordEditText.getText().toString();
        authenticate(mUsername, password);
      }
    });

    mPasswordEditText.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mContinue != null) {
          // Any non-empty text enables the button; the password has no other check.
          mContinue.setEnabled(s.length() > 0);
        }
        // Typing after a failed attempt hides the alert. Clearing the field to length 0 does not.
        if (s.length() > 0 && mIncorrectPasswordTextView.getVisibility() == View.VISIBLE) {
          hideIncorrectPasswordAlert();
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void afterTextChanged(Editable s) {
      }
    });

    mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The done key submits whatever is in the field, including an empty string.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          String password = mPasswordEditText.getText().toString();
          authenticate(mUsername, password);
        }
        return false;
      }
    });

    mForgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String ssoUrl = getString(R.string.sso_reset_password_url);
        // isNotBlank treats null, "" and whitespace-only values alike, so any of those falls
        // through to the dialog.
        if (StringUtils.isNotBlank(ssoUrl)) {
          Intent intent = WebViewActivity.createIntent(SigninEnterPasswordActivity.this, ssoUrl);
          startActivity(intent);
        } else {
          showResetPasswordAlert();
        }
      }
    });

    mEmailSupportTextView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        sendSupportEmail(mUsername);
      }
    });
    if (passwordText != null) {
      mPasswordEditText.setText(passwordText);
    }
    mPasswordEditText.requestFocus();
  }

  private void showResetPasswordAlert() {
    // The title uses the same formatted text as the link. The cancel button has a null listener,
    // so it only dismisses the dialog.
    AlertDialog.Builder forgotPasswordAlert = new AlertDialog.Builder(this)
        .setTitle(String.format(Locale.getDefault(), getString(R.string.reset_password_for_email), mUsername))
        .setMessage(R.string.a_new_password_will_be_sent_to_your_email_)
        .setPositiveButton(R.string.login_reset_password, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            resetPassword();
          }
        })
        .setNegativeButton(R.string.cancel, null);
    forgotPasswordAlert.show();
  }

  private void resetPassword() {
    // ApiCaller gets a title and two message resource ids, and doCall runs callApi with the cached
    // username.
    ApiCaller<Boolean> caller = new ApiCaller<Boolean>(this, getString(R.string.reset_password), R.string.sending_reset_password_email_, R.string.password_reset_email_sent) {
      @Override
      protected Boolean callApi(Object... args) throws ResponseException {
        return ServerApi.resetPasswordV2(mUsername);
      }

      @Override
      protected void onError(ResponseException e) {
        // Only error code 1106 gets feedback here, a toast naming the username. Other error codes
        // show nothing from this override.
        if (e.getErrorCode() == 1106) {
          Toast.makeText(SigninEnterPasswordActivity.this, SigninEnterPasswordActivity.this.getString(R.string.email_address_s_does_not_exist, mUsername), Toast.LENGTH_SHORT).show();
        }
      }
    };
    caller.doCall();
  }

  @Override
  protected void onAuthenticationSuccess(GlobalUser globalUser) {
    saveGlobalUser(globalUser);
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected void onAuthenticationError(String emailAddress, ResponseException e) {
    // Only error code 1401 is handled. The keyboard is hidden first so that the alert is not
    // covered.
    if (e.getErrorCode() == 1401) {
      UIUtils.hideKeyboard(this);
      showIncorrectPasswordAlert();
    }
  }

  private void showIncorrectPasswordAlert() {
    mCurrentlyIncorrectPassword = true;
    // Clearing the field fires onTextChanged with length 0. That disables the continue button and,
    // because the length is 0, does not hide the alert just shown.
    mPasswordEditText.setText("");
    mIncorrectPasswordTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
    mAlertTransitionDrawable.startTransition(getResources().getInteger(R.integer.v3_animation_duration));
    mIncorrectPasswordTextView.setVisibility(View.VISIBLE);
  }

  /**
   * Mirror of showIncorrectPasswordAlert. INVISIBLE keeps the layout space so nothing moves.
   */
  private void hideIncorrectPasswordAlert() {
    mCurrentlyIncorrectPassword = false;
    mIncorrectPasswordTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
    mAlertTransitionDrawable.reverseTransition(getResources().getInteger(R.integer.v3_animation_duration));
    mIncorrectPasswordTextView.setVisibility(View.INVISIBLE);
  }
}
