/*
 * Shows the url-resolving fragment inside the navigation-drawer activity. The url travels in the
 * launch intent as an extra under TT_URL_KEY.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class TTUrlFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static final String TT_URL_KEY = "ttUrl";

    public static Intent createIntent(Context context, String ttUrl) {
        Intent intent = new Intent(context, TTUrlFragmentActivity.class);
        intent.putExtra(TT_URL_KEY, ttUrl);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        Fragment pane = new TTUrlFragment();
        Intent intent = getIntent();
        // Passing the whole extras bundle lets the fragment read the url under the same TT_URL_KEY
        // that createIntent wrote.
        pane.setArguments(intent.getExtras());
        return pane;
    }



}
