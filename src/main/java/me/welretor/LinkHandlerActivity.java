package me.welretor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.api.impl.util.RouteHelper;
import me.welretor.api.model.Admin;
import me.welretor.image.Utils;
import me.welretor.ui.OnboardingFlowActivity;

import org.apache.commons.lang.StringUtils;

public class LinkHandlerActivity extends FragmentActivity {
	
	/**
	 * Request code that tags the event picker launch so onActivityResult can recognise its result.
	 */
	private static final int LINKHANDLER_ACTIVITY = 0;
	
	private static String bundleId = "dd-" + StateManager.getBundleId(WelreTorApplication.getInstance());
	/**
	 * Matches the "dd-" plus bundle id scheme, then "://", then everything up to the first slash
	 * after the host.
	 */
	private static final String REGEX = bundleId + "://.+?/"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		if(uri != null){			
			Admin selectedEvent = EventConfigManager.getInstance(this).getEventConfig();
			if(!StringUtils.isBlank(selectedEvent.getId())){
				Pattern pattern = Pattern.compile(".+://(.+?)/.+");
				Matcher matcher = pattern.matcher(uri.toString());
				if(matcher.matches()){
					Log.d("Pattern", "Pattern matched");
					String appId = matcher.group(1);
					if(selectedEvent.getId().equalsIgnoreCase(appId)){
						Intent i = RouteHelper.getIntentFromRoute(uri.toString().replaceFirst(REGEX, "dd://"), this, null);
						if(i != null){
							startActivity(i);
							finish();
						}
					}
					else{
						startEventPickerActivity();
					}
				}
				else{
					showGenericErrorMessageAndQuit();
				}
				
			}
			else{
				startOnBoardingActivity();
			}
		}else{
			showGenericErrorMessageAndQuit();
		}
	}
	
	private void startEventPickerActivity() {
		Intent intent = new Intent(this, SignInEventPickerActivity.class);
        startActivityForResult(intent, LINKHANDLER_ACTIVITY);
	}
	
	private void startOnBoardingActivity() {
		Intent intent = OnboardingFlowActivity.createIntent(this);
        startActivity(intent);
        this.finish();
	}

	private void showGenericErrorMessageAndQuit() {
		Toast.makeText(this, getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
		this.finish();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for our own request moves on to onboarding; cancelling or any other
		// result just closes this screen.
		if (resultCode == RESULT_OK && requestCode == LINKHANDLER_ACTIVITY) {		
			startOnBoardingActivity();
			Utils.sendSuicideBroadcast(this);
		} else {
			finish();
		}
    }

}
