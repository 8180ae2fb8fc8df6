/*
 * Specializes FavoriteActivityInfoView for sessions added to a user's agenda by overriding its
 * hooks. The overrides supply agenda-specific span text, add and remove button labels and icons,
 * group string resources, and the list-item layout for the expanded view. All rendering and button
 * handling stay in the superclass, which reads these values through the overridden methods.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.util.AttributeSet;

import me.welretor.R;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.ActivityInfoExpandedFragmentActivity;
import me.welretor.util.SpannableUtils;

public class SessionAddedInfoView extends FavoriteActivityInfoView {


    public SessionAddedInfoView(Context context) {
        super(context);
    }

    public SessionAddedInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence createSourceText(ActivityFeedItem feedItem) {
        // Builds the single-item line from the source user and the session target, using the
        // added-to-agenda string.
        SpannableString sessionAddedSpannable = SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.added_items_to_agenda, feedItem.getSource(), feedItem.getTarget());
        return sessionAddedSpannable;
    }

    @Override
    protected String getAddButtonText() {
        return mContext.getString(R.string.add_to_your_agenda);
    }

    @Override
    protected String getRemoveButtonText() {
        return mContext.getString(R.string.remove_from_your_agenda);
    }


    /**
     * The gray icon goes with the add label, and the white icon goes with the remove label.
     */
    @Override
    protected int getAddButtonActivityIcon() {
        return R.drawable.agenda_gray;
    }

    @Override
    protected int getRemoveButtonActivityIcon() {
        return R.drawable.agenda_white;
    }

    @Override
    protected int getSourceGroupStringResource() {
        return R.string.added_number_of_items_to_agenda;
    }


    @Override
    protected int getTargetGroupStringResource() {
        return R.string.users_added_to_session;
    }

    /**
     * Opens the same expanded activity as other feed views, but with the session list-item layout
     * for each entry of the group.
     */
    @Override
    public void launchExpandedView(ActivityFeedGroup activityFeedItem) {
        Intent intent = ActivityInfoExpandedFragmentActivity.createIntent(mContext, activityFeedItem, R.layout.session_added_activity_list_item);
        mContext.startActivity(intent);
    }
}
