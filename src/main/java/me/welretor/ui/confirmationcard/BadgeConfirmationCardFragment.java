/*
 * Shows one earned badge as a card with its name, description and image. createInsatance stores
 * the badge in the arguments bundle under "ARGS", onCreate reads it back, and onCreateView fills
 * the inflated layout from it.
 */
package me.welretor.ui.confirmationcard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.model.Badge;
import me.welretor.image.ImageLoader;

public class BadgeConfirmationCardFragment extends BaseConfirmationCardFragment {

	private Badge mBadge;
	
	public static BadgeConfirmationCardFragment createInsatance(Badge confirmation) {
		Bundle bundle = new Bundle();
		// The badge travels as a Serializable in the fragment arguments, so it comes back with the
		// fragment when the fragment is re-created.
		bundle.putSerializable("ARGS", confirmation);
		BadgeConfirmationCardFragment badgeConfirmationCardFragment = new BadgeConfirmationCardFragment();
		badgeConfirmationCardFragment.setArguments(bundle);
		return badgeConfirmationCardFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBadge = (Badge) getArguments().getSerializable("ARGS");
		// Without a badge there is nothing to show, so the host activity is finished.
		if (mBadge == null) {
			getActivity().finish();
		}
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.confirmation_card_badge, null);
		// onCreateView can still run after finish is requested, so the bare layout is returned
		// instead of reading fields of a null badge.
		if (mBadge == null) {
			return view;
		}
		((TextView) view.findViewById(R.id.confirmation_card_badge_name)).setText(mBadge.getName());
		((TextView) view.findViewById(R.id.confirmation_card_badge_description)).setText(mBadge.getDescription());
		
		ImageView badgeImageView = (ImageView) view.findViewById(R.id.confirmation_card_badge_image);
		// The image is fetched at the size of the badge dimension resource and center-cropped into
		// the view.
		ImageLoader.loadImage(getActivity(), badgeImageView, WelreTorApplication.getFullImageFetcher(getActivity()), 
				mBadge.getImageUrl(), R.dimen.confirmation_card_badge_size, ImageLoader.PicassioScaleOptions.CENTER_CROP);
		
		return view;
	}
}
