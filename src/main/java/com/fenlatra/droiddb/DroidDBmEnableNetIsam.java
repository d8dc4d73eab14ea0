/*
 * Wraps a DroidDBmEnable connection with ISAM-style calls that all follow one pattern. Each call
 * clears the connection's buffer, appends an opcode, the connection and its arguments, and calls
 * sndRcv with the same opcode. It then reads the reply from that same buffer, field by field.
 * openTable and prepare turn their replies into table and statement objects, which keep sending
 * through this connection via getmEnable. Every request overwrites the one shared buffer, so a
 * reply must be read fully before the next request starts. Static helpers translate between SQL
 * type codes, transfer C type codes and DroidDBEnumDatatype.
 */
package com.fenlatra.droiddb;

public class DroidDBmEnableNetIsam {
	// ISAM errors
	public static final short NO_ISAM_ERROR = 0;
	public static final short ISAM_EOF = 1;
	public static final short ISAM_ODBC_ERR = 10;
	
	// SQL Constants  
	public static final short       SQL_CHAR                             =  1;
	/**
	 * openTable and prepare read these codes as sqlType, and the three mapping methods below
	 * switch on them; any code those switches do not list makes them throw.
	 */
	public static final short       SQL_NUMERIC                          =  2;
	public static final short       SQL_DECIMAL                          =  3;
	public static final short       SQL_INTEGER                          =  4;
	public static final short       SQL_SMALLINT                         =  5;
	public static final short       SQL_FLOAT                            =  6;
	public static final short       SQL_REAL                             =  7;
	public static final short       SQL_DOUBLE                           =  8;
	public static final short       SQL_DATE                             =  9;
	public static final short       SQL_TIME                             = 10;
	public static final short       SQL_VARCHAR                          = 12;
	public static final short       SQL_BIT								  = -7;
	public static final short 		SQL_TINYINT					     	  = -6;
	public static final short 		SQL_BIGINT					   		  = -5;
	public static final short 		SQL_BINARY					   		  = -2;
	public static final short 		SQL_VARBINARY				   		  = -3;
	public static final short 		SQL_LONGVARBINARY			   		  = -4;
	public static final short 		SQL_TIMESTAMP				   		  = 11;
	public static final short 		SQL_LONGVARCHAR				   		  = -1;
	public static final short 		SQL_WCHAR					   		  = -8;
	public static final short 		SQL_WVARCHAR					   	  = -9;
	public static final short 		SQL_WLONGVARCHAR				   	  = -10;
	
	/**
	 * Has the same value, -1, as SQL_LONGVARCHAR, so it cannot be told apart from a type code by
	 * value; none of the switches below use it.
	 */
	public static final short		SQL_NULL_DATA					   	  = -1;

	// SQL C Constants
	public static final short	SQL_C_CHAR               = 1;
	public static final short	SQL_C_LONG               = 4;
	public static final short	SQL_C_SHORT              = 5;
	public static final short	SQL_C_FLOAT              = 7;
	public static final short	SQL_C_DOUBLE             = 8;
	public static final short	SQL_C_DATE               = 9;
	public static final short	SQL_C_TIME               = 10;
	public static final short	SQL_C_TIMESTAMP          = 11;
	
	public static final short SQL_C_BINARY = -2;
	public static final short SQL_C_TINYINT = -6;
	/**
	 * The derived codes are plain sums: SQL_C_SSHORT is 5 + -20 = -15, SQL_C_USHORT is 5 + -22 =
	 * -17, SQL_C_SLONG is -16, SQL_C_ULONG is -18, SQL_C_STINYINT is -6 + -20 = -26 and
	 * SQL_C_UTINYINT is -28.
	 */
	private static final short SQL_SIGNED_OFFSET         = -20;
	private static final short SQL_UNSIGNED_OFFSET       = -22;
	public static final short SQL_C_SSHORT              = ( SQL_C_SHORT + SQL_SIGNED_OFFSET);
	public static final short SQL_C_USHORT              = ( SQL_C_SHORT + SQL_UNSIGNED_OFFSET);
	public static final short SQL_C_SLONG               = ( SQL_C_LONG + SQL_SIGNED_OFFSET);
	public static final short SQL_C_BIT			  	 = SQL_BIT;
	public static final short SQL_C_STINYINT		  = (SQL_TINYINT + SQL_SIGNED_OFFSET);
	public static final short SQL_C_UTINYINT        = (SQL_TINYINT + SQL_UNSIGNED_OFFSET);
	public static final short SQL_C_ULONG           = (SQL_C_LONG + SQL_UNSIGNED_OFFSET);

	/**
	 * Supplies the buffer and ISAM version used by every request in this class and by the
	 * statements built here.
	 */
	private DroidDBmEnable mEnable;
	private DroidDBForm form;

	public DroidDBmEnableNetIsam(DroidDBForm form, String database,
			String host, String port, String DSN, String username,
			String password, String config, String deviceName) {
		mEnable = new DroidDBmEnable(form, database, host, port, DSN, username,
				password, config, deviceName);
		this.form = form;
	}

	/**
	 * Sends the table name and read-only flag, then decodes the reply in a fixed order: table
	 * handle, column count, one record per column, and last the primary key string. Each get call
	 * must match the order in which the reply was written, or every later field is misread.
	 */
	public DroidDBmEnableNetIsamTableDef openTable(String tablename,
			boolean openReadOnly) {
		mEnable.getBuffer().clear();
		mEnable.getBuffer().append(DroidDBmEnable.OPCODE_ISAMOpenTable);
		mEnable.getBuffer().append(mEnable);
		mEnable.getBuffer().append(tablename);
		mEnable.getBuffer().append(openReadOnly);

		mEnable.sndRcv(DroidDBmEnable.OPCODE_ISAMOpenTable);

		short netISAMTableDef = mEnable.getBuffer().getShort();
		short n = mEnable.getBuffer().getShort(); // columns
		// A column count of zero gives an empty array; the loop then reads nothing, and the next
		// field read is the primary key.
		DroidDBmEnableNetIsamColumnDef[] columns = new DroidDBmEnableNetIsamColumnDef[n];

		// Version 0 sends only a boolean key flag per column, so key positions are numbered here
		// in column order: flags true, false, true give key components 1, 0, 2.
		short internalKeyCount = 1;

		for (short i = 0; i < n; i++) {
			String columnName = mEnable.getBuffer().getString();
			short sqlType = mEnable.getBuffer().getShort();
			int precision = mEnable.getBuffer().getInt();
			short scale = mEnable.getBuffer().getShort();
			short nullable = mEnable.getBuffer().getShort();
			short selectivity = mEnable.getBuffer().getShort();
			short keyComponent = 0;
			
			if (mEnable.getISAMVersion() == 0) {
				// Legacy support for version 0.
				if (mEnable.getBuffer().getBoolean()) {
					keyComponent = internalKeyCount++;
				}
			} else {
				keyComponent = mEnable.getBuffer().getShort();
			}
			String defaultValue;
			// Before version 2 the reply has no default value field, so the string "NULL" is used
			// without reading anything.
			if (mEnable.getISAMVersion() >= 2) {
				defaultValue = mEnable.getBuffer().getString();
			} else {
				defaultValue = "NULL";
			}
			short CType = mEnable.getBuffer().getShort();
			int valueLength = mEnable.getBuffer().getInt();
			columns[i] = new DroidDBmEnableNetIsamColumnDef(columnName, sqlType,
					precision, scale, nullable, selectivity, keyComponent,
					defaultValue, CType, valueLength);
		}
		String primaryKey = mEnable.getBuffer().getString();

		return new DroidDBmEnableNetIsamTableDef(this, netISAMTableDef, columns,
				primaryKey);
	}

	/**
	 * Used by execSQLTable to open the table that the statement names and to attach the still-open
	 * statement to it.
	 */
	private DroidDBmEnableNetIsamTableDef openTable(
			DroidDBmEnableNetIsamStatement statement, boolean openReadOnly) {
		DroidDBmEnableNetIsamTableDef table = openTable(statement
				.getTablename(), openReadOnly);
		table.setStatement(statement);
		return table;
	}

	/**
	 * Sends the SQL text and the three cursor options. It then reads the statement handle, its
	 * table name, the parameter count and a flag saying whether per-parameter type, column size
	 * and decimal digits follow.
	 */
	public DroidDBmEnableNetIsamStatement prepare(String SQLstr,
			short concurrency, short cursorType, short bookmarks) {
		mEnable.getBuffer().clear();
		mEnable.getBuffer().append(DroidDBmEnable.OPCODE_ISAMPrepare);
		mEnable.getBuffer().append(mEnable);
		mEnable.getBuffer().append(SQLstr);
		mEnable.getBuffer().append(concurrency);
		mEnable.getBuffer().append(cursorType);
		mEnable.getBuffer().append(bookmarks);
		mEnable.sndRcv(DroidDBmEnable.OPCODE_ISAMPrepare);

		short statement = mEnable.getBuffer().getShort();
		String tablename = mEnable.getBuffer().getString();
		short parameterCount = mEnable.getBuffer().getShort();
		short[] sqlType;
		int[] columnDefinitions;
		short[] decimalDigits;

		// When the flag is false the arrays stay null, so parameter() on the returned statement,
		// which looks up sqlType by index, needs a statement whose reply carried definitions.
		boolean includeParameterDefinitions = mEnable.getBuffer().getBoolean();
		if (includeParameterDefinitions) {
			sqlType = new short[parameterCount];
			columnDefinitions = new int[parameterCount];
			decimalDigits = new short[parameterCount];

			for (short i = 0; i < parameterCount; i++) {
				sqlType[i] = mEnable.getBuffer().getShort();
				columnDefinitions[i] = mEnable.getBuffer().getInt();
				decimalDigits[i] = mEnable.getBuffer().getShort();
			}
		} else {
			sqlType = null;
			columnDefinitions = null;
			decimalDigits = null;
		}
		return new DroidDBmEnableNetIsamStatement(statement, this, sqlType,
				columnDefinitions, decimalDigits, tablename, parameterCount);
	}

	public void setTxnIsolation(int isolation) {
		// Serializable (16) is sent as read committed (8)
		if (isolation == 16) {
			isolation = 8;
		}
		// Any other isolation value, such as 2, is sent unchanged as an int.
		mEnable.getBuffer().clear();
		mEnable.getBuffer().append(DroidDBmEnable.OPCODE_ISAMSetTxnIsolation);
		mEnable.getBuffer().append(mEnable);
		mEnable.getBuffer().append(isolation);
		mEnable.sndRcv(DroidDBmEnable.OPCODE_ISAMSetTxnIsolation);
	}

	/**
	 * Commit and rollback send only the opcode and the connection, and read no reply fields.
	 */
	public void commitTxn() {
		mEnable.getBuffer().clear();
		mEnable.getBuffer().append(DroidDBmEnable.OPCODE_ISAMCommitTxn);
		mEnable.getBuffer().append(mEnable);
		mEnable.sndRcv(DroidDBmEnable.OPCODE_ISAMCommitTxn);
	}

	public void rollbackTxn() {
		mEnable.getBuffer().clear();
		mEnable.getBuffer().append(DroidDBmEnable.OPCODE_ISAMRollbackTxn);
		mEnable.getBuffer().append(mEnable);
		mEnable.sndRcv(DroidDBmEnable.OPCODE_ISAMRollbackTxn);
	}

	/**
	 * Statements and tables created from this wrapper send through this same connection.
	 */
	public void close() {
		mEnable.close();
	}

	/**
	 * Package-private so that statements can reach the shared buffer and the ISAM version.
	 */
	DroidDBmEnable getmEnable() {
		return mEnable;
	}
	
	/**
	 * Works in two passes. The first folds every accepted SQL type into a smaller set: NUMERIC,
	 * DECIMAL, BIGINT, CHAR, LONGVARCHAR and the wide character types become VARCHAR, and
	 * VARBINARY and LONGVARBINARY become BINARY. The second maps that set to a transfer C type.
	 * For example, SQL_BIGINT (-5) becomes SQL_VARCHAR (12), then SQL_C_CHAR (1), while
	 * SQL_SMALLINT (5) becomes SQL_C_DOUBLE (8). An unlisted code such as 0 throws in the first
	 * pass.
	 */
	public static short sqlTypeToCType(short sqlType) {
		switch(sqlType) {
			case SQL_NUMERIC:
				sqlType = SQL_VARCHAR;
				break;
			case SQL_INTEGER:
				sqlType = SQL_INTEGER;
				break;
			case SQL_VARCHAR:
				sqlType = SQL_VARCHAR;
				break;
			case SQL_DECIMAL:
				sqlType = SQL_VARCHAR;
				break;
			case SQL_TIMESTAMP:
				sqlType = SQL_TIMESTAMP;
				break;
			case SQL_DATE:
				sqlType = SQL_DATE;
				break;
			case SQL_TIME:
				sqlType = SQL_TIME;
				break;
			case SQL_BIT:
				sqlType = SQL_BIT;
				break;
			case SQL_REAL:
				sqlType = SQL_REAL;
				break;
			case SQL_FLOAT:
				sqlType = SQL_FLOAT;
				break;
			case SQL_DOUBLE:
				sqlType = SQL_DOUBLE;
				break;
			case SQL_TINYINT:
				sqlType = SQL_TINYINT;
				break;
			case SQL_SMALLINT:
				sqlType = SQL_SMALLINT;
				break;
			case SQL_BINARY:
				sqlType = SQL_BINARY;
				break;
			case SQL_VARBINARY:
				sqlType = SQL_BINARY;
				break;
			case SQL_LONGVARBINARY:
				sqlType = SQL_BINARY;
				break;
			case SQL_LONGVARCHAR:
				sqlType = SQL_VARCHAR;
				break;
			case SQL_CHAR:
				sqlType = SQL_VARCHAR;
				break;
			case SQL_BIGINT:
				sqlType = SQL_VARCHAR;
				break;
			case SQL_WCHAR:
				sqlType = SQL_VARCHAR;
				break;
			case SQL_WVARCHAR:
				sqlType = SQL_VARCHAR;
				break;
			case SQL_WLONGVARCHAR:
				sqlType = SQL_VARCHAR;
				break;
			default:
				throw new DroidDBExceptionmEnableFailure("[ISAM] Unknown datatype");
		}
		// All numeric types are transferred as doubles
		switch(sqlType) {
			case SQL_INTEGER:
				sqlType = SQL_C_DOUBLE;
				break;
			case SQL_SMALLINT:
				sqlType = SQL_C_DOUBLE;
				break;
			// NUMERIC, DECIMAL and BIGINT reach this case as VARCHAR, so they travel as character
			// data rather than as doubles.
			case SQL_VARCHAR:
				sqlType = SQL_C_CHAR;
				break;
			case SQL_DATE:
				sqlType = SQL_C_DATE;
				break;
			case SQL_TIME:
				sqlType = SQL_C_TIME;
				break;
			case SQL_TIMESTAMP:
				sqlType = SQL_C_TIMESTAMP;
				break;
			case SQL_REAL:
				sqlType = SQL_C_DOUBLE;
				break;
			case SQL_FLOAT:
				sqlType = SQL_C_DOUBLE;
				break;
			case SQL_DOUBLE:
				sqlType = SQL_C_DOUBLE;
				break;
			case SQL_BIT:
				sqlType = SQL_C_DOUBLE;
				break;
			case SQL_TINYINT:
				sqlType = SQL_C_DOUBLE;
				break;
			case SQL_BINARY:
				sqlType = SQL_C_BINARY;
				break;
			case SQL_VARBINARY:
				sqlType = SQL_C_BINARY;
				break;
			case SQL_LONGVARBINARY:
				sqlType = SQL_C_BINARY;
				break;
			default:
				throw new DroidDBExceptionmEnableFailure("[ISAM] Unknown datatype");
		}
		return sqlType;
	}

	/**
	 * DATE, TIME and TIMESTAMP all become DATETIME and BIT becomes BOOLEAN. NUMERIC, DECIMAL and
	 * BIGINT become STRING, which matches the character transfer that sqlTypeToCType chooses for
	 * them. Unlisted codes throw.
	 */
	public static DroidDBEnumDatatype sqlTypeToDatatype(short sqlType) {
		DroidDBEnumDatatype datatype;
		switch (sqlType) {
			case SQL_NUMERIC:
				datatype = DroidDBEnumDatatype.STRING;
				break;
			case SQL_INTEGER:
				datatype = DroidDBEnumDatatype.INTEGER;
				break;
			case SQL_VARCHAR:
				datatype = DroidDBEnumDatatype.STRING;
				break;
			case SQL_DECIMAL:
				datatype = DroidDBEnumDatatype.STRING;
				break;
			case SQL_TIMESTAMP:
				datatype = DroidDBEnumDatatype.DATETIME;
				break;
			case SQL_DATE:
				datatype = DroidDBEnumDatatype.DATETIME;
				break;
			case SQL_TIME:
				datatype = DroidDBEnumDatatype.DATETIME;
				break;
			case SQL_BIT:
				datatype = DroidDBEnumDatatype.BOOLEAN;
				break;
			case SQL_REAL:
				datatype = DroidDBEnumDatatype.DOUBLE;
				break;
			case SQL_FLOAT:
				datatype = DroidDBEnumDatatype.DOUBLE;
				break;
			case SQL_DOUBLE:
				datatype = DroidDBEnumDatatype.DOUBLE;
				break;
			case SQL_TINYINT:
				datatype = DroidDBEnumDatatype.INTEGER;
				break;
			case SQL_SMALLINT:
				datatype = DroidDBEnumDatatype.INTEGER;
				break;
			case SQL_BIGINT:
				datatype = DroidDBEnumDatatype.STRING;
				break;
			case SQL_BINARY:
				datatype = DroidDBEnumDatatype.BINARY;
				break;
			case SQL_VARBINARY:
				datatype = DroidDBEnumDatatype.BINARY;
				break;
			case SQL_LONGVARBINARY:
				datatype = DroidDBEnumDatatype.BINARY;
				break;
			case SQL_LONGVARCHAR:
				datatype = DroidDBEnumDatatype.STRING;
				break;
			case SQL_CHAR:
				datatype = DroidDBEnumDatatype.STRING;
				break;
			case SQL_WCHAR:
				datatype = DroidDBEnumDatatype.STRING;
				break;
			case SQL_WVARCHAR:
				datatype = DroidDBEnumDatatype.STRING;
				break;
			case SQL_WLONGVARCHAR:
				datatype = DroidDBEnumDatatype.STRING;
				break;
			default:
				throw new DroidDBExceptionmEnableFailure("[ISAM] Unknown datatype");
		}
		return datatype;
	}

	/**
	 * Picks one SQL type per datatype, so a round trip is not always the identity: SQL_CHAR maps
	 * to STRING and back to SQL_VARCHAR, and SQL_DATE maps to DATETIME and back to SQL_TIMESTAMP.
	 * A null datatype fails in the switch with NullPointerException before the default case is
	 * reached.
	 */
	public static short datatypeToSqlType(DroidDBEnumDatatype datatype) {
		short	sqlType;
		switch (datatype) {
			case INTEGER:
				sqlType = SQL_INTEGER;
				break;
			case DOUBLE:
				sqlType = SQL_DOUBLE;
				break;
			case BOOLEAN:
				sqlType = SQL_BIT;
				break;
			case STRING:
				sqlType = SQL_VARCHAR;
				break;
			case DATETIME:
				sqlType = SQL_TIMESTAMP;
				break;
			case BINARY:
				sqlType = SQL_LONGVARBINARY;
				break;
			default:
				throw new DroidDBExceptionmEnableFailure("[ISAM] Unknown datatype");
		}
		return sqlType;
	}

	/**
	 * This getter and the two after it delegate straight to the connection.
	 */
	public DroidDBmEnableNetIsamSQLType[] getSQLTypes() {
		return mEnable.getSQLTypes();
	}

	public String getIdentifierQuoteChar() {
		return mEnable.getIdentifierQuoteChar();
	}
	
	public String getName() {
		return mEnable.getName();
	}
	
	/**
	 * The finally block frees the statement whether execute succeeds or throws; the row count it
	 * recorded is dropped along with it.
	 */
	public void execSQL(String SQLstr) {
		DroidDBmEnableNetIsamStatement statement = prepare(SQLstr, (short) 2, (short) 1, (short) 1);
		try {
			statement.execute();
		}
		finally {
			statement.freeStatement();
		}		
		
	}
	
	/**
	 * On success the statement is not freed here. It stays open and is attached to the returned
	 * read-only table.
	 */
	public DroidDBmEnableNetIsamTableDef execSQLTable(String SQLstr) {
		// If execute or opening the table throws, the statement is freed before the failure is
		// rethrown. A failure inside prepare has no statement to free and propagates as is.
		DroidDBmEnableNetIsamStatement statement = prepare(SQLstr, (short) 2, (short) 1, (short) 1);
		try {
			statement.execute();
			return openTable(statement, true);
		}
		catch (Throwable failure) {
			statement.freeStatement();
			throw failure;
		}
	}

}
