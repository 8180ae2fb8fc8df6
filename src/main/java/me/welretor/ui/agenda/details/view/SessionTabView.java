/*
 * Shows a details tab and an activity tab side by side in a horizontal scroller, each three
 * quarters of the view's width, so one tab is fully shown while part of the other stays visible.
 * Touches, scroll changes and tab clicks are passed to a SessionTabListner, which must be set
 * before the first layout because onLayout scrolls and every callback uses it without a null
 * check. Each horizontal scroll change recomputes the dimming shim on both tabs. loadTabData and
 * loadShowUps fill the tabs from an agenda and a showups loader, and a stored y position per tab
 * lets restoreYCoordinate reapply the offset later.
 */
package me.welretor.ui.agenda.details.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.model.v2.Showup;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.agenda.details.ShowupLoader;
import me.welretor.ui.dialog.ShowupListDialog;
import me.welretor.ui.util.UIUtils;

public class SessionTabView extends HorizontalScrollView implements View.OnTouchListener, 
									LoaderManager.LoaderCallbacks<List<Showup>> {

	/**
	 * Identifies this view's loader in the LoaderManager; restartLoader with this id replaces any
	 * earlier showups load.
	 */
	private static final int SHOW_UP_LOADER_ID = 602;
    /**
     * Bundle key under which loadShowUps passes the URI string to onCreateLoader.
     */
    private static final String SHOWUP_URI_ARGS = "showup_uri";

	private CustomTabView	mDetailsTab;
	private CustomTabView	mActivityTab;
    private TextView mTitleTextView;
    private TextView mCountdownTimerText;
	private Handler mHandler = new Handler();

	//used to pass touch events to the VerticalViewPager. Whenever the user presses down onto the tabs, the VerticalViewPager should be told 
	//not to steal this event.
	private SessionTabListner mSessionTabListner;

	//used to restore the tab whenever a data set change is detected
	private final float[] mYCoordinateArray = new float[2];
	/**
	 * Ratio between this scroller's offset and the offsets reported to the listener; set in
	 * onMeasure.
	 */
	private float mScaleFactor;
	private int mHorizontalScrollRange;
	/**
	 * mLastScrolledPosition starts at Integer.MIN_VALUE so the first real scroll offset always
	 * differs from it and is reported.
	 */
	private int mVerticalScrollRange, mLabelHeight,mLastScrolledPosition = Integer.MIN_VALUE;
	private int mCurrentTab = 0;


	private boolean mScrollToCurrentTab = false;
	private boolean mIsViewPagerInDragMode = false;

	private final TabClickListener mDetailsTabClickListner = new TabClickListener(0);
	private final TabClickListener mActivityTabClickListner = new TabClickListener(1);

    private ShowupsView mShowupsView;

    public SessionTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);		
		// Height of a tab label, 48dp in pixels; subtracted from the tab height to get the
		// vertical scroll range.
		mLabelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
	}

	public SessionTabView(Context context) {
		this(context, null);
	}

	/**
	 * 
	 * click listerner that will communicate with the viewPager. It will allow the pager to set its current item when the tabs are clicked.
	 *
	 */
	private class TabClickListener implements OnClickListener {

		private final int mTab;
		private SameTabClickHandler mSameTabClickHandler;	
		
		/**
		 * With no handler, a click only reports the tab selection.
		 */
		public TabClickListener(final int tab) {
		    this(tab, null);
		}

		public TabClickListener(int tab, SameTabClickHandler sameTabClickHandler) {
		    mTab = tab;
		    mSameTabClickHandler = sameTabClickHandler;
        }

		@Override
		public void onClick(View v) {
			
			// The extra action runs only when the clicked tab is already current; the selection is
			// reported in every case.
			if (mTab == getCurrentTab() && mSameTabClickHandler != null) {
			    mSameTabClickHandler.onSameTabClick();
			}
			
			mSessionTabListner.onTabSelected(mTab);
		}

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Both tabs must exist in the inflated layout under these ids, or the calls below fail.
		mDetailsTab = (CustomTabView) findViewById(R.id.details_tab);
		mActivityTab = (CustomTabView) findViewById(R.id.activity_tab);

		mDetailsTab.initialize(getResources().getString(R.string.details));
		mDetailsTab.setClickListener(mDetailsTabClickListner);
		
		mActivityTab.initialize(getResources().getString(R.string.activity));
		mActivityTab.setClickListener(mActivityTabClickListner);
		
        mTitleTextView = (TextView) mDetailsTab.findViewById(R.id.session_name);

        Context context = getContext();
        int actionBarTopPadding = UIUtils.getActionBarHeight(context);
        int sidePadding = UIUtils.convertDPtoPX(8, context);

        // The top padding equals the action bar height, so the title starts below a strip of that
        // height.
        mTitleTextView.setPadding(sidePadding, actionBarTopPadding, sidePadding, 0);
		
		mCountdownTimerText = (TextView) mActivityTab.findViewById(R.id.session_activity_time);
        mShowupsView = (ShowupsView) mActivityTab.findViewById(R.id.showup_view);

		// Only the activity tab gets a label button; its click action is set later by loadTabData
		// or loadActivityTabData.
		mActivityTab.enableLabelButton(getResources().getDrawable(R.drawable.post));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int tabWidth, tabHeight;
		int deviceWidth = MeasureSpec.getSize(widthMeasureSpec);
		int deviceHalfWidth = (int) (deviceWidth * 0.5);
		
		// Example: a width of 1000px gives tabs of 750px and a scroll range of 2 * 750 - 1000 =
		// 500px, the distance between showing the first and the second tab.
		tabWidth = (int) (deviceWidth * 0.75);
		
		setHorizontalScrollRange(2 * tabWidth - deviceWidth);
		
		if(getHorizontalScrollRange() != 0) {
			// Integer division of width by range; with the numbers above, 1000 / 500 gives a
			// factor of 2.
			mScaleFactor = deviceWidth / getHorizontalScrollRange();
		}
		else {
			mScaleFactor = 1.0f;
		}
		
		// The height is half the width, 500px in the example.
		tabHeight = deviceHalfWidth;
		
		if(getChildCount() > 0) {
			View child = getChildAt(0);
			// A 1dp separator between the tabs, rounded to whole pixels, is added to the child's
			// width.
			int seperatorPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()) + 0.5f);
			child.measure(MeasureSpec.makeMeasureSpec(2 * tabWidth + seperatorPixels, MeasureSpec.EXACTLY),
			        MeasureSpec.makeMeasureSpec(tabHeight, MeasureSpec.EXACTLY));
		}

		// With a 500px tab height and a 48dp label of 96px at density 2, the vertical range is
		// 404px.
		mVerticalScrollRange = tabHeight - mLabelHeight;
		setMeasuredDimension(resolveSize(deviceWidth, widthMeasureSpec), resolveSize(tabHeight, heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		//initial scroll position of the scrollView
		scrollTo(((mCurrentTab == 0) ? 0 : getHorizontalScrollRange()), 0);

		drawShim();
	}

	/**
	 * draws the shim on the tabs. Adjusts the alpha values for the tabs based on the current scroll level of the scroll view
	 */
	private void drawShim() {
		
		// The shim color's alpha channel, 0 to 255, scaled to 0.0 to 1.0, is the strongest dimming
		// either tab can get.
		float maxShimAlphaValueAsFloat = (Color.alpha(getResources().getColor(R.color.v3_shim_color))/255.0f);
		// The details tab dims in proportion to how far the scroller has moved toward the activity
		// tab. Example: shim alpha 0.5, range 500 and offset 250 give 0.25. While
		// mLastScrolledPosition still holds Integer.MIN_VALUE the result is negative and clamps to
		// 0.
		float detailsTabAlphaFloat = (mLastScrolledPosition * maxShimAlphaValueAsFloat) / getHorizontalScrollRange(), activityTabAlphaFloat;
		
		if(detailsTabAlphaFloat < 0.0f) {
			detailsTabAlphaFloat = 0.0f;
		}
		else if(detailsTabAlphaFloat > 1.0f) {
			detailsTabAlphaFloat = 1.0f;
		}
		
		mDetailsTab.setShimLayerAlphaValue(detailsTabAlphaFloat);
		
		// The activity tab gets the rest of the maximum, so the two dimming values always add up
		// to the shim alpha. In the example it is also 0.25; at offset 0 it is 0.5.
		activityTabAlphaFloat = maxShimAlphaValueAsFloat - detailsTabAlphaFloat;
		mActivityTab.setShimLayerAlphaValue(activityTabAlphaFloat);
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down and up are consumed here after notifying the listener; every other action goes to
		// the scroller's own touch handling.
		boolean eventHandled = true;
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Tells the listener a press started on the tabs, so the vertical pager can be kept
			// from taking the gesture.
			mSessionTabListner.onTouchDown();
			break;

		case MotionEvent.ACTION_UP:
			mSessionTabListner.onTouchUp();
			break;

		default:
			//let the event flow down to the onTouchEvent method
			eventHandled = super.onTouchEvent(event);
			break;
		}

		return eventHandled;
	}

	@Override
	protected void onScrollChanged(int currentHorizontalScrollOrigin, int currentVerticalScrollOrigin, int oldHorizontalScrollOrigin,
									int oldVerticalScrollOrigin) {
		super.onScrollChanged(currentHorizontalScrollOrigin, currentVerticalScrollOrigin, oldHorizontalScrollOrigin, oldVerticalScrollOrigin);

		// Repeated callbacks with an unchanged horizontal offset are ignored, so the listener and
		// the shim update only on real movement.
		if (mLastScrolledPosition != currentHorizontalScrollOrigin) {
			// Both offsets are multiplied by mScaleFactor before being reported. With factor 2, an
			// offset of 250 is reported as 500; vertical offsets pass unchanged.
			int scaledCurrentHorizontalScroll = (int) (currentHorizontalScrollOrigin * mScaleFactor);
			int scaledOldHorizontalScroll = (int) (oldHorizontalScrollOrigin * mScaleFactor);

			mSessionTabListner.onScrollChanged(scaledCurrentHorizontalScroll, currentVerticalScrollOrigin, scaledOldHorizontalScroll, oldVerticalScrollOrigin);
			mLastScrolledPosition = currentHorizontalScrollOrigin;

			//draw the shim layer on the tabs
			drawShim();
		}

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The parent class returns true once it decides the gesture is a horizontal drag and takes
		// it from the children.
		boolean eventHandled = super.onInterceptTouchEvent(ev);

		/*
		 * Whenever a drag is detected, this method will be called and we need to tell the ViewPager to stay away from the touch events
		 * from now on. This is to prevent invoking the onPageScrollStateChanged incorrectly while a tab on the viewPager is being dragged
		 */
		if (eventHandled) {
			mSessionTabListner.onTouchDown();
		}

		return eventHandled;
	}

	/**
	 * Only 0 (details) and 1 (activity) are valid; any other index throws before any state
	 * changes.
	 */
	public void setCurrentTab(final int currentIndex) {

        CustomTabView selectedTab;
        CustomTabView deSelectedTab;

        switch (currentIndex) {

        case 0:
            selectedTab = mDetailsTab;
            deSelectedTab = mActivityTab;
            break;
        case 1:
            selectedTab = mActivityTab;
            deSelectedTab = mDetailsTab;
            break;
        default:
            throw new IllegalStateException("Invalid tab position " + currentIndex);
        }

        selectedTab.showSelectedState();
        deSelectedTab.showDeselectedState();

		// The index decides where onLayout scrolls and which stored y position restoreYCoordinate
		// uses.
		mCurrentTab = currentIndex;

		//we need to know in which tab the user had performed the drag action. This will also tell us whether to restore back to Details tab
		//or to the Activity tab
	}

	public int getCurrentTab() {
		return mCurrentTab;
	}

	/**
	 * moves the details and activity tab to a particular y coordinate
	 * 
	 * @param yCoordinate
	 */
	@SuppressLint("NewApi")
	public void moveToYCoordinate(int tabIndex, float yCoordinate) {

		// setY exists only from Honeycomb on; older versions move the view through the ViewHelper
		// compatibility class.
		if (UIUtils.isHoneycombOrGreater()) {
			setY(yCoordinate);
		} else {
			ViewHelper.setY(this, yCoordinate);
		}

		storeYCoordinate(tabIndex, yCoordinate);
	}
	
	/**
	 * tabIndex must be 0 or 1, the size of mYCoordinateArray; other values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void storeYCoordinate(int tabIndex, float yCoordinate) {
		//we need to keep track of the y coordinate so that we can set it on the tabs whenever dataSetChange event is observed
		mYCoordinateArray[tabIndex] = yCoordinate;
	}
	
	public float getStoredYCoordinateForTab(int tabIndex) {
		return mYCoordinateArray[tabIndex];
	}

	@SuppressLint("NewApi")
	public void restoreYCoordinate() {
		// Uses the value stored for whichever tab is current, so switching tabs first changes the
		// restored position.
		float coordinate = getStoredYCoordinateForTab(mCurrentTab);
		
		if(UIUtils.isHoneycombOrGreater()) {
			setY(coordinate);
		}
		else {
			ViewHelper.setY(this, coordinate);
		}
	}

	@SuppressLint("NewApi")
	public void loadTabData(final AgendaDTO agenda) {
		// The agenda's item name is used for the details title and also as the full message of the
		// title dialog.
		final String item = agenda.getItem().getName();
		mTitleTextView.setText(item);

        AlertDialog.Builder builder;
        // The themed builder constructor is used only from Ice Cream Sandwich on; earlier versions
        // get the default dialog style.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(getContext());

        } else {
            builder = new AlertDialog.Builder(getContext(), R.style.v3_dialog_theme);
        }

        final AlertDialog titleDialog = builder.setTitle(null).setMessage(item).create();


        // Replaces the plain details click listener set in onFinishInflate, so clicking the
        // details tab while it is already current also opens the title dialog.
        final TabClickListener detailsClickListerner = new TabClickListener(0, new SameTabClickHandler() {

            @Override
            public void onSameTabClick() {
                titleDialog.show();
            }
        });

        mDetailsTab.setClickListener(detailsClickListerner);

		final View.OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label button opens the post screen for the agenda's item.
				Intent postScreenIntent = UpdateFragmentActivity.createIntent(getContext(), agenda.getItem());
				getContext().startActivity(postScreenIntent);
			}
		};

		mActivityTab.setLabelButtonClickListener(listener);
        // The countdown text on the activity tab is derived from the agenda by SessionLayoutUtils.
        SessionLayoutUtils.setTimingCounterForActivityTab(mCountdownTimerText, agenda, getContext());
	}

	public void setViewIsViewPagerInDragMode() {
	}


	public int getHorizontalScrollRange() {
		return mHorizontalScrollRange;
	}

	public void setHorizontalScrollRange(int horizontalScrollRange) {
		mHorizontalScrollRange = horizontalScrollRange;
	}
	
	public void setSessionTabListner(SessionTabListner sessionTabListner) {
		mSessionTabListner = sessionTabListner;
	}
	

	public int getVerticalScrollRange() {
		return mVerticalScrollRange;
	}

	public void setVerticalScrollRange(int mVerticalScrollRange) {
		this.mVerticalScrollRange = mVerticalScrollRange;
	}

    /**
     * Sets the same countdown and label button action as loadTabData, without touching the title
     * or the details tab listener.
     */
    public void loadActivityTabData(final AgendaDTO agenda) {
        SessionLayoutUtils.setTimingCounterForActivityTab(mCountdownTimerText, agenda, getContext());

        final View.OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent postScreenIntent = UpdateFragmentActivity.createIntent(getContext(), agenda.getItem());
                getContext().startActivity(postScreenIntent);
            }
        };

        mActivityTab.setLabelButtonClickListener(listener);
    }

    public void loadShowUps(LoaderManager loaderManager, Uri uri) {

        Bundle args = new Bundle();
        // The URI goes into the bundle as a string and is parsed again in onCreateLoader.
        args.putString(SHOWUP_URI_ARGS, uri.toString());
        // restartLoader drops any earlier loader with this id, so calling again with a new URI
        // reloads instead of reusing old results.
        loaderManager.restartLoader(SHOW_UP_LOADER_ID, args, this);
    }


    @Override
    public Loader<List<Showup>> onCreateLoader(int id, Bundle args) {
        Loader<List<Showup>> loader;

        String urlAsString = args.getString(SHOWUP_URI_ARGS);
        Uri uri = Uri.parse(urlAsString);
        // When parsing gives no URI, a short error toast appears and no loader is created.
        if (uri == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.error_bad_screen_configuration_),
                    Toast.LENGTH_SHORT).show();
            loader = null;
        } else {
            loader = new ShowupLoader(getContext(), uri);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Showup>> loader, List<Showup> showups) {

        if(showups != null) {
            // The cast requires the loader to deliver an ArrayList. A null result leaves the
            // activity tab as it was.
            mShowupsView.init((ArrayList<Showup>) showups);

            if (showups.size() > 0) {
                final ShowupListDialog showupListDialog = new ShowupListDialog();
                showupListDialog.setDataList(showups);
                showupListDialog.setStyle(ShowupListDialog.STYLE_NORMAL, R.style.v3_people_dialog_theme);

                // With at least one showup, clicking the activity tab while it is already current
                // opens a dialog listing them. The context must be a FragmentActivity to reach its
                // fragment manager.
                TabClickListener activityTabClickListner = new TabClickListener(1, new SameTabClickHandler() {

                    @Override
                    public void onSameTabClick() {
                        showupListDialog.show(((FragmentActivity)getContext()).getSupportFragmentManager(), "showupspeopledialog");
                    }
                });
                mActivityTab.setClickListener(activityTabClickListner);
                // Style the transparent overlay on activity tab top portion
                mActivityTab.findViewById(R.id.touch_intercept_overlay).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.v3_transparent_button_background_selector));
            } else {
                // With no showups the overlay stays transparent and the activity tab keeps its
                // earlier click listener.
                mActivityTab.findViewById(R.id.touch_intercept_overlay).setBackgroundDrawable(
                        getResources().getDrawable(R.color.transparent));

            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Showup>> loader) {

    }

    /**
     * Extra action run by TabClickListener when the user clicks the tab that is already current.
     */
    public static interface SameTabClickHandler {

	    public void onSameTabClick();
	}

	/**
	 * Receives the tab strip's events: press and release for handing touch control between the
	 * tabs and the vertical pager, the selected tab index, and scaled horizontal scroll offsets.
	 */
	public static interface SessionTabListner  {
		public void onTouchDown();
		public void onTouchUp();
		public void onTabSelected(int tabToView);
		public void onScrollChanged(int currentHorizontalScrollOrigin, int currentVerticalScrollOrigin, int oldHorizontalScrollOrigin,
				int oldVerticalScrollOrigin);
	}
}
