/*
 * Lets the user ask for more information. The learn-how button opens a confirmation dialog, and
 * its OK button sends a declare-interest request through ApiCaller. When that call's callback
 * runs, the user is moved to the confirmation screen and the hosting activity is finished.
 */
package me.welretor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import me.welretor.R;
import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.services.ResponseException;

public class AboutFragment extends BaseFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setFlockActionBarTitle(R.string.about);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View returnView =  inflater.inflate(R.layout.about,container,false);
		
		Button learnHowButton = (Button) returnView.findViewById(R.id.about_learn_how_button);
		learnHowButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				 AlertDialog.Builder builder = new AlertDialog.Builder(AboutFragment.this.getActivity());
				 // The cancel button has a null listener, so it only dismisses the dialog.
				 builder.setMessage(R.string.get_more_info_about_welretor_apps_)
				        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            	callDeclareInterestApi();
				               }
				        }).setNegativeButton(R.string.cancel, null).show();		        
			}		
		});
		
		return returnView;
	}
	
	/*
	 * make a call to the declare interest API
	 */
	private void callDeclareInterestApi(){
		ApiCaller<Boolean> apiCaller = new ApiCaller<Boolean>(this.getActivity(), this.getActivity().getString(R.string.about), this.getActivity().getString(R.string.sending_your_information_), null) {

			@Override
			protected Boolean callApi(Object... params) throws ResponseException {
				// The call takes no parameters; any params passed to callApi are ignored.
				return ServerApi.declareInterest();
			}

			@Override
			protected void onCallback(Boolean success, Object... callbackParams) {
				// The Boolean result is not inspected. Whenever onCallback runs, it opens the
				// confirmation activity and finishes the host so Back does not return to this
				// screen.
				Intent intent = AboutConfirmationFragmentActivity.createIntent(AboutFragment.this.getActivity());
				AboutFragment.this.startActivity(intent);
				AboutFragment.this.getActivity().finish();
			}
			
		};
		
		// Nothing is sent until doCall starts the ApiCaller.
		apiCaller.doCall();
	}
}
