package me.welretor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.welretor.util.CrashReportUtils;
import me.welretor.util.LogUtils;

/**
 * A simple subclass of {@link ImageResizer} that fetches and resizes images fetched from a URL.
 */
public class ImageFetcher extends ImageResizer {
    private static final String TAG = LogUtils.getTag(ImageFetcher.class);
    public static final String HTTP_CACHE_DIR = "http";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the cap for the http disk cache.
     */
    private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

    /**
     * Initialize providing a target image width and height for the processing images.
     *
     * @param context
     * @param imageWidth
     * @param imageHeight
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
    }

    /**
     * Initialize providing a single target image size (used for both width and height).
     *
     * @param context
     * @param imageSize
     */
    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }

    /**
     * Downloads the image at the given URL.
     *
     * @param data The download URL for the image.
     * @return The downloaded and resized bitmap
     */
    private Bitmap processBitmap(String data) {
        Bitmap bitmap = downloadBitmap(mContext, data);
        return bitmap;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // String.valueOf turns null into the text "null". That is not a valid URL, so the download
        // fails with an IOException and null is returned.
        return processBitmap(String.valueOf(data));
    }

    /**
     * The main downloading method which receives the original bitmap to process.
     * 
     * @param context
     * @param urlString
     * @return The downloaded and resized bitmap
     */
    public Bitmap downloadBitmap(Context context, String urlString) {
        // First check the local disk cache...
        DiskLruCache cache = null;
        File httpCacheDir = DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR);
        if (httpCacheDir != null) {
            cache = DiskLruCache.openCache(context, httpCacheDir, HTTP_CACHE_SIZE);
        }

        File file = null;
        if (cache != null) {
            // The path is derived from the URL even on a miss, so a fresh download is written to
            // this same file.
            file = new File(cache.createFilePath(urlString));
        }

        if (cache != null && file != null) {
            // The file is read only when the cache reports the key; otherwise it is downloaded
            // again and overwritten.
            if (cache.containsKey(urlString)) {
                try {
                    final Bitmap bitmap = decodeSampledBitmapFromFile(file.toString(), mImageWidth,
                            mImageHeight);
                    return bitmap;
                } catch (OutOfMemoryError oom) {
                    Log.e(TAG, "Error in downloadBitmap - " + oom);
                }
            }
        }

        // Now, download the original bitmap, resize it to the target size and add it to the
        // cache.
        Utils.disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;

        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream(),
                    8192);

            // Writing to the file first lets decoding read from disk instead of the network
            // stream.
            if (file != null) {
                out = new BufferedOutputStream(new FileOutputStream(file), 8192);

                int b;
                // Reads one byte at a time; both streams buffer 8192 bytes, so the underlying I/O
                // happens in blocks.
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
                // Flush before decoding so the file holds every downloaded byte.
                out.flush();

                try {
                    final Bitmap bitmap = decodeSampledBitmapFromFile(file.toString(), mImageWidth,
                            mImageHeight);
                    return bitmap;
                } catch (OutOfMemoryError oom) {
                    Log.e(TAG, "Error in downloadBitmap - " + oom);
                }
            } else {
                // With no cache dir, the bitmap is decoded straight from the network stream.
                try {
                    final Bitmap bitmap = decodeSampledBitmapFromStream(in, mImageWidth,
                            mImageHeight);
                    return bitmap;
                } catch (OutOfMemoryError oom) {
                    Log.e(TAG, "Error in downloadBitmap - " + oom);
                }
            }
        } catch (final IOException e) {
            CrashReportUtils.reportException(e);
            Log.e(TAG, "Error in downloadBitmap - " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    CrashReportUtils.reportException(e);
                    Log.e(TAG, "Error in downloadBitmap - " + e);
                }
            }
        }
        // Reached after an IOException or any OutOfMemoryError during decoding.
        return null;
    }
}
