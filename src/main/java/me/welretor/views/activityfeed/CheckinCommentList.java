/*
 * Shows a check-in's comments as rows, each a username link followed by the comment text. Each
 * public setInfo call clears the rows first. It then adds every comment, or, when collapsed with
 * more than three, the first comment, an underlined count link that opens the full comments
 * screen, and the last two.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.CheckinComment;
import me.welretor.image.ImageResizer;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.SpannableUtils;

public class CheckinCommentList extends LinearLayout {

	private static final int COMMENT_LIMIT = 3;
	private static final int MORE_COMMENTS_INDEX = 1;

	private Context mContext;
	private ViewGroup mCommentsList;

	protected int mLinkTextColor;

	public CheckinCommentList(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		mLinkTextColor = UIUtils.getPrimaryColor(mContext);
		setOrientation(LinearLayout.HORIZONTAL);

		LayoutInflater.from(context).inflate(R.layout.checkin_comment_list, this, true);

		mCommentsList = (ViewGroup) findViewById(R.id.checkin_comments);
	}


	public void setInfo(List<CheckinComment> comments, final ActivityFeedItem activity, ImageResizer imageResizer, boolean expanded) {
		mCommentsList.removeAllViews();

		// Collapsed with seven comments, this shows comment 0, then a link for 7 - 3 = 4 more,
		// then comments 5 and 6. With four comments diff is 1, so the singular string is used. The
		// hidden count equals diff because one top row plus two bottom rows make COMMENT_LIMIT.
		if (!expanded && comments.size()>COMMENT_LIMIT) {
			List<CheckinComment> topComments = comments.subList(0, 1);
			List<CheckinComment> bottomComments = comments.subList(comments.size() - 2, comments.size());
			addComments(topComments, activity);

			int diff = comments.size() - COMMENT_LIMIT;

            // Inflated with no parent, so layout attributes on the XML root are dropped and
            // addView applies default layout params.
            TextView additionalCount = (TextView)LayoutInflater.from(mContext).inflate(R.layout.checkin_comment_additional, null);
            String text;
            if (diff == 1) {
                text = mContext.getString(R.string.more_comments_singular);
            } else {
                text = mContext.getString(R.string.more_comments_plural, diff);
            }

            additionalCount.setText(text);
			additionalCount.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			mCommentsList.addView(additionalCount);

			additionalCount.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the comments screen for this activity, passing the item together with
					// its activity and group ids.
					Intent intent = CheckinCommentsFragmentActivity.createIntent(mContext, activity, activity.getActivityId(), activity.getActivityGroupId(), true);
					mContext.startActivity(intent);
				}
			});

			addComments(bottomComments, activity);
		} else {
			addComments(comments, activity);
		}
	}

	private void addComments(List<CheckinComment> comments, ActivityFeedItem activity) {
		for (CheckinComment comment : comments) {
			mCommentsList.addView(setInfo(comment, activity.getId()));
		}
	}

	/**
	 * Builds one inflated row: the user's full name as a link carrying the user id and the given
	 * activity id, then a space, then the comment in black; LinkMovementMethod makes the name
	 * tappable.
	 */
	private ViewGroup setInfo(CheckinComment comment, String activityId) {
		ViewGroup commentLayout = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.checkin_comment_inline, null);

		Spannable username = SpannableUtils.createSpannableUsernameString(mContext, comment.getUser().createFullUserNameString(), comment.getUser().getId(), activityId, mLinkTextColor);
		Spannable comments = SpannableUtils.createBlackSpannableString(comment.getComments(), false);

		TextView commentView = ((TextView)commentLayout.findViewById(R.id.checkin_comment));
		commentView.setText(TextUtils.concat(username, " ", comments));
		commentView.setMovementMethod(LinkMovementMethod.getInstance());

		return commentLayout;
	}


}
