/*
 * Screen that shows the update layout and makes the action bar's home button act as up navigation.
 * createIntent adds an Item as the "item" extra, which this class does not read itself.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.api.model.v2.Item;

public class UpdateFragmentActivity extends BaseFragmentActivity {

	public static Intent createIntent(Context context, Item update ){
		Intent intent = new Intent(context, UpdateFragmentActivity.class);
		intent.putExtra("item", update);
		return intent;
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_fragment_container);
		// The first call makes the home icon clickable, and the second shows the up indicator
		// beside it.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
