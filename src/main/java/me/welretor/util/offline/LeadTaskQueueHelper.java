/*
 * Presents the leads table as a persistent queue of leads awaiting upload: a row is in the queue
 * while lead_synced is 0 and its capturer is the logged-in user. Adding inserts a row and starts
 * CacheBoundService, which drains the queue through peek and remove; the single instance also
 * starts that service when it is created with leads pending.
 */
package me.welretor.util.offline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;

import me.welretor.StateManager;
import me.welretor.api.model.v2.Lead;
import me.welretor.db.tables.LeadsTable;
import me.welretor.ui.itemlists.UtilCursor;

public class LeadTaskQueueHelper implements PerisitantTask<Lead> {
    /**
     * Set in the constructor; create returns it on later calls, so later context arguments are
     * ignored and the gson argument is not used.
     */
    private static LeadTaskQueueHelper instance;
    private Context mContext;

    private static final String FILENAME = "lead_cache_file";

    private LeadTaskQueueHelper(Context context) {
        this.mContext = context;
        instance = this;
        if (size() > 0) {
            startService();
        }
    }

    @Override
    public void add(Lead lead) {

        Uri uri = LeadsTable.buildLeadFortempId(lead.getTempId() + "");
        mContext.getContentResolver().insert(uri, Lead.getContentValuesForLead(lead));
        // Starting an IntentService that is already running queues another pass of its drain loop.
        startService();
    }

    @Override
    public void remove(Lead lead) {

        Uri uri = LeadsTable.buildLeadFortempId(lead.getTempId() + "");
        // Writes the lead's values, including its synced flag, to the unsynced row with its temp
        // id; once lead_synced is 1 the row drops out of size and peek.
        mContext.getContentResolver().update(uri, Lead.getContentValuesForLead(lead)
                , "lead_temp_id =  '" + lead.getTempId() + "' and lead_synced = 0 "
                , null);
    }

    private void startService() {
        Intent intent = new Intent(mContext, CacheBoundService.class);
        mContext.startService(intent);
    }

    public static LeadTaskQueueHelper create(Context context, Gson gson) {
        return instance == null ? new LeadTaskQueueHelper(context) : instance;
    }

    @Override
    public int size() {
        int pendingTasks = 0;

        if (StateManager.isLoggedIn(mContext)) {
            String loggedInUserId = StateManager.getUserId(mContext);
            // Logged out gives 0, as does a null cursor.
            Cursor query = mContext.getContentResolver().query(LeadsTable.CONTENT_URI, new String[]{"lead._id"}, " lead_synced =0 and lead_capturer_id = " + loggedInUserId, null, null);
            if (query != null) {
                pendingTasks = query.getCount();
                query.close();
            }
        }

        return pendingTasks;
    }

    @Override
    public Lead peek() {
        String loggedInUserId = StateManager.getUserId(mContext);
        // Only the row with the lowest lead_try_next_time is read; LIMIT 1 is carried in the
        // sort-order argument.
        Cursor cursor = mContext.getContentResolver().query(LeadsTable.CONTENT_URI
                , UtilCursor.ILeadsQuery.PROJECTION
                , "lead_synced =0 and lead_capturer_id = " + loggedInUserId
                , null
                , "lead_try_next_time LIMIT 1");
        Lead lead = new Lead(cursor);

        return lead;
    }

    @Override
    public void setListener(Listener<Lead> listener) {

    }
}
