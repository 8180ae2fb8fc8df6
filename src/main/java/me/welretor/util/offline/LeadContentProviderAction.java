/*
 * Runs one lead write off the calling thread as an AsyncTask, choosing insert, update or delete by
 * the operation given at construction, insert by default.
 */
package me.welretor.util.offline;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import me.welretor.WelreTorApplication;
import me.welretor.api.model.v2.Lead;
import me.welretor.db.tables.LeadsTable;

public class LeadContentProviderAction extends AsyncTask<Lead, Void, Void> {

	public enum LeadContentProviderActionOperations {
		INSERT, DELETE , UPDATE
	}

	private LeadContentProviderActionOperations mOperation = LeadContentProviderActionOperations.INSERT;
	private Context context;
	private LeadTaskQueueHelper queue;

	public LeadContentProviderAction(Context context){
		this.context = context;
		queue = WelreTorApplication.getInstance().provideLeadTaskQueue();
	}

	public LeadContentProviderAction(Context context, LeadContentProviderActionOperations operation){
		this(context);
		mOperation = operation;
	}

	@Override
	protected Void doInBackground(Lead... params) {

		switch(mOperation){
		case INSERT:
			// Insert goes through the queue helper, which also starts the sync service.
			queue.add(params[0]);
			break;
		case UPDATE:
			// Only an unsynced row with the lead's temp id is updated, so a row already marked
			// synced is not overwritten; observers of that lead's uri are notified afterwards.
			Uri uri = LeadsTable.buildLeadFortempId(params[0].getTempId()+"");
			context.getContentResolver().update(uri
			, Lead.getContentValuesForLead(params[0])
			, "lead_temp_id =  '"+params[0].getTempId()+"' and lead_synced = 0 "
			, null);
			context.getContentResolver().notifyChange(uri, null);
			break;
		case DELETE:
			// Delete ignores the passed lead and removes every row already synced.
			context.getContentResolver().delete(LeadsTable.CONTENT_URI
			, "lead_synced=1"
			, null);
			break;
		}

		return null;
	}
}
