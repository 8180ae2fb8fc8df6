/*
 * Renders an activity-feed entry about ratings in one of three shapes, one per render override. A
 * single rated item gets a star bar or a "rate this" prompt. One user rating several items gets a
 * list of target rows. Several users rating one item gets a row of user images. The child views
 * are looked up once in init and shared by all three render methods, and each method hides the
 * children its shape does not use. Rating controls open a RatingDialogFragment, and the "more"
 * button opens an expanded list activity.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.activityfeed.CallToAction;
import me.welretor.api.model.v2.UserAction;
import me.welretor.api.model.v2.UserSyncAction;
import me.welretor.cache.UserContextCache;
import me.welretor.image.ImageLoader;
import me.welretor.image.ImageResizer;
import me.welretor.ui.ActivityInfoExpandedFragmentActivity;
import me.welretor.ui.dialog.RatingDialogFragment;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SpannableUtils;
import me.welretor.views.HorizontalImageListLayout;

import org.apache.commons.lang.StringUtils;

public class RatingActivityInfoView extends ActivityInfoView {

    protected RatingBar mRatingBar;

    protected TextView mRatingLabel;

    protected LinearLayout mRatingLayout;

    protected LinearLayout mTargetItemsLayout;

    protected Button mMoreButton;

    protected TextView mRatingCommentsView;

    protected HorizontalImageListLayout mHorizontalImageListLayout;

    protected ImageView mRatingIcon;
    
    
    public RatingActivityInfoView(Context context) {
        super(context);
        init();
    }

    public RatingActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs right after the superclass constructor, so the children must already be in the
     * hierarchy by then; findViewById returns null for any id it cannot find, and later calls on
     * that field would throw.
     */
    private void init() {
        
        mRatingCommentsView = (TextView)findViewById(R.id.activity_info_rating_comments);
        mRatingBar = (RatingBar)findViewById(R.id.activity_info_rating);
        mRatingLabel = (TextView)findViewById(R.id.activity_info_rating_text);
        mRatingLayout = (LinearLayout)findViewById(R.id.activity_info_user_rating_layout);
        mTargetItemsLayout = (LinearLayout)findViewById(R.id.activity_info_target_layout);
        mMoreButton = (Button)findViewById(R.id.activity_more_button);
        mHorizontalImageListLayout = (HorizontalImageListLayout)findViewById(R.id.user_thumbnail_horizontal_list);
        mRatingIcon = (ImageView)findViewById(R.id.activity_info_rating_icon);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.rating_activity_info;
    }

    @Override
    protected void renderSingleItem(final ActivityFeedItem feedItem, ImageResizer imageResizer) {
        loadThumbnailImage(feedItem, imageResizer);

        // Assumes the item carries an activity context with a rating. A rating of 1 picks
        // user_rated_singular; any other value, e.g. 0 or 4, picks user_rated_plural.
        int rating = feedItem.getActivityContext().getRating().getRating();
        
        int textId;
        if (rating == 1) {
            textId = R.string.user_rated_singular;
        } else {
            textId = R.string.user_rated_plural;
        }
        SpannableString spannable = SpannableUtils.createActivityFeedSpan(mContext, feedItem, textId, feedItem.getSource(), feedItem.getTarget(), rating);
        mActivityItemTitleTextView.setText(spannable);
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // showRatingButton makes the rating layout visible, and the lines after it hide the
        // group-only children (target rows, user image row, more button) that another shape may
        // have shown.
        showRatingButton(feedItem);
        mTargetItemsLayout.setVisibility(View.GONE);
        mHorizontalImageListLayout.setVisibility(View.GONE);
        mThumbnailImage.setVisibility(View.VISIBLE);
        mMoreButton.setVisibility(View.GONE);
    }

    /**
     * Looks in UserContextCache for the current user's own rating of the target. If one exists,
     * shows "your rating" with the star bar set to the cached value, on a primary-colour
     * background with white text and no icon. If not, shows the "rate this" icon and label on the
     * gray gradient background with black text. The item's call-to-action list must be non-empty,
     * since get(0) throws on an empty list.
     */
    protected void showRatingButton(final ActivityFeedItem feedItem) {

        mRatingLayout.setVisibility(View.VISIBLE);
        UserSyncAction userAction = UserContextCache.getInstance().getUserAction(UserAction.RATING, feedItem.getTarget().getId());


        final CallToAction action = feedItem.getCallToAction().get(0);
        if (userAction != null) {
            mRatingLabel.setText(R.string.your_rating_);
            mRatingBar.setVisibility(View.VISIBLE);
            // The cache is expected to hold a rating whenever it holds a rating action for the
            // same target id; otherwise getRating() here is called on null.
            int rating = UserContextCache.getInstance().getRating(feedItem.getTarget().getId()).getRating();
            mRatingBar.setRating(rating);
            mRatingLayout.setBackgroundDrawable(UIUtils.getStateListDrawable(mPressedColor, mPrimaryColor));
            mRatingLabel.setTextColor(mContext.getResources().getColor(android.R.color.white));
            mRatingIcon.setVisibility(View.GONE);
        } else {

            mRatingIcon.setVisibility(View.VISIBLE);
            mRatingLabel.setText(R.string.rate_this);
            mRatingBar.setVisibility(View.GONE);
            mRatingLayout.setBackgroundDrawable(UIUtils.getStateListGradientDrawable(mPressedColor, mContext.getResources().getDrawable(R.drawable.feed_call_to_action_background)));
            mRatingLabel.setTextColor(mContext.getResources().getColor(android.R.color.black));

        }

        // Null, empty or whitespace-only notes hide the comment view; otherwise the text is shown
        // with leading and trailing whitespace stripped.
        String ratingComment = feedItem.getNotes();
        if (!StringUtils.isBlank(ratingComment)) {
            mRatingCommentsView.setVisibility(View.VISIBLE);
            mRatingCommentsView.setText(StringUtils.strip(ratingComment));
        } else {
            mRatingCommentsView.setVisibility(View.GONE);
        }
        // The listener is replaced on every call, so a tap always opens the dialog for the item
        // rendered last.
        mRatingLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                launchRatingDialog(feedItem);
            }
        });

    }

    /**
     * One source user rated several items. The title is built from the first activity, with the
     * group size as the count, e.g. a group of 4 activities yields a count of 4. The single-item
     * rating controls and comment are hidden, because each row carries its own rating icon.
     */
    @Override
    protected void renderSourceGroup(final ActivityFeedGroup activityGroup, final ImageResizer imageResizer) {

        List<ActivityFeedItem> activities = activityGroup.getActivities();
        final ActivityFeedItem feedItem = activities.get(0);

        loadThumbnailImage(feedItem, imageResizer);
        SpannableString spannable = SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.user_rated_multiple_items, feedItem.getSource(), (activities.size()));
        mActivityItemTitleTextView.setText(spannable);
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());

        addTargetLayouts(activityGroup, imageResizer);

        mRatingLayout.setVisibility(View.GONE);
        mRatingCommentsView.setVisibility(View.GONE);
        mHorizontalImageListLayout.setVisibility(View.GONE);
        mThumbnailImage.setVisibility(View.VISIBLE);

    }

    /**
     * Collapsed, this shows the first two activities; expanded with more than two, it shows all of
     * them. The group must hold at least two activities, because with limit 2 a one-item list
     * throws on get(1).
     */
    private void addTargetLayouts(final ActivityFeedGroup activityGroup, final ImageResizer imageResizer) {
        List<ActivityFeedItem> activities = activityGroup.getActivities();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Clears rows left from an earlier call, so a second render does not stack a new set under
        // the old one.
        mTargetItemsLayout.removeAllViews();
        mTargetItemsLayout.setVisibility(View.VISIBLE);
        int limit = 2;
        if (mExpanded && activities.size() > 2) {
            limit = activities.size();
        }
        for (int i = 0; i < limit; i++) {
            final ActivityFeedItem activity = activities.get(i);
            ViewGroup targetLayout = (ViewGroup)inflater.inflate(R.layout.rating_activity_info_target_item, null);
            ImageView ratingIcon = (ImageView)targetLayout.findViewById(R.id.activity_rating_icon);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)ratingIcon.getLayoutParams();
            // The first row takes the top background and a one-dp margin on every side. The last
            // row takes the bottom background, and rows in between take the middle one; both get
            // no top margin. For example, 4 rows expanded give i=0 top, i=1 and i=2 middle, and
            // i=3 bottom.
            if (i == 0) {
                // top
                targetLayout.setBackgroundResource(R.drawable.favorite_target_row_top_background);
                layoutParams.setMargins(mOneDpInPx, mOneDpInPx, mOneDpInPx, mOneDpInPx);
            } else if (i == (limit - 1)) {
                // bottom
                targetLayout.setBackgroundResource(R.drawable.favorite_target_row_bottom_background);
                layoutParams.setMargins(mOneDpInPx, 0, mOneDpInPx, mOneDpInPx);
            } else {
                // middle
                targetLayout.setBackgroundResource(R.drawable.favorite_target_row_middle_background);
                layoutParams.setMargins(mOneDpInPx, 0, mOneDpInPx, mOneDpInPx);
            }

            ratingIcon.setLayoutParams(layoutParams);

            ImageView targetImage = (ImageView)targetLayout.findViewById(R.id.activity_info_target_image);
            String imageUrl = activity.getTarget().getImageUrl();
            // A blank URL sets the placeholder directly instead of starting a load; a real URL
            // loads with the same drawable as its fallback.
            if (!StringUtils.isBlank(imageUrl)) {
                ImageLoader.loadImage(mContext, targetImage, imageResizer, imageUrl, R.dimen.activity_info_item_thumbnail, ImageLoader.PicassioScaleOptions.CENTER_INSIDE, R.drawable.no_user_image);
            } else {
                targetImage.setImageResource(R.drawable.no_user_image);
            }
            TextView targetName = (TextView)targetLayout.findViewById(R.id.activity_info_target_name);
            targetName.setText(activity.getTarget().getName());
            targetName.setTextColor(mLinkTextColor);
            targetName.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(activity.getTarget().getId(), mContext);
                    mContext.startActivity(intent);
                }
            });

            // The row icon shows "rated" on the primary-colour background when the call to action
            // says the current user already acted, and "no rating" otherwise. Each activity needs
            // a non-empty call-to-action list.
            CallToAction callToAction = activity.getCallToAction().get(0);
            if (callToAction != null && callToAction.isHasCurrentUserPerformedAction()) {
                ratingIcon.setImageResource(R.drawable.rated);
                ratingIcon.setBackgroundDrawable(UIUtils.getStateListDrawable(mPressedColor, mPrimaryColor));
            } else {
                ratingIcon.setImageResource(R.drawable.no_rating);
                ratingIcon.setBackgroundResource(R.drawable.feed_call_to_action_background);
            }
            ratingIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    launchRatingDialog(activity);
                }
            });
            mTargetItemsLayout.addView(targetLayout);
        }
        // Counts against two, not against limit, so 5 activities collapsed give "and 3 more". When
        // the view is expanded, the button is hidden whatever the count.
        int remainingItems = activities.size() - 2;
        if ((remainingItems) > 0 && !mExpanded) {
            mMoreButton.setVisibility(View.VISIBLE);
            mMoreButton.setText(mContext.getString(R.string._and_x_more, remainingItems));
            mMoreButton.setBackgroundDrawable(UIUtils.getStateListGradientDrawable(mPressedColor, mContext.getResources()
                    .getDrawable(R.drawable.feed_call_to_action_background)));
            mMoreButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    launchExpandedView(activityGroup);
                }
            });
        } else {
            mMoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Several users rated one item. The image row is built from every activity, and the title
     * joins a "popular now" blurb, the users-rated span and a stars span filled from the target's
     * fact. The large thumbnail is hidden, so the image row stands in its place.
     */
    @Override
    protected void renderTargetGroup(final ActivityFeedGroup activityGroup, final ImageResizer imageResizer) {

        List<ActivityFeedItem> activities = activityGroup.getActivities();
        ActivityFeedItem feedItem = activities.get(0);
        mHorizontalImageListLayout.setVisibility(View.VISIBLE);

        mHorizontalImageListLayout.renderUserImageRow(activities, imageResizer);
        String imageUrl = feedItem.getTarget().getImageUrl();

        loadThumbnailImage(imageUrl, imageResizer);

        SpannableString blurbSpan = SpannableUtils.createBlackSpannableString(getContext().getString(R.string.popular_now_), false);
        SpannableString ratedSpan = SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.multiple_users_rated_item, activities, feedItem.getTarget());
        SpannableString starsSpan = SpannableUtils.createBlackSpannableString(mContext.getString(R.string.stars_plural, feedItem.getTarget().getFact()));
        mActivityItemTitleTextView.setText(TextUtils.concat(blurbSpan, " ", ratedSpan, " ", starsSpan));
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());

        showRatingButton(feedItem);
        mTargetItemsLayout.setVisibility(View.GONE);
        mRatingCommentsView.setVisibility(View.GONE);
        mMoreButton.setVisibility(View.GONE);
        mThumbnailImage.setVisibility(View.GONE);

    }

    /**
     * Hands the whole group and the rating list-item layout to the expanded activity, which lists
     * every entry.
     */
    public void launchExpandedView(ActivityFeedGroup activityFeedItem) {
        Intent intent = ActivityInfoExpandedFragmentActivity.createIntent(mContext, activityFeedItem,
                R.layout.rating_activity_list_item);
        mContext.startActivity(intent);
    }

    /**
     * Casts the view's context to FragmentActivity to reach the support fragment manager; a view
     * created with any other kind of context throws ClassCastException here.
     */
    private void launchRatingDialog(final ActivityFeedItem activityFeedItem) {
        FragmentActivity activity = (FragmentActivity)mContext;
        RatingDialogFragment ratingDialog = RatingDialogFragment.createInstance(activityFeedItem);
        ratingDialog.show(activity.getSupportFragmentManager(), "RatingDialogFragment");
    }
}
