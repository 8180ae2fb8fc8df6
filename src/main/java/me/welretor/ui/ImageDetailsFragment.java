package me.welretor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import me.welretor.image.ImageWorker;
import me.welretor.ui.phone.ImageDetailsActivity;

/**
 * One page of the full screen photo viewer ({@link ImageDetailsActivity}): shows the image at its position in the
 * list the activity's image worker holds.
 */
public class ImageDetailsFragment extends Fragment {

	private static final String IMAGE_POSITION = "image_position";

	private int mPosition;
	private ImageView mImageView;

	/**
	 * @param position the image's position in the list
	 * @param size the number of images
	 */
	public static ImageDetailsFragment newInstance(int position, int size) {
		final ImageDetailsFragment fragment = new ImageDetailsFragment();
		final Bundle args = new Bundle();
		args.putInt(IMAGE_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the page shows the first image.
		mPosition = getArguments() != null ? getArguments().getInt(IMAGE_POSITION, 0) : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mImageView = new ImageView(getActivity());
		mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// FIT_CENTER keeps the image's aspect ratio inside the page.
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return mImageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loading waits until the activity exists, because the worker belongs to it. Under any
		// other host the page stays empty.
		if (getActivity() instanceof ImageDetailsActivity) {
			// the worker holds the activity's image list
			((ImageDetailsActivity) getActivity()).getImageWorker().loadImage(mPosition, mImageView);
		}
	}

	/**
	 * Stops loading this page's image and drops the bitmap (the page is leaving the pager).
	 */
	public void cancelWork() {
		// Safe to call before onCreateView or more than once: later calls find no view and do
		// nothing.
		if (mImageView != null) {
			ImageWorker.cancelWork(mImageView);
			mImageView.setImageDrawable(null);
			mImageView = null;
		}
	}
}
