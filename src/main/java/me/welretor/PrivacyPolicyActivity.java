package me.welretor;

import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.ui.WebViewActivity;
import me.welretor.util.CloudConfigFileManager;

/**
 * Shows the privacy policy: the event's (cloud config PRIVACY_POLICY_URL) when an event is set up,
 * else the app's ({@code R.string.privacy_policy_url}).
 */
public class PrivacyPolicyActivity extends WebViewActivity {

	@Override
	protected String getUrl() {
		// The app's resource URL is passed as the default that getSetting gives when the setting
		// is absent.
		return CloudConfigFileManager.getSetting(this, CloudConfigSetting.PRIVACY_POLICY_URL,
				getString(R.string.privacy_policy_url));
	}
}
