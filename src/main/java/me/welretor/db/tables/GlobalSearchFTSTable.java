/*
 * Maintains a full-text search table that mirrors users and items, so one query can search both.
 * createTable builds the virtual table. createGlobalSearchDataTrigger installs triggers on user
 * and items that add a row after each insert and remove rows after each delete, so the search
 * table follows those tables without other code writing to it. Rows are told apart by type: 1 for
 * items and 2 for users, matching ITEM_TYPE and USER_TYPE.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

public class GlobalSearchFTSTable extends BaseDatabaseTable {
    
    /**
     * Written as the section of every user row and also compared in the sort order, so both places
     * see the same string.
     */
    public final static String USER_LOCAL = resources.getString( R.string.users );
    
    
	public interface GlobalSearchFTSReferenceColumn{
		public static final String ITEM_ID = "global_search_item_id";
		public static final String USER_ID = "global_search_user_id";
		public static final String BODY = "gloab_search_body";
		public static final String TYPE = "global_search_type";
		public static final String SECTION = "global_search_section";
	}
	
	/**
	 * The delete triggers write these values literally as 1 and 2, so changing a constant means
	 * editing those triggers as well.
	 */
	public static final int ITEM_TYPE=1;
	public static final int USER_TYPE=2;
	
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GLOBAL_SEARCH).build();

	
	public static final String CONTENT_TYPE = resources.getString( R.string.provider_global_search_mimeType_dir );
	public static final String CONTENT_ITEM_TYPE =  resources.getString( R.string.provider_global_search_mimeType_item );

	public static final Uri builSearchUriI( String searchString )
	{
		return CONTENT_URI.buildUpon().appendPath( searchString ).build();
	}
	
	/**
	 * Each row whose section equals USER_LOCAL sorts as 1 and every other row as 0, so users come
	 * last and then rows order by section name. For example, sections B, the user section and A
	 * come out as A, B, then the user section.
	 */
	public static final String GLOBAL_SEARCH_SORT_ORDER = "case when "+GlobalSearchFTSReferenceColumn.SECTION+" = '"+USER_LOCAL+"' then 1 else 0 end"
											+" , " + GlobalSearchFTSReferenceColumn.SECTION;
	
	public static void createTable(SQLiteDatabase db) {
		// tokenize=porter selects the Porter stemming tokenizer, so searching a word also matches
		// other forms of it, such as its plural.
		String SQL_CREATE_ITEM_REFERENCE_FTS_TABLE = "CREATE VIRTUAL TABLE global_search_table USING fts3("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ GlobalSearchFTSReferenceColumn.BODY + " TEXT NOT NULL,"
				+ GlobalSearchFTSReferenceColumn.TYPE + " TEXT NOT NULL,"
				+ GlobalSearchFTSReferenceColumn.SECTION + " TEXT ,"
				+ GlobalSearchFTSReferenceColumn.ITEM_ID + " TEXT REFERENCES items(id),"
				+ GlobalSearchFTSReferenceColumn.USER_ID + " TEXT REFERENCES " + PATH_USER + "(user_id),"
				+ "UNIQUE (" + GlobalSearchFTSReferenceColumn.ITEM_ID+","+GlobalSearchFTSReferenceColumn.USER_ID+") ON CONFLICT REPLACE,"
				+ "tokenize=porter)";

		db.execSQL(SQL_CREATE_ITEM_REFERENCE_FTS_TABLE);
	}
	
	/**
	 * The user and items tables must exist before this runs, since each trigger is created on one
	 * of them. The insert triggers lack IF NOT EXISTS, so a second call on the same database
	 * fails. A user's body joins first name, last name, title, company and bio with '; ', with
	 * nulls read as empty, so Ann with no other fields gives 'Ann; ; ; ; ; '.
	 */
	public static void createGlobalSearchDataTrigger(SQLiteDatabase db) {
		String SQL_TRIGGER_GLOBAL_DELETE = "CREATE TRIGGER IF NOT EXISTS trigger_global_search_global_delete AFTER DELETE ON user BEGIN " 
		        +"DELETE FROM global_search_table " 
		        +" WHERE global_search_user_id"+"="+"old.user_id and global_search_type=2;" + 
		        " END;";

		String SQL_TRIGGER_ITEM_DELETE = "CREATE TRIGGER IF NOT EXISTS trigger_global_search_item_delete AFTER DELETE ON items BEGIN "+
				"DELETE FROM global_search_table "+
				" WHERE "+"global_search_item_id"+"="+"old.id and global_search_type=1;"+
				" END;";
		
		// a re-insert (ON CONFLICT REPLACE) doesn't fire the delete triggers: drop the person's old entries first
		String SQL_TRIGGER_GLOBAL_INSERT = "CREATE TRIGGER trigger_global_search_global_insert AFTER INSERT ON user BEGIN " +
				"DELETE FROM global_search_table WHERE global_search_user_id=new.user_id and global_search_type=2; " +
				"INSERT INTO global_search_table ( global_search_type, global_search_user_id,global_search_section,gloab_search_body) "+
				"Select  "+USER_TYPE + ",user_id," + "'"+USER_LOCAL+"'" + ", ifnull(first_name,'')|| '" + "; " + "' ||ifnull(last_name"
				+ ",'')|| '" + "; " + "' ||ifnull(title,'')|| '" + "; " + "' ||ifnull(company,'')|| '" + "; " + "' ||(ifnull(bio,'')|| '" + "; " + "' ) "
				+ "from "+PATH_USER+" where user_id = new.user_id; END;";
		
		// The section is the item's list name, found through a left join, so an item with no
		// matching list gets a null section. The body joins name, description and summary, with
		// each null read as empty and a final ';' without a space.
		String SQL_TRIGGER_ITEM_INSERT ="CREATE TRIGGER trigger_global_search_item_insert AFTER INSERT ON items BEGIN "
				+"DELETE FROM global_search_table WHERE global_search_item_id=new.id and global_search_type=1; "
				+"INSERT INTO global_search_table ( global_search_type, global_search_item_id,global_search_section,gloab_search_body) "
				+"Select  "+ ITEM_TYPE+",id,list.name,(ifnull(items.name,'')|| '"+"; "+"' ||ifnull(items.description,'')|| '"
				+ "; "+"' ||ifnull(summary,'')|| '"+";"+"'  ) "
				+"from items LEFT OUTER JOIN list ON items.list_id = list.list_id"
				+" where id = new.id; END;";
		
		db.execSQL( SQL_TRIGGER_GLOBAL_DELETE );
		db.execSQL( SQL_TRIGGER_ITEM_DELETE );
		db.execSQL( SQL_TRIGGER_GLOBAL_INSERT );
		db.execSQL( SQL_TRIGGER_ITEM_INSERT );
	}
	
	public static void dropTable( SQLiteDatabase db ) {
		db.execSQL( "DROP TABLE IF EXISTS global_search_table" );
	}
}
