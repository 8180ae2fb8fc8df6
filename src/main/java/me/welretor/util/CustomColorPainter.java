/*
 * Holds a context and an event configuration reference. The constructor stores only the context.
 */
package me.welretor.util;

import android.content.Context;

import me.welretor.api.model.Admin;

public class CustomColorPainter {

	private Admin mConfig;
	private Context mContext;

	public CustomColorPainter(Context context) throws NullPointerException {
		mContext = context;
	}

	public void colorAllActionBarDrawables() throws NullPointerException {
	}
}
