/*
 * Writes a survey's started or completed flag into the survey reference table off the main thread.
 * It then notifies the matching survey URI and calls back on the main thread. startSurvey and
 * completeSurvey are the entry points: each builds a SurveyReference, sets one flag and runs a new
 * task, which updates the rows chosen by survey id and item id.
 */
package me.welretor.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.model.v2.SurveyReference;
import me.welretor.db.tables.SurveyReferenceTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.provider.DDProvider;

import org.apache.commons.lang.StringUtils;

public class UpdateSurveyTask extends AsyncTask<SurveyReference, Void, Void> {

    private Context mContext;
    private SurveyUpdatedCallback mCallback;

    public UpdateSurveyTask(Context context, SurveyUpdatedCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public static void startSurvey(String surveyId, String itemId, SurveyUpdatedCallback callback) {
        Context context = WelreTorApplication.getInstance();
        SurveyReference ref = new SurveyReference();
        ref.setSurveyId(surveyId);
        ref.setItemId(itemId);
        ref.setStarted(true);
        UpdateSurveyTask task = new UpdateSurveyTask(context, callback);
        task.execute(ref);
    }

    public static void completeSurvey(String surveyId, String itemId, SurveyUpdatedCallback callback) {
        Context context = WelreTorApplication.getInstance();
        SurveyReference ref = new SurveyReference();
        ref.setSurveyId(surveyId);
        ref.setItemId(itemId);
        ref.setCompleted(true);
        UpdateSurveyTask task = new UpdateSurveyTask(context, callback);
        task.execute(ref);

        // Store the completed state locally
        StateManager.storeSurveyComplete(surveyId, itemId);
    }

    @Override
    protected Void doInBackground(SurveyReference... params) {

        // Only the first reference is used; any further arguments are ignored.
        SurveyReference ref = params[0];

        ContentValues values = DDProvider.getContentValuesForSurveyReference(ref.getSurveyId(), ref.getItemId(), ref.isStarted(), ref.isCompleted());
        Uri uri = SurveyReferenceTable.CONTENT_URI;
        String selectionColumns;
        // A blank item id, e.g. null or "  ", matches rows whose item_id is NULL and notifies the
        // global survey URI. Otherwise both ids must match, and the item's survey URI is notified.
        if (StringUtils.isBlank(ref.getItemId())) {
            selectionColumns = "survey_id = ? AND item_id IS NULL";
            // String.valueOf turns a null survey id into the text null rather than a null
            // argument.
            mContext.getContentResolver().update(uri, values, selectionColumns, new String[]{String.valueOf(ref.getSurveyId())});
            mContext.getContentResolver().notifyChange(SurveyTable.GLOBAL_SURVEY_URI, null);
        } else {
            selectionColumns = "survey_id = ? AND item_id = ?";
            mContext.getContentResolver().update(uri, values, selectionColumns, new String[]{ref.getSurveyId(), ref.getItemId()});
            mContext.getContentResolver().notifyChange(SurveyTable.buildSurveysForItemIdUri(ref.getItemId()), null);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // onPostExecute runs on the main thread, so the callback may touch views; a null callback
        // is allowed.
        if (mCallback != null) {
            mCallback.surveyUpdated();
        }
    }

    public interface SurveyUpdatedCallback {
        void surveyUpdated();
    }
}
