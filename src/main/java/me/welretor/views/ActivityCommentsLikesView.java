/*
 * A LinearLayout that inflates its own layout and fills an inner container with a feed item's
 * comments and likes. Each setInfo call clears and rebuilds that container. It adds a count
 * header, then one row per comment, limited to two rows in feed mode. In feed mode it may add a
 * summary text panel; outside feed mode it adds a like-avatar panel through
 * createLikeImagePanelview. Tapping an avatar or a commenter's name calls loadProfileFragment,
 * which swaps in a profile fragment and needs the context to be a FragmentActivity.
 */
package me.welretor.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.CheckinComment;
import me.welretor.api.model.v2.Image;
import me.welretor.api.model.v2.LikeCheckIn;
import me.welretor.api.model.v2.User;
import me.welretor.image.ImageLoader;
import me.welretor.image.ImageResizer;
import me.welretor.ui.ProfileFragment;
import me.welretor.ui.util.UIUtils;

public class ActivityCommentsLikesView extends LinearLayout {
	private Context mContext;
	private LayoutInflater layoutInflater;
	private LinearLayout mLikeCommentsContainer;

	private static final String USER_COMMENT = "user_comment";
	private ImageResizer mImageResizer;
	private int mLinkTextColor;

	public ActivityCommentsLikesView(Context context) {
		this(context, null);
	}

	public ActivityCommentsLikesView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Casting getContext() to Activity means this view can only be built with an Activity
		// context; any other context throws ClassCastException here.
		layoutInflater = ((Activity) getContext()).getLayoutInflater();
		layoutInflater.inflate(R.layout.activity_comment_like, this, true);
		mLikeCommentsContainer = (LinearLayout) findViewById(R.id.activity_comments_like_container);
		mContext = context;
		// The link colour is read once and reused for the header text, the header separator and
		// the clickable user names.
		mLinkTextColor = UIUtils.getPrimaryColor(mContext);
	}

	/**
	 * Stores imageResizer before anything else because createLikeImagePanelview also loads avatars
	 * with it. When isFeed is true, comments are limited and the text panel may appear; when it is
	 * false, the like-avatar panel may appear instead.
	 */
	public void setInfo(ActivityFeedItem activity, ImageResizer imageResizer, boolean isFeed) {
		mImageResizer = imageResizer;
		if (activity.hasCommentsOrLikes()) {
			mLikeCommentsContainer.setVisibility(View.VISIBLE);
			// Clearing the container first lets the same view be bound again without stacking rows
			// from the previous item.
			mLikeCommentsContainer.removeAllViews();
			// Stays false until the first comment row is added, so the first row hides its divider
			// and every later row shows one.
			boolean seperatorFlag = false;
			setVisibility(View.VISIBLE);
			int index = 1;
			if (activity.getComments() != null && activity.getComments().size() > 0) {
				View commenHeader = layoutInflater.inflate(R.layout.sub_title_feed, this, false);
				commenHeader.findViewById(R.id.subtitlt_feed_seperator).setBackgroundDrawable(new ColorDrawable(mLinkTextColor));
				TextView mCommentHeader = (TextView) commenHeader.findViewById(R.id.list_section_separator_text);
				String headerText;
				// Picks the singular or plural label: with 3 comments the header reads "3 "
				// followed by the plural string, and with 1 comment it uses the singular string.
				if (activity.getComments().size() > 1) {
					headerText = getContext().getString(R.string.comments);
				} else {
					headerText = getContext().getString(R.string.comment);
				}
				mCommentHeader.setText(activity.getComments().size() + " " + headerText);
				mCommentHeader.setTextColor(mLinkTextColor);
				mLikeCommentsContainer.addView(commenHeader);
				for (final CheckinComment comment : activity.getComments()) {
					View newCommentView = layoutInflater.inflate(R.layout.comment_list_item, mLikeCommentsContainer,
							false);
					newCommentView.setVisibility(View.VISIBLE);
					newCommentView.setTag(USER_COMMENT);
					View seperator = (View) newCommentView.findViewById(R.id.seperator);
					TextView commentText = (TextView) newCommentView.findViewById(R.id.comment_textView);
					ImageView userImage = (ImageView) newCommentView.findViewById(R.id.comment_userImg);
					TextView commentDescText = (TextView) newCommentView.findViewById(R.id.comment_desc_textView);
					// The comment is wrapped in HTML curly-quote entities.
					// Html.fromHtml(...).toString() turns those entities into characters and drops
					// any markup, leaving plain text.
					String quotedComment = "&#8220;" + comment.getComments() + "&#8221;";
					commentText.setText(Html.fromHtml(quotedComment).toString());
					setCommentDesc(comment, commentDescText);
					mImageResizer.loadImage(comment.getUser().getImageUrl(), userImage);
					userImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							loadProfileFragment(comment.getUser());
						}
					});
					if (seperatorFlag) {
						seperator.setVisibility(View.VISIBLE);
					} else {
						seperator.setVisibility(View.GONE);
					}
					mLikeCommentsContainer.addView(newCommentView);
					seperatorFlag = true;
					// index starts at 1 and becomes 2 after the first row, so in feed mode the
					// loop breaks after the second row. With 5 comments, 2 rows are shown but the
					// header still says 5.
					if (isFeed && index >= 2) {
						break;
					} else {
						++index;
					}
				}
			}
			if (activity.isLikesAndCommentPanelVisible() && isFeed) {
				View newPanel = layoutInflater.inflate(R.layout.comments_likes_text_panel, this, false);
				newPanel.setVisibility(View.VISIBLE);
				View panelSeperator = newPanel.findViewById(R.id.seperator);
				TextView panelTextView = (TextView) newPanel.findViewById(R.id.comment_like_panel_textView);
				panelTextView.setText(activity.getLikesandCommentDisplayText());
				panelSeperator.setVisibility(View.VISIBLE);
				mLikeCommentsContainer.addView(newPanel);
			}
			// The like-avatar panel is built only outside feed mode, and only when there is at
			// least one like.
			if (!isFeed && activity.getLikes() != null && activity.getLikes().size() != 0) {
				createLikeImagePanelview(activity, seperatorFlag);
			}
		} else {
			mLikeCommentsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses the panel stored on this view under R.id.like_image_panel if that panel has a tag of
	 * its own. Otherwise it inflates a new panel, appends it to the container and stores it under
	 * that key.
	 */
	void createLikeImagePanelview(ActivityFeedItem activity, boolean seperatorFlag) {
		View imageLikePanel = null;
		View view = (View) getTag(R.id.like_image_panel);
		if (view != null && view.getTag() != null) {
			imageLikePanel = view;
		}
		View likeImagePanelSeperator;
		TextView remainLikeTextView;
		LinearLayout likeImageContainer;
		if (imageLikePanel == null) {
			View newPanel = layoutInflater.inflate(R.layout.likes_image_panel, this, false);
			mLikeCommentsContainer.addView(newPanel);
			newPanel.setVisibility(View.VISIBLE);
			setTag(R.id.like_image_panel, newPanel);
			likeImagePanelSeperator = newPanel.findViewById(R.id.seperator);
			remainLikeTextView = (TextView) newPanel.findViewById(R.id.like_textView);
			likeImageContainer = (LinearLayout) newPanel.findViewById(R.id.like_image_container);
		} else {
			imageLikePanel.setVisibility(View.VISIBLE);
			likeImagePanelSeperator = imageLikePanel.findViewById(R.id.seperator);
			remainLikeTextView = (TextView) imageLikePanel.findViewById(R.id.comment_like_panel_textView);
			likeImageContainer = (LinearLayout) imageLikePanel.findViewById(R.id.like_image_container);
		}
		likeImageContainer.setVisibility(View.VISIBLE);
		int i = 0;
		// Each avatar opens the liker's profile on click. A long click shows the liker's name in a
		// toast, and returning true consumes the long press.
		for (final LikeCheckIn like : activity.getLikes()) {
			ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.like_panel_image, likeImageContainer,
					false);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadProfileFragment(like.getUser());
				}
			});
			imageView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(mContext, like.getUser().createUserViewName(), Toast.LENGTH_SHORT).show();
					return true;
				}
			});
			// i counts the avatars added, so at most 3 are shown and the loop stops at the fourth
			// like.
			if (i < 3) {
				likeImageContainer.addView(imageView);
				ImageLoader.loadImage(mContext, imageView, mImageResizer, like.getUser().getImageUrl(),
						ImageLoader.PicassioScaleOptions.FIT, R.drawable.no_user_image);
				i++;
			} else {
				break;
			}
		}

		remainLikeTextView.setVisibility(View.VISIBLE);
		// With more than 5 likes the text reads " and N users like this", where N = size - 4; for
		// 8 likes that is 3 avatars followed by "and 4". With 5 or fewer likes it shows only the
		// "like this" string.
		if (activity.getLikes().size() > 5) {
			remainLikeTextView.setText(" " + this.getContext().getString(R.string.and) + " "
					+ ((activity.getLikes().size() - 4) + " " + this.getContext()
							.getString(R.string.users_like_this)));
		} else {
			remainLikeTextView.setText(" " + this.getContext().getString(R.string.like_this));
		}
		likeImagePanelSeperator.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds " by " in the dark text colour, followed by the user's display name as a
	 * ClickableSpan drawn bold in the link colour, which opens that user's profile.
	 */
	private void setCommentDesc(final CheckinComment comment, TextView activityItemTitle) {
		SpannableString strBy = new SpannableString(" " + this.getContext().getString(R.string.by) + " ");
		strBy.setSpan(new ForegroundColorSpan(this.getContext().getResources().getColor(R.color.dark_text_color)), 0,
				strBy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableString userName = new SpannableString(comment.getUser().createUserViewName());
		userName.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(mLinkTextColor);
				ds.setFakeBoldText(true);
			}

			@Override
			public void onClick(View widget) {
				loadProfileFragment(comment.getUser());
			}
		}, 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		activityItemTitle.setText(TextUtils.concat(strBy, userName));
		// Without LinkMovementMethod, taps on the ClickableSpan would not reach its onClick.
		activityItemTitle.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Replaces whatever is in R.id.root_container with a ProfileFragment for the user's id. Adding
	 * it to the back stack lets Back return to the previous screen. mContext must be a
	 * FragmentActivity for the cast.
	 */
	private void loadProfileFragment(User user) {
		Fragment profileFragment = ProfileFragment.createProfileFragmentInstance(user.getId());
		FragmentManager fragmentManager = ((FragmentActivity) mContext).getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.root_container, profileFragment, null);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	class ImageClickListner implements OnClickListener {
		int mIndex;
		ArrayList<Image> mImages;

		public ImageClickListner(List<Image> images, int index) {
			mIndex = index;
			// Takes its own copy of the image list, so later changes to the caller's list do not
			// reach this listener.
			mImages = new ArrayList<Image>(images);
		}

		@Override
		public void onClick(View v) {
		}
	}
}
