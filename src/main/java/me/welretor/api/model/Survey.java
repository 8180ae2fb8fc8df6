/*
 * Survey record that is rebuilt from a database cursor and turned into a batch of content-provider
 * operations. The constructor reads columns by fixed position and derives the global flag from the
 * item id. getContentValues supplies the row for the insert branch of getContentProviderOperation,
 * which deletes or inserts depending on the disabled state inherited from BaseModel.
 */
package me.welretor.api.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.api.model.v2.BaseModel;
import me.welretor.db.tables.SurveyReferenceTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.provider.DDProvider;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("unused")
public class Survey extends BaseModel {

	private static final long serialVersionUID = 1L;
	private String applicationId;
	private String name;
	private String description;
	private List<SurveyQuestion> questions;
	private String itemId;
	private boolean completed;
	private boolean started;
	private boolean isGlobal;

	public Survey(Cursor cursor) {
		super();
		// Columns are read by index, so the cursor must supply: 1 application id, 2 completed
		// flag, 3 started flag, 4 id, 5 updated time in milliseconds, 6 name, 7 description, 8
		// item id.
		this.id = cursor.getString(4);
		this.setItemId(cursor.getString(8));
		this.setApplicationId(cursor.getString(1));
		this.setName(cursor.getString(6));
		this.setDescription(cursor.getString(7));
		this.updated = new Date(cursor.getLong(5));
		// Integer columns act as booleans here: any non-zero value is true.
		this.setCompletedByCurrentUser(cursor.getInt(2)!=0);
		this.setStarted(cursor.getInt(3)!=0);
		// A survey is global when its item id is null, empty or only whitespace; for example, an
		// item id of " " makes it global, while "42" does not.
		this.setGlobal(StringUtils.isBlank(this.getItemId()));

	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<SurveyQuestion> getQuestions() {
		return questions;
	}

	public void setQuestions(List<SurveyQuestion> questions) {
		this.questions = questions;
	}

	/**
	 * @return the itemId
	 */
	public String getItemId() {
		return itemId;
	}

	public boolean isCompletedByCurrentUser() {
		return completed;
	}

	public void setCompletedByCurrentUser(boolean completedByCurrentUser) {
		this.completed = completedByCurrentUser;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public boolean isGlobal() {
		return isGlobal;
	}

	public void setGlobal(boolean isGlobal) {
		this.isGlobal = isGlobal;
	}

	/**
	 * @param itemId
	 *            the itemId to set
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		// Only the id, application id, texts, updated time and item id are written; the completed
		// and started flags and the questions are not part of this row.
		cv.put("survey_id", this.getId());
		cv.put("application_id", this.getApplicationId());
		cv.put("name", this.getName());
		cv.put("description", this.getDescription());
		// The updated date must be set before this runs, since its millisecond time is read
		// directly.
		cv.put("updated", this.getUpdated().getTime());
		cv.put("item_id", this.getItemId());
		return cv;
	}

	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(Object...args){
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		if (this.isDisabled()) {
			// A disabled survey removes its own row and its reference rows; the args parameter is
			// not read.
			batch.add(ContentProviderOperation.newDelete(SurveyTable.buildSurveyForId(this.id)).build());
			batch.add(ContentProviderOperation.newDelete(SurveyReferenceTable.buildSurveyIdUri(this.id)).build());
		} else {
			batch.add(ContentProviderOperation.newInsert(SurveyTable.CONTENT_URI).withValues(this.getContentValues()).build());
			// Global surveys also get a reference row, inserted after the survey row in the same
			// batch.
			if(this.isGlobal !=false) {
				batch.add(ContentProviderOperation.newInsert(SurveyReferenceTable.CONTENT_URI).withValues(DDProvider.getContentValuesForSurveyReference(this.id, null, false, false)).build());
			}
		}
		return batch;
	}
}
