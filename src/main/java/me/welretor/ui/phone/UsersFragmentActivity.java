/*
 * Opens a users list screen inside the navigation-drawer activity: the static factory turns the
 * given user ids into a UserTable URI carried as the intent's data, and onCreatePane supplies a
 * fresh CUsersListFragment as the pane.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.util.List;

import me.welretor.db.tables.UserTable;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.itemlists.CUsersListFragment;

public class UsersFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createUserListIntent(Context context, List<String> userIds) {
        Uri uri = UserTable.buildUserListApi(userIds);
        Intent intent = new Intent(context, UsersFragmentActivity.class);
        // The ids travel as the intent's data URI, not as an extra.
        intent.setData(uri);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        return new CUsersListFragment();
    }
}
