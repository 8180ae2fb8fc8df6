/*
 * Hosts a SessionFragment in the content frame of a navigation-drawer layout.
 */
package me.welretor.ui.agenda.details;

import android.os.Bundle;

import me.welretor.R;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

public class SessionDetailsActivity extends BaseNavigationDrawerFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_session_details);
		
		// Added only on first creation; after recreation the fragment manager restores the
		// existing fragment.
		if (null == savedInstanceState) {			
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SessionFragment(), "blah").commit();
		}
		
	}

}
