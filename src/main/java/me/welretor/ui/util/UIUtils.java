package me.welretor.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;

import me.welretor.R;
import me.welretor.StateManager;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for colours, drawables, sizes, platform versions and the soft keyboard.
 */
public final class UIUtils {

	private static final String TAG = "UIUtils";

	private UIUtils() {
	}

	/**
	 * The event's primary colour, or the default action bar colour when the event has none.
	 */
	public static int getPrimaryColor(Context context) {
		return getCustomColor(StateManager.getPrimaryColor(context), R.color.action_bar_background, context);
	}

	/**
	 * Parses a colour string such as "#RRGGBB"; a blank or unparsable string gives the colour resource
	 * <code>defaultColorRes</code>.
	 */
	public static int getCustomColor(String colorString, int defaultColorRes, Context context) {
		if (StringUtils.isNotBlank(colorString)) {
			try {
				return Color.parseColor(colorString.trim());
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Invalid colour " + colorString);
			}
		}
		return context.getResources().getColor(defaultColorRes);
	}

	/**
	 * A mutated copy of the drawable, tinted with the given colour (other users of the drawable keep
	 * their colour).
	 */
	public static Drawable colorImageDrawablesAndMutate(int drawableRes, Context context, int color) {
		Drawable drawable = context.getResources().getDrawable(drawableRes).mutate();
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

	/**
	 * The drawable tinted with the given colour, without mutating it.
	 */
	public static Drawable colorImageDrawables(int drawableRes, Context context, int color) {
		Drawable drawable = context.getResources().getDrawable(drawableRes);
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

	public static boolean isHoneycombOrGreater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isLessThenICS() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isICSOrLess() {
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	public static int convertDPtoPX(int dp, Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Height of the action bar in pixels, from the theme's actionBarSize.
	 */
	public static int getActionBarHeight(Context context) {
		TypedValue typedValue = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
			return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}

	public static void showKeyboard(Activity activity, View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(Activity activity) {
		View focusedView = activity.getCurrentFocus();
		if (focusedView != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}

	/**
	 * A background of plain colours: <code>pressedColor</code> while pressed, <code>normalColor</code> otherwise.
	 */
	public static Drawable getStateListDrawable(int pressedColor, int normalColor) {
		return getStateListGradientDrawable(pressedColor, new ColorDrawable(normalColor));
	}

	/**
	 * A background that is <code>pressedColor</code> while pressed and the given drawable otherwise.
	 */
	public static Drawable getStateListGradientDrawable(int pressedColor, Drawable normalDrawable) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
		stateListDrawable.addState(new int[] {}, normalDrawable);
		return stateListDrawable;
	}

	/**
	 * Background of a navigation drawer row: the primary colour while pressed, transparent otherwise.
	 */
	public static Drawable getNavDrawerStateListDrawable(Context context) {
		return getStateListDrawable(getPrimaryColor(context), Color.TRANSPARENT);
	}

	/**
	 * Background of a promoted navigation drawer row (first rows and quick actions): the primary colour
	 * while pressed, the promoted background colour otherwise.
	 */
	public static Drawable getNavDrawerStateListPromotedDrawable(Context context) {
		return getStateListDrawable(getPrimaryColor(context),
				context.getResources().getColor(R.color.v3_promoted_navigation_drawer_background_color));
	}

	/**
	 * Rotates the bitmap decoded from <code>filePath</code> as the file's EXIF orientation says. Returns the
	 * bitmap unchanged (or null when given null) when no rotation is needed or the EXIF data can't be read.
	 */
	public static Bitmap correctImageOrientation(String filePath, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int rotation = 0;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			Log.e(TAG, "Can't read the orientation of " + filePath, e);
		}

		if (rotation == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
