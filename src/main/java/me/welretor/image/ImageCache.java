package me.welretor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.File;

import me.welretor.views.microappnavigation.ZipImageCacheProviderFragment;

/**
 * The bitmap cache of an {@link ImageWorker}: a memory LruCache in front of a
 * {@link DiskLruCache}. One cache per name and activity is kept across
 * configuration changes in a retained headless fragment.
 */
public class ImageCache {
	private static final String RETAIN_FRAGMENT_TAG_PREFIX = "ImageCache_";

	// the memory cache takes this part of the app's memory class
	private static final float MEM_CACHE_PERCENT = 0.125f;
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB

	private LruCache<String, Bitmap> mMemoryCache;
	private DiskLruCache mDiskCache;

	/**
	 * Parameters of a cache; uniqueName names its disk directory.
	 */
	public static class ImageCacheParams {
		public String uniqueName;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}

	public ImageCache(Context context, ImageCacheParams cacheParams) {
		// For example, a memory class of 64 gives 0.125 × 64 × 1024 × 1024 = 8,388,608 bytes (8
		// MB). sizeOf counts bitmap bytes against this.
		final int memCacheSize = Math.round(MEM_CACHE_PERCENT * Utils.getMemoryClass(context) * 1024 * 1024);
		mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Utils.getBitmapSize(bitmap);
			}
		};

		final File diskCacheDir = DiskLruCache.getDiskCacheDir(context, cacheParams.uniqueName);
		// Null when the directory is not writable or lacks space. Every disk access below checks
		// for that.
		mDiskCache = DiskLruCache.openCache(context, diskCacheDir, DISK_CACHE_SIZE);
	}

	/**
	 * The cache named uniqueName of this activity, created on first use.
	 */
	public static ImageCache findOrCreateCache(FragmentActivity activity, String uniqueName) {
		return findOrCreateCache(activity, new ImageCacheParams(uniqueName));
	}

	/**
	 * The cache of this activity for these parameters, kept in a retained
	 * fragment so that it survives configuration changes.
	 */
	public static ImageCache findOrCreateCache(FragmentActivity activity, ImageCacheParams cacheParams) {
		final ZipImageCacheProviderFragment retainFragment = findOrCreateRetainFragment(
				activity.getSupportFragmentManager(), RETAIN_FRAGMENT_TAG_PREFIX + cacheParams.uniqueName);

		// A cache stored in the fragment earlier is reused, instead of opening a second one on the
		// same directory.
		ImageCache imageCache = (ImageCache) retainFragment.getObject();
		if (imageCache == null) {
			imageCache = new ImageCache(activity, cacheParams);
			retainFragment.setObject(imageCache);
		}
		return imageCache;
	}

	private static ZipImageCacheProviderFragment findOrCreateRetainFragment(FragmentManager fm, String tag) {
		ZipImageCacheProviderFragment fragment = (ZipImageCacheProviderFragment) fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new ZipImageCacheProviderFragment();
			// commit is asynchronous. A lookup with the same tag before it runs does not yet find
			// this fragment.
			fm.beginTransaction().add(fragment, tag).commit();
		}
		return fragment;
	}

	/**
	 * Adds the bitmap to the memory cache and, when it is not there yet, to the disk cache.
	 * Called from the worker thread.
	 */
	public void addBitmapToCache(String data, Bitmap bitmap) {
		// An existing memory entry is kept and not replaced.
		if (mMemoryCache.get(data) == null) {
			mMemoryCache.put(data, bitmap);
		}
		// containsKey also adopts a file that ImageFetcher wrote directly, so such a download is
		// not compressed again.
		if (mDiskCache != null && !mDiskCache.containsKey(data)) {
			mDiskCache.put(data, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}

	/**
	 * Reads the bitmap from the disk cache (worker thread only).
	 */
	public Bitmap getBitmapFromDiskCache(String data) {
		if (mDiskCache != null) {
			return mDiskCache.get(data);
		}
		return null;
	}
}
