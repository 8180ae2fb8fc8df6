/*
 * Opens the app's SQLite database and builds its schema by calling each table class's createTable,
 * ending with a full-text search table and its trigger. The schema version is the installed app's
 * versionCode. Any change to it drops every table, clears the API shared preferences and rebuilds
 * an empty schema, so cached data does not survive a version change. Write-ahead logging is turned
 * on in onConfigure where the platform calls it, and in onCreate for the older versions that the
 * UIUtils checks match. clearDatabase runs the same drop-and-rebuild inside one transaction, while
 * clearUserTables rebuilds only two tables.
 */
package me.welretor.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.BadgesTable;
import me.welretor.db.tables.ConnectionTable;
import me.welretor.db.tables.FileTable;
import me.welretor.db.tables.FilterReferencesTable;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.GlobalSearchFTSTable;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.ItemFileTable;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.db.tables.ItemRelationshipTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.ListTable;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.db.tables.SearchSuggestTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.db.tables.SurveyReferenceTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.db.tables.UserGroupsTable;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CrashReportUtils;

public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * Column names grouped as constants; the interface is package-private, so only classes in this
	 * package can refer to them.
	 */
	interface BusinessSearchColumns {

		String ITEM_ID = "item_id";
		String TOPIC_ID = "topic_id";

		String BODY = "body";

	}

	private static final String FLOCK_DB = "Flock_DB";
	private static final String TAG = "DDDatabase";
	private static final int DATABASE_VERSION = 8;

	public DataBaseHelper(Context context) {
		// The version handed to SQLiteOpenHelper comes from the package, not from a constant:
		// versionCode 42 opens the file at version 42, and an update to 43 then triggers
		// onUpgrade(42, 43).
		super(context, FLOCK_DB, null, getDatabaseVersion(context));
	}

	/**
	 * Returns the app's versionCode, or 8 if the package lookup fails; that failure is reported
	 * and printed but not rethrown.
	 */
	private static int getDatabaseVersion(Context context) {
		int version = 8;
		try {
			PackageManager m = context.getPackageManager();
			String packageName = context.getPackageName();
			PackageInfo packageInfo;

			packageInfo = m.getPackageInfo(packageName, 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			CrashReportUtils.reportException(e);
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * On API 16 and up, SQLiteOpenHelper calls this before onCreate or onUpgrade each time the
	 * database opens, so WAL is set on every open there.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		enableConcurrentReadWrite(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Tables are created in the order of these calls, and all of them exist before the FTS
		// table and its trigger below.
		ListTable.createTable(db);
		ItemTable.createTable(db);
		UserTable.createTable(db);
		ActivityTable.createTable(db);
		SearchSuggestTable.createTable(db);
		ActivityGroupTable.createTable(db);
		BadgesTable.createTable(db);
		GroupTable.createTable(db);
		ConnectionTable.createTable(db);
		ItemRatingsTable.createTable(db);
		SurveyTable.createTable(db);
		SurveyQuestionsTable.createTable(db);
		LeadsTable.createTable(db);
		FilterTable.createTable(db);
		FilterReferencesTable.createTable(db);
		NotificationsTable.createTable(db);
		UserSyncTable.createTable(db);
		ItemRelationshipTable.createTable(db);
		UserGroupsTable.createTable(db);
		ShowupTable.createTable(db);

		ItemFileTable.createTable(db);
		FileTable.createTable(db);

		SurveyReferenceTable.createTable(db);

		GlobalSearchFTSTable.createTable(db);
		// The trigger is created last, after its FTS table and every other table, so anything it
		// refers to is already present.
		GlobalSearchFTSTable.createGlobalSearchDataTrigger(db);

		// Devices below API 16 never call onConfigure, so WAL is enabled here instead for the
		// range these checks allow; this runs only when the schema is created, not on every open.
		if (UIUtils.isHoneycombOrGreater() && UIUtils.isICSOrLess()) {
			enableConcurrentReadWrite(db);
		}

	}

	/**
	 * Write-ahead logging lets readers run alongside a writer; the annotation marks that
	 * enableWriteAheadLogging needs API 11.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void enableConcurrentReadWrite(SQLiteDatabase db) {
		db.enableWriteAheadLogging();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any version difference wipes all data instead of migrating it, so schema changes reach
		// existing installs through this full rebuild.
		if (newVersion != oldVersion) {

			Log.w(TAG, "Destroying old data during upgrade");
			dropAndRecreateTables(db);
		}
	}

	/**
	 * Drops each table that onCreate makes and then calls onCreate, so the two lists must stay in
	 * step; a table added only to onCreate would not be dropped here.
	 */
	private void dropAndRecreateTables(SQLiteDatabase db) {

		ItemTable.dropTable(db);
		ListTable.dropTable(db);
		UserTable.dropTable(db);
		ActivityTable.dropTable(db);
		ActivityGroupTable.dropTable(db);
		SearchSuggestTable.dropTable(db);
		BadgesTable.dropTable(db);
		GroupTable.dropTable(db);
		ConnectionTable.dropTable(db);
		ItemRatingsTable.dropTable(db);
		SurveyTable.dropTable(db);
		SurveyQuestionsTable.dropTable(db);
		LeadsTable.dropTable(db);
		FilterTable.dropTable(db);
		FilterReferencesTable.dropTable(db);
		NotificationsTable.dropTable(db);
		UserSyncTable.dropTable(db);
		ItemRelationshipTable.dropTable(db);
		UserGroupsTable.dropTable(db);
		ShowupTable.dropTable(db);

		ItemFileTable.dropTable(db);
		FileTable.dropTable(db);

		SurveyReferenceTable.dropTable(db);

		GlobalSearchFTSTable.dropTable(db);

		// The API shared preferences are cleared together with the tables, through the application
		// instance rather than a passed context.
		StateManager.clearAPISharedPref(WelreTorApplication.getInstance());

		onCreate(db);// recreate the db after its been dropped
	}

	/**
	 * If dropAndRecreateTables throws, endTransaction runs without setTransactionSuccessful, so
	 * the drops are rolled back and the old tables stay in place.
	 */
	public void clearDatabase(SQLiteDatabase db) {
		// in one transaction, so that other threads' queries (say the agenda alarms') never meet a dropped table
		db.beginTransaction();
		try {
			dropAndRecreateTables(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rebuilds only UserSyncTable and NotificationsTable, empty; unlike clearDatabase it uses no
	 * transaction and leaves the shared preferences alone.
	 */
	public void clearUserTables(SQLiteDatabase db) {

		UserSyncTable.dropTable(db);
		NotificationsTable.dropTable(db);

		UserSyncTable.createTable(db);
		NotificationsTable.createTable(db);
	}

}
