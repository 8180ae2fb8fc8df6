package me.welretor.api.model.v2;

import android.content.ContentProviderOperation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Common part of the v2 server entities: the id, the last modification date, the
 * server type name and the disabled (deleted) flag. Gson fills the fields directly.
 * Models that are stored by a batch override {@link #getContentProviderOperation(Object...)};
 * the others contribute no operation.
 */
public abstract class BaseModel implements Serializable, BatchValueCreater {

	private static final long serialVersionUID = 1L;

	protected String id;
	protected Date updated;
	/**
	 * LeadExclusionStratergy skips updated, _class and isDisabled by these exact names, so
	 * renaming any of them changes what a posted lead contains.
	 */
	protected String _class;
	/**
	 * Private, unlike the fields above, so subclasses read it through isDisabled().
	 */
	private boolean isDisabled;

	public BaseModel() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public boolean isDisabled() {
		return isDisabled;
	}

	public void setDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
	}

	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
		// A new empty list on each call, so a caller may append to it without touching another
		// model's batch.
		return new ArrayList<ContentProviderOperation>();
	}
}
