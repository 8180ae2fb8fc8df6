package me.welretor.ui.agenda.details.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent first row of the session lists: as tall as the floating {@link SessionTabView} (half the
 * screen width), so that the list content starts below the tabs.
 */
public class PaddedHeaderView extends View {

	private static final float HEIGHT_TO_SCREEN_WIDTH_RATIO = 0.5f;

	public PaddedHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// the screen width, not the list width: the lists may be padded
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int height = (int) (screenWidth * HEIGHT_TO_SCREEN_WIDTH_RATIO);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}
}
