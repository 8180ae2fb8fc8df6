/*
 * Adapts the bookmark card to follow activity. It keeps the inherited single-item and source-group
 * rendering and the button flow, with follow/following text and icons, follow state from
 * UserContextCache.isFollowing, and followUser and unfollowUser calls. A target group is drawn
 * differently: one trending sentence in the username view, with no rows, more button or timestamp.
 * When the target's fact string parses to a number above one, a follower count is appended to the
 * title.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import me.welretor.R;
import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.User;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCache;
import me.welretor.image.ImageResizer;
import me.welretor.ui.ActivityInfoExpandedFragmentActivity;
import me.welretor.util.SpannableUtils;

public class FollowingActivityInfoView extends FavoriteActivityInfoView {


    /**
     * Only the attribute-set constructor is provided, so this view cannot be built from a Context
     * alone.
     */
    public FollowingActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence createSourceText(ActivityFeedItem feedItem) {
        CharSequence sequence =
                SpannableUtils.createActivityFeedSpan(mContext, feedItem,
                        R.string.is_now_following, feedItem.getSource(),
                        feedItem.getTarget());
        // The fact must hold a decimal integer, since Integer.parseInt throws
        // NumberFormatException otherwise. A fact of "1" adds nothing, while "12" appends a space
        // and the num_followers text for 12.
        int numFollowers = Integer.parseInt(feedItem.getTarget().getFact());
        if (numFollowers > 1) {
            String followersText = mContext.getString(R.string.num_followers, (numFollowers));
            SpannableString followersSpan = SpannableUtils.createBlackSpannableString(followersText);
            sequence = TextUtils.concat(sequence, " ", followersSpan);
        }
        return sequence;
    }

    @Override
    protected void renderTargetGroup(ActivityFeedGroup activityGroup,
                                     ImageResizer imageResizer) {
        // Replaces the inherited target-group rendering completely and does not call super.
        // Thumbnail data and the sentence come from the first activity, and the count is the list
        // size.
        List<ActivityFeedItem> activities = activityGroup.getActivities();

        ActivityFeedItem feedItem = activities.get(0);
        String imageUrl = feedItem.getTarget().getImageUrl();
        mThumbnailImage.setData(imageUrl, feedItem.getTarget().getName());
        SpannableString span = SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.following_trending_text,
                feedItem.getTarget(), activities.size());
        // The sentence goes into the username view rather than the title view used by the base
        // class.
        mUsernameView.setText(span);

        mTargetItemsLayout.setVisibility(View.GONE);
        mMoreButton.setVisibility(View.GONE);
        // The bookmark button's visibility is not touched here, so it stays as it was.
        mTimestampView.setVisibility(View.GONE);
    }

    @Override
    protected String getAddButtonText() {
        return mContext.getString(R.string.follow);
    }

    @Override
    protected String getRemoveButtonText() {
        return mContext.getString(R.string.following);
    }

    @Override
    protected int getAddButtonActivityIcon() {
        return R.drawable.following_gray;
    }

    @Override
    protected int getRemoveButtonActivityIcon() {
        return R.drawable.following_white;
    }

    @Override
    protected int getSourceGroupStringResource() {
        return R.string.is_now_following_attendees;
    }

    @Override
    protected int getTargetGroupStringResource() {
        return R.string.users_are_now_following;
    }

    @Override
    protected boolean targetButtonEnabled(ActivityFeedItem activity) {

        // True when the cache lists the user as following this activity's target, which selects
        // the "following" (remove) state.
        return UserContextCache.getInstance().isFollowing(activity);
    }

    @Override
    protected SpannableString createTargetFooterSpan(ActivityFeedGroup activityGroup) {
        SpannableString footerSpan;
        ActivityFeedItem feedItem = activityGroup.getActivities().get(0);
        // Uses the same parse rule as createSourceText. A count of one or less gives an empty
        // footer, so the joined title then ends in a trailing space.
        int numFollowers = Integer.parseInt(feedItem.getTarget().getFact());
        if (numFollowers > 1) {
            String followersString = getContext().getString(R.string.num_followers, (numFollowers));
            footerSpan = SpannableUtils.createBlackSpannableString(followersString);
        } else {
            footerSpan = new SpannableString("");
        }
        return footerSpan;
    }



    @Override
    protected void handleAddTargetItem(final ActivityFeedItem activityFeedItem) {
        ApiCaller<User> caller =
                new ApiCaller<User>(mContext, getContext().getString(R.string.following)) {
                    @Override
                    protected User callApi(Object... params) throws ResponseException {
                        // Only the target's id is sent; unlike the favourite call, no user id or
                        // activity id is passed.
                        return ServerApi.followUser(activityFeedItem.getTarget().getId());
                    }

                    @Override
                    protected void onCallback(User result, Object... params) {
                        // Stores the id of the returned user, while removal below deletes by the
                        // target's id.
                        UserContextCache.getInstance().storeFollowing(result.getId());
                    }

                    @Override
                    protected void onError(ResponseException ex) {
                        super.onError(ex);
                        // The cache was not changed, so redrawing returns the button from progress
                        // to its earlier state.
                        refreshTargetButtons(activityFeedItem);
                    }
                };
        caller.doCall();
    }

    @Override
    protected void handleRemoveTargetItem(final ActivityFeedItem activityFeedItem) {
        ApiCaller<User> caller =
                new ApiCaller<User>(mContext, getContext().getString(R.string.following)) {
                    @Override
                    protected User callApi(Object... params) throws ResponseException {
                        return ServerApi.unfollowUser(activityFeedItem.getTarget().getId());
                    }

                    @Override
                    protected void onCallback(User result, Object... params) {
                        // On success only the cache entry is removed; the buttons are not redrawn
                        // here.
                        UserContextCache.getInstance().deleteFollowing(activityFeedItem.getTarget().getId());
                    }

                    @Override
                    protected void onError(ResponseException ex) {
                        super.onError(ex);
                        refreshTargetButtons(activityFeedItem);
                    }
                };
        caller.doCall();
    }


    @Override
    public void launchExpandedView(ActivityFeedGroup activityFeedItem) {
        // Same launch as the base class, but with the following list-item layout for the expanded
        // rows.
        Intent intent = ActivityInfoExpandedFragmentActivity.createIntent(mContext, activityFeedItem, R.layout.following_activity_list_item);
        mContext.startActivity(intent);
    }
}
