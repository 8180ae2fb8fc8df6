/*
 * A FrameLayout holding an image button and a progress bar that take turns being visible.
 * showProgress hides the image and clears the clickable flag; showButton restores both.
 * isClickable and setClickable use this class's own flag instead of the base class state.
 * Subclasses can supply another layout through getLayoutResource, but it must contain both ids.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import me.welretor.R;

public class ButtonProgressBarView extends FrameLayout {

	private ImageView mImageView;
	private ProgressBar mProgressBar;
	private boolean mClickable = true;

	public ButtonProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		// getLayoutResource runs during the constructor, before any subclass fields are set, so an
		// override should return a constant.
		View view = inflater.inflate(getLayoutResource(), this, true);

		mImageView = (ImageView) view.findViewById(R.id.image_button_button_progess);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar_button_progress);
	}

	public void createImageViewButton(int backgroundResource, OnClickListener listener) {
		mImageView.setImageResource(backgroundResource);
		// A null listener leaves any listener already on the image in place.
		if(listener != null) {
			mImageView.setOnClickListener(listener);
		}
	}

	public void createImageViewButton(Drawable backgroundDrawable, OnClickListener listener) {
		mImageView.setImageDrawable(backgroundDrawable);
		if(listener != null) {
			mImageView.setOnClickListener(listener);
		}
	}
	
	public void setContainerBackground(int backgroundResource) {
		// The int goes straight into ColorDrawable, so it is treated as an ARGB colour value, not
		// looked up as a resource.
		mImageView.setBackgroundDrawable(new ColorDrawable(backgroundResource));
	}
	
	public void setContainerBackground(Drawable backgroundResource) {
		mImageView.setBackgroundDrawable(backgroundResource);
	}

	public void showProgress() {
		mClickable = false;
		mProgressBar.setVisibility(View.VISIBLE);
		mImageView.setVisibility(View.GONE);
	}

	public void showButton() {
		mClickable = true;
		mProgressBar.setVisibility(View.GONE);
		mImageView.setVisibility(View.VISIBLE);
	}

	protected int getLayoutResource() {
		return R.layout.button_progressbar;
	}

	@Override
	public boolean isClickable() {
		return mClickable;
	}

	@Override
	public void setClickable(boolean isClickable) {
		mClickable = isClickable;
	}
	
}
