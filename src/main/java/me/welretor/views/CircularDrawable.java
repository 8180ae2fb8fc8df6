/*
 * Each bound change moves the shader's bitmap to centre-crop the new bounds, and each draw then
 * fills only the largest circle centred in them; the bitmap itself is never copied or resized.
 */
package me.welretor.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to a circle: the bitmap is scaled to fill the
 * bounds (centre crop) and the largest centred circle is drawn, anti-aliased.
 */
public class CircularDrawable extends Drawable {
	private final Bitmap mBitmap;
	private final BitmapShader mShader;
	private final Paint mPaint;
	private final Matrix mShaderMatrix = new Matrix();

	public CircularDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		// CLAMP repeats the edge pixels past the bitmap, but after centre cropping the bitmap
		// covers the whole bounds.
		mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mPaint.setShader(mShader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		final int bitmapWidth = mBitmap.getWidth();
		final int bitmapHeight = mBitmap.getHeight();
		// A zero-sized bitmap keeps the identity matrix, which also avoids dividing by zero below.
		mShaderMatrix.reset();
		if (bitmapWidth > 0 && bitmapHeight > 0) {
			// The larger ratio lets the bitmap cover both sides. Example: a 200x100 bitmap in
			// 100x100 bounds gives scale max(0.5, 1.0) = 1.0 and dx = (100 - 200) / 2 = -50, so 50
			// px are cut from each side.
			final float scale = Math.max(bounds.width() / (float) bitmapWidth,
					bounds.height() / (float) bitmapHeight);
			final float dx = bounds.left + (bounds.width() - bitmapWidth * scale) / 2f;
			final float dy = bounds.top + (bounds.height() - bitmapHeight * scale) / 2f;
			mShaderMatrix.setScale(scale, scale);
			mShaderMatrix.postTranslate(dx, dy);
		}
		mShader.setLocalMatrix(mShaderMatrix);
	}

	@Override
	public void draw(Canvas canvas) {
		final Rect bounds = getBounds();
		// In 100x60 bounds the radius is 30, so a non-square area gets a circle, not an oval.
		final float radius = Math.min(bounds.width(), bounds.height()) / 2f;
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Pixels outside the circle stay transparent, so the drawable is never opaque.
		return PixelFormat.TRANSLUCENT;
	}
}
