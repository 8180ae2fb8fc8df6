package me.welretor.ui.confirmationcard;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Card-stack effect for the confirmation cards: the pages beside the current one are shown smaller and faded,
 * peeking in through the negative page margin of the pager.
 */
public class ConfirmationCardPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View page, float position) {
		if (position < -1 || position > 1) {
			// far off-screen to the left or right
			page.setScaleX(MIN_SCALE);
			page.setScaleY(MIN_SCALE);
			page.setAlpha(MIN_ALPHA);
		} else {
			// shrink and fade the page the further it is from the centre
			float distance = 1 - Math.abs(position);
			float scale = MIN_SCALE + (1 - MIN_SCALE) * distance;
			page.setScaleX(scale);
			page.setScaleY(scale);
			page.setAlpha(MIN_ALPHA + (1 - MIN_ALPHA) * distance);
		}
	}
}
