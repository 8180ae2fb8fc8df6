/*
 * Hosts a LeaderBoardFragment as the single pane of a navigation-drawer activity, and createIntent
 * builds the explicit intent that starts it.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * The activity responsible for showing the leaderboard.
 */
public class LeaderboardActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, LeaderboardActivity.class);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        return new LeaderBoardFragment();
    }
}
