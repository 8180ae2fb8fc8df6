/*
 * A FrameLayout around a Button and a progress view, inflated from R.layout.v3_button, whose frame
 * starts with a grey background. setData sets the text, click listener and either a colour or a
 * drawable as the frame's background. showProgress and hideProgress swap the button and the
 * progress view. setEnabled passes the state down to the inner Button.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import me.welretor.R;

public class ColoredButton extends FrameLayout {

	private Button mButton;
	private View mProgress;

	public ColoredButton(Context context) {
		this(context, null);
	}

	public ColoredButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	private void setup(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The two-argument inflate attaches the layout to this frame, which is why findViewById
		// works right after it.
		inflater.inflate(R.layout.v3_button, this);

		mButton = (Button) findViewById(R.id.v3_button);
		mProgress = (View) findViewById(R.id.v3_button_progress);
		int grey = context.getResources().getColor(R.color.v3_button_color);
		setBackgroundColor(grey);
	}

	public void setData(String text, int color, OnClickListener listener) {
		mButton.setOnClickListener(listener);
		mButton.setText(text);
		// The colour goes on the frame, not the Button, so it shows around and behind the button.
		setBackgroundColor(color);
	}

	public void setData(String text, Drawable background, OnClickListener listener) {
		mButton.setOnClickListener(listener);
		mButton.setText(text);
		setBackgroundDrawable(background);
	}

	public void showProgress() {
		mProgress.setVisibility(View.VISIBLE);
		mButton.setVisibility(View.GONE);
	}

	public void hideProgress() {
		mProgress.setVisibility(View.GONE);
		mButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Forwarded because disabling only the frame would still let the child Button take clicks.
		mButton.setEnabled(enabled);
	}
}
