/*
 * Defines the items table and the URI shapes under the item path that ask for items by list, id,
 * id set, filter, search term or agenda date range. The builders only produce URIs. isItemUri and
 * isBusinessSearch read the same segment layout back, so changing a builder's segment order means
 * changing them too. getSortOrder turns a stored sort number into one of the three ORDER BY
 * strings, and createTable creates the table followed by its two indexes.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Date;
import java.util.List;

import me.welretor.R;
import me.welretor.api.model.v2.ListSortOrder;

public class ItemTable extends BaseDatabaseTable {
	/**
	 * isItemUri and isBusinessSearch compare a URI's first path segment against this value.
	 */
	public static final String PATH_ITEM = "item";  


	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEM).build();
	
	/**
	 * COLLATE NOCASE makes the ordering ignore letter case, so "apple" and "Apple" sort together
	 * before "banana".
	 */
	public static final String DEFAULT_SORT_ALPHA = ItemColumns.NAME + " COLLATE NOCASE" ;
	/**
	 * Orders by display_order with the case-insensitive name as tie-breaker. In SQLite's ascending
	 * order, NULL display orders come first.
	 */
	public static final String DISPLAY_ORDER_SORT = ItemColumns.DISPLAY_ORDER + " ASC, " + DEFAULT_SORT_ALPHA ;
	/**
	 * The CASE term maps a NULL start_date to 1 and any other value to 0, pushing items without a
	 * start to the end, then sorts by start and end. Rows inserted without a start_date get the
	 * column default 0, not NULL, so they sort at the front.
	 */
	public static final String CHRONOLOGICAL_SORT_ORDER= 
				"case when "+ItemColumns.START_DATE+" is  null then 1 else 0" + " end , "
			+ ItemColumns.START_DATE+" , "
 			+ ItemColumns.END_DATE;
	
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_businesses_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_businesses_mimeType_item);
	
	private static final String START_TIME = "StartTime";
	private static final String END_TIME = "EndTime";
	

	/**
	 * Builds item/list/{listId}/search/{searchKey}. The literal search at index 3 is what
	 * isBusinessSearch looks for.
	 */
	public static Uri buildSearchUri(String listId, String searchKey) {
		return CONTENT_URI.buildUpon().appendPath("list").appendPath(listId).appendPath("search").appendPath(searchKey).build();
		
	}

	public static Uri buildItemUri(String id) {
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}
	
	public static Uri buildItemCompleteUri(String id) {
		return CONTENT_URI.buildUpon().appendPath("complete").appendPath(id).build();
	}
	
	/**
	 * Only the first segment is checked, so a URI from any builder here returns true. A URI with
	 * no path segments makes get(0) throw IndexOutOfBoundsException.
	 */
	public static boolean isItemUri(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return PATH_ITEM.equals(segments.get(0));
	}

	/**
	 * Index 0 is read before the size check, so a path-less URI throws. Otherwise, four or more
	 * segments with search at index 3 match. Both item/list/5/search/abc and
	 * item/filter/9/search/abc satisfy it.
	 */
	public static boolean isBusinessSearch(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return (PATH_ITEM.equals(segments.get(0))  && segments.size() >= 4 && "search".equals(segments.get(3)));
	}
	
	public static Uri buildGetByTopicUri(String topicId) {
		return CONTENT_URI.buildUpon().appendPath("list").appendPath(topicId).build();
	}
	
	/**
	 * A null date becomes 0 ms, so either end can be left open. For example, a null start and an
	 * end of 1000 ms yields agenda/{listId}?StartTime=0&EndTime=1000.
	 */
	public static Uri buildAgendaUri(String listId, Date startTime, Date endTime) {
		long startTimeMS = 0;
		long endTimeMS = 0;
		
		if (startTime != null){
			startTimeMS = startTime.getTime();
		}
		if (endTime != null){
			endTimeMS = endTime.getTime();
		}
		return CONTENT_URI.buildUpon().appendPath("agenda").appendPath(listId).appendQueryParameter(START_TIME, ""+startTimeMS).appendQueryParameter(END_TIME, ""+endTimeMS).build();
	}
	
	/**
	 * The ids travel as one comma-joined segment: ["3","8"] gives item/ids/3,8, and an empty list
	 * gives item/ids/0.
	 */
	public static Uri buildItemListUri (List<String> ids){
		String idCSV = "";
		idCSV = createIdsCSV(ids, idCSV);
		return CONTENT_URI.buildUpon().appendPath("ids").appendPath(idCSV).build();
	}

	public static Uri buildAgendaItemListUri(List<String> ids) {
		String idCSV = "";
		idCSV = createIdsCSV(ids, idCSV);
		return CONTENT_URI.buildUpon().appendPath("agenda").appendPath("ids").appendPath(idCSV).build();
	}

	/**
	 * Appends each id to the incoming idCSV and puts a comma after every id whose first position
	 * in the list is below the last index. An empty list yields the single id 0 rather than an
	 * empty segment.
	 */
	private static String createIdsCSV(List<String> ids, String idCSV) {
		if (ids.isEmpty()){
			idCSV = "0";
		}else{
			for (String id: ids){
				idCSV += id;
				if (ids.indexOf(id) < ids.size() - 1 ){
					idCSV += ",";
				}
			}
		}
		return idCSV;
	}
	
	public static Uri buildDaysInAgendaUri(String topicId) {
		return CONTENT_URI.buildUpon().appendPath("agenda").appendPath("days").appendPath(topicId).build();
	}
	
	public static Uri buildAgendaFilterStatusUri(String topicId){
		return CONTENT_URI.buildUpon().appendPath("agenda").appendPath("filter").appendPath(topicId).build();

	}

	public static Uri buildAllUserAgendaUri() {
		return CONTENT_URI.buildUpon().appendPath("favorites").appendPath("item_timing").build();
	}
	
	public static Uri buildGetItemListTypeUri(String itemId) {
		return CONTENT_URI.buildUpon().appendPath("listtype").appendPath(itemId).build();
	}
	
	public static Uri buildGetItemByFilterUri(String filterId) {
		return CONTENT_URI.buildUpon().appendPath("filter").appendPath(filterId).build();
	}
	
	/**
	 * Shares the search-at-index-3 layout of buildSearchUri, so isBusinessSearch accepts these
	 * URIs too.
	 */
	public static Uri buildGetItemByFilterSearchUri(String filterId, String searchTerm) {
		return CONTENT_URI.buildUpon().appendPath("filter").appendPath(filterId).appendPath("search").appendPath(searchTerm).build();
	}
	
    public interface ItemColumns {
        
        /** Description */
        public static final String DESCRIPTION = "description";
        
        /** ImageURL */
        public static final String IMAGE_URL = "image_url";
        
        /** Name */
        public static final String NAME = "name";
        
        /** Id */
        public static final String ID = "id";
		/** List Id */
		String LIST_ID = "list_id";
        
        /** User rated as favorite */
        public static final String USER_FAV = "user_fav";
        
        /** Average Rating */
        public static final String AVERAGE_RATING = "average_rating";
        
        /** City */
        public static final String CITY = "city";
        
        /** State */
        public static final String STATE =  "state";
        
        /** Longitude */
        public static final String LONGITUDE =  "longitude";
        
        /** Latitude */
        public static final String LATITUDE =  "latitude";
        
        /** Distance away from user location */
        public static final String DISTANCE =  "distance";

        /** Location */
        public static final String LOCATION =  "location";
        
        /** Current user's rating */
        public static final String CURRENT_USER_RATING = "current_user_rating";
        
        /** Display Order */
        public static final String DISPLAY_ORDER = "display_order";
			
		/** COMPLETE */
        public static final String COMPLETE = "complete";	
        
        /** I Can Message Lister */
        public static final String CAN_MESSAGE = "can_message";	
        
        /** Authenticated user can request information */
        public static final String CAN_REQUEST_INFORMATION = "can_request_information";
        
        /** Authenticated user has requested information */
        public static final String HAS_REQUESTED_INFORMATION = "has_requested_information";
        
        /** Start Time */
		public static final String START_DATE = "start_date";
		
		/** End Time */
		public static final String END_DATE = "end_date";
		
		/** The name of the list */
		public static final String LIST_NAME = "list_name";
		
		/** Associated session track Ids */
		public static final String SESSION_TRACK_IDS = "session_track_ids";
		
		/** The identifier of the booth */
		public static final String BOOTH_IDENTIFIER = "booth_identifier";

        /** The brief summary of the item */
        public static final String SUMMARY = "summary";
		
		/** The ids of the associated filters */
		public static final String FILTER_IDS = "filter_ids";

        /** The ids of the associated surveys */
        public static final String SURVEY_IDS = "survey_ids";
    }

	
    /**
     * Falls back to DEFAULT_SORT_ALPHA in two ways. An orderType outside the ordinal range throws
     * inside the try and is swallowed; for example, -1 returns the name ordering. A constant other
     * than the three handled leaves the initial value.
     */
    public static String getSortOrder(int orderType) {
    	String sortOrder = DEFAULT_SORT_ALPHA;
    	
    	try {
    		// Maps by ordinal, so reordering the ListSortOrder constants changes which sort a
    		// stored number selects.
    		ListSortOrder listSortOrder = ListSortOrder.values()[orderType];
    		if (listSortOrder == ListSortOrder.ALPHABETICAL){
    			sortOrder = DEFAULT_SORT_ALPHA;
    		}else if (listSortOrder == ListSortOrder.CHRONOLOGICAL){
    			sortOrder = CHRONOLOGICAL_SORT_ORDER;
    		}else if (listSortOrder == ListSortOrder.DISPLAYORDER){
    			sortOrder = DISPLAY_ORDER_SORT;
    		}
    	} catch (Exception ex) {
    	}
		return sortOrder;
	}
	public static void createTable(SQLiteDatabase db) {
		// id may repeat, because uniqueness is on the pair (id, complete). One item can have a row
		// with complete 1, the default, and another with complete 0. A second row with the same
		// pair replaces the first.
		db.execSQL("CREATE TABLE " + "items" + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ ItemColumns.ID + " TEXT NOT NULL,"
				+ ItemColumns.DESCRIPTION + " TEXT, "
				+ ItemColumns.IMAGE_URL + " TEXT, "
				+ ItemColumns.NAME + " TEXT, "
				+ ItemColumns.LIST_ID + " INTEGER REFERENCES list(list_id)," 
				+ ItemColumns.USER_FAV + " INTEGER DEFAULT 0,"
				+ ItemColumns.AVERAGE_RATING + " REAL DEFAULT 0,"
				+ ItemColumns.CITY + " TEXT,"
				+ ItemColumns.STATE + " TEXT, "
				+ ItemColumns.LONGITUDE + " TEXT, "
				+ ItemColumns.LATITUDE + " TEXT, "
				+ ItemColumns.DISTANCE + " TEXT, "
				+ ItemColumns.LOCATION + " TEXT, "
				+ ItemColumns.CURRENT_USER_RATING + " INTEGER ,"
				+ ItemColumns.DISPLAY_ORDER + " INTEGER ,"
				+ ItemColumns.COMPLETE + " INTEGER DEFAULT 1,"
				+ ItemColumns.CAN_MESSAGE + " INTEGER DEFAULT 0,"
				+ ItemColumns.CAN_REQUEST_INFORMATION + " INTEGER DEFAULT 0,"
				+ ItemColumns.HAS_REQUESTED_INFORMATION + " INTEGER DEFAULT 0,"
				+ ItemColumns.START_DATE + " INTEGER DEFAULT 0,"
				+ ItemColumns.END_DATE + " INTEGER DEFAULT 0,"
				+ ItemColumns.LIST_NAME  + " TEXT,"
         		+ ItemColumns.SESSION_TRACK_IDS  + " TEXT," 
				+ ItemColumns.BOOTH_IDENTIFIER  + " TEXT ,"
				+ ItemColumns.SUMMARY  + " TEXT, " 
				+ ItemColumns.FILTER_IDS + " TEXT," 
				+ ItemColumns.SURVEY_IDS + " TEXT,"

        + "UNIQUE (" + ItemColumns.ID +", " + ItemColumns.COMPLETE +") ON CONFLICT REPLACE"			
				+ ")");
		
		// The CREATE INDEX statements lack IF NOT EXISTS, so they succeed only right after a fresh
		// CREATE TABLE.
		createIndex(db);
	}
	
	private static void createIndex(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX  items_id ON " + "items" 
					+ "( " 
					+ ItemColumns.ID
					+ " )");
		
		// Covers list_id and start_date together, which suits queries that filter by list and
		// order or range by start date.
		db.execSQL("CREATE INDEX  items_end_date ON " + "items" 
				+ "( " 
				+ ItemColumns.LIST_ID + ","
				+ ItemColumns.START_DATE
				
				+ " )");
		
		
	}

	/**
	 * Dropping the table also removes items_id and items_end_date, so createTable can run again
	 * afterwards.
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + "items");
	}
	
	
}
