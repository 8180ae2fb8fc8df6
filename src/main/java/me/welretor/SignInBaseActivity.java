/*
 * Base sign-in activity that holds a per-install ID and runs guest and email sign-in through
 * ApiCaller, whose callApi, onCallback and onError hooks pass results to the subclass's
 * onAuthenticationSuccess and onAuthenticationError. The install ID is read or created in
 * onCreate, so onCreate must run before either authentication method is called. A successful
 * sign-in is stored through StateManager before the subclass is told. The class also builds
 * support emails that include device and version details, and supplies the fading background used
 * for alerts.
 */
package me.welretor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.model.GlobalUser;
import me.welretor.api.services.ResponseException;

import org.apache.commons.lang.StringUtils;

public abstract class SignInBaseActivity extends SherlockFragmentActivity {

	/**
	 * Identifies this installation to the server in both sign-in calls; it is only set in
	 * onCreate.
	 */
	private String mInstallId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get the install Id, creating and storing a new one if none exists yet
        if (StringUtils.isEmpty(StateManager.getInstallId(this))) {
            mInstallId = UUID.randomUUID().toString();
            // Storing the new ID means later launches reuse it instead of generating a fresh one
            // each time.
            StateManager.keepInstallId(this, mInstallId);
        } else {
            mInstallId = StateManager.getInstallId(this);
        }
    }

    /**
     * Sends only the install ID; the first user in the returned list is stored and passed on, and
     * an error reports a null email address.
     */
    protected void authenticateGuest(){
    	ApiCaller<List<GlobalUser>> caller = new ApiCaller<List<GlobalUser>>(this, getString(R.string.login),R.string.login_logging_in, R.string.login_successful){

    		@Override
    		protected List<GlobalUser> callApi(Object... params) throws ResponseException{
    			return ServerApi.authenticateGuest(mInstallId);
    		}

    		@Override
    		protected void onCallback(List<GlobalUser> result, Object... params){
    			// A null result calls neither onAuthenticationSuccess nor onAuthenticationError,
    			// so the subclass gets no callback.
    			if(result != null){
    				GlobalUser globalUser = result.get(0);
    				StateManager.setGlobalUser(SignInBaseActivity.this, globalUser);
                    onAuthenticationSuccess(globalUser);
    			}
    		}

    		@Override
    		protected void onError(ResponseException responseException){
    			onAuthenticationError(null, responseException);
    		}
    	};

    	caller.doCall();
    }

    /**
     * Returns the stored user without a server call when its user name matches; otherwise it
     * clears the stored state and asks the server.
     */
    protected void authenticate(final String emailAddress, final String password){
    	ApiCaller<List<GlobalUser>> caller = new ApiCaller<List<GlobalUser>>(this, getString(R.string.login),R.string.login_logging_in, R.string.login_successful){

    		@Override
    		protected List<GlobalUser> callApi(Object... params) throws ResponseException{
    			// Check whether the username is exactly the same as the one in storage, if so, preserve the data.  If not, clear the storage.
                GlobalUser globalUser = StateManager.getGlobalUser(SignInBaseActivity.this);
                List<GlobalUser> globalUserList;
                if (globalUser != null && emailAddress.equals(globalUser.getUserName())){
                	globalUserList = new ArrayList<GlobalUser>();
                	globalUserList.add(globalUser);
                } else {            
                    // Clearing happens before the server call, so a failed call leaves no stored
                    // user behind.
                    StateManager.clearSharedPref(SignInBaseActivity.this, false);
                    StateManager.clearGlobalUser(SignInBaseActivity.this);
                    globalUserList = ServerApi.authenticateV2(emailAddress, password, mInstallId);
                }

                return globalUserList;
    		}

    		@Override
    		protected void onCallback(List<GlobalUser> result, Object... params){
    			if(result != null){
    				GlobalUser globalUser = result.get(0);
    				StateManager.setGlobalUser(SignInBaseActivity.this, globalUser);
                    onAuthenticationSuccess(globalUser);
    			}
    		}

    		@Override
    		protected void onError(ResponseException responseException){
    			// The address is passed on so the subclass can keep it, for example when it lets
    			// the user in after an error.
    			onAuthenticationError(emailAddress, responseException);
    		}
    	};

    	caller.doCall();
    }

    protected abstract void onAuthenticationSuccess(GlobalUser globalUser);
	protected abstract void onAuthenticationError(String emailAddress, ResponseException responseException);

	/**
	 * Each call returns a new two-layer drawable; startTransition on it fades from transparent to
	 * the alert colour.
	 */
	protected TransitionDrawable getAlertTransitionDrawable(){
		ColorDrawable startColor = new ColorDrawable(getResources().getColor(android.R.color.transparent));
        ColorDrawable endColor = new ColorDrawable(getResources().getColor(R.color.v3_alert_background_color));
        ColorDrawable[] color = {startColor, endColor};
        return new TransitionDrawable(color);
	}

    
    /**
     * Fills the template with the app name, device info and version, in that order.
     */
    protected void sendSupportEmail() {
        Resources res = getResources();

        String message = res.getString(R.string.unable_to_login_template, res.getString(R.string.app_name),
                getDeviceInfo(), getVersionName());

        this.sendSupportEmailFromTemplate(message);
    }

    protected void sendSupportEmail(String attemptedUsername) {
        Resources res = getResources();

        // Unlike the no-argument version, the attempted username goes between the app name and the
        // device info.
        String message = res.getString(R.string.unable_to_login_email_template, res.getString(R.string.app_name),
                attemptedUsername, getDeviceInfo(), getVersionName());

        this.sendSupportEmailFromTemplate(message);
    }

    private void sendSupportEmailFromTemplate(String message) {
        Resources res = getResources();

        final Intent i = new Intent(Intent.ACTION_SEND);
        // The rfc822 type restricts the chooser to apps that handle email.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { res.getString(R.string.support_email_address) });
        i.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.app_name) + ": "
                + res.getString(R.string.unable_to_login));
        i.putExtra(Intent.EXTRA_TEXT, message);

        try {
            this.startActivity(i);
        }
        catch (final ActivityNotFoundException e) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
    
    private String getDeviceInfo() {
        // For example, "Pixel (sdk), Android 14".
        return Build.MODEL + " (" + Build.PRODUCT + "), Android " + Build.VERSION.RELEASE;
    }

    private String getVersionName() {
        // The text of R.string.error is returned when the package lookup throws, because the
        // exception is swallowed.
        String result = getResources().getString(R.string.error);
        
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),0);
            result = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        
        return result;
    }
    
    /**
     * Saves the username on its own as well as the whole user.
     */
    protected void saveGlobalUser(GlobalUser globalUser){
    	// Remember the username and store the signed-in user
        String username = globalUser.getUserName();
        StateManager.keepUsername(this, username);
        StateManager.setGlobalUser(this, globalUser);
    }
}
