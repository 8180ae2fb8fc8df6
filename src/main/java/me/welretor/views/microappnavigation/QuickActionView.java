/*
 * Shows a dock of up to four quick-action buttons that slides in once an attached list scrolls
 * past its first rows and slides back out when the list returns to the top. initializeQuickAction
 * must run before the buttons show anything: it reads the event configuration, keeps the first
 * four grid entries and binds each to a labeled image button whose icon comes from a
 * ZipAssetLoader and whose click is handled by MicroappNavigationClickHandler with that entry's
 * index. The view acts as the list's scroll listener, and isVisible and isAnimating together
 * ensure an animation starts only when the threshold is crossed and no other animation is running.
 * The context must be a FragmentActivity, because it is cast to one for the loader.
 */
package me.welretor.views.microappnavigation;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.api.model.Admin;
import me.welretor.api.model.Grid;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

public class QuickActionView extends LinearLayout implements AbsListView.OnScrollListener{

	/**
	 * isVisible is the intended dock state and flips as soon as a show or hide starts; isAnimating
	 * is true from the start to the end of either slide animation.
	 */
	private boolean isVisible = false;
	private boolean isAnimating = false;
	/**
	 * Index of the first visible list item from which the dock is shown: items 0 to 2 at the top
	 * keep it hidden, 3 or more show it.
	 */
	private static final int SHOW_QUICK_ACTION_OFFSET = 3;
	/**
	 * Label ids indexed by grid position 0 to 3, matching the order of the four quick-action
	 * buttons.
	 */
	private static final int[] QUICK_ACTION_LABELS = { R.id.quick_action_1_label, R.id.quick_action_2_label,
			R.id.quick_action_3_label, R.id.quick_action_4_label };

	private MicroappNavigationClickHandler.MicroAppSelectedCallback mMicroAppSelectedCallback;

	private ZipAssetLoader mZipAssetLoader;
	
	public QuickActionView(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.quick_action, this, true);
		// Starts hidden; onScroll makes it visible just before the slide-in starts.
		setVisibility(View.GONE);
		setBackgroundResource(R.color.v3_promoted_navigation_drawer_background_color);
		setDrawingCacheEnabled(true);
		setupAnimations();
		
	}

	public QuickActionView(Context context){
		this(context, null);
	}
	
	private Animation slideDownAnim;
	private Animation slideUpAnim;
	
	private void setupAnimations() {
		slideDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.global_nav_dock_show);
		slideUpAnim = AnimationUtils.loadAnimation(getContext(), R.anim.global_nav_dock_hide);
		
		slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
			}
		});
		
		slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The view is only set to GONE after the slide-up ends, so the dock stays drawn
				// while it animates out.
				setVisibility(View.GONE);
				isAnimating = false;
			}
		});
	}
	
	public void initializeQuickAction(MicroappNavigationClickHandler.MicroAppSelectedCallback microAppSelectedCallback){
		mMicroAppSelectedCallback = microAppSelectedCallback;
		Admin event = CloudConfigFileManager.getEventConfig(getContext());
		// A new loader is created on every call; it reuses the decoded-image cache already held
		// for this activity.
		mZipAssetLoader = new ZipAssetLoader((FragmentActivity)mContext);
		if(event != null){
			event.getConfiguration().applyLeadsMicroAppCorrection(getContext());
			List<Grid> grid = event.getConfiguration().getGrid();
			// Caps the list at four entries, e.g. six grid entries leave indices 0 to 3 and the
			// rest are never shown.
			if(grid.size() > 4){
				grid = grid.subList(0, 4);
			}
			// Buttons are bound in order only while entries remain, so with two entries buttons 3
			// and 4 keep whatever the layout gives them.
			if(grid.size() > 0){
				ImageButton button1 = (ImageButton)findViewById(R.id.quick_action_1_button);
				setQuickActionButton(grid.get(0),button1,0);
				if(grid.size() > 1){
					ImageButton button2 = (ImageButton)findViewById(R.id.quick_action_2_button);
					setQuickActionButton(grid.get(1),button2,1);
					if(grid.size() > 2){
						ImageButton button3 = (ImageButton)findViewById(R.id.quick_action_3_button);
						setQuickActionButton(grid.get(2),button3,2);
						if(grid.size() > 3){
							ImageButton button4 = (ImageButton)findViewById(R.id.quick_action_4_button);
							setQuickActionButton(grid.get(3),button4,3);
						}
					}
				}
			}
		}
	}
	
	/**
	 * positionInOverallList must be 0 to 3 because it indexes QUICK_ACTION_LABELS; since only the
	 * leading entries are used, it is also the entry's index in the full grid, which the click
	 * handler receives.
	 */
	private void setQuickActionButton(Grid gridAction, ImageButton button, int positionInOverallList){
		((TextView) findViewById(QUICK_ACTION_LABELS[positionInOverallList])).setText(gridAction.getTitle());
        mZipAssetLoader.loadImage(button, gridAction.getIcon(), CloudConfigFileManager.ImageType.GRID);
        button.setOnClickListener(new MicroappNavigationClickHandler(getContext(),positionInOverallList, mMicroAppSelectedCallback));//this is the implementation of the click
		button.setBackgroundDrawable(UIUtils.getNavDrawerStateListPromotedDrawable(mContext));
	}
	
	private Context mContext;
	
	private void showView(){
		startAnimation(slideDownAnim);
	}
	
	private void hideView(){
		startAnimation(slideUpAnim);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Scroll events during an animation are dropped, so a threshold crossing made then is
		// acted on only by the next scroll event after the animation ends.
		if(isAnimating){
			return;
		}
		// Trace: firstVisibleItem going 2 to 3 shows the dock, 3 to 7 does nothing as it is
		// already visible, and 7 to 1 hides it.
		if(firstVisibleItem >= SHOW_QUICK_ACTION_OFFSET && !isVisible){
			setVisibility(View.VISIBLE);
			showView();
			isVisible = true;
		}
		else if(firstVisibleItem < SHOW_QUICK_ACTION_OFFSET && isVisible){
			hideView();
			isVisible = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
