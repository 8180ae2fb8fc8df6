package me.welretor.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

import me.welretor.api.model.v2.Image;

/**
 * Loads bitmaps into ImageViews off the UI thread. A bitmap is looked up in
 * the memory cache of the {@link ImageCache} (when one is set), then, on a
 * background task, in its disk cache, and else made by
 * {@link #processBitmap(Object)} (subclasses download/decode it) and cached.
 * A view that is re-used for other data cancels its pending task.
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;

	private ImageCache mImageCache;
	private boolean mFadeInBitmap = true;
	private List<Image> mImageList;

	protected Context mContext;

	protected ImageWorker(Context context) {
		mContext = context;
	}

	/**
	 * Loads the image of data (e.g. a URL) into the view: at once from the
	 * memory cache, else in the background.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null) {
			return;
		}
		Bitmap bitmap = null;
		if (mImageCache != null) {
			// Cache keys are String.valueOf(data), so data with equal strings share one cached
			// bitmap.
			bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
		}

		if (bitmap != null) {
			// A pending task for other data is cancelled so it cannot overwrite this bitmap later.
			cancelWork(imageView);
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			// The AsyncDrawable ties the view to the task. getAttachedImageView uses it to tell
			// whether the view still wants this result.
			imageView.setImageDrawable(new AsyncDrawable(task));
			execute(task, data);
		}
	}

	/**
	 * Loads the image at this position of the list given to
	 * {@link #setImageListToDisplay(List)}.
	 */
	public void loadImage(int position, ImageView imageView) {
		// setImageListToDisplay must have been called first, and position must lie within that
		// list.
		loadImage(mImageList.get(position).getUrl(), imageView);
	}

	public void setImageListToDisplay(List<Image> images) {
		mImageList = images;
	}

	public List<Image> getImageListToBeDisplayed() {
		return mImageList;
	}

	public void setImageCache(ImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	/**
	 * Whether a loaded bitmap fades in (default) or just appears.
	 */
	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * Makes the bitmap of data; runs on a background thread.
	 */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Cancels the task loading into this view, if any.
	 */
	public static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	/**
	 * Cancels the view's task when it loads other data.
	 *
	 * @return false when the view is already loading this data
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data;
			if (bitmapData == null || !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getBitmapWorkerTask();
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	private static void execute(BitmapWorkerTask task, Object data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, execute runs tasks one at a time, so the thread pool is requested
			// to load images in parallel.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
		} else {
			task.execute(data);
		}
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(mContext.getResources(), bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Loads one bitmap for one view.
	 */
	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private Object data;
		/**
		 * Weak, so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			// data is only set once the task runs. Until then cancelPotentialWork sees null and
			// cancels the task.
			data = params[0];
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			// Disk reads are skipped once the task is cancelled or the view has moved on to other
			// data.
			if (mImageCache != null && !isCancelled() && getAttachedImageView() != null) {
				bitmap = mImageCache.getBitmapFromDiskCache(dataString);
			}

			if (bitmap == null && !isCancelled() && getAttachedImageView() != null) {
				bitmap = processBitmap(data);
			}

			// Caching happens even if the task was cancelled meanwhile, so the next request for
			// this data can reuse the work.
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(dataString, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task never sets its bitmap, even when it finished.
			if (isCancelled()) {
				return;
			}
			final ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				setImageBitmap(imageView, bitmap);
			}
		}

		/**
		 * The view, while it is still bound to this task.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			if (this == getBitmapWorkerTask(imageView)) {
				return imageView;
			}
			return null;
		}
	}

	/**
	 * The drawable a view shows while its bitmap loads; it ties the view to its task.
	 */
	private static class AsyncDrawable extends ColorDrawable {
		/**
		 * Weak, so the drawable held by the view does not keep a finished task alive.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(BitmapWorkerTask bitmapWorkerTask) {
			super(Color.TRANSPARENT);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
