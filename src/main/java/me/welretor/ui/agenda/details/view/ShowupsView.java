package me.welretor.ui.agenda.details.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.api.model.v2.Showup;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

/**
 * The people who checked in to a session, as a row of pictures ending with a "+N" circle for those that
 * don't fit.
 */
public class ShowupsView extends LinearLayout {

	private final Context mContext;
	private final int mSpacingInPixels;
	private final int mIconSizeInPixels;
	private ArrayList<Showup> mShowups = null;
	private int mLayoutWidth = 0;
	private boolean mNeedsFill = false;

	public ShowupsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOrientation(HORIZONTAL);
		mSpacingInPixels = UIUtils.convertDPtoPX(8, mContext);
		mIconSizeInPixels = getResources().getDimensionPixelSize(R.dimen.min_touchable_size);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		if (width != mLayoutWidth) {
			mLayoutWidth = width;
			mNeedsFill = true;
		}
		if (mNeedsFill && mShowups != null && mLayoutWidth > 0) {
			fillView();
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Shows these check-ins in place of the previous ones.
	 */
	public void init(ArrayList<Showup> showups) {
		mShowups = showups;
		mNeedsFill = true;
		if (mLayoutWidth > 0) {
			fillView();
		} else {
			requestLayout();
		}
	}

	private void fillView() {
		mNeedsFill = false;
		removeAllViews();
		int slotWidth = mIconSizeInPixels + mSpacingInPixels;
		int slots = mLayoutWidth / slotWidth;
		int count = mShowups.size();
		if (slots <= 0 || count == 0) {
			return;
		}
		// keep the last slot for the "+N" circle when not everybody fits
		int shown = count <= slots ? count : slots - 1;
		for (int i = 0; i < shown; i++) {
			CircularPersonView icon = createIcon();
			icon.setData(mShowups.get(i).getUser());
			addView(icon);
		}
		if (shown < count) {
			CircularPersonView icon = createIcon();
			icon.setDataSpecificString(mContext.getString(R.string.plus_x, count - shown));
			icon.updateTextColor(getResources().getColor(R.color.white_text_color));
			icon.updateTextCircleBackgroundColor(UIUtils.getPrimaryColor(mContext));
			addView(icon);
		}
	}

	private CircularPersonView createIcon() {
		CircularPersonView icon = new CircularPersonView(mContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mIconSizeInPixels, mIconSizeInPixels);
		params.setMargins(0, 0, mSpacingInPixels, 0);
		icon.setLayoutParams(params);
		return icon;
	}
}
