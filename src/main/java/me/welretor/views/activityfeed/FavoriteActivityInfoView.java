/*
 * Renders one activity-feed card about bookmarked items in three shapes: a single item with one
 * add/remove button, a group by one source that lists target rows, and a group by one target with
 * a headline and one button. Each button's state comes from targetButtonEnabled, which reads
 * UserContextCache. A click puts the icon into progress and starts a server call through
 * ApiCaller. Success updates the cache, and failure calls refreshTargetButtons to redraw the
 * matching buttons from the unchanged cache. Subclasses replace the text, icons, cache check and
 * server calls through the protected hooks and keep this layout and flow.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.Item;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCache;
import me.welretor.image.ImageLoader;
import me.welretor.image.ImageResizer;
import me.welretor.ui.ActivityInfoExpandedFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SpannableUtils;
import me.welretor.views.ButtonProgressBarView;

import org.apache.commons.lang.StringUtils;

public class FavoriteActivityInfoView extends ActivityInfoView {


    /**
     * Header button used for a single item and for a target group. The whole LinearLayout takes
     * the click, while mBookmarkIcon only shows the icon or the progress state.
     */
    protected LinearLayout mBookmarkButton;
    protected ButtonProgressBarView mBookmarkIcon;
    protected TextView mBookmarkText;

    /**
     * Holds one inflated row per shown activity of a source group. addTargetLayouts clears and
     * refills it.
     */
    protected LinearLayout mTargetItemsLayout;
    protected Button mMoreButton;

    /**
     * Looked up here for subclasses; the following view writes its trending sentence into
     * mUsernameView and hides mTimestampView.
     */
    protected TextView mUsernameView;
    protected TextView mSubtitleView;
    protected TextView mTimestampView;
    protected int mDarkGrayColor;

    public FavoriteActivityInfoView(Context context) {
        super(context);
        init();
    }

    public FavoriteActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * These lookups only find views that are already children of this view when the constructor
     * body runs, so the layout must be in place by then.
     */
    private void init() {
        mTargetItemsLayout = (LinearLayout) findViewById(R.id.activity_info_target_layout);
        mMoreButton = (Button) findViewById(R.id.activity_more_button);
        mBookmarkButton = (LinearLayout) findViewById(R.id.favorite_bookmark_button);
        // The icon and text are searched inside the bookmark button, so the layout must nest them
        // under it.
        mBookmarkIcon = (ButtonProgressBarView) mBookmarkButton.findViewById(R.id.favorite_bookmark_icon);
        mBookmarkText = (TextView) mBookmarkButton.findViewById(R.id.favorite_bookmark_text);
        mUsernameView = (TextView) findViewById(R.id.activity_info_user_name_Txt);
        mSubtitleView = (TextView) findViewById(R.id.activity_info_subtitle);
        mTimestampView = (TextView) findViewById(R.id.activity_info_timestamp);
        mDarkGrayColor = mContext.getResources().getColor(R.color.grey_color);

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.favorite_activity_info;
    }

    @Override
    protected void renderSingleItem(ActivityFeedItem feedItem, ImageResizer imageResizer) {
        loadThumbnailImage(feedItem, imageResizer);
        mActivityItemTitleTextView.setText(createSourceText(feedItem));
        // Without LinkMovementMethod, the clickable spans in the title would not respond to taps.
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        showBookmarkButton(feedItem);
        mTargetItemsLayout.setVisibility(View.GONE);
        mMoreButton.setVisibility(View.GONE);
        mThumbnailImage.setVisibility(View.VISIBLE);
    }

    /**
     * Tags the icon with this exact feed item so refreshTargetButtons can match it by identity. If
     * the target is already bookmarked, it shows the remove icon, a primary-coloured pressed
     * background, white text and a remove listener. Otherwise it shows the add icon, the gradient
     * background, black text and an add listener.
     */
    protected void showBookmarkButton(final ActivityFeedItem feedItem) {
        mBookmarkButton.setVisibility(VISIBLE);
        mBookmarkIcon.setTag(feedItem);
        mTargetItemsLayout.setVisibility(View.GONE);
        mMoreButton.setVisibility(View.GONE);
        if (targetButtonEnabled(feedItem)) {
            // The icon gets no listener of its own (null); the click is set on the surrounding
            // LinearLayout below.
            mBookmarkIcon.createImageViewButton(getRemoveButtonActivityIcon(), null);
            mBookmarkButton.setBackgroundDrawable(UIUtils.getStateListDrawable(mPressedColor, mPrimaryColor));
            // Called on every render, so an icon left in progress by an earlier click shows as a
            // button again.
            mBookmarkIcon.showButton();
            mBookmarkText.setTextColor(mContext.getResources().getColor(android.R.color.white));
            mBookmarkText.setText(getRemoveButtonText());
            mBookmarkButton.setOnClickListener(new TargetRemoveButtonClickListener(feedItem, mBookmarkIcon));
        } else {
            mBookmarkIcon.createImageViewButton(getAddButtonActivityIcon(), null);
            mBookmarkButton.setBackgroundDrawable(UIUtils.getStateListGradientDrawable(mPressedColor,
                    mContext.getResources().getDrawable(R.drawable.feed_call_to_action_background)));
            mBookmarkIcon.showButton();
            mBookmarkText.setText(getAddButtonText());
            mBookmarkText.setTextColor(mContext.getResources().getColor(android.R.color.black));
            mBookmarkButton.setOnClickListener(new TargetAddButtonClickListener(feedItem, mBookmarkIcon));
        }
    }


    /**
     * Title sentence built from the bookmarked_item pattern with the item's source and target.
     * Subclasses override it to change the sentence while renderSingleItem keeps the same steps.
     */
    protected CharSequence createSourceText(ActivityFeedItem feedItem) {
        SpannableString bookmarkedSpannable =
                SpannableUtils.createActivityFeedSpan(mContext, feedItem,
                        R.string.bookmarked_item, feedItem.getSource(),
                        feedItem.getTarget());
        return bookmarkedSpannable;
    }

    /**
     * The add icon and text are used while targetButtonEnabled is false, and the remove icon and
     * text while it is true. Subclasses override all four hooks together.
     */
    protected int getAddButtonActivityIcon() {
        return R.drawable.bookmark_gray;
    }

    protected int getRemoveButtonActivityIcon() {
        return R.drawable.bookmark_white;
    }

    protected String getAddButtonText() {
        return mContext.getString(R.string.add_to_bookmarks);
    }

    protected String getRemoveButtonText() {
        return mContext.getString(R.string.remove_bookmark);
    }

    @Override
    protected void renderSourceGroup(ActivityFeedGroup activityGroup,
                                     ImageResizer imageResizer) {

        List<ActivityFeedItem> activities = activityGroup.getActivities();
        // The first activity supplies the thumbnail and the source. The title's count is the size
        // of the whole list, so a group of 5 reads as 5 items.
        ActivityFeedItem feedItem = activities.get(0);

        loadThumbnailImage(feedItem, imageResizer);
        SpannableString bookmarkedSpannable =
                SpannableUtils.createActivityFeedSpan(mContext, feedItem,
                        getSourceGroupStringResource(), feedItem.getSource(), activities.size());
        mActivityItemTitleTextView.setText(bookmarkedSpannable);
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        addTargetLayouts(activityGroup, imageResizer);
        // Each target row has its own button, so the header button is hidden for a source group.
        mBookmarkButton.setVisibility(View.GONE);
        mThumbnailImage.setVisibility(View.VISIBLE);
    }

    protected int getSourceGroupStringResource() {
        return R.string.bookmarked_items;
    }

    protected int getTargetGroupStringResource() {
        return R.string.users_bookmarked_items;
    }

    @Override
    protected void renderTargetGroup(final ActivityFeedGroup activityGroup,
                                     ImageResizer imageResizer) {
        List<ActivityFeedItem> activities = activityGroup.getActivities();

        ActivityFeedItem feedItem = activities.get(0);
        loadThumbnailImage(feedItem.getTarget().getImageUrl(), imageResizer);
        // The target-group sentence receives the whole activity list along with the shared target.
        SpannableString favoriteSpannable = SpannableUtils.createActivityFeedSpan(mContext, feedItem, getTargetGroupStringResource(), activities, feedItem.getTarget());

        SpannableString blurbSpan =
                SpannableUtils.createBlackSpannableString(getContext().
                        getString(R.string.popular_now_), false);


        SpannableString footerSpan;
        footerSpan = createTargetFooterSpan(activityGroup);
        String imageUrl = feedItem.getTarget().getImageUrl();
        mThumbnailImage.setData(imageUrl, feedItem.getTarget().getName());

        // Joins blurb, sentence and footer with single spaces. With the base footer being empty,
        // the text ends in a trailing space.
        mActivityItemTitleTextView.setText(TextUtils.concat(blurbSpan, " ", favoriteSpannable, " ", footerSpan));
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTargetItemsLayout.setVisibility(View.GONE);
        mMoreButton.setVisibility(View.GONE);

        // showBookmarkButton hides the rows and the more button again, and it tags the header icon
        // with the first activity.
        showBookmarkButton(feedItem);

        // The thumbnail is filled above but hidden for a target group.
        mThumbnailImage.setVisibility(View.GONE);

    }

    /**
     * The base footer is empty; the following view overrides it to add a follower count.
     */
    protected SpannableString createTargetFooterSpan(ActivityFeedGroup activityGroup) {
        return SpannableUtils.createBlackSpannableString("");
    }

    private void addTargetLayouts(final ActivityFeedGroup activityGroup, ImageResizer imageResizer) {
        List<ActivityFeedItem> activities = activityGroup.getActivities();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Clearing first keeps rows from piling up when this view is rendered again with another
        // group.
        mTargetItemsLayout.removeAllViews();
        mTargetItemsLayout.setVisibility(View.VISIBLE);

        // Collapsed, two rows are shown. Expanded with more than two activities, every activity
        // gets a row: with 5 activities, limit is 2 collapsed and 5 expanded. Expanded with
        // exactly 2, the condition fails and limit stays 2.
        int limit = 2;
        if (mExpanded && activities.size() > 2){
            limit = activities.size();
        }

        for (int i = 0; i < limit; i++) {

            final ActivityFeedItem activity = activities.get(i);
            ViewGroup targetLayout = (ViewGroup) inflater.inflate(R.layout.favorite_activity_info_target_item, null);
            ButtonProgressBarView favoriteIcon = (ButtonProgressBarView) targetLayout.findViewById(R.id.activity_favorite_icon);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) favoriteIcon.getLayoutParams();

            // The first row uses the top background and a 1dp margin on all sides. The last row
            // uses the bottom background, and any rows between use the middle one. Both of those
            // get no top margin, so the rows sit flush. With limit 2, row 0 is top, row 1 is
            // bottom and no middle row exists.
            if (i == 0) {
                targetLayout.setBackgroundResource(R.drawable.favorite_target_row_top_background);
                layoutParams.setMargins(mOneDpInPx, mOneDpInPx, mOneDpInPx, mOneDpInPx);
            } else if (i == limit - 1) {
                targetLayout.setBackgroundResource(R.drawable.favorite_target_row_bottom_background);
                layoutParams.setMargins(mOneDpInPx, 0, mOneDpInPx, mOneDpInPx);

            } else {
                targetLayout.setBackgroundResource(R.drawable.favorite_target_row_middle_background);
                layoutParams.setMargins(mOneDpInPx, 0, mOneDpInPx, mOneDpInPx);
            }
            favoriteIcon.setLayoutParams(layoutParams);
            // The tag lets refreshTargetButtons find this row's icon for a given feed item.
            favoriteIcon.setTag(activity);

            ImageView targetImage = (ImageView) targetLayout.findViewById(R.id.activity_info_target_image);
            String imageUrl = activity.getTarget().getImageUrl();
            // A blank or null URL shows the placeholder at once. Otherwise the loader gets the
            // same placeholder to use.
            if (!StringUtils.isBlank(imageUrl)) {
                ImageLoader.loadImage(mContext, targetImage,
                        imageResizer, imageUrl,
                        R.dimen.activity_info_item_thumbnail,
                        ImageLoader.PicassioScaleOptions.CENTER_CROP, R.drawable.no_user_image);
            } else {
                targetImage.setImageResource(R.drawable.no_user_image);
            }
            TextView targetName = (TextView) targetLayout.findViewById(R.id.activity_info_target_name);
            targetName.setText(activity.getTarget().getName());
            targetName.setTextColor(mLinkTextColor);
            targetName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // The data type is compared without regard to case. "item" opens item details;
                    // any other value opens a profile, which also receives the activity id.
                    if (activity.getTarget().getDataType().equalsIgnoreCase("item")) {
                        intent = ItemDetailsFragmentActivity.createItemDetailsIntent(activity.getTarget().getId(), mContext);
                    } else {
                        intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(activity.getTarget().getId(), mContext, activity.getActivityId());
                    }
                    mContext.startActivity(intent);
                }
            });
            TextView favoriteLabel = (TextView) targetLayout.findViewById(R.id.activity_favorite_label);
            showTargetButton(favoriteIcon, favoriteLabel, activity);
            mTargetItemsLayout.addView(targetLayout);
        }

        // Counted from the two collapsed rows, not from limit. Collapsed with 5 activities, the
        // button reads "and 3 more". When expanded, it stays hidden whatever the count.
        int remainingItems = activities.size() - 2;
        if (remainingItems > 0 && !mExpanded) {
            mMoreButton.setVisibility(View.VISIBLE);

            mMoreButton.setText(mContext.getString(R.string._and_x_more, remainingItems));
            mMoreButton.setBackgroundDrawable(UIUtils.getStateListGradientDrawable(mPressedColor,
                    mContext.getResources().getDrawable(R.drawable.feed_call_to_action_background)));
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
     * True when the cache holds this activity as a favourite, which selects the remove state for
     * both header and row buttons.
     */
    protected boolean targetButtonEnabled(ActivityFeedItem activity) {
        return UserContextCache.getInstance().isFavorite(activity);
    }

    /** A target row's button and its word: add while the target isn't the user's yet, remove once it is. */
    private void showTargetButton(ButtonProgressBarView favoriteIcon, TextView favoriteLabel, ActivityFeedItem activity) {
        if (!targetButtonEnabled(activity)) {
            favoriteIcon.createImageViewButton(getAddButtonActivityIcon(), new TargetAddButtonClickListener(activity, favoriteIcon));
            favoriteIcon.setBackgroundResource(R.drawable.feed_call_to_action_background);
            favoriteLabel.setText(getAddButtonText());
        } else {
            favoriteIcon.createImageViewButton(getRemoveButtonActivityIcon(), new TargetRemoveButtonClickListener(activity, favoriteIcon));
            favoriteIcon.setBackgroundColor(mPrimaryColor);
            favoriteLabel.setText(getRemoveButtonText());
        }
    }

    /**
     * Redraws, from the current cache, every button bound to this exact item instance. The
     * comparison is ==, so an equal but different object is not matched.
     */
    protected void refreshTargetButtons(ActivityFeedItem item) {
        // The header is rebuilt only while it is visible, so a source group, whose header is
        // hidden, is left alone.
        if (mBookmarkIcon.getTag() == item && mBookmarkButton.getVisibility() == VISIBLE) {
            showBookmarkButton(item);
        }
        for (int i = 0; i < mTargetItemsLayout.getChildCount(); i++) {
            ButtonProgressBarView icon = (ButtonProgressBarView) mTargetItemsLayout.getChildAt(i).findViewById(R.id.activity_favorite_icon);
            if (icon == null || icon.getTag() != item) {
                continue;
            }
            showTargetButton(icon, (TextView) mTargetItemsLayout.getChildAt(i).findViewById(R.id.activity_favorite_label), item);
            // showTargetButton rebuilds the row without leaving progress, so showButton is needed
            // to end the progress state set on click.
            icon.showButton();
        }
    }

    /**
     * Shows progress before starting the call. The icon stays in progress until an error refresh
     * or a later render redraws it.
     */
    class TargetRemoveButtonClickListener implements View.OnClickListener {

        private ActivityFeedItem mActivityFeedItem;
        private ButtonProgressBarView mProgressButton;

        public TargetRemoveButtonClickListener(ActivityFeedItem activityFeedItem, ButtonProgressBarView progressButton) {
            mActivityFeedItem = activityFeedItem;
            mProgressButton = progressButton;
        }

        @Override
        public void onClick(View v) {
            mProgressButton.showProgress();
            handleRemoveTargetItem(mActivityFeedItem);
        }
    }

    /**
     * Same as the remove listener, but it starts the add call.
     */
    class TargetAddButtonClickListener implements View.OnClickListener {

        private ActivityFeedItem mActivityFeedItem;
        private ButtonProgressBarView mProgressButton;

        public TargetAddButtonClickListener(ActivityFeedItem activityFeedItem, ButtonProgressBarView progressButton) {
            mActivityFeedItem = activityFeedItem;
            mProgressButton = progressButton;
        }

        @Override
        public void onClick(View v) {
            mProgressButton.showProgress();
            handleAddTargetItem(mActivityFeedItem);
        }
    }

    /**
     * Adds target to user's favorites
     *
     * @param activityFeedItem - Feed item whose target is added.
     */
    protected void handleAddTargetItem(final ActivityFeedItem activityFeedItem) {
        // Runs the create call through ApiCaller, using the my_favorites string as the caller's
        // label.
        ApiCaller<Item> caller =
                new ApiCaller<Item>(mContext, mContext.getString(R.string.my_favorites)) {
                    @Override
                    protected Item callApi(Object... params) throws ResponseException {
                        // Sends the current user's id from StateManager, the target's id and the
                        // activity id.
                        return ServerApi.createFavorite(StateManager.getUserId(mContext),
                                activityFeedItem.getTarget().getId(),
                                activityFeedItem.getActivityId());
                    }

                    @Override
                    protected void onCallback(Item result, Object... params) {
                        // On success only the cache is updated; the buttons are not redrawn here.
                        UserContextCache.getInstance().storeFavorite(activityFeedItem.getTarget().getId());
                    }

                    @Override
                    protected void onError(ResponseException ex) {
                        super.onError(ex);
                        // After the base error handling, the buttons are redrawn from the cache.
                        // The cache was not changed, so they go back to their earlier state.
                        refreshTargetButtons(activityFeedItem);
                    }
                };
        caller.doCall();
    }

    protected void handleRemoveTargetItem(final ActivityFeedItem activityFeedItem) {
        ApiCaller<Item> caller =
                new ApiCaller<Item>(mContext, mContext.getString(R.string.my_favorites)) {
                    @Override
                    protected Item callApi(Object... params) throws ResponseException {
                        // Mirror of the add call: the same three ids are sent, to the delete
                        // endpoint.
                        return ServerApi.deleteFavorite(StateManager.getUserId(mContext),
                                activityFeedItem.getTarget().getId(),
                                activityFeedItem.getActivityId());
                    }

                    @Override
                    protected void onCallback(Item result, Object... params) {
                        // On success the target id is removed from the cache; the buttons are not
                        // redrawn here.
                        UserContextCache.getInstance().deleteFavorite(activityFeedItem.getTarget().getId());
                    }

                    @Override
                    protected void onError(ResponseException ex) {
                        super.onError(ex);
                        refreshTargetButtons(activityFeedItem);
                    }
                };
        caller.doCall();
    }

    interface FavoriteCompleteCallback {
        public void onSuccess(Item createdItem);
    }

    public void launchExpandedView(ActivityFeedGroup activityFeedItem) {
        // Passes the group with the favourite list-item layout so the expanded screen draws rows
        // in the same style. The following view passes its own layout.
        Intent intent = ActivityInfoExpandedFragmentActivity.createIntent(mContext, activityFeedItem, R.layout.favorite_activity_list_item);
        mContext.startActivity(intent);
    }


}
