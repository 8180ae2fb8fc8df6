package me.welretor.views.showcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.welretor.R;

/**
 * A one-time tutorial overlay ("coach mark"): the screen is dimmed except for
 * a circle around the showcased view, point or action-bar item, with a title,
 * a description and a button that closes it. It can also animate a finger
 * gesture from the showcased point. An overlay made with
 * {@link #getDefaultConfigOptions(int)} is shown only once: after it is
 * closed its id is remembered ({@link #hasShowcaseShot(int, Context)}) and
 * later inserts with that id show nothing.
 * The overlay is added on top of the activity's window and takes all touches
 * while it shows.
 */
public class ShowcaseView extends RelativeLayout {
	/** insertShowcaseViewWithType type: an item of the action bar, by its menu item id */
	public static final int ITEM_ACTION_ITEM = 3;

	private static final String PREFS_SHOWCASE = "showcase_internal";
	private static final String PREF_SHOT_PREFIX = "hasShot";

	private static final int DIM_COLOR = 0xC8000000;
	private static final int RING_COLOR = 0x80FFFFFF;
	private static final float SHOWCASE_RADIUS_DP = 48;
	private static final float RING_WIDTH_DP = 3;
	private static final float MARGIN_DP = 16;
	private static final float FINGER_SIZE_DP = 40;
	private static final int GESTURE_DURATION_MS = 1500;
	private static final int MAX_LOCATE_ATTEMPTS = 5;
	private static final long LOCATE_RETRY_DELAY_MS = 100;

	/**
	 * Hears the overlay appear and go.
	 */
	public interface OnShowcaseEventListener {
		public void onShowcaseViewShow(ShowcaseView showcaseView);

		public void onShowcaseViewHide(ShowcaseView showcaseView);
	}

	/**
	 * Options of an overlay: the id under which it is remembered as shown.
	 */
	public static class ConfigOptions {
		public int showcaseId;
	}

	private interface TargetFinder {
		View findTarget();
	}

	private final ConfigOptions mOptions;
	private final float mDensity;
	private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mDimPath = new Path();
	private final LinearLayout mTextContainer;
	private final TextView mTitle;
	private final TextView mDetail;
	private final Button mButton;

	private OnShowcaseEventListener mListener;
	// the showcased point in this view's coordinates (NaN: nothing to circle)
	private float mShowcaseX = Float.NaN;
	private float mShowcaseY = Float.NaN;
	private float mRadius;
	private boolean mGesture = false;
	private float mGestureStartX;
	private float mGestureStartY;
	private float mGestureEndX;
	private float mGestureEndY;
	private View mFinger;
	private boolean mShowing = false;

	// what to showcase: a view found when showing, or a screen point
	private TargetFinder mTargetFinder;
	private float mScreenX = Float.NaN;
	private float mScreenY = Float.NaN;
	private boolean mActionBarCornerFallback = false;
	private int mLocateAttempts = 0;

	private ShowcaseView(Context context, ConfigOptions options) {
		super(context);
		mOptions = options;
		mDensity = getResources().getDisplayMetrics().density;
		mRadius = SHOWCASE_RADIUS_DP * mDensity;
		setWillNotDraw(false);

		// The dim is drawn around a hole; the ring is drawn half transparent on top.
		mDimPaint.setColor(DIM_COLOR);
		mDimPaint.setStyle(Paint.Style.FILL);
		mRingPaint.setColor(RING_COLOR);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(RING_WIDTH_DP * mDensity);

		final int margin = (int) (MARGIN_DP * mDensity);

		mTextContainer = new LinearLayout(context);
		mTextContainer.setOrientation(LinearLayout.VERTICAL);
		mTextContainer.setPadding(margin, margin, margin, margin);
		mTitle = new TextView(context);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		mTitle.setTypeface(mTitle.getTypeface(), Typeface.BOLD);
		mDetail = new TextView(context);
		mDetail.setTextColor(Color.WHITE);
		mDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mTextContainer.addView(mTitle);
		mTextContainer.addView(mDetail);
		mButton = new Button(context);
		mButton.setText(R.string.ok);
		mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.RIGHT;
		buttonParams.topMargin = margin;
		mTextContainer.addView(mButton, buttonParams);
		addView(mTextContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Options for an overlay shown once, remembered under showcaseId.
	 */
	public static ConfigOptions getDefaultConfigOptions(int showcaseId) {
		final ConfigOptions options = new ConfigOptions();
		options.showcaseId = showcaseId;
		return options;
	}

	/**
	 * Whether the overlay with this id was shown and closed already.
	 */
	public static boolean hasShowcaseShot(int showcaseId, Context context) {
		return context.getSharedPreferences(PREFS_SHOWCASE, Context.MODE_PRIVATE)
				.getBoolean(PREF_SHOT_PREFIX + showcaseId, false);
	}

	/**
	 * Showcases the view with this id of the activity.
	 */
	public static ShowcaseView insertShowcaseView(final int viewId, final Activity activity, int title,
			int detail, ConfigOptions options) {
		// The target is looked up again each time it is needed, since it may be laid out only
		// later.
		return insert(activity, title, detail, options, new TargetFinder() {
			@Override
			public View findTarget() {
				return activity.findViewById(viewId);
			}
		});
	}

	/**
	 * Showcases a point of the screen (screen coordinates in pixels).
	 */
	public static ShowcaseView insertShowcaseView(final float x, final float y, Activity activity, int title,
			int detail, ConfigOptions options) {
		final ShowcaseView showcaseView = insert(activity, title, detail, options, null);
		// Set after insert; show() runs posted, so it sees these values.
		showcaseView.mScreenX = x;
		showcaseView.mScreenY = y;
		return showcaseView;
	}

	/**
	 * Showcases an item of the given type; {@link #ITEM_ACTION_ITEM} (3) is the
	 * action-bar item with this menu item id (the overflow corner when the
	 * item is not shown as an action).
	 */
	public static ShowcaseView insertShowcaseViewWithType(int type, final int itemId, final Activity activity,
			int title, int detail, ConfigOptions options) {
		final ShowcaseView showcaseView = insert(activity, title, detail, options, new TargetFinder() {
			@Override
			public View findTarget() {
				return activity.findViewById(itemId);
			}
		});
		// Only this type adds the corner fallback; any other type is just a view lookup by id.
		showcaseView.mActionBarCornerFallback = type == ITEM_ACTION_ITEM;
		return showcaseView;
	}

	private static ShowcaseView insert(Activity activity, int title, int detail, ConfigOptions options,
			TargetFinder targetFinder) {
		final ShowcaseView showcaseView = new ShowcaseView(activity, options);
		showcaseView.mTargetFinder = targetFinder;
		showcaseView.mTitle.setText(title);
		showcaseView.mDetail.setText(detail);
		// The view is still returned, so callers can configure it without checks, but it is never
		// shown and no listener is called.
		if (hasShowcaseShot(options.showcaseId, activity)) {
			// shown before: stays out of the window
			return showcaseView;
		}
		final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// Covers the whole decor view, above the activity's content.
		decor.addView(showcaseView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Invisible still gets laid out, unlike gone, so its size is known without a flash before
		// the target is found.
		showcaseView.setVisibility(INVISIBLE);
		// show once laid out, when the target's position is known
		showcaseView.post(new Runnable() {
			@Override
			public void run() {
				showcaseView.show();
			}
		});
		return showcaseView;
	}

	public void setButtonText(int textRes) {
		mButton.setText(textRes);
	}

	public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
		mListener = listener;
	}

	/**
	 * Animates a finger moving from (showcase point + start offset) to
	 * (showcase point + end offset), over and over while the overlay shows.
	 */
	public void animateGesture(float offsetStartX, float offsetStartY, float offsetEndX, float offsetEndY) {
		mGesture = true;
		mGestureStartX = offsetStartX;
		mGestureStartY = offsetStartY;
		mGestureEndX = offsetEndX;
		mGestureEndY = offsetEndY;
		if (mShowing) {
			startGesture();
		}
	}

	private void show() {
		// Removed before the posted show ran.
		if (getParent() == null) {
			return;
		}
		// At most 5 retries, 100 ms apart; after that it shows with the point, the corner fallback
		// or no circle.
		if (mTargetFinder != null && !isLaidOut(mTargetFinder.findTarget())
				&& mLocateAttempts < MAX_LOCATE_ATTEMPTS) {
			// the target (e.g. an action item) may not be laid out yet: try again a bit later
			mLocateAttempts++;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					show();
				}
			}, LOCATE_RETRY_DELAY_MS);
			return;
		}
		locateShowcase();
		placeText();
		setVisibility(VISIBLE);
		mShowing = true;
		if (mGesture) {
			startGesture();
		}
		invalidate();
		if (mListener != null) {
			mListener.onShowcaseViewShow(this);
		}
	}

	private void hide() {
		// commit writes at once, so the overlay stays gone even if the process ends right after;
		// the key is e.g. "hasShot7" for id 7.
		getContext().getSharedPreferences(PREFS_SHOWCASE, Context.MODE_PRIVATE).edit()
				.putBoolean(PREF_SHOT_PREFIX + mOptions.showcaseId, true).commit();
		mShowing = false;
		if (mFinger != null) {
			// Stops the endless gesture animation.
			mFinger.clearAnimation();
		}
		((ViewGroup) getParent()).removeView(this);
		if (mListener != null) {
			mListener.onShowcaseViewHide(this);
		}
	}

	private static boolean isLaidOut(View view) {
		return view != null && view.getWidth() > 0 && view.getHeight() > 0;
	}

	/**
	 * Works out the showcased point in this view's coordinates.
	 */
	private void locateShowcase() {
		final int[] ownLocation = new int[2];
		// Screen positions are turned into this view's coordinates by subtracting its own screen
		// position.
		getLocationOnScreen(ownLocation);
		View target = null;
		if (mTargetFinder != null) {
			target = mTargetFinder.findTarget();
		}
		if (isLaidOut(target)) {
			final int[] targetLocation = new int[2];
			target.getLocationOnScreen(targetLocation);
			mShowcaseX = targetLocation[0] - ownLocation[0] + target.getWidth() / 2f;
			mShowcaseY = targetLocation[1] - ownLocation[1] + target.getHeight() / 2f;
			// At least 48 dp, else half the target's larger side plus the ring: at density 2 a 200
			// by 80 px view gives max(96, 106) = 106.
			mRadius = Math.max(SHOWCASE_RADIUS_DP * mDensity, Math.max(target.getWidth(), target.getHeight()) / 2f
					+ RING_WIDTH_DP * mDensity);
		} else if (!Float.isNaN(mScreenX)) {
			mShowcaseX = mScreenX - ownLocation[0];
			mShowcaseY = mScreenY - ownLocation[1];
		} else if (mActionBarCornerFallback) {
			// the item is in the overflow menu: point at the action bar's right end
			final TypedValue value = new TypedValue();
			// Used when the theme has no actionBarSize.
			int actionBarHeight = (int) (SHOWCASE_RADIUS_DP * mDensity);
			if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
			}
			final View content = getRootView().findViewById(android.R.id.content);
			int contentTop = 0;
			if (content != null) {
				final int[] contentLocation = new int[2];
				content.getLocationOnScreen(contentLocation);
				contentTop = contentLocation[1] - ownLocation[1];
			}
			// Circles a square of bar height at the right end of the bar.
			mShowcaseX = getWidth() - actionBarHeight / 2f;
			// The context is the activity passed to insert.
			final boolean overlayBar = ((Activity) getContext()).getWindow()
					.hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			// a normal action bar sits above the content frame, an overlay one over its top
			mShowcaseY = overlayBar ? contentTop + actionBarHeight / 2f : contentTop - actionBarHeight / 2f;
		}
	}

	/**
	 * Puts the texts (and the button) in the half of the screen away from the showcased point.
	 */
	private void placeText() {
		final LayoutParams params = (LayoutParams) mTextContainer.getLayoutParams();
		final int margin = (int) (MARGIN_DP * mDensity);
		// Point in the upper half puts the text at the bottom; with no point it goes to the top.
		if (!Float.isNaN(mShowcaseY) && mShowcaseY < getHeight() / 2f) {
			// RelativeLayout keeps both rules unless the opposite one is cleared.
			params.addRule(ALIGN_PARENT_TOP, 0);
			params.addRule(ALIGN_PARENT_BOTTOM);
			params.topMargin = 0;
			params.bottomMargin = margin;
		} else {
			params.addRule(ALIGN_PARENT_BOTTOM, 0);
			params.addRule(ALIGN_PARENT_TOP);
			params.topMargin = margin * 4;
			params.bottomMargin = 0;
		}
		mTextContainer.setLayoutParams(params);
	}

	private void startGesture() {
		// No point means nothing to start the finger from.
		if (Float.isNaN(mShowcaseX)) {
			return;
		}
		final int size = (int) (FINGER_SIZE_DP * mDensity);
		// The finger is made once; later calls move and restart it.
		if (mFinger == null) {
			final ShapeDrawable dot = new ShapeDrawable(new OvalShape());
			dot.getPaint().setColor(0xB0FFFFFF);
			mFinger = new View(getContext());
			mFinger.setBackgroundDrawable(dot);
			addView(mFinger, new LayoutParams(size, size));
		}
		final LayoutParams params = (LayoutParams) mFinger.getLayoutParams();
		// Margins put the finger's centre on the start point; the animation moves it by the end
		// minus start offsets.
		params.leftMargin = (int) (mShowcaseX + mGestureStartX - size / 2f);
		params.topMargin = (int) (mShowcaseY + mGestureStartY - size / 2f);
		mFinger.setLayoutParams(params);

		final TranslateAnimation animation = new TranslateAnimation(0, mGestureEndX - mGestureStartX, 0,
				mGestureEndY - mGestureStartY);
		animation.setDuration(GESTURE_DURATION_MS);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		mFinger.startAnimation(animation);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn before the children, so the texts, button and finger are on top of the dim.
		mDimPath.reset();
		mDimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		if (!Float.isNaN(mShowcaseX)) {
			mDimPath.addCircle(mShowcaseX, mShowcaseY, mRadius, Path.Direction.CW);
			// Even-odd fill makes the circle a hole in the rectangle.
			mDimPath.setFillType(Path.FillType.EVEN_ODD);
		}
		canvas.drawPath(mDimPath, mDimPaint);
		if (!Float.isNaN(mShowcaseX)) {
			canvas.drawCircle(mShowcaseX, mShowcaseY, mRadius, mRingPaint);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * The overlay takes every touch: the screen below waits until it is closed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Children such as the button get their touches first; everything else stops here.
		return true;
	}
}
