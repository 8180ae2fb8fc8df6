/*
 * Serializable holder pairing a numeric offer id with a summary text.
 */
package me.welretor.api.model;

import java.io.Serializable;

public class Offer implements Serializable {

	private static final long serialVersionUID = 1L;

	private long offerId;

	private String summary;

	public long getOfferId() {
		return offerId;
	}

	public void setOfferId(long offerId) {
		this.offerId = offerId;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

}
