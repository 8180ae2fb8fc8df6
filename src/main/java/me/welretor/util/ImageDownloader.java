package me.welretor.util;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads an image from a URL into an ImageView in the background, with memory and disk caching (Picasso).
 */
public class ImageDownloader {

	public void download(String url, ImageView imageView) {
		// Picasso cancels any earlier pending load into the same ImageView.
		Picasso.with(imageView.getContext()).load(url).into(imageView);
	}
}
