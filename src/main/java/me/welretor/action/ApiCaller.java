/*
 * Runs one blocking API call per doCall on a new background thread and returns its result or
 * ResponseException through a Handler. Subclasses supply callApi and may override onCallback,
 * onError and onUserCancelation. doCall may show a progress dialog whose back key cancels the
 * thread. A sticky ApiCallCompletedEvent with the action name is posted with false at the start
 * and true when the call ends, fails or is cancelled. CallerThread's isRunning flag, cleared by
 * terminate, keeps a cancelled call from reaching onCallback or onError.
 */
package me.welretor.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import me.welretor.WelreTorApplication;
import me.welretor.ProfileFillerActivity;
import me.welretor.R;
import me.welretor.api.services.ResponseException;
import me.welretor.events.ApiCallCompletedEvent;
import me.welretor.image.Utils;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.OnboardingFlowActivity;
import me.welretor.ui.dialog.GuestModeLogoutAlertDialog;
import me.welretor.util.CrashReportUtils;

public abstract class ApiCaller<T> {
	private static final boolean DEBUG = false;

    /**
     * Stays null unless doCall showed a dialog, so every use checks for null first.
     */
    private ProgressDialog dialog;
	private CallerThread thread;
	
	public ProgressDialog getDialog() {
		return dialog;
	}
	
	public void setDialog(ProgressDialog dialog, boolean isCancellable) {
		this.dialog = dialog;
        this.dialog.setCancelable(isCancellable);
        this.dialog.setCanceledOnTouchOutside(isCancellable);
	}
	
	private Context context;
	private String actionName;
	private String beforeMessage;
	private String afterMessage;
	
	public ApiCaller(Context context, String actionName, int beforeMessageResourceId, int afterMessageResourcesId) {
		this.context = context;
		this.actionName = actionName;
		// A resource id of 0 means no message, and the field stays null. Then doCall shows no
		// progress dialog for the before message, and onCallback shows no toast for the after
		// message.
		this.beforeMessage = beforeMessageResourceId == 0 ? null : context.getString(beforeMessageResourceId);
        this.afterMessage = afterMessageResourcesId == 0 ? null : context.getString(afterMessageResourcesId);
	}
	
	public ApiCaller(Context context, String actionName, int beforeMessageResourceId, int afterMessageResourcesId, boolean isRefreshItem) {
		this.context = context;
		this.actionName = actionName;
		this.beforeMessage = beforeMessageResourceId == 0 ? null : context.getString(beforeMessageResourceId);
        this.afterMessage = afterMessageResourcesId == 0 ? null : context.getString(afterMessageResourcesId);
	}
	
	/**
	 * Both messages stay null, so the call runs with no dialog and no toast.
	 */
	public ApiCaller(Context context, String actionName) {
		this.context = context;
		this.actionName = actionName;			
	}
	
	public ApiCaller(Context context, String actionName, int beforeMessageResourceId) {
		this.context = context;
		this.actionName = actionName;
		this.beforeMessage = beforeMessageResourceId == 0 ? null : context.getString(beforeMessageResourceId);
	}
	
	public ApiCaller(Context context, String actionName, String beforeMessage, String afterMessage) {
		this.context = context;
		this.actionName = actionName;
		this.beforeMessage = beforeMessage;
		this.afterMessage = afterMessage;
	}
	
	public Context getContext() {
		return context;
	}

    /**
     * Returning false stops the system cancel and outside touches. The back key still reaches the
     * OnKeyListener set in doCall.
     */
    protected boolean isDialogCancellable() {
        return true;
    }

	
	public void doCall(Object... args) {
		if (context instanceof BaseNavigationDrawerFragmentActivity) {            
			((BaseNavigationDrawerFragmentActivity) context).hideNetworkErrorFrame();
        }
		// Posted sticky before the thread starts, so subscribers that register later still get
		// this false-flagged event until the true-flagged one replaces it.
		EventBus.getDefault().postSticky(new ApiCallCompletedEvent(false, actionName));

        if (beforeMessage != null && context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
			setDialog(ProgressDialog.show(context, "", beforeMessage, true), isDialogCancellable());
	    	getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

				// Returns true for every key, so the dialog consumes all key events. Only back
				// terminates the thread, dismisses the dialog (reporting any failure) and then
				// calls onUserCancelation.
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						thread.terminate();
                        try {
                            dialog.dismiss();
                        } catch (Exception ex) {
                            CrashReportUtils.reportException(ex);
                        }
						onUserCancelation();
					}
					return true;
				}
	    		
	    	});
		}
		// The thread is built on the calling thread, so its Handler binds to that thread's Looper.
		// doCall must therefore run on a thread that has a Looper, normally the UI thread.
		thread = new CallerThread(args);
		thread.start();
	}

	protected void onUserCancelation() {
		if (getDialog() != null) {
			getDialog().dismiss();
		}
	}

	protected void onCallback(T result, Object... args) {
		if (afterMessage != null) {
			Toast.makeText(context, afterMessage, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Runs through the Handler after the dialog is dismissed. For codes 115, 117 and 1400, the
     * logged-out flag, the onboarding start and finish need an Activity context, but the toast is
     * shown for any context.
     */
    protected void onError(ResponseException exception) {
    	// the user is no longer authorized: force a new login
    	if (exception.getErrorCode() == 115 || exception.getErrorCode() == 117 
                || exception.getErrorCode() == 1400) {
    		Utils.sendSuicideBroadcast(context);
    		Intent intent = OnboardingFlowActivity.createIntent(context);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (context instanceof Activity) {
                ((WelreTorApplication) ((Activity) context).getApplication()).setLoggedOut(true);
                context.startActivity(intent);
                ((Activity) context).finish();
            }

			Toast.makeText(context, R.string.session_expired_please_login_again_, Toast.LENGTH_LONG).show();
    	} else if (exception.getErrorCode() == 2000) {
            // the profile still has to be filled in
            Intent intent = ProfileFillerActivity.createIntent(context);
            context.startActivity(intent);
        } else if(exception.getErrorCode() == 2001){
            // guest mode has no access to this
            GuestModeLogoutAlertDialog guestModeLogoutAlertDialog = new GuestModeLogoutAlertDialog(context);
            guestModeLogoutAlertDialog.show();
        }
        else {
	    	// Code 1000 shows the error frame only on drawer activities and is silent elsewhere.
	    	// Any other message is toasted unless it contains "peer" in any case; for example,
	    	// "Peer unverified" shows nothing. Locale.US keeps the lowercasing independent of the
	    	// device locale.
	    	if (exception.getErrorCode() == 1000) {
	    		// the server could not be reached
	    		if (context instanceof BaseNavigationDrawerFragmentActivity) {
					((BaseNavigationDrawerFragmentActivity) context).showNetworkErrorFrame();
	            }
	    	} else if (!exception.getMessage().toLowerCase(Locale.US).contains("peer")) {
	    		Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();
	    	}	
    	}
	}
    
    /**
     * Runs on CallerThread, not the UI thread. A return value goes to onCallback and a thrown
     * ResponseException goes to onError.
     */
    protected abstract T callApi(Object... args) throws ResponseException;
        
    protected class CallerThread extends Thread {
		private Handler handler = new Handler();
		private Object[] args;
		private boolean isRunning = false;
		
		public CallerThread(Object... args) {					
			// Shallow copy, so a caller that reuses its array does not change what callApi
			// receives.
			this.args = args.clone();
		}
		
		public void run() {
			isRunning = true;
			try {
				final T result = callApi(args);
				// The runnable is queued before the finally block clears isRunning, so a normal
				// completion still reaches onCallback.
				onCallCallback(result, args);
				return;
			} catch (ResponseException exception) {
                CrashReportUtils.reportException(exception);
				Log.w(this.getClass().getName(), "Handling " + actionName + " error " + exception.getMessage());
				onCallError(exception);
			} finally {
				terminateImpl();
			}
		}
		
		private synchronized void terminateImpl() {
			isRunning = false;
			// interrupt only sets the flag. callApi keeps running unless it checks the flag or
			// blocks in an interruptible call.
			this.interrupt();			
		}
		
		public synchronized void terminate() {
			EventBus.getDefault().postSticky(new ApiCallCompletedEvent(true, actionName));
			terminateImpl();
		}
			
		
		/**
		 * Synchronized with terminate, so the isRunning check and the post cannot interleave with
		 * cancelling. A cancel that comes first suppresses delivery, and a cancel that comes
		 * afterwards cannot recall the posted runnable. The event is posted either way.
		 */
		protected synchronized void onCallCallback(final T result, final Object... args) {			
			EventBus.getDefault().postSticky(new ApiCallCompletedEvent(true, actionName));
			if (isRunning) {
				handler.post(new Runnable() {

					public void run() {						
						if (getDialog() != null) {
                            try {
                                // A dismiss failure is reported and logged but not rethrown, so
                                // onCallback still runs.
                                getDialog().dismiss();
                            } catch (Exception ex) {
                                CrashReportUtils.reportException(ex);
                                Log.d(getClass().getName(), "Error dismissing dialog!", ex);
                            }
                        }
						onCallback(result, args);
					}
				});
			}
        }
		
		protected synchronized void onCallError(final ResponseException exception) {
			EventBus.getDefault().postSticky(new ApiCallCompletedEvent(true, actionName));
			if (isRunning) {
				handler.post(new Runnable() {
					
					public void run() {
						if (getDialog() != null) {
                            try {
                                getDialog().dismiss();
                            } catch (Exception ex) {
                                CrashReportUtils.reportException(ex);
                            }
                        }
						onError(exception);
					}
				});
			}
		}
		
	}

}
