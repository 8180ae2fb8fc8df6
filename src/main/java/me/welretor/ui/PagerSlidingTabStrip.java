/*
 * Builds one TextView tab per adapter page inside a horizontal LinearLayout and keeps it in step
 * with a ViewPager through the inner PageListener. The strip installs PageListener as the pager's
 * page-change listener, and PageListener forwards each event to an optional delegate. While the
 * pager scrolls, onPageScrolled records the left page and its fraction, scrolls the strip so that
 * tab stays in view, and redraws; onDraw then slides the indicator between that tab and the next.
 * onPageSelected tracks the selected page on its own, which decides only the bold, themed title.
 * setViewPager needs a pager that already has an adapter, since the tabs are built from it at that
 * moment.
 */
package me.welretor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.welretor.ui.util.UIUtils;

/**
 * A scrollable row of tabs for a {@link ViewPager}, titled by the adapter's page titles, with an indicator
 * under the current tab that follows the pager while it scrolls. The indicator and the selected tab's text
 * take the theme colour.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Opaque grey for unselected titles, and also the theme colour until setThemeColor is called,
	 * so until then the selected tab differs only by its bold typeface.
	 */
	private static final int TAB_TEXT_COLOR = 0xFF666666;
	private static final int UNDERLINE_COLOR = 0x1A000000;
	private static final int TAB_TEXT_SIZE_SP = 14;
	private static final int TAB_PADDING_DP = 16;
	private static final int INDICATOR_HEIGHT_DP = 3;
	private static final int UNDERLINE_HEIGHT_DP = 1;
	/**
	 * How far left of a tab's left edge the strip scrolls, so part of the previous tab stays
	 * visible.
	 */
	private static final int SCROLL_OFFSET_DP = 52;

	private final LinearLayout mTabsContainer;
	private final PageListener mPageListener = new PageListener();
	private final Paint mRectPaint;

	private ViewPager.OnPageChangeListener mDelegatePageListener;
	private ViewPager mPager;

	private int mTabCount;
	/**
	 * Page the pager is scrolled from (the left of two visible pages while dragging); it drives
	 * the indicator and the strip's scroll, not the title styles.
	 */
	private int mCurrentPosition = 0;
	/**
	 * Page the pager has selected; only updateTabStyles reads it.
	 */
	private int mSelectedPosition = 0;
	/**
	 * Fraction, from 0 towards 1, of the way from mCurrentPosition to the next page.
	 */
	private float mCurrentPositionOffset = 0f;
	/**
	 * Last x passed to scrollTo, so repeated onPageScrolled calls with the same target do not
	 * scroll again.
	 */
	private int mLastScrollX = 0;

	private int mThemeColor = TAB_TEXT_COLOR;
	private final int mIndicatorHeight;
	private final int mUnderlineHeight;
	private final int mTabPadding;
	private final int mScrollOffset;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Lets the tab container stretch to the strip's width when the tabs together are narrower
		// than it.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; without this the underline and indicator would
		// never be drawn.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		mTabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mTabsContainer);

		mIndicatorHeight = UIUtils.convertDPtoPX(INDICATOR_HEIGHT_DP, context);
		mUnderlineHeight = UIUtils.convertDPtoPX(UNDERLINE_HEIGHT_DP, context);
		mTabPadding = UIUtils.convertDPtoPX(TAB_PADDING_DP, context);
		mScrollOffset = UIUtils.convertDPtoPX(SCROLL_OFFSET_DP, context);

		mRectPaint = new Paint();
		mRectPaint.setAntiAlias(true);
		mRectPaint.setStyle(Paint.Style.FILL);
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		// ViewPager holds a single listener through this setter, so any listener set on the pager
		// before is replaced; callers register theirs with the strip's setOnPageChangeListener
		// instead.
		pager.setOnPageChangeListener(mPageListener);
		notifyDataSetChanged();
	}

	/**
	 * The listener the strip forwards the pager's page changes to (the strip itself listens to the pager).
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegatePageListener = listener;
	}

	/**
	 * Colour of the indicator and of the selected tab's title.
	 */
	public void setThemeColor(int color) {
		mThemeColor = color;
		updateTabStyles();
		invalidate();
	}

	private void notifyDataSetChanged() {
		// Tabs are rebuilt from scratch, so no tab is left from an earlier adapter state.
		mTabsContainer.removeAllViews();
		mTabCount = mPager.getAdapter().getCount();
		for (int i = 0; i < mTabCount; i++) {
			addTab(i, mPager.getAdapter().getPageTitle(i));
		}
		mSelectedPosition = mPager.getCurrentItem();
		updateTabStyles();

		// Tab left edges are 0 until the container has been laid out, so the first scroll waits
		// for the next global layout, and the listener removes itself so it runs only once.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mCurrentPosition = mPager.getCurrentItem();
				scrollToChild(mCurrentPosition, 0);
			}
		});
	}

	private void addTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
		tab.setPadding(mTabPadding, 0, mTabPadding, 0);
		tab.setFocusable(true);
		// position is captured per tab, so a click selects that tab's page; the pager then reports
		// onPageSelected, which restyles the tabs.
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(position);
			}
		});
		mTabsContainer.addView(tab, position, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	private void updateTabStyles() {
		// Every child is a TextView added by addTab, so the cast holds.
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) mTabsContainer.getChildAt(i);
			if (i == mSelectedPosition) {
				tab.setTextColor(mThemeColor);
				tab.setTypeface(null, Typeface.BOLD);
			} else {
				tab.setTextColor(TAB_TEXT_COLOR);
				tab.setTypeface(null, Typeface.NORMAL);
			}
		}
	}

	private void scrollToChild(int position, int offset) {
		// Guards getChildAt, which has nothing to return when there are no tabs.
		if (mTabCount == 0) {
			return;
		}
		// Example: at density 2, mScrollOffset is 104 px, so tab 2 with left edge 300 and offset 0
		// gives 300 - 104 = 196. Tab 0 with offset 0 skips the subtraction and scrolls to 0, the
		// very start.
		int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
		if (position > 0 || offset > 0) {
			newScrollX -= mScrollOffset;
		}
		if (newScrollX != mLastScrollX) {
			mLastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode() || mTabCount == 0) {
			return;
		}
		final int height = getHeight();

		// thin line along the whole strip
		mRectPaint.setColor(UNDERLINE_COLOR);
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

		// indicator under the current tab, sliding towards the next one while the pager scrolls
		View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Interpolates both edges towards the next tab. Example: offset 0.25, current tab 100..200
		// and next tab 200..350 give lineLeft 0.25*200 + 0.75*100 = 125 and lineRight 0.25*350 +
		// 0.75*200 = 237.5. The last tab has no next one, so its own edges are used.
		if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabCount - 1) {
			View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
			lineLeft = mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * lineLeft;
			lineRight = mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * lineRight;
		}
		mRectPaint.setColor(mThemeColor);
		canvas.drawRect(lineLeft, height - mIndicatorHeight, lineRight, height, mRectPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;
			if (mTabCount > 0) {
				// The pager's fraction of a page becomes the same fraction of the current tab's
				// width; for example, 0.5 of a 120 px tab scrolls 60 px past its left edge.
				scrollToChild(position, (int) (positionOffset * mTabsContainer.getChildAt(position).getWidth()));
			}
			invalidate();
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Once scrolling stops, snaps the strip to the settled page with no offset.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				scrollToChild(mPager.getCurrentItem(), 0);
			}
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Kept apart from mCurrentPosition, which follows the scroll rather than the
			// selection.
			mSelectedPosition = position;
			updateTabStyles();
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageSelected(position);
			}
		}
	}
}
