/*
 * Hosts the people-matching screen as a single fragment in the single_fragment layout, with the
 * action bar coloured in the primary colour from UIUtils. createIntent is the way callers build
 * the launch intent.
 */
package me.welretor;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import me.welretor.activity.BaseFragmentActivity;
import me.welretor.ui.PeopleMatchingFragment;
import me.welretor.ui.util.UIUtils;

public class PeopleMatchingActivity extends BaseFragmentActivity {
	public static Intent createIntent(Context context) {
		return new Intent(context, PeopleMatchingActivity.class);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.single_fragment);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(UIUtils.getPrimaryColor(this)));

        // On recreation the fragment manager restores the fragment it already holds, so adding
        // another one here would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        PeopleMatchingFragment fragment = PeopleMatchingFragment.createFragment(true);
        
        fragmentTransaction.add(R.id.main_fragment, fragment);
        fragmentTransaction.commit();
	}
}
