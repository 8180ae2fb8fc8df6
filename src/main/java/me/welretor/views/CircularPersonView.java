/*
 * Shows a person either as a round photo or as initials. updateViews prefers the photo when the
 * URL is not blank and has not failed before; otherwise it shows non-blank initials. While Picasso
 * loads the photo, the initials stay visible. On success the bitmap is wrapped in a
 * CircularDrawable and replaces the text. Failed URLs go into a static list shared by every
 * instance, so later binds go straight to initials for those URLs.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.model.v2.User;
import me.welretor.image.Utils;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang.StringUtils;

public class CircularPersonView extends FrameLayout {
	private String mInitials = "";
	private String mImageUrl;
	private TextView mText;
	private ImageView mImage;

	/**
	 * Static, so one failure affects every CircularPersonView; this class only adds to the list
	 * and never removes from it.
	 */
	private static List<String> mErrorUrls = new ArrayList<String>();

	public CircularPersonView(Context context) {
		super(context);
		setup();
	}

	public CircularPersonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public CircularPersonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public void setup() {
		LayoutInflater.from(getContext()).inflate(R.layout.circular_person_view, this, true);
		mText = (TextView) findViewById(R.id.circular_person_view_initials);
		mImage = (ImageView) findViewById(R.id.circular_person_view_image);
		updateViews();
	}

	public void updateTextCircleBackgroundColor(int backgroundColor) {
		// mutate() keeps the colour change from spreading to other views that share the same
		// background state. The background must be a GradientDrawable, or the cast throws.
		GradientDrawable sd = (GradientDrawable) mText.getBackground().mutate();
		sd.setColor(backgroundColor);
		mText.setBackgroundDrawable(sd);
		invalidate();
	}

	public void updateTextColor(int textColor) {
		mText.setTextColor(textColor);
		invalidate();
	}

	public void setData(User user) {
		setData(user.getImageUrl(), user.getInitials());
	}

	public void setData(String imgUrl, String initials) {
		mInitials = Utils.parseInitials(initials);
		mImageUrl = imgUrl;
		updateViews();
	}

	public void setDataSpecificString(String initials) {
		// Keeps the first two characters, so "Alex" becomes "Al". A string shorter than 2
		// characters throws StringIndexOutOfBoundsException.
		mInitials = initials.substring(0, 2);
		updateViews();
	}

	private void updateViews() {
		// If neither the URL nor the initials qualify, both views are left as they were.
		if (StringUtils.isNotBlank(mImageUrl) && !mErrorUrls.contains(mImageUrl)) {
			showImage();
		} else if (StringUtils.isNotBlank(mInitials)) {
			showText();
		}
	}

	private void showText() {
		mImage.setVisibility(View.GONE);
		mText.setVisibility(View.VISIBLE);
		mText.setText(mInitials);
		invalidate();
	}

	private void showImage() {
		// Shows the initials first, so something is visible during the load and after a failure.
		showText();

		Picasso.with(getContext()).load(mImageUrl)
				.resizeDimen(R.dimen.generic_list_image_width, R.dimen.generic_list_image_width).into(mTarget);

	}

	/**
	 * Kept in a field because Picasso holds only a weak reference to a Target; a local instance
	 * could be collected before the callback fires.
	 */
	private Target mTarget = new Target() {

		@Override
		public void onPrepareLoad(Drawable drawable) {

		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			mText.setVisibility(View.GONE);
			mImage.setVisibility(View.VISIBLE);
			mImage.setImageDrawable(new CircularDrawable(bitmap));
			invalidate();
		}

		@Override
		public void onBitmapFailed(Drawable drawable) {
			// Stores the failing URL so updateViews skips it from now on; the initials shown
			// earlier stay in place.
			mErrorUrls.add(mImageUrl);
		}

	};
}
