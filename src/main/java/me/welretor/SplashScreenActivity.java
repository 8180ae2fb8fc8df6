/*
 * Shows the splash layout and resets the menu scroll position, offset and selection stored in
 * StateManager. After a wait on a background thread, it posts startOnboarding to the handler,
 * which opens OnboardingFlowActivity and finishes the splash. Each onResume starts a new thread.
 * The isAwake flag, read and written only while holding semaphor, lets just one of those threads
 * post the launch.
 */
package me.welretor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import me.welretor.ui.OnboardingFlowActivity;
import me.welretor.util.CrashReportUtils;

@SuppressLint("Registered")
public class SplashScreenActivity extends Activity {

  /**
   * Wait limit in milliseconds.
   */
  public static final long TIMEOUT = 300l;
  protected final Object semaphor = new Object();
  private boolean isAwake = false;
  /**
   * A Handler created without a looper binds to the thread that constructs the activity, so posted
   * runnables run on that thread.
   */
  private Handler handler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.splash_screen);
    // Resets the stored menu state to position 0, offset 0 and no selected item (-1).
    StateManager.setMenuScrollPosition(this, 0);
    StateManager.setMenuScrollPositionOffset(this, 0);
    StateManager.setMenuSelectedItem(this, -1);
  }

  @Override
  protected void onResume() {
    super.onResume();
    long startTime = System.currentTimeMillis();
    // Both readings are taken back to back, so delta is usually 0 and diff is about TIMEOUT, for
    // example 300 - 0 = 300 ms.
    long delta = System.currentTimeMillis() - startTime;
    long diff = TIMEOUT - delta;

    performTimeout(diff);
  }

  protected void performTimeout(final long timeout) {
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          synchronized (semaphor) {
            /* Wait until notified or until the timeout elapses */
            semaphor.wait(timeout);

            /* Start onboarding only once */
            if (!isAwake) {
              // Set while holding the lock, so a thread started by a later onResume sees true and
              // posts nothing.
              isAwake = true;

              handler.post(new Runnable() {
                @Override
                public void run() {
                  startOnboarding();
                }
              });
            }
          }
        } catch (InterruptedException e) {
          // On interruption the exception is reported and onboarding is not started from this
          // thread.
          CrashReportUtils.reportException(e);
          e.printStackTrace();
        }
      }
    });
    thread.start();
  }

  protected void startOnboarding() {
    Intent intent = new Intent(this, OnboardingFlowActivity.class);
    startActivity(intent);
    // Finishing removes the splash from the back stack, so Back from onboarding does not return to
    // it.
    finish();
  }

}
