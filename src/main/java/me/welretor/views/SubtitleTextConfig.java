package me.welretor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;

import me.welretor.ui.util.UIUtils;

/**
 * One row of a {@link SubtitleWithTextViews}: its text and its icon, tinted
 * with the event's primary colour.
 */
public class SubtitleTextConfig {
	/**
	 * equals and hashCode are not overridden, so as a map key each instance is a separate row,
	 * even with equal text.
	 */
	private final String mText;
	private final Drawable mDrawable;

	/**
	 * The icon is tinted once, here, with the primary colour of that moment.
	 */
	public SubtitleTextConfig(String text, int drawableRes, Context context) {
		mText = text;
		mDrawable = UIUtils.colorImageDrawablesAndMutate(drawableRes, context, UIUtils.getPrimaryColor(context));
	}

	public SubtitleTextConfig(int textRes, int drawableRes, Context context) {
		this(context.getString(textRes), drawableRes, context);
	}

	public String getText() {
		return mText;
	}

	public Drawable getDrawable() {
		return mDrawable;
	}
}
