/*
 * Defines the list table and the URIs for reaching lists by id, by subject, by subject with a
 * search term, and for a list's list type. isListSearch recognises the search shape that
 * buildListSearchUri produces. createTable adds an index on list_id after creating the table.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

import me.welretor.R;

public class ListTable extends BaseDatabaseTable {

	private static final String PATH_LIST = "list";

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LIST).build();
	
	/**
	 * Case-insensitive name ordering. SQLite sorts NULL names first.
	 */
	public static final String DEFAULT_SORT_ALPHA = ListColumns.NAME + " COLLATE NOCASE" ;
	
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_list_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_list_mimeType_item);
	
	public static Uri buildListSearchUri(String subjectId, String searchKey) {
		return CONTENT_URI.buildUpon().appendPath("subject").appendPath(subjectId).appendPath("search").appendPath(searchKey).build();
		
	}
	
	/**
	 * Segment 0 is read before the size check, so a URI without path segments throws.
	 * list/subject/4/search/abc matches because search sits at index 3.
	 */
	public static boolean isListSearch(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return (PATH_LIST.equals(segments.get(0))  && segments.size() >= 4 && "search".equals(segments.get(3)));
	}

	/**
	 * Returns the same list/{listId} URI as buildListByListId.
	 */
	public static Uri buildItemUri(String listId) {
		return CONTENT_URI.buildUpon().appendPath(listId).build();
	}
	
	public static Uri buildGetBySubjectId(String subjectId){
		return CONTENT_URI.buildUpon().appendPath("subject").appendPath(subjectId).build();
	}
	
	public static Uri buildListByListId(String listId) {
		return CONTENT_URI.buildUpon().appendPath(listId).build();
	}
	public static Uri buildGetListTypeByListIdUri(String listId) {
		return CONTENT_URI.buildUpon().appendPath("listtype").appendPath(listId).build();
	}
	
    public interface ListColumns {
        
    	/** Description */
        public static final String DESCRIPTION = "description";
        
        /** GroupID */
        public static final String GROUP_ID = "group_id";
        
        /** ImageURL */
        public static final String IMAGE_URL = "image_url";
        
        /** Name */
        public static final String NAME = "name";
        
        /** ListID */
        public static final String LIST_ID = "list_id";
        
        /** Title to tags */
        public static final String TITLE_TAGS = "title_tags";
		
		/** Topic subject id */
		String SUBJECT_ID = "subject_id";
		
		/** Topic Type */
		String TYPE = "type";
		
		/** Topic Sort */
		String SORT = "sort";

    }
	
	
	public static void createTable(SQLiteDatabase db) {
	// list_id holds the numeric list key that items.list_id references. Inserting a row whose
	// list_id exists replaces it, and sort and type default to 0.
	db.execSQL("CREATE TABLE " + PATH_LIST + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ ListColumns.LIST_ID + " INTEGER NOT NULL,"
				+ ListColumns.NAME + " TEXT,"
				+ ListColumns.DESCRIPTION + " TEXT,"
				+ ListColumns.SORT + " INTEGER DEFAULT 0,"
				+ ListColumns.TYPE + " INTEGER DEFAULT 0,"
				+ ListColumns.GROUP_ID + " INTEGER,"
				+ ListColumns.IMAGE_URL +" TEXT,"
				
				+ "UNIQUE (" + ListColumns.LIST_ID + ") ON CONFLICT REPLACE)");
		
		// Must follow the CREATE TABLE. The index statement lacks IF NOT EXISTS, so it relies on
		// dropTable having removed the old table and, with it, list_list_id.
		createIndex(db);
	}
	
	private static void createIndex(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX  list_list_id ON " + PATH_LIST 
					+ "( "
					+ ListColumns.LIST_ID
					+ " )");	
	}


	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + PATH_LIST);
		
	}

}
