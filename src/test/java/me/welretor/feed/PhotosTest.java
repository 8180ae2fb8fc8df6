/*
 * Follows a check-in from its feed card to its details screen, then into a full-screen pager of
 * its photos, waiting on each image until it holds a decoded bitmap. The test ends by counting the
 * files in two disk cache directories. The private helpers serve as the wait condition and the
 * file count.
 */
package me.welretor.feed;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import java.io.File;

import me.welretor.R;
import me.welretor.image.DiskLruCache;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ImageDetailsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: a check-in's photos, full screen and paged (ImageFetcher and its caches), and the feed's own images. */
public class PhotosTest extends FeedTestCase {

	@Test
	public void aCheckinsPhotosOpenFullScreenAndPageThrough() {
		startSignedIn();
		tapCard(list(pane()), "Front row for the keynote!");
		CheckinCommentsFragmentActivity checkin = host.top(CheckinCommentsFragmentActivity.class);
		ImageView first = (ImageView) checkin.findViewById(R.id.activity_info_image);
		// Clicking before a bitmap is set would test an empty view, so the test waits until the
		// first photo holds a BitmapDrawable with a bitmap.
		host.until(() -> bitmap(first));

		click(first);
		ImageDetailsActivity photos = host.top(ImageDetailsActivity.class);
		assertEquals("1 of 2", photos.getTitle().toString());
		ViewPager pager = (ViewPager) photos.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		host.settle();
		assertEquals("2 of 2", photos.getTitle().toString());
		assertEquals(2, pager.getChildCount());
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// A page may be the image itself or a group whose first child is the image; both
			// layouts are accepted.
			ImageView image = (ImageView) (page instanceof ImageView ? page : ((ViewGroup) page).getChildAt(0));
			host.until(() -> bitmap(image));
		}

		// the downloads and the decoded bitmaps are kept on disk
		assertEquals(2, files(DiskLruCache.getDiskCacheDir(host.app(), "http")));
		assertEquals(2, files(DiskLruCache.getDiskCacheDir(host.app(), "images")));
	}

	private static boolean bitmap(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}

	/**
	 * File.list gives null for a missing or unreadable directory, which counts as zero here, so an
	 * absent cache fails the assertion instead of throwing.
	 */
	private static int files(File dir) {
		String[] names = dir.list();
		return names == null ? 0 : names.length;
	}
}
