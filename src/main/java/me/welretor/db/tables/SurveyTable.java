/*
 * Defines the surveys table and the URIs for listing surveys, global surveys, the surveys of an
 * item, chosen surveys of an item, and one survey by id. A survey row may carry an item id or an
 * application id.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;

public class SurveyTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("surveys").build();

    public static final String CONTENT_TYPE = resources.getString(R.string.provider_surveys_mimeType_dir);
    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_surveys_mimeType_item);

    /**
     * The global surveys URI is surveys/global, so a survey whose id is "global" gives the same
     * URI through buildSurveyForId.
     */
    public static final Uri GLOBAL_SURVEY_URI = CONTENT_URI.buildUpon().appendPath("global").build();

    /**
     * Columns are qualified with table names, so this sort only works in a query that joins
     * surveys with survey_reference. Rows sort by ascending COMPLETED, then descending STARTED,
     * then survey name.
     */
    public static final String DEFAULT_SORT = Tables.SURVEY_REFERENCE + "." + SurveyReferenceTable.SurveyReferenceColumns.COMPLETED + " ASC" + ", " + SurveyReferenceTable.SurveyReferenceColumns.STARTED + " DESC" + ", " + Tables.SURVEYS + "." + SurveyColumns.NAME;

    public static final Uri buildSurveysForItemIdUri(String itemId) {
        return CONTENT_URI.buildUpon().appendPath("item").appendPath(itemId).build();
    }

    public static Uri buildSurveyForItemUri(String itemId, String surveyId) {
        List<String> ids = new ArrayList<String>();
        ids.add(surveyId);
        // Wraps the single survey id in a list, e.g. item 7 and survey 5 give
        // surveys/item/7/ids/5.
        return buildSurveyListUri(itemId, ids);
    }

    public static Uri buildSurveyListUri(String itemId, List<String> ids) {
        // Joins the ids with commas and adds none after the last one: ["5", "9"] becomes "5,9", so
        // item 7 gives surveys/item/7/ids/5,9. An empty list leaves idList empty.
        String idList = "";
        for (String id : ids) {
            idList += id;
            if (ids.indexOf(id) < ids.size() - 1) {
                idList+= ",";
            }
        }
        return CONTENT_URI.buildUpon().appendPath("item").appendPath(itemId).appendPath("ids").appendPath(idList).build();
    }

    public static final Uri buildSurveyForId(String id) {
        return CONTENT_URI.buildUpon().appendPath(id).build();
    }

    public interface SurveyColumns {
        //surveys
        String SURVEY_ID = "survey_id";

        // Item id (optional)
        String ITEM_ID = "item_id";

        // Application id for a global survey
        String APPLICATION_ID = "application_id";

        // Column for when this was last update
        String UPDATED = "updated";

        // Survey name
        String NAME = "name";

        String DESCRIPTION = "description";
    }

    public static void createTable(SQLiteDatabase db) {
        // SURVEY_ID is required and unique, so a survey sent again replaces its row and gets a new
        // _id. UPDATED defaults to 0.
        String query = "CREATE TABLE " + Tables.SURVEYS + " ( " +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + "," + SurveyColumns.SURVEY_ID + " TEXT NOT NULL"
                + ", " + SurveyColumns.ITEM_ID + " TEXT"
                + ", " + SurveyColumns.APPLICATION_ID + " INTEGER"
                + ", " + SurveyColumns.UPDATED + " INTEGER DEFAULT 0"
                + ", " + SurveyColumns.NAME + " TEXT"
                + ", " + SurveyColumns.DESCRIPTION + " TEXT"
                + ", UNIQUE (" + SurveyColumns.SURVEY_ID + ") ON CONFLICT REPLACE)";
        db.execSQL(query);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SURVEYS);
    }
}
