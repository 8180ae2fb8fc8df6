package me.welretor.views;

import android.widget.RatingBar;

/**
 * Keeps a user's rating at one star at least: dragging the bar down to 0 sets it back to 1.
 */
public class MinumumRatingListener implements RatingBar.OnRatingBarChangeListener {

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Only user changes are handled. The setRating call below calls this listener again with
		// fromUser false, which ends the cycle.
		if (fromUser && rating < 1.0f) {
			ratingBar.setRating(1.0f);
		}
	}
}
