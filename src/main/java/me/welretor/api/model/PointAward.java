/*
 * Pairs a points value, kept as text, with a numeric award type, and turns the type into a
 * readable reason through a static table of localized strings. The table is filled once, when the
 * class is initialized, by reading string resources through WelreTorApplication.getInstance(), so
 * the texts are fixed at that moment and kept for the life of the class.
 */
package me.welretor.api.model;

import android.util.SparseArray;

import java.io.Serializable;

import me.welretor.WelreTorApplication;
import me.welretor.R;

@SuppressWarnings("unused")
public class PointAward implements Serializable {


	private static final long serialVersionUID = 1L;

	/**
	 * Keys are sparse award type codes (1–3, 7, 9, 11–13, 15–20); a SparseArray maps them without
	 * empty slots for the gaps.
	 */
	public static final SparseArray<String> TYPE_TO_STRING = new SparseArray<>();

	static {
		TYPE_TO_STRING.put(1,  WelreTorApplication.getInstance().getString(R.string.confirmation_checkininnewlocation));
		TYPE_TO_STRING.put(2,  WelreTorApplication.getInstance().getString(R.string.confirmation_checkinpreviouslocation));
		TYPE_TO_STRING.put(3,  WelreTorApplication.getInstance().getString(R.string.confirmation_addnewvenue));
		TYPE_TO_STRING.put(7,  WelreTorApplication.getInstance().getString(R.string.confirmation_newreview));
		TYPE_TO_STRING.put(9,  WelreTorApplication.getInstance().getString(R.string.confirmation_addprofilephoto));
		TYPE_TO_STRING.put(11, WelreTorApplication.getInstance().getString(R.string.confirmation_addcheckinphoto));
		TYPE_TO_STRING.put(12, WelreTorApplication.getInstance().getString(R.string.confirmation_addcheckinnotes));
		TYPE_TO_STRING.put(13, WelreTorApplication.getInstance().getString(R.string.confirmation_addnewnonvenue));
		TYPE_TO_STRING.put(15, WelreTorApplication.getInstance().getString(R.string.confirmation_likecheckin));
		TYPE_TO_STRING.put(16, WelreTorApplication.getInstance().getString(R.string.confirmation_associateitem));
		TYPE_TO_STRING.put(17, WelreTorApplication.getInstance().getString(R.string.confirmation_commentoncheckin));
		TYPE_TO_STRING.put(18, WelreTorApplication.getInstance().getString(R.string.confirmation_bonusforcheckinownercomments));
		TYPE_TO_STRING.put(19, WelreTorApplication.getInstance().getString(R.string.confirmation_surveyquestionresponse));
		TYPE_TO_STRING.put(20, WelreTorApplication.getInstance().getString(R.string.confirmation_showup));
	}

	private String points;
	private int type;

	public String getPoints() {
		return points;
	}
	public void setPoints(String points) {
		this.points = points;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public String getReason() {
		// A type missing from the table, such as 4 or 8, yields null from SparseArray.get.
		return TYPE_TO_STRING.get(type);
	}

	@Override
	public String toString() {
		return "PointAward [points=" + points + ", type=" + type + "]";
	}

}
