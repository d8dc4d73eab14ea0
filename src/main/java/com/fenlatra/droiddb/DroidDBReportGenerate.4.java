package com.fenlatra.droiddb;
import java.util.ArrayList;

public class DroidDBReportGenerate extends DroidDBReport {
	protected static void sqlLocalPrepare(DroidDBReport report, int currentTableIdx, String iqm, int oid) throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError {
		String sql, orderBy;
		short colIdx, condIdx, paramIdx;
		DroidDBReportTable table, prevTable;
		DroidDBReportColumn column, prevColumn;
		DroidDBReportCondition condition;
		StringBuilder statement;
		
		table = report.table[currentTableIdx];
		table.statement = report.connection.allocStmt();
		
		// Column 0 of a report table is not selected, so result column i sits at index i - 1 here
		// and is still bound as column i below.
		String columns[] = new String[table.column.length - 1];
		DroidDBEnumDatatype datatypes[] = new DroidDBEnumDatatype[table.column.length - 1];

		// Every column gets an entry, even a nameless one, so result positions stay aligned with
		// table.column.
		for (colIdx = 1; colIdx < table.column.length; colIdx++) {
			column = table.column[colIdx];
			if (column.columnName.length() != 0) {
				columns[colIdx - 1] = iqm + column.columnName + iqm;
				datatypes[colIdx - 1] = column.datatype;
			} else {
				// Columns without a name select a constant
				columns[colIdx - 1] = "0";
				datatypes[colIdx - 1] = DroidDBEnumDatatype.INTEGER;
			}
		}

		paramIdx = 0;
		statement = new StringBuilder();
        // Tables other than the first only get the rows matching the super table's link value. The
        // conditions are wrapped in parentheses so an "or" between them cannot widen that
        // restriction.
        if (currentTableIdx != 1) {
        	column = table.column[table.linkToSuperTableIndex];
			statement.append(iqm);
			statement.append(column.columnName);
			statement.append(iqm);
			statement.append(" = ?");
			paramIdx = 1;
			if (table.condition.length != 0) {
				for (condIdx = 0; condIdx < table.condition.length; condIdx++) {
					condition = table.condition[condIdx];
					if (condIdx == 0)
						statement.append(" and (");
					else if (table.andOperator)
						statement.append(" and ");
					else
						statement.append(" or ");
					
					column = table.column[condition.columnIndex];
					statement.append(iqm);
					statement.append(column.columnName);
					statement.append(iqm);
					statement.append(" ");
					switch (condition.operator) {
						case 10:
							statement.append("=");
							break;
						case 11:
							statement.append("<>");
							break;
						case 12:
							statement.append("<");
							break;
						case 13:
							statement.append(">");
							break;
						case 14:
							statement.append("<=");
							break;
						case 15:
							statement.append(">=");
							break;
						case 16:
							statement.append("like");
							break;
						default:
							throw new DroidDBExceptionNotImplemented("Unknown operator in condition");

					}
					statement.append(" ?");
					paramIdx++;
				}		        		        
				statement.append(")");
			}
		} else if (oid != 0) {
			// With an OID, the first table is limited by a literal OID. No parameters are used,
			// its conditions are skipped and no order is applied.
			if (table.tableName.equalsIgnoreCase(report.form.getTableName())) {
				statement.append(iqm);
				statement.append("OID");
				statement.append(iqm);
				statement.append(" = ");
				statement.append(oid);
			} else {
				// Always-false condition so the table yields no rows
				statement.append("0 = 1");
			}
		} else {
			// With no conditions the where text stays empty.
			for(condIdx = 0; condIdx < table.condition.length; condIdx++) {
				condition = table.condition[condIdx];
				if (condIdx != 0)
					if (table.andOperator)
						statement.append(" and ");
					else
						statement.append(" or ");

				column = table.column[condition.columnIndex];
			statement.append(iqm);
			statement.append(column.columnName);
			statement.append(iqm);
				statement.append(" ");
				switch (condition.operator) {
					case 10:
						statement.append("=");
						break;
					case 11:
						statement.append("<>");
						break;
					case 12:
						statement.append("<");
						break;
					case 13:
						statement.append(">");
						break;
					case 14:
						statement.append("<=");
						break;
					case 15:
						statement.append(">=");
						break;
					case 16:
						statement.append("like");
						break;
					default:
						throw new DroidDBExceptionNotImplemented("Unknown operator in condition");

				}
				statement.append(" ?");
				paramIdx++;
			}
		}
		sql = statement.toString();

		// No ordering without a sort column (-1) or for the single-row OID case.
		if ((table.sortColumnIndex == -1) || ((currentTableIdx == 1) && (oid != 0)))
			orderBy = null;
		else
			orderBy = table.column[table.sortColumnIndex].columnName;
		
		// paramIdx counts the ? markers: 1 for the link plus one per condition. A subtable with
		// two conditions passes 3.
		table.statement.prepare(table.tableName, columns, datatypes,
									sql, paramIdx, orderBy);
		
		for (colIdx = 1; colIdx < table.column.length; colIdx++) {
			column = table.column[colIdx];
			table.statement.bindColumn(colIdx, column.container);
		}
		
        if (currentTableIdx != 1) {
        	prevTable = report.table[table.superTableIndex];
        	prevColumn = prevTable.column[table.linkFromSuperTableIndex];
			// Parameter 1 takes its value from the container of the super table's link column.
			table.statement.bindParameter((short) 1, prevColumn.container);
		}

		if ((oid == 0) || (currentTableIdx != 1)) {
			for (condIdx = 0; condIdx < table.condition.length; condIdx++) {
				condition = table.condition[condIdx];
				column = table.column[condition.columnIndex];
				// A like on a string column matches anywhere in the value: "ab" becomes "%ab%". A
				// missing value gives "%%", which matches any non-null string.
				if ((column.datatype == DroidDBEnumDatatype.STRING) && (condition.operator == 16)) {
					if (condition.value != null)
						condition.container.setValue(new DroidDBValue(report.form, new String("%" + condition.value.getString() + "%")));
					else
						condition.container.setValue(new DroidDBValue(report.form, new String("%%")));
				} else
					condition.container.setValue(condition.value);
				// Parameter numbers must follow the order of the ? markers. For a subtable, number
				// 1 is the link to the super table, so condition n is bound as n + 2; for the
				// first table it is n + 1.
				table.statement.bindParameter((short) ((currentTableIdx != 1 ? 2 : 1) + condIdx), condition.container);
			}
		}
	}

	protected static void mEnableCePrepare(DroidDBReport report, int currentTableIdx, String iqm, int oid) throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError {
		DroidDBReportTable table = report.table[currentTableIdx];
		table.statement = report.connection.allocStmt();

		// The definition starts with one slot per report column after column 0 and loses one for
		// each nameless column.
		DroidDBmEnableCe.DroidDBCeTableDefinition tableDefCe = new DroidDBmEnableCe.DroidDBCeTableDefinition(table.tableName, table.column.length - 1);		

		DroidDBEnumDatatype[] datatypes = new DroidDBEnumDatatype[table.column.length] ;
		datatypes[0] = DroidDBEnumDatatype.INTEGER;
		int numColumns = 1;
		// Named columns get consecutive CE ids from 1, with their datatypes at the same index
		// after the INTEGER at 0. Columns A, nameless, B give A id 1 and B id 2, and columnCount
		// 2.
		for (int m = 1; m< table.column.length; m++) {
			DroidDBReportColumn column = table.column[m];
			if (column.columnName.length() == 0) {
				tableDefCe.columnCount--;
			} else {
				tableDefCe.column[numColumns - 1].columnName = column.columnName;
				tableDefCe.column[numColumns - 1].datatype = DroidDBmEnableCeTable.datatypeToCeType(column.datatype);
				tableDefCe.column[numColumns - 1].id = (short) numColumns; 
				column.mEnableCeColumnIndex = numColumns;
				datatypes[numColumns] = column.datatype;
				numColumns++;
			}
		}

		int[] criteria_propid = null;
		short[] criteria_operator = null;
		int numCriteria  = 0;
		short numParams = 0;
		boolean andOperator = false;
		boolean addRestriction =false;
		boolean emptyResult = false;
		if (currentTableIdx != 1) {
			numCriteria = table.condition.length;
			// numCriteria counts only the conditions; the extra slot holds the link. numParams
			// counts the link plus the conditions.
			criteria_propid = new int[numCriteria + 1];
			criteria_operator = new short[numCriteria + 1];
			addRestriction = true;
		
			// The link to the super table is kept after the conditions
			criteria_propid[numCriteria] = DroidDBmEnableCeTable.getCePropid(tableDefCe, table.column[table.linkToSuperTableIndex].columnName);
			criteria_operator[numCriteria] = 10;
			numParams = 1;

			andOperator = table.andOperator;
			for(int n = 0; n < table.condition.length; n++) {
				DroidDBReportCondition condition = table.condition[n];
				
				criteria_propid[n] = DroidDBmEnableCeTable.getCePropid(tableDefCe, table.column[condition.columnIndex].columnName);
				criteria_operator[n] = condition.operator;
				numParams++;
			}

		} else if (oid == 0) {
			numCriteria = table.condition.length;
			criteria_propid = new int[numCriteria];
			criteria_operator = new short[numCriteria];
			addRestriction = false;

			andOperator = table.andOperator;
			for(int n = 0; n < table.condition.length; n++) {
				DroidDBReportCondition condition = table.condition[n];
					criteria_propid[n] = DroidDBmEnableCeTable.getCePropid(tableDefCe, table.column[condition.columnIndex].columnName);
					criteria_operator[n] = condition.operator;
					numParams++;
			}
		} else {
			// As with "0 = 1" on the SQL path, a table other than the form's table yields no rows.
			if (table.tableName.equalsIgnoreCase(report.form.getTableName()))
				emptyResult= false;
			else
				emptyResult = true;
			
		}

		String orderBy;
		if ((table.sortColumnIndex == -1) || ((currentTableIdx == 1) && (oid != 0)))
			orderBy = null;
		else
			orderBy = table.column[table.sortColumnIndex].columnName;

		if ((currentTableIdx != 1) || (oid ==0))
			table.statement.prepare(table, tableDefCe, datatypes, numCriteria, criteria_propid, criteria_operator, andOperator, addRestriction, 
					numParams, orderBy);
		else 
			table.statement.prepare(table, tableDefCe, datatypes, oid, emptyResult);			
		
		for (int m = 1; m< table.column.length; m++) {
			DroidDBReportColumn column = table.column[m];
			// Only columns with a CE index are bound, still at their report column number m.
			if (column.mEnableCeColumnIndex != -1)
				table.statement.bindColumn((short) m, column.container);
		}
		
        if (currentTableIdx != 1) {
        	DroidDBReportTable prevTable = report.table[table.superTableIndex];
        	DroidDBReportColumn prevColumn = prevTable.column[table.linkFromSuperTableIndex];
			table.statement.bindParameter((short) 1, prevColumn.container);
		}

		if ((oid == 0) || (currentTableIdx != 1)) {
			for (int n = 0; n< table.condition.length; n++) {
				DroidDBReportCondition condition = table.condition[n];
				DroidDBReportColumn column = table.column[condition.columnIndex];
				if ((column.datatype == DroidDBEnumDatatype.STRING) && (condition.operator == 16)) {
					if (condition.value != null)
						condition.container.setValue(new DroidDBValue(report.form, new String("%" + condition.value.getString() + "%")));
					else
						condition.container.setValue(new DroidDBValue(report.form, new String("%%")));
				} else
					condition.container.setValue(condition.value);
				// Same parameter numbering as the SQL path: the link is 1 for subtables.
				table.statement.bindParameter((short) ((currentTableIdx != 1 ? 2 : 1) + n), condition.container);
			}
		}
	}
	
	/**
	 * Requires lookupInfo on every table, as openLookupDatabases sets it, since it is iterated
	 * without a null check. Afterwards lookupInfo is null again.
	 */
	protected static void closeDatabase(DroidDBReport report) {
		for (DroidDBReportTable table : report.table) {
			if (table.statement != null) {
				if (table != report.table[0])
					table.statement.freeStmt(3);
				table.statement.freeStmt(2);
				table.statement.freeStmt(0);
				table.statement.freeStmt(1);
				
				table.statement = null;
			}
			
			for (DroidDBReportLookupInfo lookupInfo : table.lookupInfo) {
				if (lookupInfo.statement != null) {
					lookupInfo.statement.freeStmt(3);
					lookupInfo.statement.freeStmt(2);
					lookupInfo.statement.freeStmt(0);
					lookupInfo.statement.freeStmt(1);
				
					lookupInfo.statement = null;
				}
			}
			table.lookupInfo = null;
		}
	}

	/**
	 * Lookup controls (type 14) that share key table, key column, remote table and remote key
	 * column share one lookup statement. Names are compared without case.
	 */
	protected static void openLookupDatabases(DroidDBReport report, String iqm) {
		// Initialize the lookup objects
		for(DroidDBReportTable table : report.table) {
			table.lookupInfo = new ArrayList<DroidDBReportLookupInfo>();
		}

		// Join the lookup objects on the source table/key combination
    	for(DroidDBReportTable table : report.table) 
			for(DroidDBReportBand band : table.band) 
				for(DroidDBReportSection section : band.section) 
					for(DroidDBReportControl control : section.control) 
						if (control.controlType == 14) {
							DroidDBReportControlLookup lookupControl = (DroidDBReportControlLookup)control;
							DroidDBReportTable searchTable;

							searchTable = report.table[lookupControl.localKeyTableIndex];
							int numLookup = searchTable.lookupInfo == null ? 0 : searchTable.lookupInfo.size();
							int i;
							for (i = 0; i < numLookup; i++) {
								DroidDBReportControlLookup tmp = searchTable.lookupInfo.get(i).lookupControl;
								if ((tmp.localKeyColumnIndex == lookupControl.localKeyColumnIndex) &&
									tmp.remoteTableName.equalsIgnoreCase(lookupControl.remoteTableName) &&
									tmp.remoteKeyColumnName.equalsIgnoreCase(lookupControl.remoteKeyColumnName)) 
									break;
							}
							
							DroidDBReportLookupInfo lookupInfo;
							if (i >= numLookup) {
								lookupInfo = new DroidDBReportLookupInfo();
								searchTable.lookupInfo.add(lookupInfo);
								// A new group starts with an empty list, so the first control
								// added ends it.
								lookupInfo.lookupControl = null;
								lookupInfo.statement = null;
							} else 
								lookupInfo = searchTable.lookupInfo.get(i);
								
							// New controls are prepended, so the list runs newest first. Selected
							// columns and bound columns both follow this list order.
							lookupControl.nextLookupControl = lookupInfo.lookupControl;
							lookupInfo.lookupControl = lookupControl;
							lookupControl.container = new DroidDBValueContainer();
						}
		
		// Prepare the statements
    	for(DroidDBReportTable tableKey : report.table) 
			for(DroidDBReportLookupInfo lookupInfo : tableKey.lookupInfo) {
				int numColumns = 0;
				DroidDBReportControlLookup lookupControl = lookupInfo.lookupControl;
				while (lookupControl != null) {
					numColumns++;
					lookupControl = lookupControl.nextLookupControl;
				}

				DroidDBmEnableCe mEnableCe = report.form.getDatabase().getmEnableCe();
				if (mEnableCe == null) {
					String[] columns = new String[numColumns];
					DroidDBEnumDatatype[] datatypes = new DroidDBEnumDatatype[numColumns];
					// Create the select statement
					int i = 0;
					lookupControl = lookupInfo.lookupControl;

					while (lookupControl != null) {
						columns[i] = iqm + lookupControl.remoteValueColumnName + iqm;
						datatypes[i++] = lookupControl.remoteValueDatatype;
						lookupControl = lookupControl.nextLookupControl;
					}
		
					lookupControl = lookupInfo.lookupControl;
					StringBuilder statement = new StringBuilder();
					statement.append(iqm);
					statement.append(lookupControl.remoteKeyColumnName);
					statement.append(iqm);
					statement.append(" = ?");
					String sCurLookup = statement.toString();
		
					lookupInfo.statement = report.connection.allocStmt();
					// One parameter: the remote key compared with the local key value. No
					// ordering.
					lookupInfo.statement.prepare(lookupControl.remoteTableName, columns, datatypes, sCurLookup, (short) 1, null);
				} else {
					lookupControl = lookupInfo.lookupControl;
					String remoteKeyColumnName = lookupControl.remoteKeyColumnName;
					// The key datatype is taken from the local key column, since the remote key is
					// compared with it.
					DroidDBEnumDatatype remoteKeyDatatype = tableKey.column[lookupControl.localKeyColumnIndex].datatype;

					// One slot more than the value columns, for the key column when none of them
					// is the key.
					DroidDBmEnableCe.DroidDBCeTableDefinition lookupTableDefCe = new DroidDBmEnableCe.DroidDBCeTableDefinition(lookupControl.remoteTableName, numColumns + 1);		

					// Index 0 is INTEGER, then one entry per CE column, including a possible key.
					// Two value columns and a separate key give length 4: INTEGER, v1, v2, key.
					DroidDBEnumDatatype[] datatypes = new DroidDBEnumDatatype[numColumns + 1 + 1] ;
					datatypes[0] = DroidDBEnumDatatype.INTEGER;
					lookupControl = lookupInfo.lookupControl;
					int numRealColumns = 0;
					// 0 marks the key as not found among the value columns.
					int remoteKeyPropid  = 0;
					while (lookupControl != null) {
						lookupTableDefCe.column[numRealColumns].columnName = lookupControl.remoteValueColumnName;
						lookupTableDefCe.column[numRealColumns].datatype = DroidDBmEnableCeTable.datatypeToCeType(lookupControl.remoteValueDatatype);
						lookupTableDefCe.column[numRealColumns].id = (short) (numRealColumns + 1); 

						if (lookupControl.remoteValueColumnName.equalsIgnoreCase(remoteKeyColumnName)) 
							remoteKeyPropid = DroidDBmEnableCeTable.getCePropid(lookupTableDefCe.column[numRealColumns].datatype, lookupTableDefCe.column[numRealColumns].id);
						datatypes[numRealColumns + 1] = lookupControl.remoteValueDatatype;
						numRealColumns++;
						lookupControl = lookupControl.nextLookupControl;
					}
					
					// The key column is added when none of the value columns is the key
					if (remoteKeyPropid == 0) {
						lookupTableDefCe.column[numRealColumns].columnName = remoteKeyColumnName;
						lookupTableDefCe.column[numRealColumns].datatype = DroidDBmEnableCeTable.datatypeToCeType(remoteKeyDatatype);
						lookupTableDefCe.column[numRealColumns].id = (short) (numRealColumns + 1); 

						remoteKeyPropid = DroidDBmEnableCeTable.getCePropid(lookupTableDefCe.column[numRealColumns].datatype, lookupTableDefCe.column[numRealColumns].id);
						datatypes[numRealColumns + 1] = remoteKeyDatatype;
						// numColumns grows so the key column also gets an entry in the helper
						// table below.
						numColumns++;
					} else	
						lookupTableDefCe.columnCount--;
					
					DroidDBReportTable lookupTable = new DroidDBReportTable();

					// Helper table whose column i maps to CE column i; column 0 has none.
					lookupTable.column = new DroidDBReportColumn[numColumns + 1];
					lookupTable.column[0] = new DroidDBReportColumn();
					lookupTable.column[0].mEnableCeColumnIndex = -1;
					for (int i = 1; i < numColumns + 1; i++) {
						lookupTable.column[i] = new DroidDBReportColumn();
						lookupTable.column[i].mEnableCeColumnIndex = i;
					}
		
					lookupInfo.statement = report.connection.allocStmt();
					int[] criteria_propid = { remoteKeyPropid};
					short[] criteria_operator = { 10};
					lookupInfo.statement.prepare(lookupTable, lookupTableDefCe, datatypes, 1, criteria_propid, criteria_operator, false, false, (short) 1, null);
				}

				lookupControl = lookupInfo.lookupControl;
				int i = 0;
				while (lookupControl != null) {
					// Only the value columns of the list are bound; an added key column is not.
					lookupInfo.statement.bindColumn((short) (i + 1), lookupControl.container);

					i++;
					lookupControl = lookupControl.nextLookupControl;
				}

				lookupControl = lookupInfo.lookupControl;
				DroidDBReportColumn curColumn;
				// Every control in the group uses the same local key column, so the first one
				// serves.
				curColumn = tableKey.column[lookupControl.localKeyColumnIndex];
				lookupInfo.statement.bindParameter((short) 1, curColumn.container);				
			}
	}	
}
