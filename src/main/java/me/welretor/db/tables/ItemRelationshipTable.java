/*
 * Defines the item_relationship table, which links a source item to a target item with a type. It
 * also provides content URIs to fetch one relationship by id, or all relationships by source or by
 * target item. Unlike the sibling tables, it resolves its own resources, authority and base URI in
 * static fields. Those initializers run top to bottom when the class loads, so each must stay
 * below the fields it reads.
 */
package me.welretor.db.tables;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.WelreTorApplication;
import me.welretor.R;

public class ItemRelationshipTable extends BaseDatabaseTable {
	/**
	 * These three fields hide the inherited ones of the same names, so every URI in this class
	 * starts from the authority looked up here.
	 */
	static Resources resources = WelreTorApplication.resources;
	
	public static final String CONTENT_AUTHORITY = resources.getString(R.string.provider_authority);

	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	private static final String PATH_ITEM_RELATIONSHIP = "item_relationship";
	private static final String PATH_SOURCE_ITEM_RELATIONSHIP = "source";
	private static final String PATH_TARGET_ITEM_RELATIONSHIP = "target";

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEM_RELATIONSHIP).build();

	public static final String CONTENT_TYPE = resources.getString(R.string.provider_itemrelationship_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_itemrelationship_mimeType_item);
	
	/**
	 * Gives item_relationship/{id}, one segment after the table path; the source and target
	 * builders below add two, for example item_relationship/source/7.
	 */
	public static Uri createByItemRelationshipID(String id ){
		return CONTENT_URI.buildUpon().appendPath(id).build();
		
	}
	
	public static Uri createByItemRelationshipSource(String sourceId ){
		return CONTENT_URI.buildUpon().appendPath(PATH_SOURCE_ITEM_RELATIONSHIP).appendPath(sourceId).build();
		
	}
	
	public static Uri createByItemRelationshipTarget(String targetId){
		return CONTENT_URI.buildUpon().appendPath(PATH_TARGET_ITEM_RELATIONSHIP).appendPath(targetId).build();
		
	}

	
	public interface ItemRelationshipColumns {
		/** Item Relationship type*/
		String ITEM_RELATIONSHIP_TYPE = "item_relationship_type";
		
		/** Target Item Id*/
		String TARGET_ITEM_ID = "target_item_id";
		
		/** source Item Id*/
		String SOURCE_ITEM_ID = "source_item_id";
		
		/** Item Relationship Id*/
		String ITEM_RELATIONSHIP_ID = "item_relationship_id";
		
	}
	
	public static void createTable(SQLiteDatabase db) {
		// Both item id columns are required and point at items(id). A repeated
		// item_relationship_id replaces the existing row.
		db.execSQL("CREATE TABLE " + PATH_ITEM_RELATIONSHIP + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				
				+ ItemRelationshipColumns.ITEM_RELATIONSHIP_TYPE + " TEXT, "
				+ ItemRelationshipColumns.TARGET_ITEM_ID + " TEXT NOT NULL REFERENCES " + "items" + "(id) , "
				+ ItemRelationshipColumns.SOURCE_ITEM_ID + " TEXT NOT NULL REFERENCES " + "items" + "(id) , "
				+ ItemRelationshipColumns.ITEM_RELATIONSHIP_ID + " TEXT NOT NULL , "
				
				+ "UNIQUE (" + ItemRelationshipColumns.ITEM_RELATIONSHIP_ID + ") ON CONFLICT REPLACE"			
				+ ")");
		
		createIndex(db);
	}
	
	private static void createIndex(SQLiteDatabase db) {
		// The index leads with source_item_id, so SQLite can use it for filters on the source
		// alone or on source and target together. A filter on target alone cannot use its leading
		// column.
		db.execSQL("CREATE INDEX  item_relationship_source_item_id ON " + PATH_ITEM_RELATIONSHIP 
					+ "( " 
					+ ItemRelationshipColumns.SOURCE_ITEM_ID 
					+ " , "
					+ ItemRelationshipColumns.TARGET_ITEM_ID
					+ " )");

	}

	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + PATH_ITEM_RELATIONSHIP);
		
	}
}
