/*
 * Common base type for the cards held by the confirmation pager; it adds no behaviour to Fragment.
 */
package me.welretor.ui.confirmationcard;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseConfirmationCardFragment extends Fragment {

	public BaseConfirmationCardFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
