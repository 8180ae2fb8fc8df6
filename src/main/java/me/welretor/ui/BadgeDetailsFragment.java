/*
 * Shows one badge. The sticker travels serialized under a key equal to the badges string resource:
 * from createIntent's extras, through the hosting activity, into this fragment's arguments, which
 * onCreate turns back into an intent. onCreateView reads the sticker back and fills the title, the
 * description rendered from HTML, and the image. The image is loaded through the thumbnail
 * fetcher, and the 2x url is used on xhdpi screens.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.model.Sticker;
import me.welretor.image.ImageFetcher;
import me.welretor.image.ImageLoader;
import me.welretor.image.Utils;
import me.welretor.ui.phone.BadgeFragmentActivity;

/**
 * Shows information for a single Badge
 */
public class BadgeDetailsFragment extends BaseFragment {

	FragmentActivity mContext;
	Intent intent;
	ImageFetcher mImageFetcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		setHasOptionsMenu(true);
		// onCreateView reads the sticker from this intent's extras, so it relies on onCreate
		// having run first.
		intent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());
		mImageFetcher = WelreTorApplication.getThumNailImageFetcher(mContext);
	}

	/**
	 * Creates an intent that shows the details of the given badge
	 * 
	 * @param context
	 * @param sticker
	 * @return Intent
	 */
	public static Intent createIntent(Context context, Sticker sticker) {

		Intent intent = new Intent(context, BadgeFragmentActivity.class);
		Bundle bundle = new Bundle();
		// The key is a resolved string resource; the sender and the receiver resolve the same
		// resource, so the keys match.
		bundle.putSerializable(context.getResources().getString(R.string.badges), sticker);

		intent.putExtras(bundle);
		return intent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setFlockActionBarTitle(R.string.badge);

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.badge, container, false);

		TextView name = (TextView) root.findViewById(R.id.badge_title);
		ImageView image = (ImageView) root.findViewById(R.id.badge_image);
		TextView description = (TextView) root.findViewById(R.id.badge_description);

		Bundle bundle = intent.getExtras();
		Sticker sticker = (Sticker) bundle.getSerializable(getResources().getString(R.string.badges));

		name.setText(sticker.getName());

		String url = sticker.getImageUrl();

		// Only DENSITY_XHIGH switches to the 2x url. Every other bucket keeps the base url,
		// including the higher ones.
		switch (Utils.getDensityBucket(mContext)) {
		case DisplayMetrics.DENSITY_XHIGH:
			// Higher resolution image only for xhdpi screens
			url = sticker.getImageUrl2x();
		}

		ImageLoader.loadImage(mContext, image, mImageFetcher, url, ImageLoader.PicassioScaleOptions.FIT);

		description.setText(Html.fromHtml(sticker.getDescription()));
		return root;
	}
}
