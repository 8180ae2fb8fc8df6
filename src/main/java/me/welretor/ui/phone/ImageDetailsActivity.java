/*
 * Runs a full-screen, swipeable image viewer. The caller passes a serializable list of Image
 * objects and a start position through createImageIntent. onCreate hands the list to one
 * ImageFetcher bounded by the screen's longest side, and ImagePagerAdapter creates an
 * ImageDetailsFragment for each position. getImageWorker exposes that shared fetcher, and the
 * title tracks the current page out of the list size.
 */
package me.welretor.ui.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.api.model.v2.Image;
import me.welretor.image.ImageCache;
import me.welretor.image.ImageFetcher;
import me.welretor.image.ImageResizer;
import me.welretor.image.ImageWorker;
import me.welretor.ui.ImageDetailsFragment;

@SuppressWarnings("rawtypes")
public class ImageDetailsActivity extends BaseFragmentActivity {

    /**
     * Subdirectory name handed to ImageCache.findOrCreateCache for this viewer's cache.
     */
    private static final String IMAGE_CACHE_DIR = "images";
	
	public static final String EXTRA_IMAGE = "extra_image";
	public static final String IMAGE_LIST = "list_image";

	private ImagePagerAdapter mAdapter;
	private ImageResizer mImageWorker;
	private ViewPager mPager;

	private ArrayList<Image> mImages;

	public static Intent createImageIntent(Context packageContext_, int pos_, ArrayList<Image> arrayList) {

		Intent intent = new Intent(packageContext_, ImageDetailsActivity.class);
		intent.putExtra(EXTRA_IMAGE, pos_);
		intent.putExtra(IMAGE_LIST, arrayList);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_details_pager);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The list arrives as a serializable extra, so the list given to createImageIntent must
		// hold Image objects for this cast to work.
		mImages = (ArrayList<Image>) getIntent().getSerializableExtra(IMAGE_LIST);
		if (null == mImages || mImages.isEmpty()) {
			Toast.makeText(getApplicationContext(), R.string.image_not_found, Toast.LENGTH_LONG).show();
			finish();
			// With an empty list, finish is requested but setup still runs; only a null list
			// returns here, because the code below dereferences mImages.
			if (null == mImages) {
				return;
			}
		}

		// Fetch screen height and width, to use as our max size when loading images
		// as this activity runs full screen
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		// For example, a 1080 by 1920 display gives 1920, and that value becomes the fetcher's
		// size bound.
		final int longest = (height > width ? height : width);

		mImageWorker = new ImageFetcher(this, longest);
		mImageWorker.setImageListToDisplay(mImages);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, IMAGE_CACHE_DIR));
		mImageWorker.setImageFadeIn(false);

		// set adapter
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getImageListToBeDisplayed().size());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Titles count from one: selecting page index 2 of 5 passes 3 and 5 to the n_of_n
				// string.
				setTitle(getString(R.string.n_of_n,(position+1), mImages.size()));
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
		});

		// Set up activity to go full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final int pos = getIntent().getIntExtra(EXTRA_IMAGE, -1);
		// A single image gets no title. With several images, the pager jumps to the requested
		// start and the title for that page is set here.
		if (mImages.size() > 1 && pos >= -1) {
			mPager.setCurrentItem(pos);
			setTitle(getString(R.string.n_of_n, (pos+1), mImages.size()));
		}else{
			setTitle(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		// Handle item selection
		switch (item.getItemId()) {
		// The home button closes this viewer; any other item goes to the superclass, and its
		// result is returned.
		case android.R.id.home:
			finish();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	public ImageWorker getImageWorker() {
		return mImageWorker;
	}

	/**
	 * The main adapter that backs the ViewPager. A subclass of FragmentStatePagerAdapter, so pages are
	 * created and destroyed on the fly.
	 */
	@SuppressLint("UseValueOf")
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Number of pages, fixed at construction.
		 */
		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets its own position and the total count; pages are created on demand and
			// may be destroyed when off screen.
			return ImageDetailsFragment.newInstance(position, mSize);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			final ImageDetailsFragment fragment = (ImageDetailsFragment) object;
			// Stops the fragment's pending image work before the state adapter removes it, so a
			// page that has been taken down does not keep loading.
			fragment.cancelWork();
			super.destroyItem(container, position, object);
		}
	}
}
