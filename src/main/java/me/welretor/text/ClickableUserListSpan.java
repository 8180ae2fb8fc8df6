/*
 * Drawn in the app's primary color without underline. A tap gathers the source user id of every
 * activity and starts the user list screen with them.
 */
package me.welretor.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.phone.UsersFragmentActivity;
import me.welretor.ui.util.UIUtils;

/**
 * Opens the list of users who are the sources of the given activities.
 */
public class ClickableUserListSpan extends ClickableSpan {

    private Context mContext;
    private int mLinkTextColor;
    private List<ActivityFeedItem> mActivities;

    public ClickableUserListSpan(Context c, List<ActivityFeedItem> activities) {
        mContext = c;
        mLinkTextColor = UIUtils.getPrimaryColor(mContext);
        this.mActivities = activities;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mLinkTextColor);
        ds.setTypeface(Typeface.DEFAULT);
    }

    @Override
    public void onClick(View view) {

        // Ids keep list order, and duplicates stay in when one user is the source of several
        // activities. An empty list yields an empty id list, and an activity with a null source
        // throws.
        List<String> userIds = new ArrayList<String>();
        for (ActivityFeedItem activity : mActivities) {
            userIds.add(activity.getSource().getId());
        }
        Intent userIntent = UsersFragmentActivity.createUserListIntent(mContext, userIds);
        mContext.startActivity(userIntent);

    }
}
