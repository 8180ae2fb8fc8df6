/*
 * Opens a WebSiteFragment inside the navigation-drawer activity for a URL passed in the launching
 * intent. createIntent stores the URL under ARGS_KEY, and onCreatePane copies it, together with
 * every other intent extra, into the fragment's arguments.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.WebSiteFragment;

public class WebsiteFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static final String ARGS_KEY = "ARGS";

    public static Intent createIntent(Context context, String urlString) {
        Intent intent = new Intent(context, WebsiteFragmentActivity.class);
        intent.putExtra(ARGS_KEY, urlString);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        Fragment fragment = new WebSiteFragment();
        String link = getIntent().getStringExtra(ARGS_KEY);
        // Without a URL extra the fragment gets no arguments at all, even if the intent carries
        // other extras.
        if (link != null) {
            Bundle args = new Bundle();
            args.putString(ARGS_KEY, link);

            //get other intent extras and put in bundle
            Bundle intentArgs = getIntent().getExtras();
            if (intentArgs != null) {
                // This copy also contains ARGS_KEY with the same string, so it overwrites the
                // earlier put without changing its value.
                args.putAll(intentArgs);
            }
            fragment.setArguments(args);
        }

        return fragment;
    }
}
