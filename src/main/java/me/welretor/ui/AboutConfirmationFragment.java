/*
 * Shows the screen reached after an interest request. It fills in the app version text and wires
 * three buttons that hand off to the phone dialer, an email app and a browser. onCreate sets the
 * title, and onCreateView inflates the layout and attaches listeners that build intents from the
 * fixed contact constants.
 */
package me.welretor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.image.Utils;

public class AboutConfirmationFragment extends BaseFragment {

	private final static String DD_EVENTS_EMAIL = "events@company.example";
	private final static String DD_PHONE_NUMBER = "5550100100";
	private final static String DD_WEBSITE_URL = "http://www.company.example/";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setFlockActionBarTitle(R.string.thank_you);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View returnView =  inflater.inflate(R.layout.about_confirmation,container,false);
		
		TextView aboutVersion = (TextView) returnView.findViewById(R.id.about_version);
		String version = Utils.getAppVersion(getActivity());
		// The version read through Utils is substituted into the flock_version format string.
		String versionString = this.getString(R.string.flock_version, version);
		aboutVersion.setText(versionString);
		
		
		Button callUsButton = (Button) returnView.findViewById(R.id.about_call_us_button);
		callUsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String uri = "tel:" + DD_PHONE_NUMBER;
				// ACTION_DIAL opens the dialer with the tel: number filled in, and the user still
				// has to place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
			
		});
		
		Button emailUsButton = (Button) returnView.findViewById(R.id.about_email_us_button);
		emailUsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { DD_EVENTS_EMAIL });
				intent.putExtra(Intent.EXTRA_SUBJECT, "Tell me more about Flock");
				// The message/rfc822 type marks the share as an email message, sent with the
				// contact address as recipient and a fixed subject.
				intent.setType("message/rfc822");
				startActivity(intent);
			}
			
		});
		
		Button websiteButton = (Button) returnView.findViewById(R.id.about_website_button);
		websiteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Utils.browseWebsite(getActivity(), DD_WEBSITE_URL);
			}
			
		});
		
		return returnView;
	}
}
