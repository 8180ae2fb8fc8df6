/*
 * Survey question record that round-trips between a database row and this object: the constructor
 * reads a cursor by column position and parses the options from JSON, and getContentValues writes
 * them back as JSON. getContentProviderOperation turns the disabled state from BaseModel into a
 * delete by id, and otherwise into an insert of that row.
 */
package me.welretor.api.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.api.model.v2.BaseModel;
import me.welretor.db.tables.SurveyQuestionsTable;

@SuppressWarnings("unused")
public class SurveyQuestion extends BaseModel {

	private static final long serialVersionUID = 1L;
	private String surveyId;
	private String name;
	private String description;
	private int type;
	private List<SurveyQuestionOption> options;
	private int minSelections;
	private int maxSelections;
	private int points;


	public SurveyQuestion(Cursor cursor) {
		super();
		// Column positions read here: 1 description, 2 name, 3 options JSON, 4 id, 5 survey id, 6
		// type, 7 updated milliseconds, 8 min selections, 9 max selections, 10 points; the cursor
		// must keep this order.
		this.id = cursor.getString(4);
		this.setSurveyId(cursor.getString(5));
		this.setName(cursor.getString(2));
		this.setDescription(cursor.getString(1));
		this.setType(cursor.getInt(6));
		String jsonOptions = cursor.getString(3);
		Gson gson = new Gson();
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
		// SurveyQuestionOption objects rather than untyped maps; a null JSON column gives a null
		// list.
		Type listType = new TypeToken<List<SurveyQuestionOption>>() {}.getType();
		List<SurveyQuestionOption> options = gson.fromJson(jsonOptions, listType);
		this.setOptions(options);
		this.updated = new Date(cursor.getLong(7));
		this.setMinSelections(cursor.getInt(8));
		this.setMaxSelections(cursor.getInt(9));
		this.setPoints(cursor.getInt(10));

	}

	/**
	 * Values expected in the type field; other ints are stored as given, with no check.
	 */
	public static final int TYPE_FREE_RESPONSE = 1;

	public static final int TYPE_MULTIPLE_CHOICE = 2;

	public String getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<SurveyQuestionOption> getOptions() {
		return options;
	}

	public void setOptions(List<SurveyQuestionOption> options) {
		this.options = options;
	}

	public int getMinSelections() {
		return minSelections;
	}

	public void setMinSelections(int minSelections) {
		this.minSelections = minSelections;
	}

	public int getMaxSelections() {
		return maxSelections;
	}

	public void setMaxSelections(int maxSelections) {
		this.maxSelections = maxSelections;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("description", this.getDescription());
		cv.put("name", this.getName() );
		cv.put("question_id", this.getId());
		cv.put("survey_id", this.getSurveyId() );
		cv.put("type", this.getType() );
		// The updated date must be set before this is called.
		cv.put("updated", this.getUpdated().getTime());
		Gson gson = new Gson();
		// Gson writes a null options list as the text "null", which the constructor reads back as
		// a null list.
		String json = gson.toJson(this.getOptions());
		cv.put("options", json);
		cv.put("min_selections", this.getMinSelections());
		cv.put("max_selections", this.getMaxSelections());
		cv.put("points", this.getPoints());
		return cv;
	}

	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(Object ...args){
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		if (this.isDisabled()) {
			// A disabled question is removed by id only; args is ignored.
			batch.add(ContentProviderOperation.newDelete(SurveyQuestionsTable.buildSurveyQuestionForIdUri(this.id)).build());
		} else {
			batch.add(ContentProviderOperation.newInsert(SurveyQuestionsTable.CONTENT_URI).withValues(this.getContentValues()).build());
		}
		return batch;
	}
}
