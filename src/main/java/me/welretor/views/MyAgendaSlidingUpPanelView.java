/*
 * One slide offset, 0 to 1, places the panel: measure sets the slide range, layout and each move
 * turn the offset into the panel's top, and drawing adds the shadow above that top. Touches go
 * through onInterceptTouchEvent, which takes over only after a vertical drag starts on the drag
 * view, and onTouchEvent, which moves the panel with the finger. On release, smoothSlideTo runs a
 * Scroller stepped by a runnable posted every animation frame, and onSettled updates the expanded
 * flag and tells the listener once the offset is exactly 0 or 1. The layout needs at least two
 * children, since index 1 is read as the panel.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * A layout with two children: the main content (first) and a panel (second)
 * that slides up over it. Collapsed, only the top of the panel (the height of
 * the drag view) shows at the bottom and the content fills the rest; expanded,
 * the panel covers the whole layout. The panel is moved by dragging the drag
 * view (a tap on it toggles), and settles expanded or collapsed.
 * The slide offset given to the {@link PanelSlideListener} is 0 when expanded
 * and 1 when collapsed.
 */
public class MyAgendaSlidingUpPanelView extends ViewGroup {
	/**
	 * These sizes are in dp and are turned into pixels in the constructor.
	 */
	private static final int DEFAULT_PANEL_HEIGHT_DP = 68;
	private static final int SHADOW_HEIGHT_DP = 4;
	private static final int MIN_FLING_VELOCITY_DP = 400;
	private static final int SETTLE_DURATION_MS = 300;

	/**
	 * Hears the panel move and settle.
	 */
	public interface PanelSlideListener {
		/**
		 * @param slideOffset 0 (expanded) to 1 (collapsed)
		 */
		public void onPanelSlide(View panel, float slideOffset);

		public void onPanelExpanded(View panel);

		public void onPanelCollapsed(View panel);
	}

	private final int mDefaultPanelHeight;
	private final int mShadowHeight;
	private final int mTouchSlop;
	private final float mMinFlingVelocity;
	private final Scroller mScroller;

	private View mDragView;
	private Drawable mShadowDrawable;
	private PanelSlideListener mPanelSlideListener;

	// 0 = expanded, 1 = collapsed
	private float mSlideOffset = 1.0f;
	/**
	 * The offset the last slide aims at; movePanelTo also falls back to it when the slide range is
	 * zero.
	 */
	private float mTargetOffset = 1.0f;
	private boolean mExpanded = false;
	/**
	 * Until the first layout smoothSlideTo jumps to its target instead of animating, since the
	 * panel has no position to start from.
	 */
	private boolean mFirstLayout = true;
	// height of the panel part that shows when collapsed
	private int mPanelHeight;
	// how far the panel's top moves between expanded and collapsed
	private int mSlideRange;

	private float mInitialX;
	private float mInitialY;
	private float mLastY;
	private boolean mTouchOnDragView;
	private boolean mDragging;
	private VelocityTracker mVelocityTracker;

	public MyAgendaSlidingUpPanelView(Context context) {
		this(context, null);
	}

	public MyAgendaSlidingUpPanelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyAgendaSlidingUpPanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final float density = context.getResources().getDisplayMetrics().density;
		// Rounded to the nearest pixel: at density 2.625, 68 dp is 178.5 + 0.5 = 179 px.
		mDefaultPanelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * density + 0.5f);
		mShadowHeight = (int) (SHADOW_HEIGHT_DP * density + 0.5f);
		mMinFlingVelocity = MIN_FLING_VELOCITY_DP * density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScroller = new Scroller(context, new DecelerateInterpolator());
		setWillNotDraw(false);
	}

	/**
	 * The view that is dragged to move the panel (by default the whole panel).
	 * Its height is the part of the panel that shows when collapsed.
	 */
	public void setDragView(View dragView) {
		mDragView = dragView;
		requestLayout();
	}

	/**
	 * Drawn along the top edge of the panel, over the content.
	 */
	public void setShadowDrawable(Drawable drawable) {
		mShadowDrawable = drawable;
		invalidate();
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		mPanelSlideListener = listener;
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	/**
	 * Slides the panel down to its collapsed position.
	 */
	public void collapsePane() {
		smoothSlideTo(1.0f);
	}

	private void expandPane() {
		smoothSlideTo(0.0f);
	}

	private View getPanel() {
		return getChildAt(1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(widthSize, heightSize);

		final int width = widthSize - getPaddingLeft() - getPaddingRight();
		final int height = heightSize - getPaddingTop() - getPaddingBottom();

		final View panel = getPanel();
		// The panel is as tall as the whole layout, so it covers everything when expanded.
		panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		mPanelHeight = mDefaultPanelHeight;
		// Read after the panel is measured, so a drag view inside the panel has its height from
		// this pass; otherwise the default height is used.
		if (mDragView != null && mDragView.getMeasuredHeight() > 0) {
			mPanelHeight = mDragView.getMeasuredHeight();
		}
		// Example: a 1000 px tall layout with a 179 px drag view gives a range of 821 px, and the
		// content is measured 821 px tall so it ends where the collapsed panel begins.
		mSlideRange = Math.max(0, height - mPanelHeight);

		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mSlideRange, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int left = getPaddingLeft();
		final int top = getPaddingTop();
		final View content = getChildAt(0);
		content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());

		final View panel = getPanel();
		// At offset 0.5 with a range of 821 and no top padding the panel's top is at 410.
		final int panelTop = computePanelTop(mSlideOffset);
		panel.layout(left, panelTop, left + panel.getMeasuredWidth(), panelTop + panel.getMeasuredHeight());
		mFirstLayout = false;
	}

	private int computePanelTop(float slideOffset) {
		return getPaddingTop() + (int) (slideOffset * mSlideRange);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadowDrawable != null) {
			final View panel = getPanel();
			// The shadow is a strip mShadowHeight tall just above the panel's top, drawn after the
			// children so it lies over the content.
			mShadowDrawable.setBounds(panel.getLeft(), panel.getTop() - mShadowHeight, panel.getRight(),
					panel.getTop());
			mShadowDrawable.draw(canvas);
		}
	}

	/**
	 * Moves the panel's top to this position and tells the listener.
	 */
	private void movePanelTo(int panelTop) {
		final int min = computePanelTop(0.0f);
		final int max = computePanelTop(1.0f);
		// Clamping keeps the panel between its expanded and collapsed tops, however far the finger
		// goes.
		panelTop = Math.max(min, Math.min(max, panelTop));
		// Example: a top of 600 with a range of 821 and no padding gives an offset of about 0.73.
		mSlideOffset = mSlideRange > 0 ? (panelTop - min) / (float) mSlideRange : mTargetOffset;
		final View panel = getPanel();
		// Offsetting moves the panel without a new layout; a later layout puts it back at the same
		// place from mSlideOffset.
		panel.offsetTopAndBottom(panelTop - panel.getTop());
		invalidate();
		if (mPanelSlideListener != null) {
			mPanelSlideListener.onPanelSlide(panel, mSlideOffset);
		}
	}

	private void smoothSlideTo(float slideOffset) {
		mTargetOffset = slideOffset;
		// Any slide still running is stopped before the new one starts.
		removeCallbacks(mSettleRunnable);
		mScroller.abortAnimation();
		if (mFirstLayout) {
			// not laid out yet: just take the position
			mSlideOffset = slideOffset;
			requestLayout();
			onSettled();
			return;
		}
		final int startTop = getPanel().getTop();
		// Only the y value of the Scroller is used, as the panel's top, from where it is now to
		// the target's top.
		mScroller.startScroll(0, startTop, 0, computePanelTop(slideOffset) - startTop, SETTLE_DURATION_MS);
		ViewCompat.postOnAnimation(this, mSettleRunnable);
	}

	private final Runnable mSettleRunnable = new Runnable() {
		@Override
		public void run() {
			// Each frame moves the panel one step and posts this runnable again until the Scroller
			// is done.
			if (mScroller.computeScrollOffset() && !mScroller.isFinished()) {
				movePanelTo(mScroller.getCurrY());
				ViewCompat.postOnAnimation(MyAgendaSlidingUpPanelView.this, this);
			} else {
				// Ends exactly on the target, so the exact comparisons with 0 and 1 in onSettled
				// hold.
				movePanelTo(computePanelTop(mTargetOffset));
				mSlideOffset = mTargetOffset;
				onSettled();
			}
		}
	};

	private void onSettled() {
		final View panel = getPanel();
		// Any offset between 0 and 1 leaves mExpanded as it was and tells the listener nothing.
		if (mSlideOffset == 0.0f) {
			mExpanded = true;
			if (mPanelSlideListener != null) {
				mPanelSlideListener.onPanelExpanded(panel);
			}
		} else if (mSlideOffset == 1.0f) {
			mExpanded = false;
			if (mPanelSlideListener != null) {
				mPanelSlideListener.onPanelCollapsed(panel);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops posted frames from moving a panel that is no longer on screen.
		removeCallbacks(mSettleRunnable);
	}

	private boolean isDragViewUnder(float x, float y) {
		final View dragView = mDragView != null ? mDragView : getPanel();
		if (dragView.getVisibility() != VISIBLE) {
			return false;
		}
		final int[] dragLocation = new int[2];
		final int[] ownLocation = new int[2];
		dragView.getLocationOnScreen(dragLocation);
		getLocationOnScreen(ownLocation);
		// Event coordinates are relative to this layout, so the drag view's screen position is
		// turned into the same frame.
		final float left = dragLocation[0] - ownLocation[0];
		final float top = dragLocation[1] - ownLocation[1];
		return x >= left && x < left + dragView.getWidth() && y >= top && y < top + dragView.getHeight();
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void resetTouch() {
		mTouchOnDragView = false;
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void startDragging(float y) {
		mDragging = true;
		mLastY = y;
		removeCallbacks(mSettleRunnable);
		mScroller.abortAnimation();
		if (getParent() != null) {
			// Keeps a scrolling parent from taking the gesture once the panel is being dragged.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			resetTouch();
			mInitialX = ev.getX();
			mInitialY = ev.getY();
			mTouchOnDragView = isDragViewUnder(mInitialX, mInitialY);
			if (mTouchOnDragView) {
				trackVelocity(ev);
			}
			// Down is never taken here, so children still receive taps; the gesture is taken only
			// once a move goes past the touch slop and is more vertical than horizontal.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mTouchOnDragView && !mDragging) {
				trackVelocity(ev);
				final float dx = Math.abs(ev.getX() - mInitialX);
				final float dy = Math.abs(ev.getY() - mInitialY);
				if (dy > mTouchSlop && dy > dx) {
					startDragging(ev.getY());
				}
			}
			return mDragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Without a drag the gesture ended in a child, so the touch state is cleared here.
			if (!mDragging) {
				resetTouch();
			}
			return mDragging;
		default:
			return mDragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			resetTouch();
			mInitialX = ev.getX();
			mInitialY = ev.getY();
			mTouchOnDragView = isDragViewUnder(mInitialX, mInitialY);
			// A down reaching this method was not consumed by a child; it is claimed only on the
			// drag view so the rest of the gesture arrives here.
			if (!mTouchOnDragView) {
				return false;
			}
			trackVelocity(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mTouchOnDragView) {
				return false;
			}
			trackVelocity(ev);
			if (!mDragging) {
				// Inside the slop the gesture is kept but the panel stays still, so a tap can
				// still toggle.
				if (Math.abs(ev.getY() - mInitialY) <= mTouchSlop) {
					return true;
				}
				startDragging(ev.getY());
			}
			// The panel's top follows the finger by the distance since the previous move.
			movePanelTo(getPanel().getTop() + (int) (ev.getY() - mLastY));
			mLastY = ev.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				trackVelocity(ev);
				// Velocity is in pixels per second and negative upward: at density 2 the minimum
				// fling is 800 px/s, so -900 expands and 900 collapses.
				mVelocityTracker.computeCurrentVelocity(1000);
				final float velocity = mVelocityTracker.getYVelocity();
				if (velocity < -mMinFlingVelocity) {
					expandPane();
				} else if (velocity > mMinFlingVelocity) {
					collapsePane();
				} else {
					// A slow release settles at the nearer end: 0.4 expands, 0.5 collapses.
					smoothSlideTo(mSlideOffset < 0.5f ? 0.0f : 1.0f);
				}
			} else if (mTouchOnDragView) {
				// a tap on the drag view toggles the panel
				smoothSlideTo(mExpanded ? 1.0f : 0.0f);
			}
			resetTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// A cancelled drag settles at the nearer end, as a slow release does.
				smoothSlideTo(mSlideOffset < 0.5f ? 0.0f : 1.0f);
			}
			resetTouch();
			return true;
		default:
			// Other actions stay claimed only while the gesture began on the drag view.
			return mTouchOnDragView;
		}
	}
}
