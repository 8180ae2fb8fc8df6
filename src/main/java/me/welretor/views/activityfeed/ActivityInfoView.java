/*
 * Renders one activity feed group as a card whose title is a tappable "source verb target."
 * sentence beside a circular thumbnail. setInfo picks a render method by the group's type, and
 * each of them reads only the group's first activity. The constructor inflates whatever layout
 * getLayoutResourceId returns, so subclasses can swap layouts as long as the title and thumbnail
 * ids exist. updateActivity writes an item back to the activity table on a background task, then
 * notifies the activity group URI and posts an ActivityGroupModifiedEvent.
 */
package me.welretor.views.activityfeed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.activityfeed.ActivityTarget;
import me.welretor.api.model.v2.User;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.image.ImageResizer;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SpannableUtils;
import me.welretor.views.CircularPersonView;

/**
 * Base activity info view
 */
public class ActivityInfoView extends LinearLayout implements ActivityInfoClickListener {

    /**
     * Data type strings matched case-insensitively against ActivityTarget.getDataType; the render
     * methods test only the item value, so any other type is linked as a user.
     */
    protected static final String TARGET_TYPE_USER = "user";
    protected static final String TARGET_TYPE_ITEM = "item";
    protected static final int INLINE_TARGET_LAYOUT_LIMIT = 2;

    protected Context mContext;
    protected LayoutInflater layoutInflater;
    protected TextView mActivityItemTitleTextView;
    protected CircularPersonView mThumbnailImage;
    protected int mLinkTextColor;
    protected int mPrimaryColor;
    protected int mPressedColor;
    protected int mButtonBackgroundColor;
    protected int mOneDpInPx;
    protected User mSourceUser;
    /**
     * Set only by the three-argument setInfo, and kept through later calls to the two-argument
     * overload, which leaves it untouched.
     */
    protected boolean mExpanded = false;

    public ActivityInfoView(Context context) {
        this(context, null);
    }

    public ActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The context must be an Activity because its inflater is used; any other context fails
        // this cast with a ClassCastException.
        layoutInflater = ((Activity) getContext()).getLayoutInflater();
        // This calls an overridable method during construction, so a subclass override runs before
        // the subclass's own fields are initialized and should return a constant resource id.
        layoutInflater.inflate(getLayoutResourceId(), this, true);
        mLinkTextColor = UIUtils.getPrimaryColor(mContext);

        mActivityItemTitleTextView = (TextView) findViewById(R.id.activity_info_user_name_Txt);
        mThumbnailImage = (CircularPersonView) findViewById(R.id.activity_info_userImg);
        mPrimaryColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(mContext), R.color.action_bar_background, mContext);
        mPressedColor = mContext.getResources().getColor(R.color.pressed_flockv2);
        mButtonBackgroundColor = mContext.getResources().getColor(R.color.light_grey_background);
        // One dp in pixels, truncated to int: density 1.5 gives 1, density 3 gives 3, and a
        // density below 1 gives 0.
        mOneDpInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mContext.getResources().getDisplayMetrics());
        setBackgroundDrawable(getResources().getDrawable(R.drawable.card_background));
    }

    /**
     * Stores the expanded flag before rendering so that overridden render methods can read it.
     */
    public void setInfo(ActivityFeedGroup activityGroup, ImageResizer imageResizer, boolean expanded) {
        mExpanded = expanded;
        setInfo(activityGroup, imageResizer);
    }

    public void setInfo(ActivityFeedGroup activityGroup, ImageResizer imageResizer) {

        // The group's activity list must be non-empty; an empty list throws here before anything
        // is drawn.
        final ActivityFeedItem feedItem = activityGroup.getActivities().get(0);
        // Installs a thumbnail click that opens the source user's profile; each render method
        // below replaces it, so it remains only when the type matches no case.
        setUserImageOnClick(feedItem.getSource().getId(), feedItem.getActivityId());

        switch (activityGroup.getType()) {
            case None:
                renderSingleItem(feedItem, imageResizer);
                break;
            case Source:
                renderSourceGroup(activityGroup, imageResizer);
                break;
            case Target:
                // A target group not yet marked sorted is prioritized first, because the render
                // reads only the first activity and the ordering decides which activity that is.
                if(!activityGroup.isFeedSorted()) {
                    activityGroup.prioritizeFeedList();
                }
                renderTargetGroup(activityGroup, imageResizer);
                break;
        }
    }

    /**
     * Joins four spans in order: the source user link, the verb padded with spaces in opaque
     * black, the target link, and a black period. For source "Sam", verb "liked" and an item
     * target "Boots", the text reads "Sam liked Boots."; LinkMovementMethod is set so taps reach
     * the clickable spans.
     */
    protected void renderSingleItem(final ActivityFeedItem feedItem, ImageResizer imageResizer) {
        Spannable source = SpannableUtils.createSpannableUsernameString(mContext, feedItem.getSource(), feedItem.getActivityId(), mLinkTextColor);

        SpannableString verb = new SpannableString(" " + feedItem.getVerb() + " ");
        verb.setSpan(new ForegroundColorSpan(0xFF000000), 0, verb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable target;
        ActivityTarget target1 = feedItem.getTarget();

        // A target whose data type is item gets an item link with its id turned into a string;
        // every other type gets a user link.
        if (target1.getDataType().equalsIgnoreCase(TARGET_TYPE_ITEM)) {
            target = SpannableUtils.createSpannableItemString(mContext, target1.getName(), target1.getId() + "", feedItem.getActivityId(), mLinkTextColor);
        } else {
            target = SpannableUtils.createSpannableUsernameString(mContext, target1.getName(), target1.getId(), feedItem.getActivityId(), mLinkTextColor);
        }

        Spannable period = SpannableUtils.createBlackSpannableString(".");

        mActivityItemTitleTextView.setText(TextUtils.concat(source, verb, target, period));
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mThumbnailImage.setData(feedItem.getSource());
        // Tapping the thumbnail opens the source user's profile, passing this activity's id.
        mThumbnailImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = ProfileDisplayFragmentActivity.createProfileActivityIntent(feedItem.getSource().getId(), mContext, feedItem.getActivityId());
                mContext.startActivity(profileIntent);
            }
        });

    }

    /**
     * A group that shares one source is drawn the same way as a single item, from its first
     * activity only, so the other grouped activities do not appear in the title.
     */
    protected void renderSourceGroup(final ActivityFeedGroup activityGroup, ImageResizer imageResizer) {
        final ActivityFeedItem feedItem = activityGroup.getActivities().get(0);

        Spannable source = SpannableUtils.createSpannableUsernameString(mContext, feedItem.getSource(), feedItem.getActivityId(), mLinkTextColor);

        SpannableString verb = new SpannableString(" " + feedItem.getVerb() + " ");
        verb.setSpan(new ForegroundColorSpan(0xFF000000), 0, verb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable target;
        ActivityTarget target1 = feedItem.getTarget();

        if (target1.getDataType().equalsIgnoreCase(TARGET_TYPE_ITEM)) {
            target = SpannableUtils.createSpannableItemString(mContext, target1.getName(), target1.getId() + "", feedItem.getActivityId(), mLinkTextColor);
        } else {
            target = SpannableUtils.createSpannableUsernameString(mContext, target1.getName(), target1.getId(), feedItem.getActivityId(), mLinkTextColor);
        }

        Spannable period = SpannableUtils.createBlackSpannableString(".");

        mActivityItemTitleTextView.setText(TextUtils.concat(source, verb, target, period));
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mThumbnailImage.setData(feedItem.getSource());
        mThumbnailImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = ProfileDisplayFragmentActivity.createProfileActivityIntent(feedItem.getSource().getId(), mContext, feedItem.getActivityId());
                mContext.startActivity(profileIntent);
            }
        });

    }

    /**
     * The title matches the other renders, but the thumbnail shows the first activity's target
     * image and name, and a tap opens a profile by the target's id rather than the source's.
     */
    protected void renderTargetGroup(final ActivityFeedGroup activityGroup, ImageResizer imageResizer) {
        final ActivityFeedItem feedItem = activityGroup.getActivities().get(0);

        Spannable source = SpannableUtils.createSpannableUsernameString(mContext, feedItem.getSource(), feedItem.getActivityId(), mLinkTextColor);

        SpannableString verb = new SpannableString(" " + feedItem.getVerb() + " ");
        verb.setSpan(new ForegroundColorSpan(0xFF000000), 0, verb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Spannable target;
        ActivityTarget target1 = feedItem.getTarget();

        if (target1.getDataType().equalsIgnoreCase(TARGET_TYPE_ITEM)) {
            target = SpannableUtils.createSpannableItemString(mContext, target1.getName(), target1.getId() + "", feedItem.getActivityId(), mLinkTextColor);
        } else {
            target = SpannableUtils.createSpannableUsernameString(mContext, target1.getName(), target1.getId(), feedItem.getActivityId(), mLinkTextColor);
        }

        Spannable period = SpannableUtils.createBlackSpannableString(".");

        mActivityItemTitleTextView.setText(TextUtils.concat(source, verb, target, period));
        mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mThumbnailImage.setData(feedItem.getTarget().getImageUrl(), feedItem.getTarget().getName());
        mThumbnailImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = ProfileDisplayFragmentActivity.createProfileActivityIntent(feedItem.getTarget().getId(), mContext, feedItem.getActivityId());
                mContext.startActivity(profileIntent);
            }
        });

    }

    /**
     * Default thumbnail click, set by setInfo before the type-specific render replaces it.
     */
    private void setUserImageOnClick(final String userId, final String activityId) {
        mThumbnailImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = ProfileDisplayFragmentActivity.createProfileActivityIntent(userId, mContext, activityId);
                mContext.startActivity(profileIntent);
            }
        });
    }

    /**
     * Subclasses override this to inflate another layout; the layout returned must contain the
     * title and thumbnail views looked up in the constructor.
     */
    protected int getLayoutResourceId() {
        return R.layout.activity_info;
    }


    @Override
    public void onActivityItemClicked(ActivityFeedGroup activityFeedItem) {
    }

    /**
     * Starts a new task on each call, since an AsyncTask instance can be executed only once; the
     * write and the notifications run off the main thread.
     */
    protected void updateActivity(ActivityFeedItem activity) {

        new ContentProviderTask().execute(activity);

    }

    protected void loadThumbnailImage(ActivityFeedItem feedItem, ImageResizer imageResizer) {
        loadThumbnailImage(feedItem.getSource().getImageUrl(), imageResizer);
    }

    protected void loadThumbnailImage(String imageUrl, ImageResizer imageResizer) {
        mThumbnailImage.setData(imageUrl, "");
    }

    /**
     * Background writer for one feed item. Its Gson serializes null fields and names fields in
     * upper camel case, and it is handed to getContentValues to build the values written.
     */
    private class ContentProviderTask extends AsyncTask<ActivityFeedItem, Void, Void> {
        Gson gson;

        public ContentProviderTask() {
            gson = new GsonBuilder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        }

        @Override
        protected Void doInBackground(ActivityFeedItem... params) {
            // Only the first argument is used; any further items passed to execute are ignored.
            ActivityFeedItem activity = params[0];
            Uri uri = ActivityTable.CONTENT_URI;
            ContentValues cv = activity.getContentValues(gson);
            // Updates every activity row whose target_id matches this item's target id, so all
            // activities on the same target receive these values; a target with no rows changes
            // nothing.
            String where = "target_id=?";
            String[] whereArgs = new String[]{String.valueOf(activity.getTarget().getId())};

            mContext.getContentResolver().update(uri, cv, where, whereArgs);
            // Notifies observers of the group table URI as well, since the update itself is sent
            // only to the activity table URI.
            mContext.getContentResolver().notifyChange(ActivityGroupTable.CONTENT_URI, null);
            // Posted from the background thread; subscribers learn from the id which group
            // changed.
            EventBus.getDefault().post(new ActivityGroupModifiedEvent(activity.getActivityGroupId()));

            return null;
        }
    }

}
