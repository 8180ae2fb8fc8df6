/*
 * Shows a Confirmation as a swipeable row of cards over a dimmed background. Callers build the
 * intent with createConfirmationCardIntent, which puts the confirmation under "ARGS". onCreate
 * reads it back, builds the card fragments and hands them to ConfirmationCardViewPager. The first
 * card holds the points summary and is followed by one card per badge, in list order. Tapping the
 * close button or the container closes the activity with a slide-out animation.
 */
package me.welretor.ui.confirmationcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.model.Badge;
import me.welretor.api.model.Confirmation;
import me.welretor.ui.util.UIUtils;

public class ConfirmationCardFragmentActivity extends FragmentActivity {
	/**
	 * A negative fraction of the screen width, used as the page margin so that neighbouring cards
	 * overlap the current one.
	 */
	private static final float VIEW_PAGER_PAGE_MARGIN_MULTIPLIER = -0.18f;

	private ViewPager mViewPager;
	private ImageButton mCancelButton;

	public static Intent createConfirmationCardIntent(Context context, Confirmation confirmation) {
		Intent intent = new Intent(context, ConfirmationCardFragmentActivity.class);
		intent.putExtra("ARGS", confirmation);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.confirmation_card_pager);

		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);

		mViewPager = (ViewPager) findViewById(R.id.confirmation_card_pager);

		Confirmation confirmation = (Confirmation) getIntent().getSerializableExtra("ARGS");

		if (confirmation == null) {
			// With no confirmation there are no cards to build, so the activity ends at once and
			// the rest of the setup is skipped.
			finish();
		} else {
			mViewPager.setAdapter(new ConfirmationCardViewPager(getSupportFragmentManager(), createConfirmationCards(confirmation)));

			mViewPager.setPageTransformer(true, new ConfirmationCardPageTransformer());
			// Lets neighbouring pages draw inside the pager's padding, so they stay visible at the
			// sides.
			mViewPager.setClipToPadding(false);

			if (UIUtils.isHoneycombOrGreater()) {
				int width = getWindowManager().getDefaultDisplay().getWidth();
				// For a display 1080 pixels wide this is -0.18 × 1080 = -194.4, which the cast
				// truncates to -194 pixels.
				mViewPager.setPageMargin((int) (VIEW_PAGER_PAGE_MARGIN_MULTIPLIER * width));
			}

			// Keeps two pages on each side of the current one alive, so nearby cards are not
			// re-created while swiping.
			mViewPager.setOffscreenPageLimit(2);

			//dim the background
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.dimAmount=0.8f;
			getWindow().setAttributes(lp);

			mCancelButton = (ImageButton) findViewById(R.id.confirmation_card_close_button);
			mCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeActivity();
				}
			});

			findViewById(R.id.confirmation_card_container).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeActivity();
				}
			});
		}
	}


	private void closeActivity() {
		finish();
		// Called right after finish so the exit uses the slide-out animation instead of the
		// default one.
		overridePendingTransition(R.anim.slide_out_top, R.anim.slide_out_top);
	}

	private List<BaseConfirmationCardFragment> createConfirmationCards(Confirmation confirmation) {
		List<BaseConfirmationCardFragment> baseCardFragments = new ArrayList<BaseConfirmationCardFragment>();

		PointsInfoConfirmationCardFragment pointsInfoConfirmationCardFragment = PointsInfoConfirmationCardFragment.createInsatance(confirmation);
		baseCardFragments.add(pointsInfoConfirmationCardFragment);

		// A null or empty badge list yields only the points card.
		if (confirmation.getBadges() != null && confirmation.getBadges().size() > 0) {
			for (Badge badge : confirmation.getBadges()) {
				BadgeConfirmationCardFragment badgeConfirmationCardFragment = BadgeConfirmationCardFragment.createInsatance(badge);
				baseCardFragments.add(badgeConfirmationCardFragment);
			}
		}
		return baseCardFragments;
	}
}
