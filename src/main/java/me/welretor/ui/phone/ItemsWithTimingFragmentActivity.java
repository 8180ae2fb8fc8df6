/*
 * Shows the agenda view for a list in the drawer shell; createIntent records the list id, the list
 * name as TITLE, and a subject id as extras.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.api.model.v2.ListConfig;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.agenda.AgendaViewFragment;

public class ItemsWithTimingFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    private static final String INTENT_ARGS = "ARGS";
    private static final String INTENT_ARG_SUBJECT_ID = "SUBJECT_ID";
    public static final String INTENT_ARG_TOPIC_URL = "TOPIC_URL";

	@Override
	protected Fragment onCreatePane() {
		// The fragment is built without arguments, and the extras stay on this activity's intent.
		final AgendaViewFragment fragment = new AgendaViewFragment();
		return fragment;
	}

    public static Intent createIntent(Context packageContext_, ListConfig listConfig, String subjectId) {
        Intent intent = new Intent(packageContext_, ItemsWithTimingFragmentActivity.class);
        intent.putExtra(INTENT_ARGS, listConfig.getId());
        intent.putExtra("TITLE", listConfig.getName());
        intent.putExtra(INTENT_ARG_SUBJECT_ID, subjectId);
        return intent;
    }
}
