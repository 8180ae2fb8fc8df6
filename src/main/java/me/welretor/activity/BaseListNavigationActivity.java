/*
 * An abstract activity that switches the action bar to list navigation. The drop-down is filled
 * from the maps returned by createNavigationList, and this activity is registered as the
 * OnNavigationListener for selections.
 */
package me.welretor.activity;

import android.content.Context;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;

import me.welretor.R;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.views.MainNavigationAdapter;

public abstract class BaseListNavigationActivity extends BaseNavigationDrawerFragmentActivity implements ActionBar.OnNavigationListener {
	/**
	 * Key in each navigation map whose value is shown in text1 of the spinner item.
	 */
	private static final String TITLE = "TITLE";
	ActionBar mActionBar;
	private MainNavigationAdapter mListAdapter;

	/**
	 * Called once from onCreate after super.onCreate. Each map needs a "TITLE" entry for its label
	 * to appear.
	 */
	abstract public ArrayList<HashMap<String, Object>> createNavigationList();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar = getFlockActionBar();


		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		ArrayList<HashMap<String, Object>> navigationList = createNavigationList();
		// Uses the action bar's themed context so the spinner items match the action bar theme.
		Context context = getSupportActionBar().getThemedContext();
		mListAdapter = new MainNavigationAdapter(context,
				navigationList, R.layout.sherlock_spinner_item, new String[] {TITLE}, 
				new int[] { android.R.id.text1} );

		mListAdapter.setDropDownViewResource(R.layout.main_navigation_list_item);

		mActionBar.setListNavigationCallbacks(mListAdapter, this);



	}


}
