package com.fenlatra.droiddb;

import android.database.SQLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Drives one form's table. cursorResultSet holds the ordered, possibly filtered OIDs and sort keys
 * used for navigation, and cursorCurrentRecord holds the full row for currentOid. Every operation
 * works against SQLite when the database's getmEnableCe() is null, and through mEnable and
 * tableDefinitionCe otherwise.
 */
public class DroidDBTable
{
	private DroidDBForm						form;
	private DroidDBTableDefinition			tableDefinition;
	private DroidDBmEnableCe.DroidDBCeTableDefinition	tableDefinitionCe;
	private boolean							filterOn;
	private int								filterCount;
	private String[]						filterColumnName;
	private int[]							filterPropid;
	private DroidDBEnumDatatype[]					filterDatatype;
	private short[]							filterOp;
	private short[]							filterVariableIndex;
	private DroidDBValue[]						filterValue;
	private boolean							filterAnd;
	private DroidDBCursor					cursorResultSet;
	private DroidDBCursor					cursorCurrentRecord;
	private int								currentOid;
	private DroidDBStatement				insertStatement;
	private DroidDBStatement				updateStatement;
	private DroidDBStatement				deleteStatement;
	private DroidDBStatement				clearStatement;
	private boolean							needsToBeWritten;
	private GregorianCalendar				nextNagTime;
	/**
	 * Position of the sort key within each result-set row. It is 1 under SQLite, where column 0 is
	 * OID. Under mEnable it is the column index plus 1 when the index column is found, otherwise
	 * -1. buildResultSet sets it as a side effect.
	 */
	private int								SORT_VALUE_COLUMN;

	/**
	 * currentOid holds either a real OID or one of these sentinels. NEW_RECORD marks an unsaved
	 * new record, TABLELESS_RECORD a form without a table name, and NO_RECORD a table with nothing
	 * to show. getCurrentOid reports all three as 0.
	 */
	private static final int				NEW_RECORD		= -1;
	private static final int				TABLELESS_RECORD	= -2;
	public static final int					NO_RECORD		= 0;

	/**
	 * Creates the table and its indexes under SQLite and does nothing under mEnable. Column 0 of
	 * the definition is the OID, created as an autoincrement key and followed by a TIMESTAMP
	 * column. A SQLException from either step is ignored, and "if not exists" leaves an existing
	 * table untouched.
	 */
	public static void createTableIfNeedBe(DroidDBDatabase database, String tableName, DroidDBTableDefinition tableDefinition) throws DroidDBExceptionNotImplemented
	{
		if (database.getmEnableCe() == null)
		{
			// Make the string to create the table
			StringBuilder sql = new StringBuilder();
			sql.append("create table if not exists ");
			sql.append("\"");
			sql.append(tableName);
			sql.append("\"");
			sql.append(" (");
			sql.append("OID");
			sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			sql.append(", TIMESTAMP TEXT");
			// Starts at 1 because column 0 is the OID created above.
			for (int i = 1; i < tableDefinition.getColumnCount(); i++)
			{
				sql.append(", ");
				sql.append("\"");
				sql.append(tableDefinition.getColumnName(i));
				sql.append("\"");
				sql.append(" ");
				switch (tableDefinition.getDatatype(i))
				{
				case INTEGER:
					sql.append("INTEGER");
					break;
				case DOUBLE:
					sql.append("REAL");
					break;
				case BOOLEAN:
					sql.append("INTEGER");
					break;
				case STRING:
					// Strings and date-times compare without case, matching the NOCASE ordering in
					// buildOrderBy.
					sql.append("TEXT collate nocase");
					break;
				case DATETIME:
					sql.append("TEXT collate nocase");
					break;
				case BINARY:
					sql.append("BLOB");
					break;
				default:
					throw new DroidDBExceptionNotImplemented("Unknown datatype");
				}
			}
			sql.append(");");

			// Create the table
			if (database.getmEnableCe() == null)
				try
				{
					database.execSQL(new String(sql));
				}
				catch (SQLException e)
				{}

			// Make indexes (if needed)
			for (int i = 1; i < tableDefinition.getColumnCount(); i++)
				if (tableDefinition.getSelectivity(i) != 0)
				{
					// Make the string to create the index
					sql = new StringBuilder();
					// The index name is "table.column" quoted as one identifier. Only columns with
					// nonzero selectivity get an index.
					sql.append("create index if not exists ");
					sql.append("\"");
					sql.append(tableName);
					sql.append(".");
					sql.append(tableDefinition.getColumnName(i));
					sql.append("\"");
					sql.append(" on ");
					sql.append("\"");
					sql.append(tableName);
					sql.append("\"");
					sql.append("(");
					sql.append("\"");
					sql.append(tableDefinition.getColumnName(i));
					sql.append("\"");
					switch (tableDefinition.getDatatype(i))
					{
					case INTEGER:
						break;
					case DOUBLE:
						break;
					case BOOLEAN:
						break;
					case STRING:
						break;
					case DATETIME:
						// Date-time indexes are descending, matching buildOrderBy's DESC ordering
						// for date-time sort columns.
						sql.append(" DESC");
						break;
					case BINARY:
						break;
					default:
						throw new DroidDBExceptionNotImplemented("Unknown datatype");
					}
					sql.append(");");

					// Create the index
					if (database.getmEnableCe() == null)
						try
						{
							database.execSQL(new String(sql));
						}
						catch (SQLException e)
						{}
				}
		}
	}

	/**
	 * Builds the result set and positions on its first record, then compiles the insert, update,
	 * delete and clear statements. An empty tableName makes a tableless form with no cursors or
	 * statements. Throws under mEnable when column 0 is not named OID.
	 */
	public DroidDBTable(DroidDBForm form, DroidDBDatabase database, String tableName, DroidDBTableDefinition tableDefinition, String indexColumnName, DroidDBEnumDatatype indexColumnDatatype)
			throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError
	{
		super();

		// Remember the form
		this.form = form;

		// Remember the table definition
		this.tableDefinition = tableDefinition;

		// Copy the table definition to a CE table definition
		if (database.getmEnableCe() != null)
		{
			// Create a CE table definition
			tableDefinitionCe = new DroidDBmEnableCe.DroidDBCeTableDefinition(tableName, tableDefinition.getColumnCount() - 1);

			// Copy each field into it
			if (!tableDefinition.getColumnName(0).equalsIgnoreCase("OID"))
				throw new DroidDBExceptionmEnableFailure("First column must be OID");
			// The mEnable definition has one column fewer, so CE column i is tableDefinition
			// column i + 1, with the OID at position 0 left out.
			for (int i = 0; i < tableDefinitionCe.columnCount; i++)
			{
				tableDefinitionCe.column[i].columnName = tableDefinition.getColumnName(i + 1);
				tableDefinitionCe.column[i].datatype = DroidDBmEnableCeTable.datatypeToCeType(tableDefinition.getDatatype(i + 1));
				tableDefinitionCe.column[i].id = tableDefinition.getId(i + 1);
				tableDefinitionCe.column[i].selectivity = tableDefinition.getSelectivity(i + 1);
				if (tableDefinition.getMemo(i + 1))
					tableDefinitionCe.column[i].memo = 1;
				else
					tableDefinitionCe.column[i].memo = 0;
			}
		}
		else
			tableDefinitionCe = null;

        // Clear the filter
        filterOn = false;
        filterCount = 0;
        filterColumnName = null;
        filterPropid = null;
        filterDatatype = null;
        filterOp = null;
        filterVariableIndex = null;
        filterValue = null;
        filterAnd = false;

		if (tableName.length() != 0)
		{
            // currentOid is still 0 here, so buildResultSet does not take its tableless exit. The
            // filter fields were cleared just above, so the result set is unfiltered.
            cursorResultSet = buildResultSet(database, tableName, indexColumnName, indexColumnDatatype, DroidDBTable.NO_RECORD);
            cursorCurrentRecord = null;

			// Find the first OID (if there are any records)
			int firstOid;
			if (!cursorResultSet.empty())
			{
				cursorResultSet.moveToFirst();
				firstOid = cursorResultSet.getOid();
			}
			else
				firstOid = DroidDBTable.NO_RECORD;

			// Note that the current record needs no writing
			clearNeedsToBeWritten();

			// Find the column positions
			if (database.getmEnableCe() == null)
			{
				// Query with no records to learn the columns
				cursorCurrentRecord = database.query("\"" + tableName + "\"", null, "OID = 0", null, null);

				// Save the column position
				for (int i = 0; i < tableDefinition.getColumnCount(); i++)
					tableDefinition.setColumnPositionWhenReading(i, cursorCurrentRecord.getColumnIndex(tableDefinition.getColumnName(i)));

				// Delete the cursor
				cursorCurrentRecord.close();
				cursorCurrentRecord = null;
			}
			else
			{
				// Note that dummy OID column can be not read
				tableDefinition.setColumnPositionWhenReading(0, -1);

				// Save the column positions
				for (int i = 0; i < tableDefinitionCe.columnCount; i++)
					tableDefinition.setColumnPositionWhenReading(i + 1, i + 1);
			}

			// Move to the first record (if there is one)
			setCurrentRecord(firstOid);

			// Compile the insert statement (if there are fields that can be written)
			StringBuilder sql = new StringBuilder();
			// Only columns with a control for writing (getControlForWriting != -1) are listed, in
			// definition order. moveOffRecord binds values in the same order, so both must change
			// together. Example: writable NAME and CITY give insert into "T" (TIMESTAMP, "NAME",
			// "CITY") values (?, ?, ?) under SQLite.
			sql.append("insert into ");
			sql.append("\"");
			sql.append(tableName);
			sql.append("\"");
			sql.append(" (");
			if (form.getDatabase().getmEnableCe() == null)
				sql.append("TIMESTAMP, ");
			boolean gotOne = false;
			for (int i = 1; i < tableDefinition.getColumnCount(); i++)
				if (tableDefinition.getControlForWriting(i) != -1)
				{
					if (gotOne)
						sql.append(", ");
					gotOne = true;
					sql.append("\"");
					sql.append(tableDefinition.getColumnName(i));
					sql.append("\"");
				}
			sql.append(") values (");
			if (form.getDatabase().getmEnableCe() == null)
				sql.append("?, ");
			gotOne = false;
			for (int i = 1; i < tableDefinition.getColumnCount(); i++)
				if (tableDefinition.getControlForWriting(i) != -1)
				{
					if (gotOne)
						sql.append(", ");
					gotOne = true;
					sql.append("?");
				}
			sql.append(");");
			// With no writable column there is no insert statement, and moveOffRecord then drops
			// pending writes of new records.
			if (gotOne)
				insertStatement = database.compileStatement(form, tableDefinitionCe, 1, new String(sql));
			else
				insertStatement = null;

			// Compile the update record statement (if there are fields that can be written to)
			sql = new StringBuilder();
			// The update binds TIMESTAMP first (SQLite only), then the writable columns in the
			// same order as the insert, then the OID last in the where clause.
			sql.append("update ");
			sql.append("\"");
			sql.append(tableName);
			sql.append("\"");
			sql.append(" set ");
			if (form.getDatabase().getmEnableCe() == null)
				sql.append("TIMESTAMP = ?, ");
			gotOne = false;
			for (int i = 1; i < tableDefinition.getColumnCount(); i++)
				if (tableDefinition.getControlForWriting(i) != -1)
				{
					if (gotOne)
						sql.append(", ");
					gotOne = true;
					sql.append("\"");
					sql.append(tableDefinition.getColumnName(i));
					sql.append("\"");
					sql.append(" = ?");
				}
			sql.append(" where ");
			sql.append("OID");
			sql.append(" = ?");
			if (gotOne)
				updateStatement = database.compileStatement(form, tableDefinitionCe, 2, new String(sql));
			else
				updateStatement = null;

			// Compile the delete record statement
			sql = new StringBuilder();
			sql.append("delete from ");
			sql.append("\"");
			sql.append(tableName);
			sql.append("\"");
			sql.append(" where ");
			sql.append("OID");
			sql.append(" = ?");
			deleteStatement = database.compileStatement(form, tableDefinitionCe, 3, new String(sql));

			// Compile the clear table statement
			sql = new StringBuilder();
			sql.append("delete from ");
			sql.append("\"");
			sql.append(tableName);
			sql.append("\"");
			clearStatement = database.compileStatement(form, tableDefinitionCe, 4, new String(sql));
		}
		else
		{
			cursorResultSet = null;
			cursorCurrentRecord = null;
			// Marks the form as tableless; most operations check this value first and return.
			currentOid = TABLELESS_RECORD;
			clearNeedsToBeWritten();
			setCurrentRecord(TABLELESS_RECORD);
			insertStatement = null;
			updateStatement = null;
			deleteStatement = null;
			clearStatement = null;
		}

		// Set to now, so the first moveOffRecord shows the warning, and each showing pushes it 15
		// minutes on.
		nextNagTime = new GregorianCalendar();
	}

	/**
	 * Replaces the filter and rebuilds the result set, keeping the current record if it still
	 * qualifies and otherwise going to the first one. Returns false with no change on a tableless
	 * or empty table. Also returns false when a non-empty filter matches nothing; the previous
	 * filter and result set then stay in place. A filterCount of 0 removes the filter. A nonzero
	 * alwaysIncludeOid keeps the current record in the result set.
	 */
	public boolean setFilter(int filterCount, String[] filterColumnName, DroidDBEnumDatatype[] filterDatatype, short[] filterOp, short[] filterVariableIndex, DroidDBValue[] filterValue,
			boolean filterAnd, int alwaysIncludeOid) throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError
	{
		// Do nothing at all if this is a zero length table
		if (currentOid == TABLELESS_RECORD)
			return false;

		// Do nothing else if this is empty
		if (currentOid == NO_RECORD)
			return false;

		// Move off the current record
		moveOffRecord(false);

		// Find the CE propid's
		int[] filterPropidNew;
		// mEnable filters by property id, so each filter column name must match a column of
		// tableDefinitionCe, ignoring case. An unknown name throws before the filter fields
		// change.
		if (form.getDatabase().getmEnableCe() == null)
			filterPropidNew = null;
		else
		{
			// Allocate the propids
			filterPropidNew = new int[filterCount];

			// Find the propid for each column in the filter criteria
			for (int i = 0; i < filterCount; i++)
			{
				int j;
				for (j = 0; j < tableDefinitionCe.columnCount; j++)
					if (filterColumnName[i].equalsIgnoreCase(tableDefinitionCe.column[j].columnName))
					{
						filterPropidNew[i] = DroidDBmEnableCeTable.getCePropid(tableDefinitionCe.column[j].datatype, tableDefinitionCe.column[j].id);
						break;
					}
				if (j == tableDefinitionCe.columnCount)
					throw new DroidDBExceptionmEnableFailure("setFilterfailed");
			}
		}

		// Remember the current fields
		boolean filterOnKeep = filterOn;
		// The old filter is kept so it can be put back if the new one selects nothing.
		int filterCountKeep = this.filterCount;
		String[] filterColumnNameKeep = this.filterColumnName;
		int[] filterPropidKeep = filterPropid;
		DroidDBEnumDatatype[] filterDatatypeKeep = this.filterDatatype;
		short[] filterOpKeep = this.filterOp;
		short[] filterVariableIndexKeep = this.filterVariableIndex;
		DroidDBValue[] filterValueKeep = this.filterValue;
		boolean filterAndKeep = this.filterAnd;

		// Pick up the filter variables
		for (int i = 0; i < filterCount; i++)
            if (filterVariableIndex[i] != -1)
            	filterValue[i] = DroidDBVariable.get(form, filterVariableIndex[i]);

        // Copy across the filter criteria
        if (filterCount == 0)
    		filterOn = false;
        else
    		filterOn = true;
        // buildResultSet reads these fields, so they are set before it runs. Entries linked to a
        // variable (index not -1) already hold that variable's current value, written into the
        // caller's filterValue array.
        this.filterCount = filterCount;
        this.filterColumnName = filterColumnName;
        this.filterPropid = filterPropidNew;
        this.filterDatatype = filterDatatype;
        this.filterOp = filterOp;
        this.filterVariableIndex = filterVariableIndex;
        this.filterValue = filterValue;
        this.filterAnd = filterAnd;

        // Build the new result set
        DroidDBCursor cursorResultSetNew = buildResultSet(form.getDatabase(), form.getTableName(), form.getIndexColumnName(), form.getIndexColumnDatatype(), alwaysIncludeOid);

        // If there are now no records, set the filter back to what it was and return without doing anything
        if (cursorResultSetNew.empty() && filterCount != 0)
        {
        	// Set the filter back
    		filterOn = filterOnKeep;
    		// Only a non-empty filter that selects nothing is rolled back; removing the filter
    		// always goes ahead, even on an empty result.
    		this.filterCount = filterCountKeep;
    		this.filterColumnName = filterColumnNameKeep;
    		this.filterPropid = filterPropidKeep;
    		this.filterDatatype = filterDatatypeKeep;
    		this.filterOp = filterOpKeep;
    		this.filterVariableIndex = filterVariableIndexKeep;
    		this.filterValue = filterValueKeep;
    		this.filterAnd = filterAndKeep;

    		// Delete the new resultSet
    		cursorResultSetNew.close();

    		// Indicate that there were no records matching the filter
    		return false;
        }

		// Note the current sort key
		int currentOidKeep = currentOid;
		// The sort key is read from the table by OID, so it does not depend on the result set
		// about to be closed.
		DroidDBValue sortKey = getSortKeyOfCurrentRecord();

		// Delete the existing result set
		cursorResultSet.close();

		// Remember the new result set
		cursorResultSet = cursorResultSetNew;

		// Reposition on the same record (if possible)
		if (!search(sortKey, currentOidKeep, true))
		{
			// The record is not in the new result set.  Go to the first one instead.
			first();
		}

		// Return indicating we succeeded
		return true;
	}

	/**
	 * Builds the SQL where clause for the current filter, or returns null when there is none. All
	 * criteria share one connective: AND when filterAnd is set, otherwise OR. When
	 * alwaysIncludeOid is nonzero and there is a current record, the criteria are ORed with OID =
	 * currentOid so that record stays visible. alwaysIncludeOid acts only as a flag, and the OID
	 * written is currentOid. Example: NAME = bob on OID 42 gives ((OID = 42) OR (UPPER("NAME") =
	 * value)), with the upper-cased value quoted by convertStringToQuotedString.
	 */
	public String buildFilterSelection(int alwaysIncludeOid) throws DroidDBExceptionNotImplemented
	{
		// Do nothing else if there's no filter
		if (!filterOn || filterCount == 0)
			return null;

        // Make the selection condition
        StringBuilder sql = new StringBuilder();

        // Always include the current OID if specified
        if (alwaysIncludeOid != DroidDBTable.NO_RECORD && currentOid != DroidDBTable.NO_RECORD)
        {
            // Insert "("
            sql.append("((");

            // Include the OID
            sql.append("OID");
            sql.append(" = ");
            sql.append(DroidDBValue.convertIntegerToString(currentOid));

            // Append close paren and OR to string
            sql.append(") OR ");
        }

        // Add each filter criteria
		for (int i = 0; i < filterCount; i++)
		{
            // Get the filter value as a string (if it has a value)
            String filterValueAsString;
            // A null value, or one that fails conversion to the column's datatype, takes the null
            // branch below.
            if (filterValue[i] == null)
                filterValueAsString = null;
            else
            	try
            	{
            		// A converted copy is used, so the stored filter value keeps its own datatype.
            		if (filterValue[i].getDatatype() != filterDatatype[i])
            		{
            			DroidDBValue newFilterValue = new DroidDBValue(filterValue[i]);
            			newFilterValue.convertToDatatype(filterDatatype[i], (short) 0, (short) 4);
            			filterValueAsString = newFilterValue.getStringData();
            		}
            		else
            			filterValueAsString = filterValue[i].getStringData();
                    // Strings are upper-cased here and the column is wrapped in UPPER() below, so
                    // string criteria ignore case.
                    if (filterDatatype[i] == DroidDBEnumDatatype.STRING)
                    	filterValueAsString = filterValueAsString.toUpperCase();
            	}
                catch (DroidDBExceptionConversionError e)
                {
                	// Treat a value that can't be converted as null
                	filterValueAsString = null;
                }

            // Append AND or OR to string
            if (i != 0)
                if (filterAnd)
                    sql.append(" AND ");
                else
                    sql.append(" OR ");

			// Encode depending on the filter operator
            if (filterValueAsString == null)
            	switch (filterOp[i])
            	{
            	// With no value, each operator reduces to a null test. = and <= become IS NULL, <>
            	// and > become IS NOT NULL, < is never true, and >= and like are always true.
            	case 10:
            	case 14:

                    // Generate where column is null
                    sql.append("(");
                    sql.append("\"");
                    sql.append(filterColumnName[i]);
                    sql.append("\"");
                    sql.append(" is NULL)");
                    break;

            	case 11:
            	case 13:

                    // Generate where column is not null
                    sql.append("(");
                    sql.append("\"");
                    sql.append(filterColumnName[i]);
                    sql.append("\"");
                    sql.append(" is not NULL)");
                    break;

            	case 12:

                    // Always no records if this is less than nothing
                    sql.append("(0 = 1)");
                    break;

            	case 15:
            	case 16:

                    // Odd case.  Always true.
                    sql.append("(0 = 0)");
                    break;

            	default:
            		throw new DroidDBExceptionNotImplemented("Invalid operator for filter");
            	}
            else
            {
                // Generate column operator value
                sql.append("(");
                if (filterDatatype[i] == DroidDBEnumDatatype.STRING)
                	sql.append("UPPER(");
                sql.append("\"");
                sql.append(filterColumnName[i]);
                sql.append("\"");
                if (filterDatatype[i] == DroidDBEnumDatatype.STRING)
                	sql.append(")");
                // Operator codes are 10 =, 11 <>, 12 <, 13 >, 14 <=, 15 >= and 16 like; any other
                // code throws.
                switch (filterOp[i])
                {
                case 10:
                	sql.append(" = ");
                	break;
                case 11:
                	sql.append(" <> ");
                	break;
                case 12:
                	sql.append(" < ");
                	break;
                case 13:
                	sql.append(" > ");
                	break;
                case 14:
                	sql.append(" <= ");
                	break;
                case 15:
                	sql.append(" >= ");
                	break;
                case 16:
                	sql.append(" like ");
					// like writes its own quoted pattern here, passing '%' to the quoting helper,
					// and skips the value step below.
					sql.append(DroidDBValue.convertStringToQuotedString(filterValueAsString, (char) 39, '%'));
					break;
                default:
                	throw new DroidDBExceptionNotImplemented("Invalid operator for filter");
                }
                if (filterOp[i] != 16)
	                switch (filterDatatype[i])
	                {
	                case INTEGER:
	                case DOUBLE:
	                case BOOLEAN:
	                    sql.append(filterValueAsString);
	                    break;

	                case STRING:
	                case DATETIME:
	                    sql.append(DroidDBValue.convertStringToQuotedString(filterValueAsString, (char) 39, (char) 0));
	                    break;

	                default:
	                    throw new DroidDBExceptionNotImplemented("Datatype not supported for filter");
	                }
                sql.append(")");
            }
		}

        // Always include the current OID if specified
        if (alwaysIncludeOid != DroidDBTable.NO_RECORD && currentOid != DroidDBTable.NO_RECORD)
            // Append close paren to string
            sql.append(")");

        // Return the SQL string
		return new String(sql);
	}

	/**
	 * Order for the result set. Without an index column, rows follow OID, and mEnable gets the
	 * bare column name. Under SQLite, strings sort without case, date-times sort descending, and
	 * OID breaks ties so rows with equal keys keep a fixed order. Example for a string column
	 * NAME: "NAME" COLLATE NOCASE, OID.
	 */
	public static String buildOrderBy(boolean mEnableCe, String indexColumnName, DroidDBEnumDatatype indexColumnDatatype)
	{
		String orderBy;

		// Build order by
		if (indexColumnName == null || indexColumnName.length() == 0)
			orderBy = "OID";
		else
		{
			if (mEnableCe)
				orderBy = indexColumnName;
			else
			{
				if (indexColumnDatatype == DroidDBEnumDatatype.STRING)
					orderBy = "\"" + indexColumnName + "\"" + " COLLATE NOCASE" + ", " + "OID";
				else
					if (indexColumnDatatype == DroidDBEnumDatatype.DATETIME)
						orderBy = "\"" + indexColumnName + "\"" + " DESC, " + "OID";
					else
						orderBy = "\"" + indexColumnName + "\"" + ", " + "OID";
			}
		}
		return orderBy;
	}

	/**
	 * Runs the navigation query, fetching only OID and the sort key under SQLite. Returns null for
	 * a tableless form; under mEnable a conversion error in the query is thrown. Sets
	 * SORT_VALUE_COLUMN for the returned cursor.
	 */
	private DroidDBCursor buildResultSet(DroidDBDatabase database, String tableName, String indexColumnName, DroidDBEnumDatatype indexColumnDatatype, int alwaysIncludeOid)
			throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError
	{
        DroidDBCursor cursorResultSet;

        // Do nothing if this is a tableless record
        if (currentOid == TABLELESS_RECORD)
        	return null;

        // Find the index column name (defaults to OID) in the select row
        DroidDBmEnableCe mEnableCe = form.getDatabase().getmEnableCe();
        if (mEnableCe == null)
        {
        	SORT_VALUE_COLUMN = 1;

            // Form the query
            String[] shortOuterSelectRow = new String[2];
            shortOuterSelectRow[0] = "OID";
            // With no index column, OID is selected twice so the sort key still sits at column 1.
            if (indexColumnName == null)
            	shortOuterSelectRow[1] = "OID";
            else
            	shortOuterSelectRow[1] = "\"" + indexColumnName + "\"";

            // Build the where clause
            String selection = buildFilterSelection(alwaysIncludeOid);

            // Build order by
            String orderBy = buildOrderBy(false, indexColumnName, indexColumnDatatype);

            // Do the query
            cursorResultSet = database.query("\"" + tableName + "\"", shortOuterSelectRow, selection, null, orderBy);
        }
        else
        {
        	// Remains -1 when the index column is not found among the mEnable columns.
        	SORT_VALUE_COLUMN = -1;
            cursorResultSet = null;

            // Do the query
    	        // Run the mEnable query
    	        cursorResultSet =
    	            form.getDatabase().mEnableCeQuery(false, tableDefinitionCe,
    	            			       				  filterCount,
                                                      filterPropid,
                                                      filterOp,
                                                      filterValue,
    	                                              filterAnd,
    	                                              false,
    	                                              alwaysIncludeOid,
                                                      buildOrderBy(true, indexColumnName, indexColumnDatatype));

        		// Find the column containing the sort key (if there is an index)
        		if (indexColumnName != null)
                	for (int i = 0; i < tableDefinitionCe.columnCount; i++)
                        if (indexColumnName.equalsIgnoreCase(tableDefinitionCe.column[i].columnName))
                        {
                            // Skip the reserved first column
                            SORT_VALUE_COLUMN = i + 1;
                        }
        }

        // Return the result set
        return cursorResultSet;
	}

	public boolean positionedOnRecord()
	{
		return currentOid != DroidDBTable.NO_RECORD;
	}

	/**
	 * Only the current record is dropped; the result set is left as it is.
	 */
	public void synchronizerDeletedThisRecord(int oid) throws DroidDBExceptionConversionError
	{
		if (oid == currentOid)
			setCurrentRecord(DroidDBTable.NO_RECORD);
	}

	/**
	 * Closes any previous record cursor before replacing currentOid. Sentinel OIDs get no cursor,
	 * which is why every getter checks currentOid before touching cursorCurrentRecord.
	 */
	private void setCurrentRecord(int oid) throws DroidDBExceptionConversionError
	{
		// Close the current record cursor
		if (cursorCurrentRecord != null)
		{
			cursorCurrentRecord.close();
			cursorCurrentRecord = null;
		}

		// Remember the new oid
		currentOid = oid;

		// Make a new current record cursor if appropriate
		if (oid != NO_RECORD && oid != NEW_RECORD && oid != TABLELESS_RECORD)
		{
			DroidDBmEnableCe mEnableCe = form.getDatabase().getmEnableCe();
			if (mEnableCe == null)
			{
				// Query for the one record
				String[] selectionArgs = { new String(DroidDBValue.convertIntegerToString(oid)) };
				cursorCurrentRecord = form.getDatabase().query("\"" + form.getTableName() + "\"", null, "OID = ?", selectionArgs, null);
				cursorCurrentRecord.moveToFirst();
			}
			else
			{
				DroidDBmEnableCeTable cursorCurrentRecordHandleCe = mEnableCe.CeOpenDatabase(false, tableDefinitionCe, null);
				// If positioning fails, the handle is closed before rethrowing; on success the
				// cursor owns it.
				try
				{
					cursorCurrentRecord = new DroidDBCursor(cursorCurrentRecordHandleCe, tableDefinitionCe);
					cursorCurrentRecord.moveToOid(oid);
				}
				catch (DroidDBExceptionConversionError exception)
				{
					cursorCurrentRecordHandleCe.CeCloseDatabase();
					throw exception;
				}
			}
		}
	}

	/**
	 * Refused, returning false, while there is no record, so an empty table never gets a pending
	 * write.
	 */
	public boolean setNeedsToBeWritten()
	{
		if (currentOid == NO_RECORD)
			return false;
		needsToBeWritten = true;
		return true;
	}

	public void clearNeedsToBeWritten()
	{
		needsToBeWritten = false;
	}

	/**
	 * Writes one column of the current record at once instead of waiting for moveOffRecord.
	 * VARIABLE controls set the variable at index and redisplay, even when there is no record.
	 * Nothing happens for NO_RECORD or TABLELESS_RECORD. A NEW_RECORD becomes a stored row here,
	 * and currentOid becomes its OID. The record cursor and result set are then rebuilt.
	 */
	public void setColumnValue(String columnName, short index, DroidDBEnumDatatype controlDatatype, DroidDBEnumDatatype columnDatatype, DroidDBValue value)
			throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError, SQLException
	{
		// If this is a variable, just set it
		if (controlDatatype == DroidDBEnumDatatype.VARIABLE)
		{
			// Set the variable
			DroidDBVariable.set(form, index, value);

			// Make sure we show the tweaked variable
			justMovedOntoRecord();
			return;
		}

		// If this is not an update for a real record, just return
		else if (currentOid == DroidDBTable.NO_RECORD || currentOid == DroidDBTable.TABLELESS_RECORD)
			return;

		// If we're running mEnable, do the update that way
		else if (form.getDatabase().getmEnableCe() != null)
		{
			// Lookup the column in the table definition
			int i;
			// Column names match ignoring case, and an unknown name throws.
			for (i = 0; i < tableDefinitionCe.columnCount; i++)
				if (tableDefinitionCe.column[i].columnName.equalsIgnoreCase(columnName))
					break;
			if (i == tableDefinitionCe.columnCount)
				throw new DroidDBExceptionmEnableFailure("setColumnValue() failed");

			// Make the prop no.
			int propno = DroidDBmEnableCeTable.getCePropid(tableDefinitionCe.column[i].datatype, tableDefinitionCe.column[i].id);

			// Make the propval
			DroidDBmEnableCeTable.DroidDBCePropVal propval = new DroidDBmEnableCeTable.DroidDBCePropVal(propno, value);

			// Write the data
			currentOid = cursorResultSet.setColumnValue(currentOid == NEW_RECORD ? 0 : currentOid, propval);
		}

		// Do the equivalent of the mEnable "set one column" operation
		else
		{
			// If this is a new record, insert one with nothing filled in
			if (currentOid == NEW_RECORD)
			{
				// Compile the insert statement
				StringBuilder sql = new StringBuilder();
				// Under SQLite, a new record first gets a row holding only TIMESTAMP, and its OID
				// becomes currentOid so the update below targets it.
				sql.append("insert into ");
				sql.append("\"");
				sql.append(form.getTableName());
				sql.append("\"");
				sql.append(" (TIMESTAMP) values ('");
				sql.append(DroidDBValue.convertDateToString(new Date(), (short) 4));
				sql.append("')");
				DroidDBStatement insertStatement = form.getDatabase().compileStatement(form, null, 1, new String(sql));
				try
				{
					// Get the new OID
					currentOid = (int) insertStatement.executeInsert();
				}
				finally
				{
					// Free the statement
					insertStatement.close();
				}
			}

			// Execute the update for non-mEnable
			StringBuilder sql = new StringBuilder();
			// The timestamp is refreshed with each write. Example: update "T" set TIMESTAMP =
			// 'now', "AGE" = 30 where OID = 7.
			sql.append("update ");
			sql.append("\"");
			sql.append(form.getTableName());
			sql.append("\"");
			sql.append(" set ");
            sql.append("TIMESTAMP = '");
            sql.append(DroidDBValue.convertDateToString(new Date(), (short) 4));
			sql.append("', ");
			sql.append("\"");
			sql.append(columnName);
			sql.append("\"");
			sql.append(" = ");
			// A null value, or a value whose string form is null, writes SQL NULL. Numbers and
			// booleans are written bare; strings and date-times are quoted.
			if (value == null)
				sql.append("NULL");
			else
			{
				String string = value.getStringData();
				if (string == null)
					sql.append("NULL");
				else
					switch (columnDatatype)
					{
					case INTEGER:
					case DOUBLE:
					case BOOLEAN:
						DroidDBValue converted = new DroidDBValue(value);
						converted.convertToDatatype(columnDatatype);
						sql.append(converted.getStringData());
						break;
					case STRING:
					case DATETIME:
						sql.append(DroidDBValue.convertStringToQuotedString(string, (char) 39, (char) 0));
						break;
					default:
						throw new DroidDBExceptionNotImplemented("Datatype not supported");
					}
			}
			sql.append(" where ");
			sql.append("OID");
			sql.append(" = ");
			sql.append(DroidDBValue.convertIntegerToString(currentOid));
			form.getDatabase().execSQL(new String(sql));
		}

		// Rebuild the current record cursor
		setCurrentRecord(currentOid);

		// Rerun the query
		rerunQuery();
	}

	/**
	 * Returns a column or variable value, or null. index is the column position in the current
	 * record cursor, and id is the variable index for VARIABLE controls.
	 */
	public DroidDBValue getColumnValue(int index, short id, DroidDBEnumDatatype controlDatatype, DroidDBEnumDatatype columnDatatype)
			throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError
	{
		// If this is a variable, get it
		DroidDBValue value;
		if (controlDatatype == DroidDBEnumDatatype.VARIABLE)
		{
			// Get the variable
			value = DroidDBVariable.get(form, id);

			// If this was an intentional convert to null, nuke the string
			if (value != null && value.isZeroLengthString())
				switch (columnDatatype)
				{
				case INTEGER:
				case DOUBLE:
				case BOOLEAN:
				case DATETIME:
				case BINARY:
					value = null;
					break;
				}

			// Convert the value to its target datatype
			if (value != null)
				value.convertToDatatype(columnDatatype);

			// Return the value
			return value;
		}

		// Return the value based on the datatype
		value = null;
		// Any error while reading the column yields null rather than an exception. BINARY and
		// other datatypes always give null here.
		switch (columnDatatype)
		{
		case INTEGER:
			Integer integerValue = null;
			try
			{
				integerValue = getInteger(index);
			}
			catch (Exception e)
			{}
			if (integerValue != null)
				value = new DroidDBValue(form, integerValue);
			break;
		case DOUBLE:
			Double doubleValue = null;
			try
			{
				doubleValue = getDouble(index);
			}
			catch (Exception e)
			{}
			if (doubleValue != null)
				value = new DroidDBValue(form, doubleValue);
			break;
		case BOOLEAN:
			Boolean booleanValue = null;
			try
			{
				booleanValue = getBoolean(index);
			}
			catch (Exception e)
			{}
			if (booleanValue != null)
				value = new DroidDBValue(form, booleanValue);
			break;
		case STRING:
			String stringValue = null;
			try
			{
				stringValue = getString(index);
			}
			catch (Exception e)
			{}
			if (stringValue != null)
				value = new DroidDBValue(form, stringValue);
			break;
		case DATETIME:
			Date datetimeValue = null;
			try
			{
				datetimeValue = getDatetime(index);
			}
			catch (Exception e)
			{}
			if (datetimeValue != null)
				value = new DroidDBValue(form, datetimeValue);
			break;
		default:
			value = null;
			break;
		}

		// Return the value
		return value;
	}

	/**
	 * Leaves the current record. First it shows the periodic warning when its time has come. Then
	 * it writes pending changes with the compiled insert or update and reruns the query, so the
	 * position follows the written row.
	 */
	private void moveOffRecord(boolean notMovingOffRecord) throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Nag if it's time
		if (nextNagTime != null)
			if (nextNagTime.compareTo(new GregorianCalendar()) != 1)
			{
				// Shown once the scheduled time is no later than now; a running macro shows it as
				// its own message.
				if (form.getCurrentlyRunningMacro() != null)
					form.getCurrentlyRunningMacro().showMessage(R.string.warn_nag, false);
				else
					DroidDBMessageBox.show(form.getActivity(), form, R.string.warn_nag);
				nextNagTime.add(Calendar.MINUTE, 15);
			}

		// Run postEdit if there's any changes to write out and we're not deleted
		if (currentOid != DroidDBTable.NO_RECORD)
			if (needsToBeWritten)
			{
				// Do postedit
				form.saveVariables();

				// If there's no statement to write the record with, say so
                if (
                  	(currentOid != NEW_RECORD && currentOid != NO_RECORD && currentOid != TABLELESS_RECORD && needsToBeWritten && updateStatement == null) ||
                  	(currentOid == NEW_RECORD && insertStatement == null)
                   )
					clearNeedsToBeWritten();
			}

		// Save the current record if necessary
        if (
           	(currentOid != NEW_RECORD && currentOid != NO_RECORD && currentOid != TABLELESS_RECORD && needsToBeWritten && updateStatement != null) ||
           	(currentOid == NEW_RECORD && insertStatement != null)
           )
        {
			// Pick which statement to execute
            DroidDBStatement sqLiteStatement;
            // A new record is written on every move-off as long as an insert statement exists,
            // whatever needsToBeWritten says. An existing record is written only when the flag is
            // set and an update statement exists.
            if (currentOid == NEW_RECORD)
                sqLiteStatement = insertStatement;
            else
            	sqLiteStatement = updateStatement;

            // Bind the statement
            sqLiteStatement.clearBindings();
            // Parameter positions must match the statements built in the constructor. Under
            // SQLite, position 1 is TIMESTAMP, each writable column takes the next position, and
            // the OID comes after them. Under mEnable, the position is the column's index in
            // tableDefinition. Example: with OID, NAME (writable), AGE (not writable) and CITY
            // (writable), SQLite binds TIMESTAMP at 1, NAME at 2, CITY at 3 and, for an update,
            // OID at 4.
            int valueIndex = 1;
            if (form.getDatabase().getmEnableCe() == null)
                // Store the timestamp
                sqLiteStatement.bindValue(valueIndex, new DroidDBValue(form, new Date()));
            int i;
            for (i = 0; i < tableDefinition.getColumnCount(); i++)
            {
                // Get the control index
                int controlIndex = tableDefinition.getControlForWriting(i);

                // If it's not writable, skip to the next field
                if (controlIndex == -1)
                	continue;

                // Get the control's contents
                DroidDBValue value = form.getControl(controlIndex).getValue();

                // Pick the binding position (mEnable binds by column index)
                if (form.getDatabase().getmEnableCe() != null)
                	valueIndex = i;
                else
                	valueIndex++;

                // Save the NULL or value
                if (value == null)
                    sqLiteStatement.bindNull(valueIndex);
                else
                {
					// Store the value
					if (form.getDatabase().getmEnableCe() != null)
						sqLiteStatement.bindValue(valueIndex, value);
					else
	                    // Bind the value to the statement
	                    switch (tableDefinition.getDatatype(i))
	                    {
	                    case INTEGER:
	                    case DOUBLE:
	                    case BOOLEAN:
	                        sqLiteStatement.bindValue(valueIndex, value);
	                        break;

	                    // Strings are rebound from their untrimmed string form, and a null string
	                    // writes NULL.
	                    case STRING: {
	                        // Get the value as a string (without trimming)
	                    	DroidDBValue newValue = new DroidDBValue(form, value.getString((short) 0, (short) 4));

	                        // Look for the string (if any)
	                        String string = newValue.getString();

	                        // If there is a string, write it
	                        if (string != null){
	                                // Bind the value to the statement
	                                sqLiteStatement.bindValue(valueIndex, newValue); }
	                        else {
	                                // Store a null in the field
	                                sqLiteStatement.bindNull(valueIndex); }
	                        break; }

	                    // The control's value is converted to DATETIME before binding.
	                    case DATETIME: {
	                    	value.convertToDatatype(DroidDBEnumDatatype.DATETIME);
	                        sqLiteStatement.bindValue(valueIndex, value);
	                        break; }

	                    // A null blob writes NULL.
	                    case BINARY: {
	                        // Get the blob
	                        byte[] blob = value.getBlob();

	                        // Save it if appropriate
	                        if (blob != null)
	                            // Bind the value to the statement
	                            sqLiteStatement.bindValue(valueIndex, value);
	                        else
	                            // Store a null in the field
	                            sqLiteStatement.bindNull(valueIndex);
	                        break; }

	                    default:
	                        throw new DroidDBExceptionNotImplemented("Datatype not supported");
	                    }
                }
            }

            // Store the where clause
            if (currentOid != NEW_RECORD)
            {
                // After the loop, i equals getColumnCount(), so under mEnable the OID is bound one
                // position past the last column.
                if (form.getDatabase().getmEnableCe() != null)
                	valueIndex = i;
                else
                	valueIndex++;
                updateStatement.bindValue(valueIndex, new DroidDBValue(form, Integer.valueOf(currentOid)));
            }

            // Execute the SQL
            if (currentOid != NEW_RECORD)
            	updateStatement.execute();
            else
            	currentOid = (int) insertStatement.executeInsert();

            // Rebuild the current record cursor (the OID is new if we just inserted)
            setCurrentRecord(currentOid);

            // Clear the bindings
            sqLiteStatement.clearBindings();

            // Note that the record is written
            clearNeedsToBeWritten();

            // Rerun the query
            rerunQuery();
        }

		// Otherwise, no write happened
		else if (currentOid == TABLELESS_RECORD)
		{
			// Cause there to be no write
			clearNeedsToBeWritten();

			// Show that we just got on a record (or the none record)
			justMovedOntoRecord();
		}
        else if (currentOid == NO_RECORD)
		{
			// Do nothing on another no-record
		}
	}

	/**
	 * Reads the sort key at SORT_VALUE_COLUMN from the cursor's current row, typed by the form's
	 * index datatype. The caller positions the cursor first. Returns null for a tableless form, an
	 * empty cursor, no index column, a NULL key, or the NONE and BINARY datatypes.
	 */
	private DroidDBValue getSortKeyFromCursor(DroidDBCursor cursor)
	{
		// Return null if this is tableless or empty
		if (currentOid == TABLELESS_RECORD)
			return null;
		if (cursor.empty())
			return null;

		// Return null if there's no index column
		if (form.getIndexColumnName() == null)
			return null;

		// Return null if the sort key is null
		if (cursor.isNull(SORT_VALUE_COLUMN))
			return null;

		// Return the correct type of sort key
		switch (form.getIndexColumnDatatype())
		{
		case INTEGER:
			return new DroidDBValue(form, Integer.valueOf(cursor.getInt(SORT_VALUE_COLUMN)));
		case DOUBLE:
			return new DroidDBValue(form, Double.valueOf(cursor.getDouble(SORT_VALUE_COLUMN)));
		case BOOLEAN:
			return new DroidDBValue(form, Boolean.valueOf(cursor.getBoolean(SORT_VALUE_COLUMN)));
		case STRING:
			return new DroidDBValue(form, cursor.getString(SORT_VALUE_COLUMN));
		case DATETIME:
			return new DroidDBValue(form, cursor.getDatetime(SORT_VALUE_COLUMN));
		case NONE:
		case BINARY:
		default:
			return null;
		}
	}

	/**
	 * Positions the result set and current record on the row with this sort key and OID, bisecting
	 * over rows in buildOrderBy order. Returns true on an exact match. When exactMatchOnly is
	 * false, a miss still lands on the next row and returns true, except when the key matches but
	 * the OID does not. A tableless table returns false without moving, and an empty result set
	 * leaves NO_RECORD. Either the key or the OID may be null.
	 */
	public boolean search(DroidDBValue searchSortKey, Integer searchOid, boolean exactMatchOnly) throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Stays true unless a step below clears it.
		boolean returnCode = true;

		// Do nothing if we're passed the tableless oid
		if (searchOid != null && searchOid == TABLELESS_RECORD)
			returnCode = false;

		// Do nothing if we're on a zero length table
		else if (currentOid == TABLELESS_RECORD)
		{
			returnCode = false;
		}

		// Do nothing if this is an empty file
		else if (cursorResultSet.empty())
		{
			// Move off the new record (if appropriate)
			setCurrentRecord(NO_RECORD);

			// Do nothing on an empty recordset
			returnCode = false;
		}

		// If it's ok to do the search, do it
		else
		{
			// Move off the current record
			moveOffRecord(false);

			// Bisect the recordset looking for the record
			if (form.getIndexColumnName() == null)
			{
				// Without an index the sort key is the OID, so the two must agree
				if ((searchOid == null && searchSortKey == null) || (searchOid != null && searchSortKey != null && searchOid.intValue() != searchSortKey.getInteger()))
					return false;

				// Get the OID to search for
				if (searchOid == null)
					searchOid = searchSortKey.getInteger();

				// Initialize the search range
				int lowerRecord = 0;
				// Without an index column the rows are ordered by OID, so only the OID is
				// bisected. A sort key passed in must then be an integer equal to the OID.
				int upperRecord = cursorResultSet.getCount() - 1;

				// Find the record
				while (true)
				{
					// If upper record is < lower record, we found the spot
					if (upperRecord < lowerRecord)
					{
						// And it's not the one we're looking for
						int currentRecord = upperRecord + 1;
						// upperRecord + 1 is the first row whose OID is greater than the one
						// sought, and past the end it is clamped to the last row. Example: with
						// OIDs 3, 5, 9, searching for 6 ends with lower 2 and upper 1, so row 2
						// (OID 9) is chosen; searching for 12 gives 3, which is clamped to 2.
						if (currentRecord >= cursorResultSet.getCount())
							currentRecord = cursorResultSet.getCount() - 1;
						cursorResultSet.moveToPosition(currentRecord);

						// Failed if only an exact match will do
						if (exactMatchOnly)
							returnCode = false;

						// Stop the search
						break;
					}

					// Go to the new record
					int currentRecord = (upperRecord + lowerRecord) / 2;
					cursorResultSet.moveToPosition(currentRecord);
					// This local shadows the field; the field currentOid changes only in
					// setCurrentRecord after the search.
					int currentOid = cursorResultSet.getOid();

					// If we found the record, quit
					if (searchOid == currentOid)
						break;

					// Set upper record < (or >) current record
					else if (searchOid < currentOid)
						upperRecord = currentRecord - 1;
					else
						lowerRecord = currentRecord + 1;
				}
			}
			else
			{
				// Initialize the search range
				int lowerRecord = 0;
				int upperRecord = cursorResultSet.getCount() - 1;

				// Find the record
				while (true)
				{
					// If upper record is < lower record, we found the spot
					if (upperRecord < lowerRecord)
					{
						// And it's not the one we're looking for
						int currentRecord = upperRecord + 1;
						if (currentRecord >= cursorResultSet.getCount())
							currentRecord = cursorResultSet.getCount() - 1;
						cursorResultSet.moveToPosition(currentRecord);

						// Failed if only an exact match will do
						if (exactMatchOnly)
							returnCode = false;

						// Stop the search
						break;
					}

					// Go to the new record
					int currentRecord = (upperRecord + lowerRecord) / 2;
					cursorResultSet.moveToPosition(currentRecord);
					int currentOid = cursorResultSet.getOid();
					// getSortKeyFromCursor reads SORT_VALUE_COLUMN, which buildResultSet set for
					// this cursor.
					DroidDBValue currentSortKey = getSortKeyFromCursor(cursorResultSet);

					// If we found the record, quit
					int result = DroidDBValue.compare(searchSortKey, currentSortKey);
					// When the key matches but the OID does not, the run of equal keys is searched
					// in order, first back to its start and then forward for the OID.
					if (result == 0 && searchOid != null && searchOid == currentOid)
						break;

					// Set upper record < (or >) current record
					if (result == 0)
					{
						// Scooch back to find the first of these
						while (true)
						{
							// Go on to the previous record
							cursorResultSet.moveToPrevious();

							// Exit the search if we hit the beginning
							if (cursorResultSet.isBeforeFirst())
							{
								cursorResultSet.moveToFirst();
								break;
							}

							// Get the next sort key
							currentSortKey = getSortKeyFromCursor(cursorResultSet);

							// Stop if this one isn't the key
							if (DroidDBValue.compare(searchSortKey, currentSortKey) != 0)
							{
								// One row past the first non-matching row is the first row of the
								// run. With searchOid null the forward scan below is skipped, and
								// the search stops here and returns true.
								cursorResultSet.moveToNext();
								break;
							}
						}

						// Scooch forward to find the one record with this sort key and oid
						while (searchOid != null)
						{
							// Quit if we found the one
							currentOid = cursorResultSet.getOid();
							if (searchOid == currentOid)
								break;

							// Go on to the next record
							cursorResultSet.moveToNext();

							// Exit the search if we hit the end
							if (cursorResultSet.isAfterLast())
							{
								// Reaching the end without finding the OID leaves the last row
								// current and reports failure.
								cursorResultSet.moveToLast();
								returnCode = false;
								break;
							}

							// Get the next sort key
							currentSortKey = getSortKeyFromCursor(cursorResultSet);

							// Was this the key we were looking for?
							if (DroidDBValue.compare(searchSortKey, currentSortKey) == 0)
								continue;

							// No!  So we must have jumped
							cursorResultSet.moveToPrevious();
							// Leaving the run without finding the OID backs up onto its last row
							// and reports failure, even for a non-exact search.
							returnCode = false;
							break;
						}

						// That's all we need to do to handle duplicates
						break;
					}
					else if (result < 0)
						upperRecord = currentRecord - 1;
					else
						lowerRecord = currentRecord + 1;
				}
			}

			// Move onto the new record
			setCurrentRecord(cursorResultSet.getOid());
		}

		// Show that we just got on a record (or the none record)
		justMovedOntoRecord();

		// Return the indication of whether the move was successful
		return returnCode;
	}

	/**
	 * Stores where to return to in reserved negative variable slots: -1 search on restore, -2
	 * index column name, -3 its datatype ordinal, -4 sort key and -5 OID. The filter slots are
	 * written as no filter (-6 false, -7 zero, -12 OR, -13 not jumped), so a restore after this
	 * ignores any filter.
	 */
	public void savePosition() throws DroidDBExceptionConversionError
	{
		// Indicate that a restore should do a search
		DroidDBVariable.setBoolean(form, (short) -1, true);

		// Indicate that we're NOT filtered
		DroidDBVariable.setBoolean(form, (short) -6, false);

		// Indicate zero filter criteria
		DroidDBVariable.setInteger(form, (short) -7, 0);

        // Indicate OR operator (instead of AND)
		DroidDBVariable.setBoolean(form, (short) -12, false);

        // Indicate we did not jump to this record
		DroidDBVariable.setBoolean(form, (short) -13, false);

		// Create a new record if the current record is new
		if (currentOid == NEW_RECORD)
		{
			// An unsaved new record is stored first so it has a real OID to return to. If that
			// fails, -2 to -5 are cleared and -1 stays true.
			try
			{
				save(true, true);
			}
			catch (DroidDBExceptionConversionError | DroidDBExceptionNotImplemented e)
			{
				// Give up if the save didn't succeed
				DroidDBVariable.set(form, (short) -2, null);
				DroidDBVariable.set(form, (short) -3, null);
				DroidDBVariable.set(form, (short) -4, null);
				DroidDBVariable.set(form, (short) -5, null);
				return;
			}
		}

		// Store the sort column name and data
		String indexColumnName = form.getIndexColumnName();
		// Without an index column or a table, only the OID is kept.
		if (indexColumnName == null || indexColumnName.length() == 0 || currentOid == TABLELESS_RECORD)
		{
			DroidDBVariable.set(form, (short) -2, null);
			DroidDBVariable.set(form, (short) -3, null);
			DroidDBVariable.set(form, (short) -4, null);
		}
		else
		{
			DroidDBVariable.setString(form, (short) -2, indexColumnName);
			DroidDBVariable.setInteger(form, (short) -3, form.getIndexColumnDatatype().ordinal());
			if (currentOid != NO_RECORD)
			{
				DroidDBValue sortKey = getSortKeyOfCurrentRecord();
				DroidDBVariable.set(form, (short) -4, sortKey);
			}
			else
				DroidDBVariable.set(form, (short) -4, null);
		}

		// Store the oid
		if (currentOid == TABLELESS_RECORD || currentOid == NO_RECORD)
			DroidDBVariable.set(form, (short) -5, null);
		else
			DroidDBVariable.setInteger(form, (short) -5, currentOid);
	}

	/**
	 * Reapplies a saved filter and position from the reserved variables. The filter slots are -6
	 * on, -7 count, then per criterion -8 column, -9 datatype ordinal, -10 operator and -11 value,
	 * then -12 AND and -13 jumped. Slot -1 then decides: null does nothing, true searches for the
	 * saved record, and false inserts a new one.
	 */
	public void restorePosition() throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented, SQLException
	{
		// Do nothing if this is a tableless record
		if (currentOid == TABLELESS_RECORD)
			return;

		// Restore the filter criteria
        int filterCount = 0;
        String[] filterColumnName = null;
        DroidDBEnumDatatype[] filterDatatypeFromDisk = null;
        short[] filterOpFromDisk = null;
        short[] filterVariableIndexFromDisk = null;
        DroidDBValue[] filterValueFromDisk = null;
        boolean filterAndFromDisk = false;
        boolean jumpedFromDisk = false;
        Boolean filterOn = DroidDBVariable.getBoolean(form, (short) -6);
        if (filterOn != null && filterOn)
        {
            // Allocate
            filterCount = DroidDBVariable.getInteger(form, (short) -7);
            filterColumnName = new String[filterCount];
            filterDatatypeFromDisk = new DroidDBEnumDatatype[filterCount];
            filterOpFromDisk = new short[filterCount];
            filterVariableIndexFromDisk = new short[filterCount];
            filterValueFromDisk = new DroidDBValue[filterCount];

            // Read the filter criteria
            for (int i = 0; i < filterCount; i++)
            {
                filterColumnName[i] = DroidDBVariable.getString(form, (short) -8, (short) i);
                Integer ordinal = DroidDBVariable.getInteger(form, (short) -9, (short) i);
                // A missing datatype ordinal restores as NONE.
                if (ordinal == null)
                    filterDatatypeFromDisk[i] = DroidDBEnumDatatype.NONE;
                else
                    filterDatatypeFromDisk[i] = DroidDBEnumDatatype.fromOrdinal(ordinal);
                filterOpFromDisk[i] = (short) DroidDBVariable.getInteger(form, (short) -10, (short) i).intValue();
                // Criteria come back as fixed values, no longer linked to variables.
                filterVariableIndexFromDisk[i] = -1;
                filterValueFromDisk[i] = DroidDBVariable.get(form, (short) -11, (short) i);
            }

            // Pick up the filter and/or
            filterAndFromDisk = DroidDBVariable.getBoolean(form, (short) -12);

            // Pick up the flag telling whether we were jumping to this record
            jumpedFromDisk = DroidDBVariable.getBoolean(form, (short) -13);

            // Set the filter criteria
            setFilter(filterCount, filterColumnName, filterDatatypeFromDisk, filterOpFromDisk, filterVariableIndexFromDisk, filterValueFromDisk, filterAndFromDisk, jumpedFromDisk ? DroidDBTable.NO_RECORD : currentOid);
        }

		// Position on the indicated record
		Boolean initSearch = DroidDBVariable.getBoolean(form, (short) -1);
		if (initSearch != null)
		{
			// Do the search
			if (initSearch)
			{
				// Get the saved sort column and oid
				String indexColumnName = DroidDBVariable.getString(form, (short) -2);
				Integer indexColumnDatatypeFromDisk = DroidDBVariable.getInteger(form, (short) -3);
                DroidDBEnumDatatype indexColumnDatatype;
				if (indexColumnName == null || indexColumnName.length() == 0 || indexColumnDatatypeFromDisk == null)
                {
					indexColumnName = null;
                    indexColumnDatatype = DroidDBEnumDatatype.NONE;
                }
				else if (form.getTableDefinition().getControlForWriting(indexColumnName) == -1)
                {
					// A saved sort column that no longer has a writable control is dropped.
					indexColumnName = null;
                    indexColumnDatatype = DroidDBEnumDatatype.NONE;
                }
				else
                    indexColumnDatatype = DroidDBEnumDatatype.fromOrdinal(indexColumnDatatypeFromDisk);
				Integer oid = DroidDBVariable.getInteger(form, (short) -5);

				// Find the last record we were on (if possible)
                DroidDBValue sortKey;
				if (indexColumnName != null)
				{
					// If the saved sort column differs from the current one, rebuild the result set
					if (form.getIndexColumnName() == null || !form.getIndexColumnName().equalsIgnoreCase(indexColumnName))
					{
						// When the saved sort column differs from the form's, the form switches to
						// it and the result set is rebuilt in that order before searching.
						form.setIndexColumnName(indexColumnName);
						form.setIndexColumnPosition(form.getTableDefinition().getControlForWriting(indexColumnName));
	                    form.setIndexColumnDatatype(indexColumnDatatype);
	                    cursorResultSet.close();
	                    cursorResultSet = buildResultSet(form.getDatabase(), form.getTableName(), indexColumnName, indexColumnDatatype, currentOid);
					}

					// Get the sort key from DroidDBVariables
					sortKey = DroidDBVariable.get(form, (short) -4);
				}
				else
					sortKey = null;

				// The search is not exact, so a record that is gone leaves the position on the
				// next row in sort order.
				if (indexColumnName != null && sortKey == null)
					// Go to the first record in the file
					first();
				else
					// Search for the target record
					search(sortKey, oid, false);
			}

			// Otherwise, insert a new record
			else
			{
				// Insert a new record
				insert();

				// If the filter wasn't applied, apply it now
				if (filterOn != null && filterOn && !this.filterOn)
				{
					// Initialize the new record with the filter criteria (equal)
					for (int i = 0; i < filterCount; i++)
					{
						// The new record is seeded with the saved equal-to values first, so it
						// matches the filter and setFilter does not reject the result as empty.
						if (filterOpFromDisk[i] == 10 && filterValueFromDisk[i] != null)
							setColumnValue(filterColumnName[i], (short) -1, filterDatatypeFromDisk[i], filterDatatypeFromDisk[i], filterValueFromDisk[i]);
					}

					// Set the filter criteria
					setFilter(filterCount, filterColumnName, filterDatatypeFromDisk, filterOpFromDisk, filterVariableIndexFromDisk, filterValueFromDisk, filterAndFromDisk, jumpedFromDisk ? DroidDBTable.NO_RECORD : currentOid);
				}

				// Save off the current position - the new empty position
				savePosition();
			}
		}
	}

	/**
	 * Reads the sort key of currentOid straight from the table rather than from the result set, so
	 * it works while the result set is being replaced. Returns null for sentinels, for no index
	 * column and for a missing row.
	 */
	private DroidDBValue getSortKeyOfCurrentRecord() throws DroidDBExceptionConversionError
	{
		DroidDBValue sortKey;
		DroidDBmEnableCe mEnableCe = form.getDatabase().getmEnableCe();
		if (currentOid == TABLELESS_RECORD)
			sortKey = null;
		else if (currentOid == NO_RECORD)
			sortKey = null;
		else if (form.getIndexColumnName() == null)
			sortKey = null;
		else
		{
			// Under mEnable, a one-column definition reads just the index property of the row
			// sought by OID.
			if (mEnableCe != null)
			{
				int i;
				for (i = 0; i < tableDefinitionCe.columnCount; i++)
					if (tableDefinitionCe.column[i].columnName.equalsIgnoreCase(form.getIndexColumnName()))
						break;
				if (i == tableDefinitionCe.columnCount)
					throw new DroidDBExceptionmEnableFailure("getSortKeyOfCurrentRecord() failed");

				// Make the prop no.
				int propid = DroidDBmEnableCeTable.getCePropid(tableDefinitionCe.column[i].datatype, tableDefinitionCe.column[i].id);

				// Make the columnset
				DroidDBmEnableCe.DroidDBCeTableDefinition tableDefinition = new DroidDBmEnableCe.DroidDBCeTableDefinition(form.getTableName(), 1);
				tableDefinition.column[0].columnName = form.getIndexColumnName();
				tableDefinition.column[0].datatype = tableDefinitionCe.column[i].datatype;
				tableDefinition.column[0].id = tableDefinitionCe.column[i].id;

				// Get the column from the current record
				DroidDBmEnableCeTable cursorCurrentRecordHandleCe = mEnableCe.CeOpenDatabase(true, tableDefinition, null);
				try
				{
					// Get the row specified
					if (cursorCurrentRecordHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_CEOID, currentOid, null) == 0)
						sortKey = null;
					else
					{
						DroidDBmEnableCeTable.DroidDBCePropVal[] propval = cursorCurrentRecordHandleCe.CeReadRecordProps(0, propid);
						if (propval[0] == null)
							sortKey = null;
						else
							sortKey = propval[0].value;
					}
				}
				finally
				{
					// Free the mEnable cursor
					cursorCurrentRecordHandleCe.CeCloseDatabase();
				}
			}
			else
			{
				// Query the sort key of the current record
				String[] columns = new String[2];
				columns[0] = "OID";
				columns[1] = "\"" + form.getIndexColumnName() + "\"";
				String[] selectionArgs = { new String(DroidDBValue.convertIntegerToString(currentOid)) };
				DroidDBCursor cursorToGetKey = form.getDatabase().query("\"" + form.getTableName() + "\"", columns, "OID = ?", selectionArgs, null);
				if (!cursorToGetKey.empty())
				{
					cursorToGetKey.moveToFirst();
					sortKey = getSortKeyFromCursor(cursorToGetKey);
				}
				else
					sortKey = null;

				// Free the cursor
				cursorToGetKey.close();
			}
		}
		return sortKey;
	}

	/**
	 * Rebuilds the result set after data or order changes and returns to the same record by its
	 * saved key and OID. Passing currentOid keeps that record in a filtered set even when its new
	 * values no longer match. An empty result leaves NO_RECORD.
	 */
	public void rerunQuery() throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Do nothing if this is the tableless record
		if (currentOid == TABLELESS_RECORD)
			return;

		// Remember the old sort key
		int originalOid = currentOid;
		// The key and OID are taken before the old result set is closed.
		DroidDBValue originalSortKey = getSortKeyOfCurrentRecord();

		// Delete the old cursorResultSet
		cursorResultSet.close();

		// Rebuild cursorResultSet
		cursorResultSet = buildResultSet(form.getDatabase(), form.getTableName(), form.getIndexColumnName(), form.getIndexColumnDatatype(), currentOid);

		// Reposition on the original record (if there are any records)
		if (!cursorResultSet.empty())
		{
			// Look for it
			search(originalSortKey, originalOid, true);
		}
		else
			setCurrentRecord(NO_RECORD);

		// Show that we just got on a record (or the none record)
		justMovedOntoRecord();
	}

	/**
	 * Redisplays the current record, the defaults or the empty form with auto recalc held off,
	 * then runs one recalc. The write flag is set only when display reports a change, and never
	 * while a macro runs or for NO_RECORD and NEW_RECORD.
	 */
	private void justMovedOntoRecord() throws DroidDBExceptionNotImplemented
	{
		// Turn off auto recalc while displaying
		boolean lastAutoRecalc = form.setAutoRecalc(false);

		// Display the record
		boolean needsToBeWritten;
		try
		{
			// Display the no record
			if (currentOid == NO_RECORD)
			{
				needsToBeWritten = false;
	            form.displayNoRecord();
			}

			// Display the defaults of a new record
			else if (currentOid == NEW_RECORD)
	        {
	        	needsToBeWritten = false;
				form.displayDefault();
	        }

	        // Move from record values to controls
	        else
	        {
				// Transfer the field values to the controls
				needsToBeWritten = form.display();

				// No changes got made while running the macro, so no need to write
				if (form.getCurrentlyRunningMacro() != null)
					needsToBeWritten = false;
	        }
		}

        // Restore auto recalc
        finally
		{
			// Restored even when display throws.
			form.setAutoRecalc(lastAutoRecalc);
		}

        // Do auto recalc
		form.doAutoRecalc();

		// If we may have changed a display value it needs to be written out
		if (needsToBeWritten)
			setNeedsToBeWritten();
		else
			clearNeedsToBeWritten();
	}

	/**
	 * A tableless form counts as one record, and an unsaved new record adds one to the result
	 * set's count.
	 */
	public int getCount()
	{
		if (currentOid == TABLELESS_RECORD)
			return 1;
		else if (cursorResultSet.empty())
		{
			if (currentOid == NEW_RECORD)
				return 1;
			else
				return 0;
		}
		else if (currentOid == NEW_RECORD)
			return cursorResultSet.getCount() + 1;
		else
			return cursorResultSet.getCount();
	}

	public boolean isNull(int i)
	{
		// Return appropriate value when no record is found
		if (currentOid == TABLELESS_RECORD)
			return true;
		else if (currentOid == NO_RECORD)
			return true;
		else if (currentOid == NEW_RECORD)
			return true;

		// Return the value for the found record
		else
			return cursorCurrentRecord.isNull(i);
	}

	/**
	 * Like the other getters, i is a column position in the current record cursor, and sentinel
	 * records and SQL NULL give null.
	 */
	public Integer getInteger(int i)
	{
		if (currentOid == TABLELESS_RECORD)
			return null;
		else if (currentOid == NO_RECORD)
			return null;
		else if (currentOid == NEW_RECORD)
			return null;
		else if (cursorCurrentRecord.isNull(i))
			return null;
		else
			return cursorCurrentRecord.getInt(i);
	}

	public Double getDouble(int i)
	{
		if (currentOid == TABLELESS_RECORD)
			return null;
		else if (currentOid == NO_RECORD)
			return null;
		else if (currentOid == NEW_RECORD)
			return null;
		else if (cursorCurrentRecord.isNull(i))
			return null;
		else
			return cursorCurrentRecord.getDouble(i);
	}

	public Boolean getBoolean(int i)
	{
		if (currentOid == TABLELESS_RECORD)
			return null;
		else if (currentOid == NO_RECORD)
			return null;
		else if (currentOid == NEW_RECORD)
			return null;
		else if (cursorCurrentRecord.isNull(i))
			return null;
		else
			return cursorCurrentRecord.getBoolean(i);
	}

	public String getString(int i)
	{
		if (currentOid == TABLELESS_RECORD)
			return null;
		else if (currentOid == NO_RECORD)
			return null;
		else if (currentOid == NEW_RECORD)
			return null;
		else if (cursorCurrentRecord.isNull(i))
			return null;
		else
			return cursorCurrentRecord.getString(i);
	}

	public Date getDatetime(int i)
	{
		if (currentOid == TABLELESS_RECORD)
			return null;
		else if (currentOid == NO_RECORD)
			return null;
		else if (currentOid == NEW_RECORD)
			return null;
		else if (cursorCurrentRecord.isNull(i))
			return null;
		else
			return cursorCurrentRecord.getDatetime(i);
	}

	public byte[] getBinary(int i)
	{
		if (currentOid == TABLELESS_RECORD)
			return null;
		else if (currentOid == NO_RECORD)
			return null;
		else if (currentOid == NEW_RECORD)
			return null;
		else if (cursorCurrentRecord.isNull(i))
			return null;
		else
			return cursorCurrentRecord.getBlob(i);
	}

	/**
	 * Like previous, next and last, this does nothing for a tableless or empty table or when
	 * already at that end, and writes pending changes before moving.
	 */
	public void first() throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Do nothing if there is no table
		if (currentOid == TABLELESS_RECORD)
			return;

		// Do nothing if this is an empty recordset
		if (currentOid == NO_RECORD)
			return;

		// Do nothing if this is already the first record
		if (cursorResultSet.isFirst())
			return;

		// Update the current record
		moveOffRecord(false);

		// Move to the first record
		cursorResultSet.moveToFirst();
		setCurrentRecord(cursorResultSet.getOid());

		// Show that we just got on a record
		justMovedOntoRecord();
	}

	public void previous() throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Do nothing if there is no table
		if (currentOid == TABLELESS_RECORD)
			return;

		// Do nothing if this is an empty recordset
		if (currentOid == NO_RECORD)
			return;

		// Do nothing if this is already the first record
		if (cursorResultSet.isFirst())
			return;

		// Update the current record
		moveOffRecord(false);

		// Move to the previous record
		cursorResultSet.moveToPrevious();
		// This keeps the cursor on a row if the step went before the start.
		if (cursorResultSet.isBeforeFirst())
			cursorResultSet.moveToFirst();
		setCurrentRecord(cursorResultSet.getOid());

		// Show that we just got on a record
		justMovedOntoRecord();
	}

	public void next() throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Do nothing if there is no table
		if (currentOid == TABLELESS_RECORD)
			return;

		// Do nothing if this is an empty recordset
		if (currentOid == NO_RECORD)
			return;

		// Do nothing if this is already the last record
		if (cursorResultSet.isLast())
			return;

		// Update the current record
		moveOffRecord(false);

		// Move to the next record
		cursorResultSet.moveToNext();
		if (cursorResultSet.isAfterLast())
			cursorResultSet.moveToLast();
		setCurrentRecord(cursorResultSet.getOid());

		// Show that we just got on a record
		justMovedOntoRecord();
	}

	public void last() throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Do nothing if there is no table
		if (currentOid == TABLELESS_RECORD)
			return;

		// Do nothing if this is an empty recordset
		if (currentOid == NO_RECORD)
			return;

		// Do nothing if this is already the last record
		if (cursorResultSet.isLast())
			return;

		// Update the current record
		moveOffRecord(false);

		// Move to the last record
		cursorResultSet.moveToLast();
		setCurrentRecord(cursorResultSet.getOid());

		// Show that we just got on a record
		justMovedOntoRecord();
	}

	/**
	 * needsToBeWritten forces a write even without edits. A tableless form always passes true for
	 * notMovingOffRecord.
	 */
	public void save(boolean needsToBeWritten, boolean notMovingOffRecord) throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Do nothing if this is an empty recordset
		if (currentOid == NO_RECORD)
			return;

		// Force a write if asked to
		if (needsToBeWritten)
			setNeedsToBeWritten();

		// Save this record if needed
		moveOffRecord(currentOid == TABLELESS_RECORD ? true : notMovingOffRecord);
	}

	/**
	 * Rereads the current record from the result set's current row to pick up changes made
	 * elsewhere.
	 */
	public void refresh() throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Refresh this record if necessary
		if (currentOid != NO_RECORD && currentOid != NEW_RECORD && currentOid != TABLELESS_RECORD)
			setCurrentRecord(cursorResultSet.getOid());

		// Show that we just got on a record (or the none record)
		justMovedOntoRecord();
	}

	/**
	 * Forcing the write flag makes moveOffRecord store the record and requery, so recalculated
	 * values are saved before the redisplay.
	 */
	public void recalc() throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Do nothing if this is an empty recordset
		if (currentOid == NO_RECORD)
			return;

		// Cause recalculate to happen
		setNeedsToBeWritten();

		// Move off the current record
		moveOffRecord(true);

		// Show that we just got on a record
		justMovedOntoRecord();
	}

	/**
	 * The new record has no row until it is written. Equal-to filter values are written at once
	 * through setColumnValue, which creates that row.
	 */
	public void insert() throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented, SQLException
	{
		// Do nothing if there is no table
		if (currentOid == TABLELESS_RECORD)
			return;

		// If we're on a record, move off of it
		if (currentOid != NO_RECORD)
			moveOffRecord(false);

		// Select the new record "virtual" OID
		setCurrentRecord(NEW_RECORD);

		// A new record always needs to be written
		setNeedsToBeWritten();

		// Show that we just got on a record
		justMovedOntoRecord();

		// Initialize with filter criteria (equal)
		if (filterOn)
			for (int i = 0; i < filterCount; i++)
				if (filterOp[i] == 10 && filterValue[i] != null)
					setColumnValue(filterColumnName[i], (short) -1, filterDatatype[i], filterDatatype[i], filterValue[i]);
	}

	/**
	 * Unlike insert, the controls are not redisplayed. The values shown from the source record are
	 * therefore what moveOffRecord later writes as the new record.
	 */
	public void duplicate() throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented, SQLException
	{
		// Do nothing if there is no table or this is an empty file
		if (currentOid == TABLELESS_RECORD)
			return;
		if (currentOid == NO_RECORD)
			return;

		// Move off the current record
		moveOffRecord(false);

		// Select the new record "virtual" OID
		setCurrentRecord(NEW_RECORD);

		// A new record always needs to be written
		setNeedsToBeWritten();

		// Initialize with filter criteria (equal)
		if (filterOn)
			for (int i = 0; i < filterCount; i++)
				if (filterOp[i] == 10 && filterValue[i] != null)
					setColumnValue(filterColumnName[i], (short) -1, filterDatatype[i], filterDatatype[i], filterValue[i]);
	}

	/**
	 * A new record is dropped unwritten. A stored record is deleted by OID after moving to a
	 * neighbour: the next row, or the previous one when it was last. Deleting the only record of a
	 * filtered set clears the filter first.
	 */
	public void delete() throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Do nothing if there is no table
		if (currentOid == TABLELESS_RECORD)
			return;

		// If we're on a new record, forget the insert
		if (currentOid == NEW_RECORD)
		{
			// Move back onto a real record (if any)
			if (!cursorResultSet.empty())
				setCurrentRecord(cursorResultSet.getOid());
			else
				setCurrentRecord(NO_RECORD);

			// Cause any additions to be discarded
			clearNeedsToBeWritten();

			// Show that we just got on a record (or the none record)
			justMovedOntoRecord();
		}

		// Otherwise, if we're on a different record, delete it
		else if (currentOid != NO_RECORD)
		{
			// Clear write flag
			int oid = currentOid;
			// The OID was captured because moving away changes currentOid. The pending write is
			// dropped so moving off does not save the row being deleted.
			clearNeedsToBeWritten();

			// Blow away the filter if we're deleting the last one
			if (filterOn)
				if (cursorResultSet.getCount() == 1)
					setFilter(0, null, null, null, null, null, false, DroidDBTable.NO_RECORD);

			// Move off the deleted record
			if (cursorResultSet.getCount() > 1)
			{
				// Move to the next record if possible
				cursorResultSet.moveToNext();
				if (cursorResultSet.isAfterLast())
				{
					// Example: with rows 0 to 2 and row 2 current, moveToNext passes the end, so
					// this ends on row 1.
					cursorResultSet.moveToLast();
					cursorResultSet.moveToPrevious();
				}
				setCurrentRecord(cursorResultSet.getOid());
			}
			else
				setCurrentRecord(NO_RECORD);

			// Delete the record
            deleteStatement.clearBindings();
            deleteStatement.bindValue(1, new DroidDBValue(form, Integer.valueOf(oid)));
            deleteStatement.execute();
            deleteStatement.clearBindings();

			// Rerun the query
			rerunQuery();
		}
	}

	/**
	 * Writes records as comma-separated lines in result-set order under the current filter, with
	 * the current record included. The OID in column 0 is left out. NULL columns are written
	 * empty, binary columns as X, and only strings are quoted. On any exception the partial file is
	 * deleted and the exception rethrown.
	 */
	public void exportRecords(DroidDBDatabase database, String tableName, DroidDBTableDefinition tableDefinition, String indexColumnName, DroidDBEnumDatatype indexColumnDatatype,
			File exportFilename, boolean includeHeaders) throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError, IOException
	{
        // Do nothing if this is a tableless record
		if (currentOid == TABLELESS_RECORD)
			return;

		// Do nothing if this is not a real table
		if (tableDefinition.getColumnCount() <= 1)
			return;

		// Update the current record
		if (currentOid != NO_RECORD)
			moveOffRecord(false);

		// Open the target file
		DroidDBBufferedTextOutputStream dos = new DroidDBBufferedTextOutputStream(new FileOutputStream(exportFilename, false));

		// Write out the records
		DroidDBCursor cursorToExport = null;
		try
		{
			// Write out the headers if required
			if (includeHeaders)
			{
				// Write out a header for every column but OID
				boolean firstOne = true;
				for (int i = 0; i < tableDefinition.getColumnCount(); i++)
				{
					// Do nothing for the OID column
					String columnName = tableDefinition.getColumnName(i);
					// Only column 0 is skipped, and only when it is named OID.
					if (i == 0 && columnName.equalsIgnoreCase("OID"))
						continue;

					// Write the column name
					if (firstOne)
						firstOne = false;
					else
						dos.writeString(",", false);
					dos.writeString(columnName, false);
				}

				// Write the end of line
				if (!firstOne)
					dos.writeString("", true);
			}

			// Get all the records (filtered if appropriate)
			if (form.getDatabase().getmEnableCe() == null)
				cursorToExport = database.query("\"" + tableName + "\"", null, buildFilterSelection(currentOid), null, buildOrderBy(false, indexColumnName, indexColumnDatatype));
			else
				cursorToExport = database.mEnableCeQuery(true, tableDefinitionCe, filterCount, filterPropid, filterOp, filterValue, filterAnd, false, 0, buildOrderBy(true, indexColumnName, indexColumnDatatype));

			// For each one record
			boolean firstTime = true;
			while (true)
			{
				// Exit if there are no more records
				if (firstTime)
				{
					// Move to the first record
					if (!cursorToExport.moveToFirst())
						break;
					firstTime = false;
				}
				else
				{
					// Move to the next record
					if (!cursorToExport.moveToNext())
						break;
				}

				// Stop if we're at the end
				if (cursorToExport.isAfterLast())
					break;

				// Write out every column but OID
				boolean firstOne = true;
				for (int i = 0; i < tableDefinition.getColumnCount(); i++)
				{
					// Do nothing for the OID column
					String columnName = tableDefinition.getColumnName(i);
					if (i == 0 && columnName.equalsIgnoreCase("OID"))
						continue;

					// Write the separator
					if (firstOne)
						firstOne = false;
					else
						dos.writeString(",", false);

					// Get the column data
					int columnPosition = tableDefinition.getColumnPositionWhenReading(i);
					// Column positions come from the layout saved by the constructor.
					String stringValue = "";
					boolean putQuotes = false;
					if (!cursorToExport.isNull(columnPosition))
						switch (tableDefinition.getDatatype(i))
						{
						case INTEGER:
							stringValue = DroidDBValue.convertIntegerToString(cursorToExport.getInt(columnPosition));
							break;
						case DOUBLE:
							stringValue = DroidDBValue.convertDoubleToString(cursorToExport.getDouble(columnPosition), (short) 0, true);
							break;
						case BOOLEAN:
							stringValue = DroidDBValue.convertBooleanToString(cursorToExport.getBoolean(columnPosition));
							break;
						case STRING:
							stringValue = cursorToExport.getString(columnPosition);
							putQuotes = true;
							break;
						case DATETIME:
							stringValue = DroidDBValue.convertDateToString(cursorToExport.getDatetime(columnPosition), (short) 4);
							break;
						case BINARY:
							stringValue = "X";
							break;
						}

					// Write the column value
					if (putQuotes)
						dos.writeQuotedString(stringValue, false);
					else
						dos.writeString(stringValue, false);
				}

				// Write the end of line
				if (!firstOne)
					dos.writeString("", true);
			}
		}
		catch (Exception exception)
		{
			// Close the cursor on the table to be exported
			if (cursorToExport != null)
				cursorToExport.close();

			// Close the target file
			dos.close();

			// Delete the target file
			exportFilename.delete();

			// Rethrow the exception
			throw exception;
		}

		// Close the cursor on the table to be exported
		if (cursorToExport != null)
			cursorToExport.close();

		// Close the target file
		dos.close();
	}

	/**
	 * Appends records from a comma-separated file, one row per line in definition column order
	 * without the OID, optionally after a header line. Rows inserted before an error remain, and
	 * the form is repositioned either way.
	 */
	public void importRecords(DroidDBForm form, DroidDBDatabase database, String tableName, DroidDBTableDefinition tableDefinition, File importFilename, boolean includeHeaders) throws DroidDBExceptionConversionError,
			DroidDBExceptionNotImplemented, IOException
	{
		DroidDBInputStreamReader dis;
        DroidDBStatement insertStatement = null;
        String token = null;

		// Do nothing if this is a tableless record
		if (currentOid == TABLELESS_RECORD)
			return;

		// Do nothing if this is not a real table
		if (tableDefinition.getColumnCount() <= 1)
			return;

		// Move off the current record
		moveOffRecord(true);

		// Open the input file
		try
		{
			// UTF-8 is tried first, falling back to the reader's default encoding.
			dis = new DroidDBInputStreamReader(new FileInputStream(importFilename), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			dis = new DroidDBInputStreamReader(new FileInputStream(importFilename));
		}

		// Keep track of whether or not we added at least one record
		boolean addedOneRecord = false;

		// Read in the records
		try
		{
			// Read past the headers
			if (includeHeaders)
				for (int i = 1; i < tableDefinition.getColumnCount(); i++)
				{
					// Skip over the comma
					if (i != 1)
						dis.readToken(form, ",");

					// Ignore the column name
					token = dis.readToken();
				}

			// Read through the end of the header line
			if (includeHeaders)
				dis.readToken(form, "\n");

			// Compile the insert statement
            StringBuilder sql = new StringBuilder();
            sql.append("insert into ");
            sql.append("\"");
            sql.append(tableName);
            sql.append("\"");
            sql.append(" (");
            if (form.getDatabase().getmEnableCe() == null)
                sql.append("TIMESTAMP, ");
            for (int i = 1; i < tableDefinition.getColumnCount(); i++)
            {
                // Append a separator
                if (i != 1)
                    sql.append(", ");

                // Append the column name
                sql.append("\"");
                sql.append(tableDefinition.getColumnName(i));
                sql.append("\"");
            }
            sql.append(") values (");
            if (form.getDatabase().getmEnableCe() == null)
            {
            	// Under SQLite the import time is written as a literal rather than a parameter, so
            	// parameter i is definition column i.
            	sql.append("'");
            	sql.append(DroidDBValue.convertDateToString(new Date(), (short) 4));
            	sql.append("', ");
            }
            for (int i = 1; i < tableDefinition.getColumnCount(); i++)
            {
                // Append a separator
                if (i != 1)
                    sql.append(", ");

                // Append a column value
                sql.append("?");
            }
            sql.append(");");
            insertStatement = database.compileStatement(form, tableDefinitionCe, 1, new String(sql));

			// Read in the records from the import file
			String nextToken = null;
			// readToken returns commas and line ends as their own tokens, and null at end of file.
			// A separator read ahead is kept in nextToken for the next read.
			while (true)
			{
				// Read the next token (or take the pushed back one)
				if (nextToken == null)
					token = dis.readToken();
				else
				{
					token = nextToken;
					nextToken = null;
				}

				// Stop at the end of the file
				if (token == null)
					break;

				// Skip empty lines
				if (token.equals("\n"))
					continue;

				// Clear the binding
				insertStatement.clearBindings();

				// For each field
				for (int i = 1; i < tableDefinition.getColumnCount(); i++)
				{
					// Skip over the comma
					if (i != 1)
					{
						if (nextToken == null)
							token = dis.readToken();
						else
						{
							token = nextToken;
							nextToken = null;
						}
						// A row with fewer fields than columns fails here.
						if (token == null || !token.equals(","))
							throw new IOException(form.getContext().getString(R.string.err_import_file));
						token = dis.readToken();
					}

					// An empty field: push back the separator
					if (token == null || token.equals(",") || token.equals("\n"))
					{
						// An empty field pushes back the separator just read and binds NULL.
						// Example: a,,c reads "a", ",", then "," again, so column 2 is NULL and
						// that second comma becomes the separator before column 3.
						nextToken = token;
						token = "";
					}

					// Save the NULL or value in the field
					if (token.length() == 0)
						insertStatement.bindNull(i);
					else
					{
						// Convert the string to the appropriate datatype
						DroidDBValue value = new DroidDBValue(form, token);

						// Bind the field
						if (form.getDatabase().getmEnableCe() != null)
							insertStatement.bindValue(i, value);
						else
						{
							// Normalize strings
							switch (tableDefinition.getDatatype(i))
							{
							// Strings are bound here and skipped in the switch below, so they are
							// bound only once; a null string binds NULL.
							case STRING:
								DroidDBValue newValue = new DroidDBValue(form, value.getStringData());
								String string = newValue.getString();
								if (string != null)
									insertStatement.bindValue(i, newValue);
								else
									insertStatement.bindNull(i);
								break;
							}

							// Bind field
							switch (tableDefinition.getDatatype(i))
							{
							case INTEGER:
							case DOUBLE:
							case BOOLEAN:
								insertStatement.bindValue(i, value);
								break;
							case STRING:
								break;
							case DATETIME:
								value.convertToDatatype(DroidDBEnumDatatype.DATETIME);
								insertStatement.bindValue(i, value);
								break;
							case BINARY:
								// Binary columns are always imported as NULL.
								insertStatement.bindNull(i);
								break;
							default:
								throw new DroidDBExceptionConversionError(form.getContext().getString(R.string.err_conversion_error));
							}
						}
					}
				}

				// Insert the record
				insertStatement.executeInsert();
				addedOneRecord = true;
			}
		}
		finally
		{
			// Close the import file
			dis.close();

            // Free the insert statement
            if (insertStatement != null)
                insertStatement.close();

			// If this was empty, compile a new form recordset and go to the first record
            if (currentOid == NO_RECORD)
            {
    			// An empty table had no current record, so the result set is rebuilt and the first
    			// row shown; otherwise rerunQuery keeps the current position.
    			if (addedOneRecord)
    			{
    				// Rebuild the query
    				cursorResultSet.close();
    				cursorResultSet = buildResultSet(form.getDatabase(), form.getTableName(), form.getIndexColumnName(), form.getIndexColumnDatatype(), DroidDBTable.NO_RECORD);

    				// Position on the first record
    				cursorResultSet.moveToFirst();
                    setCurrentRecord(cursorResultSet.getOid());
    				justMovedOntoRecord();
    			}
            }

            else
            {
                // Rerun the query
                rerunQuery();
            }
		}
	}

	/**
	 * Deletes every record in the table, not only those matching the filter.
	 */
	public void clear() throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Do nothing if this is the tableless record or an empty file
		if (currentOid == TABLELESS_RECORD)
			return;
        if (currentOid == NO_RECORD)
			return;

		// Delete ALL the records
		clearStatement.execute();
		setCurrentRecord(NO_RECORD);

		// Rerun the query
		rerunQuery();
	}

	/**
	 * Pending changes are written first, and rerunQuery then rebuilds in the new order and returns
	 * to the same record. A tableless form only records the new sort settings.
	 */
	public void sort(String indexColumnName, int indexColumnPosition, DroidDBEnumDatatype indexColumnDatatype) throws DroidDBExceptionConversionError, DroidDBExceptionNotImplemented
	{
		// Move off the current record
		moveOffRecord(true);

		// Remember the new sort column
		form.setIndexColumnName(indexColumnName);
		form.setIndexColumnPosition(indexColumnPosition);
		form.setIndexColumnDatatype(indexColumnDatatype);

		// Rebuild and rerun the query
        if (currentOid != TABLELESS_RECORD)
            rerunQuery();
	}

	/**
	 * Writes pending changes, then closes all cursors and statements. If writing fails or
	 * recordIsInvalid is set, the user is asked whether to delete the record. An answer of -2
	 * returns false and leaves everything open.
	 */
	public boolean close(boolean recordIsInvalid)
	{
		try
		{
			// Move off the current record
			moveOffRecord(false);
		}
		catch (DroidDBExceptionConversionError e)
		{
			form.getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, false);
			recordIsInvalid = true;
		}
		catch (DroidDBExceptionNotImplemented exception)
		{
			form.getCurrentlyRunningMacro().showMessage(exception.toString(), false);
			recordIsInvalid = true;
		}

		// Ask whether to delete an invalid record; give up on cancel
		if (recordIsInvalid && currentOid != NO_RECORD && currentOid != TABLELESS_RECORD)
		{
			if (form.getCurrentlyRunningMacro().showMessage(R.string.delete_the_record, false, true) == -2)
				return false;
			try
			{
				delete();
			}
			catch (DroidDBExceptionNotImplemented e)
			{}
			catch (DroidDBExceptionConversionError e)
			{}
		}

		// Delete the resultset cursor
		if (cursorResultSet != null)
		{
			cursorResultSet.close();
			cursorResultSet = null;
		}

		// Delete the current record cursor
		if (cursorCurrentRecord != null)
		{
			cursorCurrentRecord.close();
			cursorCurrentRecord = null;
		}

		// Delete the insert statement
		if (insertStatement != null)
		{
			insertStatement.close();
			insertStatement = null;
		}

		// Delete the update statement
		if (updateStatement != null)
		{
			updateStatement.close();
			updateStatement = null;
		}

		// Delete the delete statement
		if (deleteStatement != null)
		{
			deleteStatement.close();
			deleteStatement = null;
		}

		// Delete the clear table statement
		if (clearStatement != null)
		{
			clearStatement.close();
			clearStatement = null;
		}

		// Indicate success
		return true;
	}

	public DroidDBCursor getCursorCurrentRecord()
	{
		return cursorCurrentRecord;
	}

	public int getCurrentOid()
	{
		switch (currentOid)
		{
		case TABLELESS_RECORD:
		case NO_RECORD:
		case NEW_RECORD:
			return 0;
		default:
			return currentOid;
		}
	}

	public DroidDBTableDefinition getTableDefinition()
	{
		return tableDefinition;
	}

	public DroidDBmEnableCe.DroidDBCeTableDefinition getTableDefinitionCe()
	{
		return tableDefinitionCe;
	}

	public int getFilterCriteriaCount()
	{
		return filterCount;
	}

	/**
	 * These return the live filter arrays, not copies.
	 */
	public int[] getFilterPropid()
	{
		return filterPropid;
	}

	short[] getFilterOp()
	{
		return filterOp;
	}

	DroidDBValue[] getFilterValue()
	{
		return filterValue;
	}

	boolean getFilterCriteriaAndOperator()
	{
		return filterAnd;
	}
}
