/*
 * Feed view for activities where users show interest in a group; a tap on its call-to-action
 * button or on the item opens PeopleMatchingActivity. A single item gets a linked "is interested
 * in" title built from its source and target. A grouped source entry shows the first activity's
 * target thumbnail plus a count of the other groups.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import me.welretor.PeopleMatchingActivity;
import me.welretor.R;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.image.ImageResizer;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SpannableUtils;

public class UserGroupInfoView extends ActivityInfoView {
	private LinearLayout mUserGroupButton;

	public UserGroupInfoView(Context context) {
		super(context);
		init();
	}

	public UserGroupInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Both constructors call this after super(), since it relies on the inherited mContext and
	 * mPressedColor and on the button being present among this view's children.
	 */
	private void init() {
		mUserGroupButton = (LinearLayout) findViewById(R.id.user_group_button);
		mUserGroupButton.setBackgroundDrawable(UIUtils.getStateListGradientDrawable(mPressedColor, mContext.getResources().getDrawable(R.drawable.feed_call_to_action_background)));

		mUserGroupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = PeopleMatchingActivity.createIntent(mContext);
				mContext.startActivity(intent);
			}
		});
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.user_group_activity_info;
	}

	@Override
	protected void renderSingleItem(ActivityFeedItem feedItem, ImageResizer imageResizer) {
		super.renderSingleItem(feedItem, imageResizer);

		SpannableString userGroupSpannable = SpannableUtils.createActivityFeedSpan(mContext, feedItem, R.string.is_interested_in, feedItem.getSource(), feedItem.getTarget());
		mActivityItemTitleTextView.setText(userGroupSpannable);
		// LinkMovementMethod lets the clickable spans in the title react to taps.
		mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void renderSourceGroup(ActivityFeedGroup activityGroup, ImageResizer imageResizer) {
		List<ActivityFeedItem> activities = activityGroup.getActivities();
		// Expects at least one activity; the first one supplies the thumbnail, source and target,
		// and the rest are only counted.
		ActivityFeedItem feedItem = activities.get(0);
		int additionalGroupCount = activities.size() - 1;

		loadThumbnailImage(feedItem.getTarget().getImageUrl(), imageResizer);

		// With three activities the count is 2 and the plural string is used; with two it is 1 and
		// the singular one is used; a lone activity gives 0, which also takes the plural string.
		int stringResId = (additionalGroupCount == 1) ? R.string.is_interested_in_other_group_singular : R.string.is_interested_in_other_group_plural;
		SpannableString userGroupSpan = SpannableUtils.createActivityFeedSpan(mContext, feedItem, stringResId, feedItem.getSource(), feedItem.getTarget(), additionalGroupCount);

		mActivityItemTitleTextView.setText(userGroupSpan);
		mActivityItemTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	protected void renderTargetGroup(ActivityFeedGroup activityGroup, ImageResizer imageResizer) {
		super.renderTargetGroup(activityGroup, imageResizer);
	}

	@Override
	public void onActivityItemClicked(ActivityFeedGroup activityGroup) {
		Intent intent = PeopleMatchingActivity.createIntent(mContext);
		mContext.startActivity(intent);
		
	}
}
