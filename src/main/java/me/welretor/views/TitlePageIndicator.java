/*
 * Keeps the title strip in step with a ViewPager. The pager's scroll callbacks store the page
 * position and offset and ask for a redraw. Each draw lays out one rectangle per title with
 * calculateAllBounds, then pins neighbouring titles inside the clip edges without letting them
 * overlap. It then paints the titles, the footer line and, for Triangle, the marker. setViewPager
 * must be called before setCurrentItem, which uses the pager directly; drawing and touch handling
 * treat a missing pager or adapter as zero pages.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Shows the titles of a ViewPager's pages (PagerAdapter.getPageTitle) in a
 * strip above it: the current page's title in the middle in the selected
 * colour, its neighbours at the edges. The titles follow the pager while it
 * scrolls. A footer line runs along the bottom, with a triangle under the
 * middle title when the footer style is {@link IndicatorStyle#Triangle}.
 * Tapping the left or right part of the strip goes to the previous or next page.
 */
public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {
	/**
	 * Sizes in dp, turned into pixels once in the constructor by multiplying by the display
	 * density; at density 2 the text is 30 px.
	 */
	private static final float TEXT_SIZE_DP = 15;
	private static final float TITLE_PADDING_DP = 5;
	private static final float TOP_PADDING_DP = 7;
	private static final float FOOTER_LINE_HEIGHT_DP = 2;
	private static final float FOOTER_INDICATOR_HEIGHT_DP = 4;
	private static final float FOOTER_PADDING_DP = 7;
	private static final float CLIP_PADDING_DP = 4;

	/**
	 * How the current page is marked on the footer line.
	 */
	public enum IndicatorStyle {
		None, Triangle
	}

	/**
	 * Null until setViewPager; getPageCount then reports 0, so onDraw returns early and
	 * onTouchEvent declines touches.
	 */
	private ViewPager mViewPager;
	private int mCurrentPage = 0;
	/**
	 * Fraction of the way from mCurrentPage towards the next page, as reported by onPageScrolled;
	 * reset to 0 by setViewPager.
	 */
	private float mPageOffset = 0;
	/**
	 * Read only by onPageSelected.
	 */
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	private IndicatorStyle mFooterIndicatorStyle = IndicatorStyle.None;
	private int mTextColor = Color.DKGRAY;
	private int mSelectedColor = Color.BLACK;

	private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFooterLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFooterIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	private final float mTitlePadding;
	private final float mTopPadding;
	private final float mFooterLineHeight;
	private final float mFooterIndicatorHeight;
	private final float mFooterPadding;
	private final float mClipPadding;
	private final int mTouchSlop;

	/**
	 * x of the last ACTION_DOWN; mIsTap stays true until the finger moves more than the touch slop
	 * from it.
	 */
	private float mDownX;
	private boolean mIsTap;

	public TitlePageIndicator(Context context) {
		this(context, null);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final float density = getResources().getDisplayMetrics().density;
		mTitlePadding = TITLE_PADDING_DP * density;
		mTopPadding = TOP_PADDING_DP * density;
		mFooterLineHeight = FOOTER_LINE_HEIGHT_DP * density;
		mFooterIndicatorHeight = FOOTER_INDICATOR_HEIGHT_DP * density;
		mFooterPadding = FOOTER_PADDING_DP * density;
		mClipPadding = CLIP_PADDING_DP * density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mPaintText.setTextSize(TEXT_SIZE_DP * density);
		mPaintFooterLine.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintFooterLine.setStrokeWidth(mFooterLineHeight);
		mPaintFooterIndicator.setStyle(Paint.Style.FILL_AND_STROKE);
		// Both footer paints start dark grey; setFooterColor sets them together.
		setFooterColor(Color.DKGRAY);
	}

	public void setFooterIndicatorStyle(IndicatorStyle indicatorStyle) {
		mFooterIndicatorStyle = indicatorStyle;
		invalidate();
	}

	public void setFooterColor(int footerColor) {
		mPaintFooterLine.setColor(footerColor);
		mPaintFooterIndicator.setColor(footerColor);
		invalidate();
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
		invalidate();
	}

	public void setSelectedColor(int selectedColor) {
		mSelectedColor = selectedColor;
		invalidate();
	}

	/**
	 * Follows this pager (it may be the same pager again, after its adapter changed).
	 */
	public void setViewPager(ViewPager view) {
		// Only a different previous pager is detached; the same pager just gets this listener
		// again below.
		if (mViewPager != null && mViewPager != view) {
			mViewPager.setOnPageChangeListener(null);
		}
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		// Resyncs with the pager, since callbacks may have been missed while another pager was
		// followed.
		mCurrentPage = mViewPager.getCurrentItem();
		mPageOffset = 0;
		invalidate();
	}

	/**
	 * Re-reads the titles after the pager's adapter changed.
	 */
	public void notifyDataSetChanged() {
		// Titles are read fresh on every draw through getTitle, so a relayout and redraw are
		// enough to pick up adapter changes.
		requestLayout();
		invalidate();
	}

	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		// Set here as well so the strip moves at once, without waiting for a pager callback.
		mCurrentPage = item;
		invalidate();
	}

	private int getPageCount() {
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return 0;
		}
		return mViewPager.getAdapter().getCount();
	}

	private CharSequence getTitle(int position) {
		final PagerAdapter adapter = mViewPager.getAdapter();
		final CharSequence title = adapter.getPageTitle(position);
		// A null title becomes "", so measureText and drawText always get a length to work with.
		return title == null ? "" : title;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final float height;
		// An exact height is kept; otherwise the height is the text height plus the paddings, the
		// footer line, and the indicator height only when a triangle is drawn.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			final Paint.FontMetrics fm = mPaintText.getFontMetrics();
			height = (fm.descent - fm.ascent) + mTopPadding + mFooterPadding + mFooterLineHeight
					+ (mFooterIndicatorStyle == IndicatorStyle.None ? 0 : mFooterIndicatorHeight)
					+ getPaddingTop() + getPaddingBottom();
		}
		// Rounded up so a fractional height never clips the footer.
		setMeasuredDimension(width, (int) Math.ceil(height));
	}

	/**
	 * Where each title is drawn: centred one view width apart around the
	 * current page, those that would leave the view held at its edges.
	 */
	private Rect[] calculateAllBounds(Paint paint) {
		final int count = getPageCount();
		final Rect[] list = new Rect[count];
		final int width = getWidth();
		final float halfWidth = width / 2f;
		for (int i = 0; i < count; i++) {
			final Rect bounds = new Rect();
			final CharSequence title = getTitle(i);
			final int titleWidth = (int) paint.measureText(title, 0, title.length());
			// With width 400, current page 2 and offset 0.25, page 2 centres at 200 - 100 = 100,
			// page 3 at 500 and page 1 at -300.
			final int center = (int) (halfWidth + (i - mCurrentPage - mPageOffset) * width);
			bounds.left = center - titleWidth / 2;
			bounds.right = bounds.left + titleWidth;
			list[i] = bounds;
		}
		return list;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int count = getPageCount();
		if (count == 0) {
			return;
		}
		// The adapter may have shrunk since the last pager callback.
		if (mCurrentPage >= count) {
			mCurrentPage = count - 1;
		}

		final int left = getPaddingLeft();
		final int right = getWidth() - getPaddingRight();
		final float leftClip = left + mClipPadding;
		final float rightClip = right - mClipPadding;
		final int height = getHeight();

		// the page nearest to the middle is the selected one
		final int page = mPageOffset <= 0.5f ? mCurrentPage : mCurrentPage + 1;
		// Goes from 1 at offset 0 down to 0 at offset 0.5, then back up to 1 for the next page;
		// offset 0.75 selects mCurrentPage + 1 with fade 0.5.
		final float selectedFade = mPageOffset <= 0.5f ? 1 - 2 * mPageOffset : 2 * mPageOffset - 1;

		final Rect[] bounds = calculateAllBounds(mPaintText);
		final Rect current = bounds[mCurrentPage];

		// the current title itself stays inside the view while it moves out
		if (current.left < leftClip && mPageOffset > 0) {
			// Only while scrolling towards the next page is the current title held at the left
			// clip edge, keeping its width.
			final int w = current.width();
			current.left = (int) leftClip;
			current.right = current.left + w;
		}
		// hold the titles left of the current one at the left edge, without overlapping
		for (int i = mCurrentPage - 1; i >= 0; i--) {
			final Rect bound = bounds[i];
			if (bound.left < leftClip) {
				final int w = bound.width();
				bound.left = (int) leftClip;
				bound.right = bound.left + w;
				final Rect next = bounds[i + 1];
				// The loop walks outward from the current page, so bounds[i + 1] is already final;
				// if pinning would crowd it, this title is pushed further left and may leave the
				// view.
				if (bound.right + mTitlePadding > next.left) {
					bound.left = (int) (next.left - w - mTitlePadding);
					bound.right = bound.left + w;
				}
			}
		}
		// and those right of it at the right edge
		for (int i = mCurrentPage + 1; i < count; i++) {
			final Rect bound = bounds[i];
			if (bound.right > rightClip) {
				final int w = bound.width();
				bound.right = (int) rightClip;
				bound.left = bound.right - w;
				final Rect previous = bounds[i - 1];
				// Mirrors the left-hand case: a title that would crowd the already placed one to
				// its left is pushed right of it.
				if (bound.left - mTitlePadding < previous.right) {
					bound.left = (int) (previous.right + mTitlePadding);
					bound.right = bound.left + w;
				}
			}
		}

		final Paint.FontMetrics fm = mPaintText.getFontMetrics();
		// The ascent is negative, so the top of the text sits at the top padding plus mTopPadding.
		final float baseline = getPaddingTop() + mTopPadding - fm.ascent;
		for (int i = 0; i < count; i++) {
			final Rect bound = bounds[i];
			// Titles lying wholly outside the padded area are skipped.
			if (bound.right <= left || bound.left >= right) {
				continue;
			}
			final boolean selected = i == page;
			final CharSequence title = getTitle(i);
			mPaintText.setFakeBoldText(selected);
			mPaintText.setColor(mTextColor);
			// Every title is drawn first in the text colour; the selected one is then overdrawn in
			// the selected colour. With alpha 255 and fade 0.5, the overdraw has alpha 127, which
			// blends the two colours.
			canvas.drawText(title, 0, title.length(), bound.left, baseline, mPaintText);
			if (selected && mSelectedColor != mTextColor) {
				// fade the selected colour in as the page settles
				mPaintText.setColor(mSelectedColor);
				mPaintText.setAlpha((int) (Color.alpha(mSelectedColor) * selectedFade));
				canvas.drawText(title, 0, title.length(), bound.left, baseline, mPaintText);
			}
		}
		// Cleared so the bold setting of the last title drawn does not carry into the next draw's
		// first title.
		mPaintText.setFakeBoldText(false);

		// footer line along the bottom
		final float footerLineY = height - getPaddingBottom() - mFooterLineHeight / 2f;
		// The line spans the full width, ignoring horizontal padding. Its stroke is centred on
		// footerLineY, so its bottom edge meets the bottom padding.
		mPath.reset();
		mPath.moveTo(0, footerLineY);
		mPath.lineTo(getWidth(), footerLineY);
		mPath.close();
		canvas.drawPath(mPath, mPaintFooterLine);

		if (mFooterIndicatorStyle == IndicatorStyle.Triangle) {
			final float middle = getWidth() / 2f;
			// The triangle's base sits on top of the footer line and is twice the indicator height
			// wide, with its apex pointing up.
			final float base = height - getPaddingBottom() - mFooterLineHeight;
			mPath.reset();
			mPath.moveTo(middle, base - mFooterIndicatorHeight);
			mPath.lineTo(middle + mFooterIndicatorHeight, base);
			mPath.lineTo(middle - mFooterIndicatorHeight, base);
			mPath.close();
			canvas.drawPath(mPath, mPaintFooterIndicator);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getPageCount() == 0) {
			// Declining the down event means the rest of the gesture goes elsewhere.
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mIsTap = true;
			// The down must be consumed to receive the MOVE and UP events that follow.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mIsTap = false;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mIsTap) {
				final float width = getWidth();
				final float halfWidth = width / 2f;
				final float sixthWidth = width / 6f;
				final float x = ev.getX();
				// Only the outer thirds react: on a 600 px strip, taps below x = 200 go back and
				// taps above 400 go forward, while the middle third does nothing.
				if (mCurrentPage > 0 && x < halfWidth - sixthWidth) {
					mViewPager.setCurrentItem(mCurrentPage - 1);
				} else if (mCurrentPage < getPageCount() - 1 && x > halfWidth + sixthWidth) {
					mViewPager.setCurrentItem(mCurrentPage + 1);
				}
			}
			mIsTap = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mIsTap = false;
			return true;
		default:
			return true;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the leftmost page in view, so while dragging back, mCurrentPage can be the
		// page left of the selected one, with an offset near 1.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		// During a scroll, onPageScrolled already tracks the position, so a selection is applied
		// directly only when the pager is idle.
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			invalidate();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
	}
}
