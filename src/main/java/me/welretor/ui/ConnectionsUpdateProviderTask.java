/*
 * Copies the current follow state toward one user into the local content provider, off the main
 * thread.
 */
package me.welretor.ui;

import android.content.Context;
import android.os.AsyncTask;

import me.welretor.StateManager;
import me.welretor.api.model.v2.User;
import me.welretor.cache.UserContextCache;
import me.welretor.db.tables.UserTable;

public class ConnectionsUpdateProviderTask extends AsyncTask<User, Void, Void> {

    private Context context;

    public ConnectionsUpdateProviderTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(User... userWrapper) {

        // Only the first user is used; an empty call throws.
        User following = userWrapper[0];
        // If the cache says the user is followed, a connection row is inserted; if not, it is
        // deleted with the followed id and the current user id as arguments.
        if(UserContextCache.getInstance().isFollowing(following)) {
            context.getContentResolver().insert(UserTable.buildUserFollowedByUri(String.valueOf(userWrapper[0].getId())), User.getContentValuesForConnection(userWrapper[0].getId(), StateManager.getUser(context).getId()));
        } else {
            context.getContentResolver().delete(UserTable.buildUserFollowedByUri(String.valueOf(userWrapper[0].getId())), null, new String[]{String.valueOf(userWrapper[0].getId()), String.valueOf(StateManager.getUser(context).getId())});
        }

        return null;
    }

}
