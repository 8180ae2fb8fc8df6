package me.welretor.util;

import android.graphics.drawable.Drawable;

/**
 * Told when {@link AsyncBusinessImageLoader} has loaded an image.
 */
public interface IImageCallback {

	/**
	 * imageUrl is the URL the drawable was loaded from.
	 */
	void imageLoaded(Drawable drawable, String imageUrl);
}
