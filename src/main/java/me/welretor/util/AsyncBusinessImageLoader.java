/*
 * Loads an Item's image as a Drawable, answering from an in-memory cache of soft references when
 * it can and otherwise downloading on a new thread. The background thread caches each non-null
 * result by URL and posts the result, even null, through a Handler, so the callback runs on the
 * thread that called loadDrawable.
 */
package me.welretor.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import me.welretor.api.model.v2.Item;

public class AsyncBusinessImageLoader {

	/**
	 * Keyed by image URL. The GC may clear a soft reference, leaving an entry whose get() returns
	 * null, and that counts as a miss.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache;

	public AsyncBusinessImageLoader() {
		imageCache = new HashMap<String, SoftReference<Drawable>>();
	}

	public Drawable loadDrawable(final Item item,
			final IImageCallback imageCallback) {
		final String imageUrl = item.getImageUrl();
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}

		// The no-argument Handler binds to the calling thread's Looper, so loadDrawable must be
		// called on a thread that has one, such as the main thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable != null) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(
							drawable));
				}
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);

			}
		}.start();
		// Null means the image is not cached yet and will arrive later through imageCallback.
		return null;
	}

	public Drawable loadImageFromUrl(String strUrl) {
		Drawable drawable = null;
		try {
			URL url = new URL(strUrl);
			URLConnection ucon = url.openConnection();
			drawable = Drawable.createFromStream(ucon.getInputStream(),
					"urlStream");
		} catch (Exception e) {
			CrashReportUtils.reportException(e);
			System.out
					.println("AsyncImageLoader.loadImageFromUrl() for url "
							+ strUrl);
			e.printStackTrace();
		}
		return drawable;
	}
}
