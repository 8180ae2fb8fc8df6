package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.activityfeed.ActivityTarget;
import me.welretor.image.ImageResizer;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.util.SpannableUtils;

/**
 * Class which is used to show the trending ribbon of the activity feed
 */
public class TrendingActivityView extends ActivityInfoView {

    /**
     * Instance initializers run after the super constructor returns, so this lookup finds the view
     * only if ActivityInfoView has inflated the layout by then. Otherwise the field is null.
     */
    private TextView mUsernameView = (TextView)findViewById(R.id.activity_info_user_name_Txt);

    public TrendingActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setInfo(ActivityFeedGroup activityGroup, ImageResizer imageResizer) {
        // Only the first activity supplies the image, name and click target. The group size
        // supplies only the count in the text.
        List<ActivityFeedItem> activities = activityGroup.getActivities();
        final ActivityFeedItem feedItem = activities.get(0);
        String imageUrl = feedItem.getTarget().getImageUrl();
        this.mThumbnailImage.setData(imageUrl, feedItem.getTarget().getName());
        SpannableString span = getTrendingText(activityGroup);
        // Lets the trending text wrap over several lines instead of being cut to one.
        this.mUsernameView.setSingleLine(false);
        this.mUsernameView.setText(span);
        // The whole view is clickable. A target that is neither an item nor a user makes the click
        // do nothing.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Getting the data for the action performed on the feed item
                ActivityTarget target = feedItem.getTarget();
                // If the action performed is on an item, then we launch the item details fragment activity
                if (target.isItem()) {
                    // Also passes the feed item id, unlike the item links in other feed views.
                    Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(feedItem.getTarget().getId(), mContext, feedItem.getId());
                    mContext.startActivity(intent);
                }
                // If the action performed is on a user, then we launch the profile fragment activity
                else if (target.isUser()) {
                    Intent intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(target.getId(), mContext);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.trending_activity_view;
    }

    /**
     * Method which is used to get the right trending text depending on the type of action performed on the feed item.
     */
    private SpannableString getTrendingText(ActivityFeedGroup activityGroup) {
        final List<ActivityFeedItem> activities = activityGroup.getActivities();
        final ActivityFeedItem feedItem = activities.get(0);
        SpannableString string = null;
        // Getting the right value based on the activity type
        switch(feedItem.getType()) {

            case UserFollowed:
            case ItemFavorited:
                string = SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.following_trending_text, feedItem.getTarget(), activities.size());
                break;
            case SessionAddedToAgenda:
                string = SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.session_added_trending_text, feedItem.getTarget(), activities.size());
                break;
            case ItemRated:
                string = SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.rating_trending_text, feedItem.getTarget(), activities.size());
                break;
            default :
                string = SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.default_trending_text, feedItem.getTarget());
                break;
        }
        return string;
    }
}
