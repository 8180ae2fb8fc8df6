/*
 * Saves one User to the content provider on a background thread. It inserts the user's content
 * values at a uri built from the user's id.
 */
package me.welretor.ui;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import me.welretor.api.model.v2.User;
import me.welretor.db.tables.UserTable;

public class UserUpdateContentProviderTask extends AsyncTask<User, Void, Void> {
	
	private Context context;
	
	public UserUpdateContentProviderTask(Context context) {
		this.context = context;
	}


	@Override
	protected Void doInBackground(User... params) {
		// Only the first argument is used, so calling execute with no users fails at params[0].
		Uri uri = UserTable.buildGetByUserId(params[0].getId());
		context.getContentResolver().insert( uri, User.getContentValuesForUser(params[0]));
		return null;
	}

}
