/*
 * Defines the survey reference table, which records, per survey and optional item, whether the
 * survey was started and whether it was completed. It also provides a URI that selects rows by
 * survey id.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

public class SurveyReferenceTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("survey_reference").build();
    public static final String CONTENT_TYPE = resources.getString(R.string.provider_survey_reference_mimeType_dir);
    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_survey_questions_mimeType_item);

    public static final Uri buildSurveyIdUri(String surveyId) {
        // Gives survey_reference/survey_id/{surveyId}.
        return CONTENT_URI.buildUpon().appendPath("survey_id").appendPath(surveyId).build();
    }

    public interface SurveyReferenceColumns {
        //foreign keys
        String SURVEY_ID = "survey_id";

        // Item id (optional)
        String ITEM_ID = "item_id";

        // Column for whether or not they've completed the survey column
        String COMPLETED = "complete";

        // Column for whether or not they've started a survey column
        String STARTED = "started";
    }

    public static void createTable(SQLiteDatabase db) {
        // The UNIQUE pair (survey_id, item_id) keeps one row per survey and item. A repeat insert
        // replaces that row, and any column it does not supply falls back to NULL. SQLite treats
        // NULLs as distinct here, so rows with no item id never replace each other.
        String query = "CREATE TABLE " + Tables.SURVEY_REFERENCE + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", " + SurveyReferenceColumns.ITEM_ID + " TEXT" +
                ", " + SurveyReferenceColumns.COMPLETED + " INTEGER" +
                ", " + SurveyReferenceColumns.STARTED + " INTEGER" +
                ", " + SurveyReferenceColumns.SURVEY_ID + " TEXT" + References.SURVEY_ID +
                ",  UNIQUE (" + SurveyReferenceColumns.SURVEY_ID + ", " + SurveyReferenceColumns.ITEM_ID + ") ON CONFLICT REPLACE)";
        db.execSQL(query);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SURVEY_REFERENCE);
    }
}
