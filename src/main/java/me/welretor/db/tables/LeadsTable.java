/*
 * Holds captured leads with their contact fields and sync bookkeeping columns: synced, syncing,
 * retry count and try-next-time. It also provides URIs for one lead by lead_id or by temp id, and
 * for the lead list. Leads are ordered newest scan first by default. Unlike the other tables here,
 * createTable uses IF NOT EXISTS, so running it against an existing lead table leaves that table
 * and its rows as they are.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

public class LeadsTable  extends BaseDatabaseTable {

	/**
	 * Orders by lead_scanned_at descending, so the latest scan comes first. Leads without a scan
	 * time get the default 0 and fall to the end.
	 */
	public static final String DEFAULT_SORT = LeadColumns.SCANNED_AT + " DESC ";

	private static final String PATH_LEAD = "lead";
	private static final String PATH_ALL_NON_UNSYNCED_LEAD = "all_expect_unsynced";
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LEAD).build();
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_leads_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_leads_mimeType_item);

	public static final Uri buildLeadForId(String id) {
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}
	/**
	 * Builds lead/temp/{id}; the extra temp segment separates a temporary-id lookup from
	 * buildLeadForId's lead/{id}.
	 */
	public static final Uri buildLeadFortempId(String id) {
		return CONTENT_URI.buildUpon().appendPath("temp").appendPath(id).build();
	}
	
	public static final Uri buidLeadsListUri() {
		return CONTENT_URI.buildUpon().appendPath(PATH_ALL_NON_UNSYNCED_LEAD).build();
	}
	
	public interface LeadColumns {
           
        /** first Name **/
		public static final String FIRST_NAME = "lead_first_name";
        
        /** Lead id **/
		public static final String LEAD_ID = "lead_id";

		/** Identifier **/
		public static final String IDENTIFIER = "lead_identifer";
        
        /** Last Name **/
		public static final String LAST_NAME = "lead_last_name";
        
        /** User Id **/
		public static final String LEAD_USER_ID = "lead_user_id";
        
        /** Scanned data **/
		public static final String SCANNED_DATA = "lead_scanned_data";
        
        /** Notes **/
		public static final String NOTES = "lead_notes";
        
        /** Email **/
		public static final String EMAIL = "lead_email";
        
        /** Title **/
		public static final String LEAD_TITLE = "lead_title";
        
        /** Company name **/
		public static final String LEAD_COMPANY = "lead_company";
        
        /** Image url **/
		public static final String LEAD_IMAGE_URL = "lead_image_url";
	 
		/** Scanned at **/
		public static final String SCANNED_AT = "lead_scanned_at";

		/** lead updated**/
		public static final String UPDATED = "lead_updated";

		/** lead is syncing**/
		public static final String IS_SYNCING = "lead_is_syncing";
		/** lead is synced**/
		public static final String IS_SYNCED = "lead_synced";
		
		/** lead try again later**/
		public static final String TRY_NEXT_TIME = "lead_try_next_time";
		
		/** lead scan type**/
		public static final String LEAD_SCANTYPE = "lead_scan_type";
		
		/** lead source**/
		public static final String LEAD_SOURCE = "lead_source";
	
		
		/** Temp Id**/
		public static final String TEMP_ID = "lead_temp_id";	
		
		/** Retries**/
		public static final String LEAD_SYNC_RETRIES = "lead_sync_retries";	
		
		/** Capturer id**/
		public static final String LEAD_CAPTURER_ID= "lead_capturer_id";
	}
	
	public static void createTable(SQLiteDatabase db) {
		
		// CREATE LEADS TABLE
		db.execSQL("CREATE TABLE IF NOT EXISTS " + PATH_LEAD + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ LeadColumns.LEAD_ID + " TEXT , "
				+ LeadColumns.FIRST_NAME + " TEXT, "
				+ LeadColumns.LAST_NAME + " TEXT, "
				+ LeadColumns.LEAD_USER_ID + " TEXT, "
				+ LeadColumns.SCANNED_DATA + " TEXT, "
				+ LeadColumns.NOTES + " TEXT, "
				+ LeadColumns.EMAIL + " TEXT, "
				+ LeadColumns.LEAD_TITLE + " TEXT, " 
				+ LeadColumns.LEAD_COMPANY +" TEXT, " 
				+  LeadColumns.LEAD_IMAGE_URL + " TEXT, "
				+ LeadColumns.UPDATED + " INTEGER DEFAULT 0, "
				+ LeadColumns.IS_SYNCED + " INTEGER DEFAULT 1, "
				+ LeadColumns.IS_SYNCING + " INTEGER DEFAULT 0, " 
				+ LeadColumns.IDENTIFIER + " TEXT  , "  
				+ LeadColumns.SCANNED_AT +" INTEGER DEFAULT 0 , "
				+ LeadColumns.TRY_NEXT_TIME +" INTEGER DEFAULT 0, " 
				+ LeadColumns.LEAD_SCANTYPE +" INTEGER , " 
				+ LeadColumns.LEAD_SOURCE + " INTEGER , "
				+ LeadColumns.TEMP_ID + " TEXT , "
				+ LeadColumns.LEAD_SYNC_RETRIES + " INTEGER , " 
				+ LeadColumns.LEAD_CAPTURER_ID + " INTEGER DEFAULT 0 ,  "
				+"UNIQUE (" + LeadColumns.LEAD_ID + ") ON CONFLICT REPLACE"			
				+ ")");
		
	
	}

	/**
	 * Removes the table and every lead in it. Because createTable uses IF NOT EXISTS, dropping
	 * first is the only way these two methods apply a changed column list.
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + PATH_LEAD);
		
	}

}
