/*
 * Static helpers that display an image URL in an ImageView. Each overload fills in defaults (0 for
 * a dimension resource or pixel size, 0 or null for the error image) and funnels into the
 * eight-argument form. That form shows only the error drawable for an empty URL, otherwise passes
 * the URL to the given ImageWorker when UIUtils.isLessThenICS() is true, or else builds a Picasso
 * request. A dimension resource id becomes a square pixel size, and a drawable resource id of 0
 * means no error image.
 */
package me.welretor.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang.StringUtils;

public class ImageLoader {

	private static final int PLACE_HOLDER_DRAWABLE_RES = R.drawable.transparent_color;

    
	/**
	 * Chooses how the Picasso request scales into the view; FIT also rules out any explicit
	 * resize.
	 */
	public static enum PicassioScaleOptions {
		FIT, CENTER_INSIDE, CENTER_CROP
	}
	
	public static void loadImage(Context context, ImageView iv, ImageWorker imageWorker, String url, int pixelDimenToResize, PicassioScaleOptions scaleOption, int iconErrorRes){		
		Drawable errorDrawable = null;
		// A resource id of 0 means no error image, so the drawable stays null.
		if(iconErrorRes != 0){		
			
			errorDrawable = context.getResources().getDrawable(iconErrorRes);
		}
		loadImage(context, iv, imageWorker, url, pixelDimenToResize, scaleOption, errorDrawable);
	}
	
	public static void loadImage(Context context, ImageView iv, ImageWorker imageWorker, String url, PicassioScaleOptions scaleOption, int iconErrorRes){
		loadImage(context, iv, imageWorker, url, 0, scaleOption, iconErrorRes);
	}
	
	public static void loadImage(Context context, ImageView iv, ImageWorker imageWorker, String url, PicassioScaleOptions scaleOption){
		loadImage(context, iv, imageWorker, url, 0, scaleOption, 0);
	}
	
	public static void loadImage(Context context, ImageView iv, ImageWorker imageWorker, String url, PicassioScaleOptions scaleOption, Drawable errorDrawable){
		loadImage(context, iv, imageWorker, url, 0, scaleOption, errorDrawable);
	}
	
	public static void loadImage(Context context, ImageView iv, ImageWorker imageWorker, String url, int pixelDimenToResize, PicassioScaleOptions scaleOption){
		loadImage(context, iv, imageWorker, url, pixelDimenToResize, scaleOption, 0);
	}
	
	public static void loadImage(Context context, ImageView iv, ImageWorker imageWorker, String url, int pixelDimenToResize, PicassioScaleOptions scaleOption, Drawable errorIcon){
		int resHeightPixel = 0;
		int resWidthPixel = 0;
		// The same dimension is used for both sides, e.g. a 48dp resource at density 2 gives 96 by
		// 96 pixels.
		if(pixelDimenToResize != 0){			
			resHeightPixel = context.getResources().getDimensionPixelSize(pixelDimenToResize);
			resWidthPixel = resHeightPixel;
		}
		loadImage(context, iv, imageWorker, url, resHeightPixel, resWidthPixel, scaleOption, errorIcon);
	}
	
	public static void loadImage(Context context, ImageView iv, ImageWorker imageWorker, String url, int resHeightPixel, int resWidthPixel, PicassioScaleOptions scaleOption, Drawable errorIcon){
		// An empty or null URL never starts a load; without an error drawable the view keeps its
		// current image.
		if(StringUtils.isEmpty(url)){
			if(errorIcon != null){				
				
				iv.setImageDrawable(errorIcon);
			}
		}
		else{			
			
			if(UIUtils.isLessThenICS()){				
				
				// This path ignores the size, the scale option and the error drawable.
				imageWorker.loadImage(url, iv);
			}
			else{				
				
				Picasso picasso = Picasso.with(context);
				// The error drawable doubles as the placeholder, so a null errorIcon means no
				// placeholder either.
				RequestCreator rb = picasso.load(url).placeholder(errorIcon);
				if(errorIcon != null){					
				
					rb = rb.error(errorIcon);
				}

				// Explicit resize applies only with both sides nonzero and a non-FIT option;
				// otherwise a non-FIT option falls back to fit(), sizing to the view. Example: the
				// five-argument overload with CENTER_CROP passes 0 and null, giving
				// placeholder(null), fit(), then centerCrop().
				if(resHeightPixel != 0 && resWidthPixel != 0){					
				
					if(scaleOption != PicassioScaleOptions.FIT){
						rb = rb.resize(resWidthPixel, resHeightPixel);
					}
				}
				else if(scaleOption != PicassioScaleOptions.FIT){
					rb = rb.fit();
				}

				// The switch adds the final scaling mode on top of any resize or fit chosen above.
				switch (scaleOption) {
				case FIT:
					rb = rb.fit();
					break;
				case CENTER_CROP:
					rb = rb.centerCrop();
					break;
				case CENTER_INSIDE:
					rb = rb.centerInside();
					break;

				default:
					rb = rb.fit();
					break;
				}
				// into() binds the finished request to the view and starts the load.
				rb.into(iv);
			}
		}
	}
}
