/*
 * Message payload whose alert text sits in a nested object that Gson maps to the keys "aps" and
 * "alert", alongside a check-in id, title, details and route string. Callers read and write only
 * the alert text, never the nested object itself.
 */
package me.welretor.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class Payload implements Serializable {
	private static final long serialVersionUID = 1L;
	@SerializedName("aps")
	private Aps aps;
	private int checkInId;
	private String title;
	private String details;
	private String route;

	public String getAps() {
		// StringUtils.isEmpty treats null and "" alike, so an empty or null alert comes back as
		// "".
		return StringUtils.isEmpty(aps.getAlert()) ? "" : aps.getAlert();
	}

	public void setAps(Aps aps) {
		// The nested object is created on first use and reused afterwards; only the alert text is
		// copied from the argument, not the object.
		if (this.aps == null) {
			this.aps = new Aps();
		}
		// Concatenating with "" stores a null alert as the four-character text "null", which
		// getAps then returns unchanged.
		this.aps.setAlert("" + aps.getAlert());
	}

	public int getCheckinId() {
		return checkInId;
	}

	public void setCheckinId(int id) {
		checkInId = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Payload [");
		sb.append(" checkinId='").append(checkInId).append("'");
		sb.append(" alert='").append(aps.getAlert()).append("'");
		sb.append(" title='").append(title).append("'");
		sb.append(" details='").append(details).append("'");
		sb.append(" route='").append(route).append("'");
		sb.append(" ]");
		return sb.toString();
	}

	private static class Aps implements Serializable {

		private static final long serialVersionUID = 1L;
		@SerializedName("alert")
		private String alert;

		public String getAlert() {
			return alert;
		}

		public void setAlert(String alert) {
			this.alert = alert;
		}
	}
}
