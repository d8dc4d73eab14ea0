package com.fenlatra.droiddb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

/**
 * This class encapsulates a database, DroidDB wraps the Android relational database functionality.
 */
public class DroidDBDatabase implements MediaScannerConnection.MediaScannerConnectionClient {
	private static final String DEFAULT_DROIDDB_DB = "DroidDB.db";
	
	public static final String MENABLE_DSN_EXTENSION = ".dsn";
	public static final String DEFAULT_DROIDDB_DB_EXTENSION = ".db";
	public static final String IDENTIFIER_QUOTE_CHARACTER = "\"";
	
	private Context context;
	private SQLiteDatabase localDatabase;
	private DroidDBForm form;
	private DroidDBmEnableCe mEnableCe;
	private DroidDBSynch synch;
	private MediaScannerConnection mediaScannerConnection;
	
	public DroidDBDatabase(Context context, String databaseName, DroidDBForm form) {
		this.context = context;
		this.form = form;
		
		// A null or empty name falls back to DroidDB/DroidDB.db under external storage. mkdir
		// returning false because the folder already exists is harmless.
		if ((databaseName == null) || (databaseName.equals(""))) {
			File file = new File(DroidDB.getExternalStorageDirectory() + "/" + "DroidDB"); 
			file.mkdir(); 
			file = new File(file + "/" + DEFAULT_DROIDDB_DB); 
			databaseName = file.getAbsolutePath(); 
		}
		
		// A non-empty "mEnableConfig" preference selects mEnable mode. Exactly one of
		// localDatabase and mEnableCe is non-null, and every method branches on mEnableCe.
		SharedPreferences settings = form.getActivity().getSharedPreferences("DroidDB", Context.MODE_PRIVATE);
		String mEnableConfig = settings.getString("mEnableConfig", "");
		if ((mEnableConfig == null) || (mEnableConfig.length() == 0)) {
			mEnableCe = null; 
			mediaScannerConnection = null;
			
			// databaseName only matters in local mode.
			localDatabase = SQLiteDatabase.openOrCreateDatabase(databaseName, null);
			// The version is set to 1 on every open.
			localDatabase.setVersion(1);
			localDatabase.setLocale(Locale.getDefault());
			synch = new DroidDBSynch(form);
			synch.synchInit();
		} else {
			String mEnableHost = settings.getString("mEnableHost", "");
			String mEnablePort = settings.getString("mEnablePort", "");
			String mEnableUserName = settings.getString("mEnableUsername", "");
			String mEnablePassword = settings.getString("mEnablePassword", "");
			mEnableCe = new DroidDBmEnableCe(form, mEnableHost, mEnablePort, mEnableUserName, mEnablePassword, mEnableConfig, form.getDeviceName());
			localDatabase = null;
			synch = null;
			mediaScannerConnection = null;
		}
	}
	
	/**
	 * Executes sql statement on database.  To be used to create tables, etc.
	 * 
	 * @param sql SQL to execute.
	 */
	public void execSQL(String sql) {
		// Local-only operations throw in mEnable mode instead of touching the null localDatabase.
		if (mEnableCe != null) {  
			// Do not need to support table operations in mEnable scenarios
			throw new DroidDBExceptionmEnableFailure("execSQL() cannot be used with mEnable always connected.");
		}
		localDatabase.execSQL(sql);
	}
	
	/**
	 * Prepares database for execution of SQL statements (select, insert, delete, update).
	 * 
	 * @param form The DroidDBForm from which we have been called.
	 * @param tableDefinitionCe Object with table definition (mEnable only).
	 * @param statementType Type of statement.
	 * @param sql SQL statement to compile.
	 * @return The DroidDBStatement.
	 */
	public DroidDBStatement compileStatement(DroidDBForm form, DroidDBmEnableCe.DroidDBCeTableDefinition tableDefinitionCe, int statementType, String sql) {
		DroidDBStatement statement;
		if (mEnableCe == null) {
			statement = new DroidDBStatement(form, statementType, localDatabase.compileStatement(sql));
		} else {
			// Each call opens a new table handle, which is passed to the statement.
			DroidDBmEnableCeTable tableHandleCe = mEnableCe.CeOpenDatabase(true, tableDefinitionCe, null);
			statement = new DroidDBStatement(form, statementType, tableHandleCe, tableDefinitionCe);  
		}
		return statement;
	}
	
	/**
	 * Queries database.
	 * 
	 * @param table Name of table to query.
	 * @param columns Columns in table to select.
	 * @param whereClause SQL WHERE clause.
	 * @param sortOrder SQL ORDER BY clause.
	 * @return The cursor-like object to iterate through results.
	 */
    public DroidDBCursor query(String table, String[] columns, String whereClause, String[] whereArgs, String sortOrder) {
		if (mEnableCe != null) { // Do not need to support table operations in mEnable scenarios
			throw new DroidDBExceptionmEnableFailure("This query() cannot be used with mEnable always connected.");
		}
		return new DroidDBCursor(localDatabase.query(table, columns, whereClause, whereArgs, null, null, sortOrder));
    }
	
	/**
	 * Queries database.
	 * 
	 * @param distinct True if query should be a distinct SELECT, false if not.
	 * @param table Name of table to query.
	 * @param columns Columns in table to select.
	 * @param whereClause SQL WHERE clause.
	 * @param sortOrder SQL ORDER BY clause.
	 * @return The cursor-like object to iterate through results.
	 */
    public DroidDBCursor query(boolean distinct, String table, String[] columns, String whereClause, String[] whereArgs, String sortOrder) {
		if (mEnableCe != null) {  
			// Do not need to support table operations in mEnable scenarios
			throw new DroidDBExceptionmEnableFailure("This query() cannot be used with mEnable always connected.");
		}
		return new DroidDBCursor(localDatabase.query(distinct, table, columns, whereClause, whereArgs, null, null, sortOrder, null));
    }
	
	/**
	 * Queries mEnable table (for mEnable always connected scenarios).
	 * 
	 * @param supportTable Passed on when opening the table.
	 * @param tableDefCe Table to query.
	 * @param filterCriteriaCount Number of filter criteria.
	 * @param sortColumnName Column to sort by.
	 * @return The cursor-like object to iterate through results.
	 */
	public DroidDBCursor mEnableCeQuery(boolean supportTable, DroidDBmEnableCe.DroidDBCeTableDefinition tableDefCe, int filterCriteriaCount, int[] propid, short[] operator, DroidDBValue[] property, boolean filterCriteriaAndOperator, boolean additionalCriteriaForReport, int filterAlsoAllowOid, String sortColumnName) throws DroidDBExceptionConversionError {		
		if (mEnableCe == null) {  
			// Must support table operations in mEnable scenarios
			throw new DroidDBExceptionmEnableFailure("This query() can only be used with mEnable always connected.");
		}
		// The handle passes to the cursor, and DroidDBCursor.close() closes it.
		DroidDBmEnableCeTable tableHandleCe = mEnableCe.CeOpenDatabase(supportTable, tableDefCe, sortColumnName);
		// The filter is set only when there are criteria or report criteria are requested.
		// Otherwise the cursor sees the whole table.
		if (filterCriteriaCount != 0 || additionalCriteriaForReport) {  
			// Only apply filters if needed
			try {
				tableHandleCe.CeSetFilter(filterCriteriaCount, propid, operator, property, filterCriteriaAndOperator, additionalCriteriaForReport, filterAlsoAllowOid);
			} catch (DroidDBExceptionConversionError exception) {
				tableHandleCe.CeCloseDatabase();
				throw exception;
			}
		}
		return new DroidDBCursor(tableHandleCe, tableDefCe);
    }
				   	
	/**
	 * Closes database and synchronizes it (synchronization only relevant when there is no mEnable synchronization).
	 * 
	 * @param isUIThread True if called from the UI thread.
	 */
	public void close(boolean isUIThread) { 
		// Synchronization is shut down before the database closes, and synch is cleared so a
		// second close skips it.
		if (mEnableCe == null) { // Do not need to synch if using mEnable
			if (synch != null) {
				synch.synchUninit(isUIThread);
				synch = null;
			}
			
			// Close database
			localDatabase.close();
			localDatabase = null;
		
			try {
				// Have the media scanner pick up the database file
				mediaScannerConnection = new MediaScannerConnection(context, this);
				mediaScannerConnection.connect();
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + DroidDB.getExternalStorageDirectory())));	
			} catch (Exception exception) {}
		} else {
			mEnableCe.close();
			mEnableCe = null;
		}		
	}
	
	public void onMediaScannerConnected() {
		// This scans the form's database path, not the databaseName given to the constructor.
		mediaScannerConnection.scanFile(form.getDatabaseName(), null);
	}
		
	public void onScanCompleted(String path, Uri uri) {
	   mediaScannerConnection.disconnect();
	}
	
	public DroidDBSynch getSynch() {
		return synch;
	}
	
	public DroidDBmEnableCe getmEnableCe() {
		return mEnableCe;
	}
}
