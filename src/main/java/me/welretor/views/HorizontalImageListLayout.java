package me.welretor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.User;
import me.welretor.image.ImageResizer;
import me.welretor.ui.util.UIUtils;

/**
 * One row of the avatars of the people behind a group of feed activities
 * (e.g. who rated an item). As many avatars as the width allows are shown;
 * when there are more, the last place shows "+N".
 */
public class HorizontalImageListLayout extends LinearLayout {
	private static final int SPACING_DP = 8;

	private final int mIconSize;
	private final int mSpacing;
	private List<User> mUsers;
	// the width the avatars were laid out for (-1: not yet)
	private int mFilledWidth = -1;

	public HorizontalImageListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mIconSize = getResources().getDimensionPixelSize(R.dimen.activity_info_item_thumbnail);
		// dp to px, rounded to the nearest pixel. 8 dp at density 1.5 is 12 px.
		mSpacing = (int) (SPACING_DP * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Shows the avatars of the activities' sources (the views are re-used rows,
	 * so the previous avatars are replaced).
	 */
	public void renderUserImageRow(List<ActivityFeedItem> activities, ImageResizer imageResizer) {
		mUsers = new ArrayList<User>();
		for (ActivityFeedItem activity : activities) {
			mUsers.add(activity.getSource());
		}
		// Reset so that onMeasure refills for the new users even at an unchanged width.
		mFilledWidth = -1;
		removeAllViews();
		// Before the first layout the width is 0, so filling waits for onMeasure.
		final int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (width > 0) {
			fill(width);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// Refills only when the width changed since the last fill. An UNSPECIFIED spec gives no
		// real width.
		if (mUsers != null && width > 0 && width != mFilledWidth
				&& MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			fill(width);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void fill(int width) {
		removeAllViews();
		mFilledWidth = width;
		// n icons need n*size + (n-1)*spacing. Example: width 200, size 40, spacing 12 gives 212 /
		// 52 = 4 icons, which take 196 px.
		final int fitting = (width + mSpacing) / (mIconSize + mSpacing);
		if (fitting <= 0) {
			return;
		}
		final int total = mUsers.size();
		// When not all fit, the last place goes to the counter. Example: 10 users with 4 places
		// show 3 avatars and "+7". With 1 place, only the counter shows.
		final int shown = total <= fitting ? total : fitting - 1;
		for (int i = 0; i < shown; i++) {
			final CircularPersonView icon = createIcon(i);
			icon.setData(mUsers.get(i));
			addView(icon);
		}
		if (shown < total) {
			final CircularPersonView overflow = createIcon(shown);
			overflow.setDataSpecificString(getContext().getString(R.string.plus_x, total - shown));
			overflow.updateTextColor(getResources().getColor(R.color.white_text_color));
			overflow.updateTextCircleBackgroundColor(UIUtils.getPrimaryColor(getContext()));
			addView(overflow);
		}
	}

	private CircularPersonView createIcon(int index) {
		final CircularPersonView icon = new CircularPersonView(getContext());
		final LayoutParams params = new LayoutParams(mIconSize, mIconSize);
		// Only the first icon has no left margin, which matches the count above.
		params.setMargins(index == 0 ? 0 : mSpacing, 0, 0, 0);
		icon.setLayoutParams(params);
		return icon;
	}
}
