package me.welretor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import me.welretor.util.LogUtils;

/**
 * A simple disk cache of files kept in one directory. Every key maps to a fixed
 * file ({@link #createFilePath(String)}), so a file written there by someone
 * else (ImageFetcher streams its downloads straight into it) is found by
 * {@link #containsKey(String)} as well. Bitmaps put through {@link #put(String, Bitmap)}
 * are compressed into that file; the least recently used entries are deleted
 * when the cache grows over its size.
 */
public class DiskLruCache {
	private static final String TAG = LogUtils.getTag(DiskLruCache.class);
	private static final String CACHE_FILENAME_PREFIX = "cache_";
	private static final int COMPRESS_QUALITY = 70;

	private final File mCacheDir;
	private final long mMaxCacheByteSize;
	/**
	 * Sum of the file lengths of mEntries. addEntry, remove, put and trimToSize keep it in step.
	 */
	private long mCacheByteSize = 0;

	// key -> file path, in access order (least recently used first)
	private final LinkedHashMap<String, String> mEntries = new LinkedHashMap<String, String>(32, 0.75f, true);

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxCacheByteSize = maxByteSize;
	}

	/**
	 * Opens a cache in the given directory, creating it when needed.
	 *
	 * @return the cache, or null when the directory can't be written or has
	 *         less free space than maxByteSize
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		if (cacheDir.isDirectory() && cacheDir.canWrite()
				&& Utils.getUsableSpace(cacheDir) > maxByteSize) {
			return new DiskLruCache(cacheDir, maxByteSize);
		}
		return null;
	}

	/**
	 * A cache directory named uniqueName: on the external cache when external
	 * storage is mounted (or built in), else in the app's internal cache.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Utils.isExternalStorageRemovable()) {
			base = Utils.getExternalCacheDir(context);
		}
		if (base == null) {
			base = context.getCacheDir();
		}
		return new File(base.getPath() + File.separator + uniqueName);
	}

	/**
	 * The file that holds the given key (always the same for the same key).
	 */
	public String createFilePath(String key) {
		// The MD5 hex digest gives a name without path characters, cache_ plus 32 hex digits. The
		// same key always maps to the same file.
		return mCacheDir.getAbsolutePath() + File.separator + CACHE_FILENAME_PREFIX + hashKey(key);
	}

	/**
	 * True when the key is in the cache, including a file that was written to
	 * {@link #createFilePath(String)} directly.
	 */
	public synchronized boolean containsKey(String key) {
		if (mEntries.containsKey(key)) {
			if (new File(mEntries.get(key)).exists()) {
				return true;
			}
			// The entry's file was deleted outside the cache. Drop the entry before checking the
			// fixed path again.
			remove(key);
		}
		final String path = createFilePath(key);
		if (new File(path).exists()) {
			// Adopts a file written straight to the path, counting its size and trimming.
			addEntry(key, path);
			return true;
		}
		return false;
	}

	/**
	 * Writes the bitmap to the key's file (PNG when it has transparency, else JPEG).
	 */
	public synchronized void put(String key, Bitmap data) {
		final String path = createFilePath(key);
		// Subtract the old file's size now, because the write below replaces that file and
		// addEntry adds the new length.
		if (mEntries.remove(key) != null) {
			mCacheByteSize -= new File(path).length();
		}
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(path), Utils.IO_BUFFER_SIZE);
			CompressFormat format = data.hasAlpha() ? CompressFormat.PNG : CompressFormat.JPEG;
			// The entry is only added back when compress succeeds.
			if (data.compress(format, COMPRESS_QUALITY, out)) {
				out.flush();
				addEntry(key, path);
			}
		} catch (IOException e) {
			Log.e(TAG, "Error in put: " + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing file: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * The decoded bitmap of the key's file, or null when it is not cached.
	 */
	public synchronized Bitmap get(String key) {
		if (!containsKey(key)) {
			return null;
		}
		// containsKey has just ensured an entry whose file exists.
		final Bitmap bitmap = BitmapFactory.decodeFile(mEntries.get(key));
		if (bitmap == null) {
			// unreadable file: drop it so that it is fetched again
			remove(key);
		}
		return bitmap;
	}

	private void addEntry(String key, String path) {
		mEntries.put(key, path);
		mCacheByteSize += new File(path).length();
		trimToSize();
	}

	private void remove(String key) {
		final String path = mEntries.remove(key);
		if (path != null) {
			final File file = new File(path);
			mCacheByteSize -= file.length();
			file.delete();
		}
	}

	private void trimToSize() {
		// Iteration starts at the least recently used entry, so eviction goes oldest first. A
		// single entry larger than the limit is kept.
		final Iterator<Map.Entry<String, String>> it = mEntries.entrySet().iterator();
		// keep at least the newest entry
		while (mCacheByteSize > mMaxCacheByteSize && mEntries.size() > 1 && it.hasNext()) {
			final File file = new File(it.next().getValue());
			it.remove();
			// The length is read before the delete, after which it would be 0.
			mCacheByteSize -= file.length();
			file.delete();
		}
	}

	private static String hashKey(String key) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			final byte[] hash = digest.digest(key.getBytes("UTF-8"));
			final StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// Masking gives 0..255 as two hex digits each, so the 16 digest bytes make 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The fallback still maps each key to a stable decimal name.
			return String.valueOf(key.hashCode());
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
