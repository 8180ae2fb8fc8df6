/*
 * Foreground span that always paints its text black. The bold flag picks the default bold
 * typeface; otherwise the typeface is reset to the default, overriding any earlier typeface on the
 * paint.
 */
package me.welretor.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

public class BlackSpan extends ForegroundColorSpan {

    
    private boolean mBold = false;

    public BlackSpan() {
        super(Color.BLACK);
    }
    
    public BlackSpan(boolean bold) {
    	super(Color.BLACK);
    	mBold = bold;
    }

   

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.BLACK);
        if(mBold) {
        	ds.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
        	ds.setTypeface(Typeface.DEFAULT);
        }
    }




}
