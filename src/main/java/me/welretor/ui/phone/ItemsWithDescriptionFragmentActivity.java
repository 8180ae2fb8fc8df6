/*
 * Shows a list screen chosen by the isUpdate extra: CHyveListFragment when the extra is true,
 * otherwise a ListRouterFragment built from the list id and title that createIntent stores.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.api.model.v2.ListConfig;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.ListRouterFragment;
import me.welretor.ui.itemlists.CHyveListFragment;

public class ItemsWithDescriptionFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	private static final String INTENT_ARGS = "ARGS";
	private static final String INTENT_ARG_LIST_TITLE = "TITLE";
    private static final String INTENT_ARG_SUBJECT_ID = "SUBJECT_ID";
    public static final String IS_INTENT_UPDATE = "isUpdate";
	/**
	 * Read again from the intent each time onCreatePane runs, and false when the extra is missing.
	 */
	private boolean isUpdate = false;

	@Override
	protected Fragment onCreatePane() {
			isUpdate = getIntent().getBooleanExtra(IS_INTENT_UPDATE, false);
		// createIntent never sets isUpdate, so its intents always take the ListRouterFragment
		// branch; only callers that add IS_INTENT_UPDATE themselves reach the other branch.
		return (isUpdate) ?  new CHyveListFragment()
				: ListRouterFragment.createInstance(
				getIntent().getStringExtra(INTENT_ARGS),
				getIntent().getStringExtra(INTENT_ARG_LIST_TITLE));
	}

    public static Intent createIntent(Context packageContext_, ListConfig listConfig, String subjectId) {
        Intent intent = new Intent(packageContext_, ItemsWithDescriptionFragmentActivity.class);
        intent.putExtra(INTENT_ARGS, listConfig.getId());
        intent.putExtra(INTENT_ARG_LIST_TITLE, listConfig.getName());
        intent.putExtra(INTENT_ARG_SUBJECT_ID, subjectId);
        return intent;
    }
}
