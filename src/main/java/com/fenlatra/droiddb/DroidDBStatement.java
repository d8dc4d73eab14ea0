/*
 * Wraps one prepared write operation so form code can bind parameters and execute it the same way
 * against either an SQLite statement or an mEnableCe table handle. The constructor used decides
 * the backend: a null tableHandleCe routes every call to the SQLiteStatement. For mEnableCe the
 * constructor builds a parameters array of property values, one per column, plus
 * parameterHasBeenSet flags. Bind calls fill these using 1-based numbers as SQLite does, and
 * execute or executeInsert turns them into record writes or deletes. The expected order is
 * construct, bind, execute, optionally clearBindings and repeat, then close.
 */
package com.fenlatra.droiddb;

import android.database.sqlite.SQLiteStatement;

import com.fenlatra.droiddb.DroidDBmEnableCe.DroidDBCeTableDefinition;
import com.fenlatra.droiddb.DroidDBmEnableCeTable.DroidDBCePropVal;

public class DroidDBStatement {
	// Statement types supported for mEnableCe
    public static final int STATEMENT_TYPE_INSERT     = 1;
    public static final int STATEMENT_TYPE_UPDATE     = 2;
    public static final int STATEMENT_TYPE_DELETE     = 3;
    public static final int STATEMENT_TYPE_CLEAR      = 4;
    
    // Member variables for both SQLite and mEnableCe
    private DroidDBForm form;
    /**
     * Drives the mEnableCe parameter layout and action; on the SQLite path it is stored but never
     * read.
     */
    private int statementType;
    // Member variables for SQLite only
    private SQLiteStatement statement;
    // Member variables for mEnableCe only
	private DroidDBmEnableCeTable tableHandleCe;
	private DroidDBCeTableDefinition tableDefinitionCe;
	/**
	 * One entry per bindable value, each carrying its column's property id; UPDATE adds a final
	 * entry for the record oid, DELETE has only the oid entry, and CLEAR has none.
	 */
	private DroidDBCePropVal[] parameters;
    /**
     * Parallel to parameters; marks which entries were bound, so execute writes only those
     * columns.
     */
    private boolean[] parameterHasBeenSet;
	
	public DroidDBStatement (DroidDBForm form_in, int statementType_in, 
			SQLiteStatement statement_in) {
		// Constructor for SQLite
		form = form_in; 
		statementType = statementType_in;
		statement = statement_in;
		tableHandleCe = null;
		tableDefinitionCe = null;
		parameters = null;
		parameterHasBeenSet = null;
	}
	
	public DroidDBStatement (DroidDBForm form_in, int statementType_in, 
			DroidDBmEnableCeTable tableHandleCe_in, DroidDBCeTableDefinition tableDefinitionCe_in) {
		// Constructor for mEnableCe
		form = form_in;
		statementType = statementType_in;
		statement = null;
		tableHandleCe = tableHandleCe_in;
		tableDefinitionCe = tableDefinitionCe_in;
		switch (statementType) {
			case STATEMENT_TYPE_INSERT:
				// INSERT: one property per column, in column order, each starting with a null
				// value.
				parameters = new DroidDBCePropVal[tableDefinitionCe.columnCount];
				parameterHasBeenSet = new boolean[tableDefinitionCe.columnCount];
				for (int i = 0; i < tableDefinitionCe.columnCount; i++) {
					parameters[i] = new DroidDBCePropVal(DroidDBmEnableCeTable.getCePropid(
							tableDefinitionCe.column[i].datatype, 
							tableDefinitionCe.column[i].id), null);
				}
				break;
			case STATEMENT_TYPE_UPDATE:
				// UPDATE: the oid is parameter number columnCount + 1, e.g. with 4 columns the oid
				// is bound as parameter 5.
				parameters = new DroidDBCePropVal[tableDefinitionCe.columnCount + 1];
				parameterHasBeenSet = new boolean[tableDefinitionCe.columnCount + 1];
				int i;
				for (i = 0; i < tableDefinitionCe.columnCount; i++) {
					parameters[i] = new DroidDBCePropVal(DroidDBmEnableCeTable.getCePropid(
							tableDefinitionCe.column[i].datatype, 
							tableDefinitionCe.column[i].id), null);
				}
				// Extra parameter holding the oid of the record to update
				parameters[i] = new DroidDBCePropVal(DroidDBmEnableCeTable.getCePropid(
						DroidDBmEnableCeTable.CEVT_I4, (short)0), null);
				break;
			case STATEMENT_TYPE_DELETE:
				// DELETE: parameter 1 is the oid of the record to remove.
				parameters = new DroidDBCePropVal[1];
				parameterHasBeenSet = new boolean[1];
				parameters[0] = new DroidDBCePropVal(DroidDBmEnableCeTable.getCePropid(
						DroidDBmEnableCeTable.CEVT_I4, (short)0), null);
				break;
			case STATEMENT_TYPE_CLEAR:
				parameters = null;
				parameterHasBeenSet = null;
				break;
			default:
				parameters = null;
				parameterHasBeenSet = null;
				break;
		}
	}
	
	/**
	 * On mEnableCe a bound null still counts as set, so execute writes it rather than skipping the
	 * column.
	 */
	public void bindNull(int parameter) {
		if (tableHandleCe == null)
			statement.bindNull(parameter);  				// SQLite
		else {
			parameters[parameter - 1].value = null;  // mEnableCe
			parameterHasBeenSet[parameter - 1] = true;
		}		
	}
	
	public void bindValue(int parameter, DroidDBValue value)
			throws DroidDBExceptionConversionError {
		if (tableHandleCe == null) {
			if (value == null)
				statement.bindNull(parameter);
			else {
				// Maps the value's datatype onto the matching SQLite bind call; booleans become 1
				// or 0 and datetimes are bound as strings from DroidDBValue.convertDateToString.
				switch (value.getDatatype()) {
					case INTEGER:
						statement.bindLong(parameter, value.getInteger());
						break;
					case DOUBLE:
						statement.bindDouble(parameter, value.getDouble());
						break;
					case BOOLEAN:
						if (value.getBoolean())
							statement.bindLong(parameter, 1);
						else
							statement.bindLong(parameter, 0);
						break;
					case STRING:
						String stringValue = value.getString();
						statement.bindString(parameter, stringValue);
						break;
					case DATETIME:
						statement.bindString(parameter, DroidDBValue.convertDateToString(
								value.getDatetime(), 
								(short)4) );
						break;
					case BINARY:
						statement.bindBlob(parameter, value.getBlob());
						break;
					default:
						statement.bindNull(parameter);
						break;
				}
			}
		} else {  	// For mEnableCe
			// mEnableCe keeps the value unconverted; any conversion error surfaces later in
			// execute or executeInsert.
			parameters[parameter - 1].value = value;
			parameterHasBeenSet[parameter - 1] = true;
		}
	}
	
	public void clearBindings() {
		if (tableHandleCe == null)
			statement.clearBindings();
		else if (parameters != null) {
			for (int i = 0; i < parameters.length; i++) {
				parameters[i].value = null;
				// Clearing the flags makes the next execute skip these columns until they are
				// bound again.
				parameterHasBeenSet[i] = false;
			}
		}
	}
	
	public void close() {
		if (tableHandleCe == null)		// SQLite
			statement.close();
		else {					// mEnableCe
			// Closing the statement also closes the mEnableCe table handle it was given.
			tableHandleCe.CeCloseDatabase();
			tableHandleCe = null;
			tableDefinitionCe = null;
		}
	}

	public void execute() {
		// Local variables used only for mEnableCe
		int seekOid;
		DroidDBCePropVal parameterGroup[];
		int counter;
		
		if (tableHandleCe == null)   /// Section for SQLite
			statement.execute();
		else {   /// Section for mEnableCe
			// Get the oid for the record to be updated or deleted
			switch(statementType) {
				// Update and delete read the target oid from their oid parameter; conversion
				// failures are rethrown as DroidDBExceptionmEnableFailure, which execute throws
				// without declaring, so that exception type is unchecked.
				case STATEMENT_TYPE_UPDATE: 
					try {
						seekOid = parameters[tableDefinitionCe.columnCount].value.getInteger();
					} catch (DroidDBExceptionConversionError e) {
						throw new DroidDBExceptionmEnableFailure(e.getMessage());
					}
					break;
				case STATEMENT_TYPE_DELETE:
					try {
						seekOid = parameters[0].value.getInteger();
					} catch (DroidDBExceptionConversionError e) {
						throw new DroidDBExceptionmEnableFailure(e.getMessage());
					}
					break;
				case STATEMENT_TYPE_CLEAR:
					seekOid = 0;
					try {
						// CLEAR starts from the first record's oid; a failed seek leaves 0, which
						// means there is nothing to delete.
						seekOid = tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_BEGINNING, 0, null);
					} catch (DroidDBExceptionConversionError e) {}
					break;
				default:
					// INSERT writes with oid 0, the same value executeInsert passes.
					seekOid = 0;
					break;
			}
			// Perform the requested action
			switch(statementType) {
				case STATEMENT_TYPE_INSERT:
				case STATEMENT_TYPE_UPDATE:
					// Packs only the bound columns to the front, e.g. with 5 columns of which the
					// 1st and 3rd were bound the group is [p1, p3, null, null, null] and counter
					// is 2; the UPDATE oid entry is never included.
					parameterGroup
						= new DroidDBCePropVal[tableDefinitionCe.columnCount];
					counter = 0;
					for (int i = 0; i < tableDefinitionCe.columnCount; i++) {
						if (parameterHasBeenSet[i]) {
							parameterGroup[counter] = parameters[i];
							counter++;
						}
					}
					try {
						// A return value of 0 is treated as failure.
						if (tableHandleCe.CeWriteRecordProps(
								seekOid, (short)counter, parameterGroup) == 0)
							throw new DroidDBExceptionmEnableFailure("CeWriteRecordProps failed");
					} catch (DroidDBExceptionConversionError e) {
						throw new DroidDBExceptionmEnableFailure(e.getMessage());
					}
					break;
				case STATEMENT_TYPE_DELETE:
					tableHandleCe.CeDeleteRecord(seekOid);
					break;
				case STATEMENT_TYPE_CLEAR:   // Delete all records
				    // Deletes from the beginning again and again until seeking yields 0 or fails,
				    // removing the records one at a time.
				    while (seekOid != 0) {
				    	tableHandleCe.CeDeleteRecord(seekOid);
				    	seekOid = 0;
				    	try {
							seekOid = tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_BEGINNING, 0, null);
						} catch (DroidDBExceptionConversionError e) {}
				    }
				    break;
			}
		}
	}
	
	public long executeInsert() {
		long rc;
		if (tableHandleCe == null)   // Section for SQLite
			rc = statement.executeInsert();
		else {   // Section for mEnableCe
			// Only INSERT statements may call this on mEnableCe.
			if (statementType != STATEMENT_TYPE_INSERT)
				throw new DroidDBExceptionmEnableFailure("executeInsert() failed");
			int seekOid = 0;
			try {
				// Unlike execute, every column is written whatever parameterHasBeenSet says, and
				// the CeWriteRecordProps result is returned; on SQLite the result is the row id
				// from executeInsert.
				rc = tableHandleCe.CeWriteRecordProps(
						seekOid, (short)tableDefinitionCe.columnCount, parameters);
			} catch (DroidDBExceptionConversionError e) {
				throw new DroidDBExceptionmEnableFailure(e.getMessage());
			}
		}
		return rc;
	}
}
