/*
 * Hosts an ExhibitorGridFragment for one filter. createExhibitorGridFragmentIntent stores the
 * filter name and id as intent extras, and onCreatePane reads them back into the fragment's
 * arguments. Missing extras become null, which the fragment treats as no filter.
 */
package me.welretor.ui.exhibitor;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

public class ExhibitorGridFragmentActivity extends BaseNavigationDrawerFragmentActivity {
    public static Intent createExhibitorGridFragmentIntent(String filterName, String filterId, Context context) {
        Intent intent = new Intent(context, ExhibitorGridFragmentActivity.class);
        intent.putExtra(ExhibitorGridFragment.FILTER_ID, filterId);
        intent.putExtra(ExhibitorGridFragment.FILTER_NAME, filterName);
        return intent;
    }
    @Override
    protected Fragment onCreatePane() {
        return ExhibitorGridFragment.createFragment(getIntent().getStringExtra(ExhibitorGridFragment.FILTER_NAME), getIntent().getStringExtra(ExhibitorGridFragment.FILTER_ID));
    }


}
