/*
 * Puts icon bitmaps read from the configuration's asset zip into ImageViews and keeps decoded
 * bitmaps in a 2 MB LRU cache. The cache lives on a retained ZipImageCacheProviderFragment, so
 * loaders created for the same activity share it and it outlasts recreation of the activity.
 * loadImage sets a cached bitmap at once; on a miss it starts an AsyncTask that reads the image
 * off the main thread, caches it and sets it on the view if the view still exists.
 */
package me.welretor.views.microappnavigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipException;

import me.welretor.image.Utils;
import me.welretor.util.CloudConfigFileManager;

public class ZipAssetLoader {
    private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 2; // 2mb

    private Context mContext;
    private LruCache<String, Bitmap> mDecodedZipImageCache;

    public ZipAssetLoader(FragmentActivity fragmentActivity) {
        // The first loader in an activity finds no stored object and creates the cache; later
        // loaders cast and reuse the object the fragment holds.
        ZipImageCacheProviderFragment  zipCacheProviderFragment = ZipImageCacheProviderFragment
                .findOrCreateCacheProviderFragment(fragmentActivity
                        .getSupportFragmentManager());
        mDecodedZipImageCache = (LruCache<String, Bitmap>) zipCacheProviderFragment
                .getObject();
        if (mDecodedZipImageCache == null) {
            // sizeOf weighs each entry by Utils.getBitmapSize, so the limit applies to the sum of
            // those sizes rather than to the number of images.
            mDecodedZipImageCache = new LruCache<String, Bitmap>(
                    IMAGE_CACHE_SIZE) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return Utils.getBitmapSize(value);
                }
            };
            zipCacheProviderFragment.setObject(mDecodedZipImageCache);
        }
        mContext = fragmentActivity;
    }

    /**
     * The cache is keyed by image name alone; imageType only decides how a miss is read from the
     * zip.
     */
    public void loadImage(ImageView imageView, String imageName, CloudConfigFileManager.ImageType imageType) {
        Bitmap bitmap = null;
        if (mDecodedZipImageCache != null) {
            bitmap = mDecodedZipImageCache.get(imageName);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Each miss starts its own task, so two calls for the same uncached name both read the
            // zip before either result is cached.
            ZipImageWorkerTask task = new ZipImageWorkerTask(imageView, imageType);
            task.execute(imageName);
        }
    }

    /**
     * Task for reading a bitmap from the assets zip and adding it to the cache
     * 
     */
    private class ZipImageWorkerTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * A weak reference lets the view be collected while the task is pending; if it is gone,
         * the read is skipped and nothing is set.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final CloudConfigFileManager.ImageType mType;

        public ZipImageWorkerTask(ImageView imageView, CloudConfigFileManager.ImageType type) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            mType = type;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String imageName = params[0];
            ImageView imageView = imageViewReference.get();
            Bitmap bitmap = null;
            if (imageView != null) {

                try {

                    bitmap = getBitmapFromFleCache(imageName);
                    if (bitmap != null) {
                        // Successful reads are cached from the background thread, so the next
                        // loadImage for this name is served without a task.
                        mDecodedZipImageCache.put(imageName, bitmap);
                    }
                } catch (ZipException e) {
                    // Read failures are printed and yield null, leaving the view's current image
                    // in place.
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null && result != null) {
                imageView.setImageBitmap(result);
            }
        }

        /**
         * Helper method to read a bitmap from the assets zip
         * 
         * @param imageName name of the image to be read
         * @return bitmap read from assets, or null if there is no context
         * @throws ZipException
         * @throws NullPointerException
         * @throws IOException
         */
        private Bitmap getBitmapFromFleCache(String imageName) throws ZipException,
                NullPointerException, IOException {
            // mContext is the activity given to the constructor; when it is null no read happens
            // and the result is null.
            if (mContext != null) {
                return CloudConfigFileManager.readImageFromAssetsZip(imageName, mContext, mType);
            }
            return null;
        }
    }
}
