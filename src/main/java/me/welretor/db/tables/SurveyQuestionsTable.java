/*
 * Defines the survey questions table and three URI shapes over it: one question by id, all
 * questions of a survey, and the unanswered questions of a survey. Each question carries its
 * survey id, a type, options text, selection limits and points.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

public class SurveyQuestionsTable extends BaseDatabaseTable {

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("survey_questions").build();
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_survey_questions_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_survey_questions_mimeType_item);

	/**
	 * Orders by question_id, which is an INTEGER column, so ids sort numerically: 9 comes before
	 * 10.
	 */
	public static final String DEFAULT_SORT = SurveyQuestionColumns.QUESTION_ID;
	
	public static Uri buildSurveyQuestionForIdUri(String id) {
		// The id becomes a single path segment: survey_questions/{id}.
		Uri found = CONTENT_URI.buildUpon().appendPath(id).build();
		return found;
	}
	
	public static Uri buildQuestionsForSurveyUri(String surveyId) {
		Uri found = CONTENT_URI.buildUpon().appendPath("survey").appendPath(surveyId).build();
		return found;
	}
	
	public static Uri buildUnansweredQuestionsForSurveyUri(String surveyId) {
		// Uses three segments after the root, e.g. survey id 12 gives
		// survey_questions/unanswered/survey/12, which keeps it apart from the two-segment
		// survey/{id} form.
		Uri found = CONTENT_URI.buildUpon().appendPath("unanswered").appendPath("survey").appendPath(surveyId).build();
		return found;
	}
	
	public interface SurveyQuestionColumns {
		String DESCRIPTION = "description";
		
		String NAME = "name";

		String QUESTION_ID = "question_id";
		
		String SURVEY_ID = "survey_id";
		
		String TYPE = "type";
		
		String OPTIONS = "options";
		
		String MIN_SELECTIONS = "min_selections";
		
		String MAX_SELECTIONS = "max_selections";
		
		String UPDATED = "updated";
		
		String POINTS = "points";
	}

	public static void createTable(SQLiteDatabase db) {
		// question_id is unique across all surveys, not per survey, so a question sent again with
		// the same id replaces its row even if its survey has changed. survey_id gets the
		// REFERENCES clause, whose leading space separates it from TEXT. UPDATED and POINTS
		// default to 0.
		String query = "CREATE TABLE " + Tables.SURVEY_QUESTIONS + " ( " +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
				"," + SurveyQuestionColumns.UPDATED + " INTEGER DEFAULT 0" +
				", " + SurveyQuestionColumns.DESCRIPTION + " TEXT" +
				", " + SurveyQuestionColumns.NAME + " TEXT" +
				", " + SurveyQuestionColumns.QUESTION_ID + " INTEGER NOT NULL" +
				", " + SurveyQuestionColumns.SURVEY_ID + " TEXT" + References.SURVEY_ID +
				", " + SurveyQuestionColumns.TYPE + " INTEGER" +
				", " + SurveyQuestionColumns.OPTIONS + " TEXT" +
				", " + SurveyQuestionColumns.MIN_SELECTIONS + " INTEGER" +
				", " + SurveyQuestionColumns.MAX_SELECTIONS + " INTEGER" +
				", " + SurveyQuestionColumns.POINTS + " INTEGER DEFAULT 0" +
				", UNIQUE (" + SurveyQuestionColumns.QUESTION_ID + ") ON CONFLICT REPLACE)";
		db.execSQL(query);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+Tables.SURVEY_QUESTIONS);
	}
}
