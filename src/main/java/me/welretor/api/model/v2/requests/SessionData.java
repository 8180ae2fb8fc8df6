/*
 * Serializable description of the device and app build; generateDefault fills every field from the
 * install id, platform build values and the application's version.
 */
package me.welretor.api.model.v2.requests;

import android.os.Build;

import java.io.Serializable;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.image.Utils;

public class SessionData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String deviceId;
	private int appTypeId;
	private String deviceOSVersion;
	private String MMMInfo;
	private String binaryVersion;

	/**
	 * Needs WelreTorApplication.getInstance() to be available, since both the install id and the
	 * app version are looked up through it.
	 */
	public static SessionData generateDefault() {
		SessionData request = new SessionData();

		String deviceId = StateManager.getInstallId(WelreTorApplication.getInstance());
		request.setDeviceId(deviceId);
		request.setAppTypeId(3);

		String osVersion = Build.VERSION.RELEASE;
		request.setDeviceOSVersion(osVersion);

		String appVersion = Utils.getAppVersion(WelreTorApplication.getInstance());
		request.setBinaryVersion(appVersion);

		String make = Build.PRODUCT;
		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER;
		// Joins PRODUCT, MODEL and MANUFACTURER with commas and no spaces, so values a, b and c
		// give "a,b,c". A comma inside any value would make the three parts impossible to split
		// apart again.
		String mmmInfo = make + "," + model + "," + manufacturer;
		request.setMMMInfo(mmmInfo);

		return request;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getAppTypeId() {
		return appTypeId;
	}

	public void setAppTypeId(int platformId) {
		this.appTypeId = platformId;
	}

	public String getDeviceOSVersion() {
		return deviceOSVersion;
	}

	public void setDeviceOSVersion(String deviceOSVersion) {
		this.deviceOSVersion = deviceOSVersion;
	}

	public String getMMMInfo() {
		return MMMInfo;
	}

	public void setMMMInfo(String mMMInfo) {
		MMMInfo = mMMInfo;
	}

	public String getBinaryVersion() {
		return binaryVersion;
	}

	public void setBinaryVersion(String binaryVersion) {
		this.binaryVersion = binaryVersion;
	}

}
