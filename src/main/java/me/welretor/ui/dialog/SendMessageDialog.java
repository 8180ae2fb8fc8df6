package me.welretor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.analytics.DDTracker;
import me.welretor.api.ServerApi;
import me.welretor.api.model.ItemMessage;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.User;
import me.welretor.api.services.ResponseException;

import org.apache.commons.lang.StringUtils;

public class SendMessageDialog extends DialogFragment {
	
	public static final String FRAGMENT_TAG = "send_message_dialog";
	/**
	 * Argument key under which createInstance stores the item and onCreateDialog reads it back.
	 */
	private static final String ITEM_KEY = "business";
	
	private Activity mActivity;
	private EditText mBodyView;
	private Item mItem;
	
	
	public static SendMessageDialog createInstance(Item item){
		SendMessageDialog frag = new SendMessageDialog();
		Bundle bundle = new Bundle();
		bundle.putSerializable(ITEM_KEY, item);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mActivity = getActivity();
		mItem = (Item) getArguments().getSerializable(ITEM_KEY);
		
		DDTracker.getInstance().trackViewWithValue("message", mItem.getId());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// Set the dialog title
		builder.setTitle(R.string.request_meeting)
		// Add action buttons
		.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				sendMessage();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		View dialogLayout = LayoutInflater.from(mActivity).inflate(R.layout.send_message_dialog, null);
		builder.setView(dialogLayout);
		
		String eventName = EventConfigManager.getInstance(mActivity).getEventConfig().getName();
		String signature = getSignature();
		
		// The event name fills two format arguments of the resource.
		String body = getString(R.string.send_message_body, eventName, eventName, mItem.getName(), signature);
		
		mBodyView = (EditText) dialogLayout.findViewById(R.id.send_message_body);
		mBodyView.setText(body);
		// Puts the cursor at the end of the body, after the signature.
		mBodyView.setSelection(body.length());
		return builder.create();
	}
	
	/**
	 * Builds lines that follow a blank line: the full name, then title and company, then the
	 * username last. For example, name "First Last", title "CTO", blank company and username "fl"
	 * give "\n\nFirst Last\nCTO\nfl". With both title and company blank, that middle line is
	 * dropped.
	 */
	private String getSignature() {
		String signature = "";
		User user = StateManager.getUser(mActivity);
		String name = user.getFirstName() + " " + user.getLastName();
		String title = user.getTitle();
		String company = user.getCompany();
		String username = StateManager.getUsername(mActivity);
		
		// add name first
		signature += "\n\n" + name;
		
		// if exists, add title n company on one line
		// else one of either just one line
		if (!StringUtils.isBlank(title) && !StringUtils.isBlank(company)) {
			signature += "\n" + getString(R.string.title_at_company, title, company);
		} else if (!StringUtils.isBlank(title)) {
			signature += "\n" + title;
		} else if (!StringUtils.isBlank(company)) {
			signature += "\n" + company;
		}
		
		// always add username last
		signature += "\n" + username;
		
		return signature;
	}
	
	private void sendMessage() {
		ApiCaller<ItemMessage> caller = new ApiCaller<ItemMessage>(getActivity(), getActivity().getString(R.string.message), R.string.sending_message_, R.string.message_sent){
			@Override
			protected ItemMessage callApi(Object... params) throws ResponseException{
				// Reads the text at send time, so any edits the user made to the prefilled body
				// are what gets sent.
				String body = mBodyView.getText().toString();
				
				ItemMessage response = ServerApi.sendMessage(mItem.getId(), body);
				
				return response;
			}
		};
		caller.doCall();
	}
}
