package me.welretor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import me.welretor.util.LogUtils;

/**
 * An {@link ImageWorker} that knows its target size, with the helpers that decode
 * files and streams down-sampled to a requested size (so that large images
 * don't fill the memory).
 */
public abstract class ImageResizer extends ImageWorker {
	private static final String TAG = LogUtils.getTag(ImageResizer.class);

	// how many times a decode that ran out of memory is retried with a halved size
	private static final int MAX_BACKOFF_STEPS = 4;

	protected int mImageWidth;
	protected int mImageHeight;

	/**
	 * Initialize providing a target image width and height for the processing images.
	 */
	public ImageResizer(Context context, int imageWidth, int imageHeight) {
		super(context);
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	/**
	 * Initialize providing a single target image size (used for both width and height).
	 */
	public ImageResizer(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	/**
	 * Decodes the file down-sampled so that it is still at least reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * Decodes the stream down-sampled so that it is still at least reqWidth x reqHeight.
	 * The stream is read whole first, because it is decoded twice.
	 */
	public static Bitmap decodeSampledBitmapFromStream(InputStream is, int reqWidth, int reqHeight)
			throws IOException {
		final byte[] data = readFully(is);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Like {@link #decodeSampledBitmapFromStream(InputStream, int, int)}, but when
	 * the decode runs out of memory it is retried at half the size, a few times.
	 */
	public static Bitmap decodeSampledBitmapFromFileWithSelectiveBackoff(InputStream is, int reqWidth,
			int reqHeight) throws IOException {
		final byte[] data = readFully(is);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// The bounds pass gives the starting sample size. Backoff only doubles from there.
		return decodeWithBackoff(data, calculateInSampleSize(options, reqWidth, reqHeight));
	}

	/**
	 * Decodes the stream at full size, retrying at half the size when it runs out of memory.
	 */
	public static Bitmap decodeSampledBitmapFromFileWithSelectiveBackoff(InputStream is) throws IOException {
		return decodeWithBackoff(readFully(is), 1);
	}

	private static Bitmap decodeWithBackoff(byte[] data, int inSampleSize) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		// Each retry doubles inSampleSize. Starting at 1, the attempts use 1, 2, 4, 8 and 16, so
		// at most MAX_BACKOFF_STEPS + 1 decodes run before the error is rethrown.
		for (int step = 0; ; step++) {
			try {
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (OutOfMemoryError oom) {
				if (step >= MAX_BACKOFF_STEPS) {
					throw oom;
				}
				Log.w(TAG, "Out of memory decoding at sample size " + options.inSampleSize + ", backing off");
				options.inSampleSize *= 2;
			}
		}
	}

	/**
	 * The largest power of 2 that, as inSampleSize, keeps both sides at least
	 * the requested size (1 when no size is requested).
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// No down-sampling when either requested side is 0 or less, or when the image already
		// fits.
		if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Halving first keeps the result at or above the request. For example, 2000x1500
			// requested at 400x300 gives 4, which decodes to 500x375.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private static byte[] readFully(InputStream is) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[Utils.IO_BUFFER_SIZE];
		int read;
		// Reads until the end of the stream. The stream is not closed here.
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
