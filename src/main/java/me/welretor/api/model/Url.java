/*
 * A serializable pair of per-platform strings, one for iPhone and one for Android, read and
 * written only through its accessors.
 */
package me.welretor.api.model;

import java.io.Serializable;

public class Url implements Serializable{
	private String iPhone;
	private String android;

	public String getiPhone() {
		return iPhone;
	}
	public void setiPhone(String iPhone) {
		this.iPhone = iPhone;
	}
	public String getAndroid() {
		return android;
	}
	public void setAndroid(String android) {
		this.android = android;
	}
}
