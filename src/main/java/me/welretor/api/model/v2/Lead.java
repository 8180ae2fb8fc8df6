/*
 * Lead holds one scanned capture: contact details in a LeadUser, notes, the raw scanned data, scan
 * type, source, a temporary id, the capturing user, and sync and retry bookkeeping. The Cursor
 * constructor rebuilds a Lead from a query row by fixed column index, and getContentValuesForLead
 * flattens a Lead back into named columns. Both must describe the same table layout, so a column
 * change has to be made in both places. The transient fields are skipped by Java serialization and
 * by Gson's default settings, yet they are still written to and read from the database row.
 */
package me.welretor.api.model.v2;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import me.welretor.api.model.LeadUser;

public class Lead extends BaseModel {

	
	private static final long serialVersionUID = 2806026079474033263L;

	private LeadUser leadUser;
	private String notes;
	private String scannedData;
	private int scanType;
	private int source;
	private String tempId;
	private User user;
	private transient long tryNextStamp;
	private transient int numberOFRetries;
	private Date created;

	/**
	 * starts as unsynced
	 */
	private transient boolean isSynced;
	private transient boolean isSyncing;

	public Lead() {
	}

	public Lead(Cursor c) {
		// moveToFirst repositions the cursor, so only the first row is ever used whatever the
		// cursor's current position. An empty cursor leaves every field at its default, with a
		// null leadUser and a null created date.
		if (c.moveToFirst()) {
			// Column 15 holds epoch milliseconds. A stored 0, which getContentValuesForLead writes
			// for a null creation date, reads back as the epoch instead of null.
			setCreated(new Date(c.getLong(15)));
			setScannedData(c.getString(12));
			setTryNextStamp(c.getLong(16));
			setId(c.getString(4));
			setSource(c.getInt(18));
			setScanType(c.getInt(17));
			setNotes(c.getString(10));
			// Booleans are stored as integers, and any value above zero reads as true. This
			// matches the 1 or 0 that getContentValuesForLead writes.
			setSyncing(c.getInt(13)>0);
			setSynced(c.getInt(6)>0);
			setTempId(c.getString(14));
			setUpdated(new Date(c.getLong(3)));
			setNumberOFRetries(c.getInt(19));

			// A LeadUser is created for every row that is read, even when all of its columns are
			// null.
			LeadUser leadUser = new LeadUser();
			leadUser.setIdentifier(c.getString(5));
			leadUser.setFirstName(c.getString(1));
			leadUser.setLastName(c.getString(2));
			leadUser.setTitle(c.getString(8));
			leadUser.setCompany(c.getString(20));
			leadUser.setEmailAddress(c.getString(11));
			leadUser.setId(c.getString(9));
			setLeadUser(leadUser);
		}

	}

	public boolean isSynced() {
		return isSynced;
	}

	public void setSynced(boolean isSynced) {
		this.isSynced = isSynced;
	}

	public static final int SCAN_SOURCE = 1;

	
	public void setSource(int source) {
		this.source = source;
	}

	public static ContentValues getContentValuesForLead(Lead lead) {
		ContentValues cv = new ContentValues();
		// Without a LeadUser, none of the lead_* contact columns are put, so they are left out of
		// the values entirely rather than set to null.
		if (lead.getLeadUser() != null) {
			cv.put("lead_first_name", lead.getLeadUser().getFirstName());
			cv.put("lead_last_name", lead.getLeadUser().getLastName());
			cv.put("lead_email", lead.getLeadUser().getEmailAddress());
			cv.put("lead_identifer", lead.getLeadUser().getIdentifier());
			cv.put("lead_user_id", lead.getLeadUser().getId());
			cv.put("lead_image_url", lead.getLeadUser().getImageUrl());
			cv.put("lead_title", lead.getLeadUser().getTitle());
			cv.put("lead_company", lead.getLeadUser().getCompany());
		}
		if (lead.getUser() != null) {
			cv.put("lead_capturer_id", lead.getUser().getId());
		}
		cv.put("lead_notes", lead.getNotes());
		cv.put("lead_scanned_data", lead.getScannedData());
		cv.put("lead_id", lead.getId());
		cv.put("lead_synced", lead.isSynced ? 1 : 0);
		cv.put("lead_is_syncing", lead.isSyncing ? 1 : 0);
		// The updated time is put only when set. The creation time below is handled differently: a
		// null date is written as 0.
		if (lead.getUpdated() != null) {
			cv.put("lead_updated", lead.getUpdated().getTime());
		}
		cv.put("lead_temp_id", lead.getTempId());
		// A null creation date becomes 0 here. For example, a Lead with no created date is stored
		// with lead_scanned_at = 0 and reads back as a Date at the epoch.
		cv.put(
				"lead_scanned_at",
				lead.getCreated() == null ? 0 : lead.getCreated().getTime());
		cv.put("lead_source", lead.source);
		cv.put("lead_scan_type", lead.scanType);
		cv.put("lead_sync_retries", lead.numberOFRetries);
		cv.put("lead_try_next_time", lead.tryNextStamp);
		return cv;
	}

	/* ------------------- Getters and Setters ------------------ */

	public LeadUser getLeadUser() {
		return leadUser;
	}

	public void setLeadUser(LeadUser leadUser) {
		this.leadUser = leadUser;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getScannedData() {
		return scannedData;
	}

	public void setScannedData(String scannedData) {
		this.scannedData = scannedData;
	}

	public int getScanType() {
		return scanType;
	}

	public void setScanType(int scanType) {
		this.scanType = scanType;
	}

	@Override
	public String toString() {
		return "Lead [id=" + getId() + ", notes=" + notes + ", scannedData="
				+ scannedData + ", leadUser=" + leadUser + ", scanType="
				+ scanType + ", user=" + user + ", tryNextStamp="
				+ tryNextStamp + ", isSynced=" + isSynced + ", source = "
				+ source + " ,created = "+created+" temid = "+tempId+"]";
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public long getTryNextStamp() {
		return tryNextStamp;
	}

	public void setTryNextStamp(long tryNextStamp) {
		this.tryNextStamp = tryNextStamp;
	}

	public int getSource() {
		return source;
	}

	/**
	 * returns the time the capture was created.
	 */
	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public boolean isSyncing() {
		return isSyncing;
	}

	public void setSyncing(boolean isSyncing) {
		this.isSyncing = isSyncing;
	}

	public String getTempId() {
		return tempId;
	}

	public void setTempId(String tempId) {
		this.tempId = tempId;
	}
	
	public int getNumberOFRetries() {
		return numberOFRetries;
	}

	public void setNumberOFRetries(int numberOFRetries) {
		this.numberOFRetries = numberOFRetries;
	}

}
