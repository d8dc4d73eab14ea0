package com.fenlatra.droiddb;

/**
 * Class responsible for mEnable Client CE specific commands. It contains the
 * data structures and methods required to read CE database information and
 * open CE databases. The data structures that support CE, such as the Oid
 * structure, are also defined here.<br>
 */
public class DroidDBmEnableCe {
	// Local form reference
	private DroidDBForm form;

	// mEnable session for this handler
	private DroidDBmEnable mEnable;
	DroidDBmEnable getmEnable() {
		return mEnable;
	}

	/**
	 * Static class for storing the information that describes a column in a CE
	 * table definition
	 */
	public static class DroidDBCeColumnDef {
		// Column name
		public String columnName = null;
		public byte datatype = 0;
		public short id = 0;
		public short selectivity = 0;
		public byte memo = 0;

		// SQL datatype
		private short SQLType = 0;

		// Column attributes
		private int colDef = 0;
		private short scale = 0;
		/**
		 * -1 is the unset default for ordinal, maxLen and type.
		 */
		private int ordinal = -1;
		private int maxLen = -1;

		// Local datatype
		private short type = -1;
	}

	/***
	 * Class used to represent a table definition for a CE database.
	 */
	public static class DroidDBCeTableDefinition {
		// Table name
		public String tableName;
		// Number of columns
		public int columnCount;

		// Columns
		public DroidDBCeColumnDef[] column;

		// Initialize fields
		public DroidDBCeTableDefinition(String tableName, int columnCount) {
			// Every slot is filled with a default column so that append(tableDef) never meets a
			// null element. columnCount must not exceed the array length.
			this.tableName = tableName;
			this.columnCount = columnCount;

			// Allocate columns
			this.column = new DroidDBCeColumnDef[columnCount];

			// Allocate the individual column objects as well
			for (int on = 0; on < columnCount; on++)
				this.column[on] = new DroidDBCeColumnDef();
		}

	}

	/**
	 * Static class that holds the OID information returned from a CeOidGetInfo
	 * call to mEnable
	 */
	public static class DroidDBCeOidInfo {
		public short objectType;
		public short pad;

		// Database specifics
		public int flags;
		public String databaseName;
		public int databaseType;
		public short numRecords;
		public short numSortOrders;
		public int size;

		// Last modification time
		public DroidDBmEnableCeFiletime lastModified;

		// And all of the sort information
		public int[] sortOrderPropid;
		public int[] sortOrderFlags;
	}

	/**
	 * Used by clients to read the information about a particular CE database
	 * 
	 * @param oid
	 *            The OID to read for this table
	 * @param tableDef
	 *            The table definition
	 * @param getSortOrders
	 *            Request information on sort orders
	 * @return The object information block returned from the mEnable server
	 */
	public DroidDBCeOidInfo CeOidGetInfo(int oid,
			DroidDBCeTableDefinition tableDef, boolean getSortOrders) {
		// OID get info command
		mEnable.getBuffer().clear();
		// The buffer is cleared first so no earlier request or reply data remains. The command
		// byte matches the code passed to sndRcv.
		mEnable.getBuffer().append(DroidDBmEnable.OPCODE_CeOidGetInfo);
		// handle
		mEnable.getBuffer().append(mEnable);
		// oid
		mEnable.getBuffer().append(oid);
		// tDef
		this.append(tableDef);
		// bSortOrder
		mEnable.getBuffer().append(getSortOrders);
		mEnable.sndRcv(DroidDBmEnable.OPCODE_CeOidGetInfo);

		// Get the returned information block
		boolean success = mEnable.getBuffer().getBoolean();
		if (success) {
			DroidDBCeOidInfo oidInfo = new DroidDBCeOidInfo();

			// Data reading
			oidInfo.objectType = mEnable.getBuffer().getShort();
			// The pad value is read only to keep the following fields aligned in the stream.
			oidInfo.pad = mEnable.getBuffer().getShort();

			oidInfo.flags = mEnable.getBuffer().getInt();
			oidInfo.databaseName = mEnable.getBuffer().getString();
			oidInfo.databaseType = mEnable.getBuffer().getInt();
			oidInfo.numRecords = mEnable.getBuffer().getShort();
			oidInfo.numSortOrders = mEnable.getBuffer().getShort();
			oidInfo.size = mEnable.getBuffer().getInt();

			// Convert the raw data to a filetime
			oidInfo.lastModified = DroidDBmEnableCeFiletime
					.getFiletime(mEnable);

			// Sort order stuff
			oidInfo.sortOrderPropid = new int[oidInfo.numSortOrders];
			oidInfo.sortOrderFlags = new int[oidInfo.numSortOrders];
			for (int on = 0; on < oidInfo.numSortOrders; on++) {
				oidInfo.sortOrderPropid[on] = mEnable.getBuffer().getInt();
				oidInfo.sortOrderFlags[on] = mEnable.getBuffer().getInt();
			}

			// Return it
			return oidInfo;
		}
		// A false success flag is the only failure signal, and nothing after it is read.
		throw new DroidDBExceptionmEnableFailure("CeOidGetInfo failed");
	}

	/**
	 * Create a CE database on the mEnable server. Not implemented; always
	 * throws.
	 */
	public int CeCreateDatabase() {
		throw new DroidDBExceptionmEnableFailure("CeCreateDatabase not implemented");
	}

	/**
	 * Change the information of a CE database on the mEnable server. Not
	 * implemented; always throws.
	 */
	public int CeSetDatabaseInfo() {
		throw new DroidDBExceptionmEnableFailure("CeSetDatabaseInfo not implemented");
	}

	/**
	 * Open a CE database. The returned structure is the table object required
	 * to access its records.
	 * 
	 * @param supportTable
	 *            Passed through to the table object
	 * @param tableDef
	 *            The table definition
	 * @param sortOrderName
	 *            The column to sort on, "OID", or null for no sort order
	 * @return The table information required to access the data in the table
	 */
	public DroidDBmEnableCeTable CeOpenDatabase(
			boolean supportTable, DroidDBCeTableDefinition tableDef, String sortOrderName) {
		//Determine propid for sort order
		int sortOrderPropid;
		// null gives propid 0, meaning no sort order. "OID" is matched ignoring case, and it wins
		// even over a column of that name.
		if (sortOrderName == null)
			sortOrderPropid = 0;
		else {
			if (sortOrderName.equalsIgnoreCase("OID")) 
				sortOrderPropid = DroidDBmEnableCeTable.getCePropid(
					DroidDBmEnableCeTable.CEVT_I4, (short) 0);
			else {
				int column;
				for (column=0; column < tableDef.columnCount; column++) {
					// The first column whose name matches, ignoring case, is used. A column with a
					// null name throws here.
					if (tableDef.column[column].columnName.equalsIgnoreCase(sortOrderName))
						break;
				}
				// Unknown column: no sort order
				if (column==tableDef.columnCount) {
					sortOrderName = null;
					sortOrderPropid = 0;
				} else
					sortOrderPropid = DroidDBmEnableCeTable.getCePropid(tableDef.column[column].datatype, 
							tableDef.column[column].id);
			}
		}
		
		//Construct the table information block
		DroidDBmEnableCeTable table = new DroidDBmEnableCeTable(form, this, 0, 
				tableDef.tableName, 
				sortOrderPropid,
				supportTable, tableDef, sortOrderName, 
				0, 0);		
		return table;		
	}

	/**
	 * Close the session with the mEnable server
	 */
	public void close() {
		// Call the mEnable version
		mEnable.close();
	}

	/**
	 * Add a table definition to the end of the current buffer
	 * 
	 * @param tableDef
	 *            The table definition to append
	 */
	public void append(DroidDBCeTableDefinition tableDef) {
		mEnable.getBuffer().append(tableDef.tableName);
		mEnable.getBuffer().append(tableDef.columnCount);
		for (int on = 0; on < tableDef.columnCount; on++) {
			// The order and widths here are the wire layout. Each field's declared type selects
			// the append overload, so changing a field's type changes its width on the wire.
			mEnable.getBuffer().append(tableDef.column[on].columnName);
			mEnable.getBuffer().append(tableDef.column[on].datatype);
			mEnable.getBuffer().append(tableDef.column[on].id);
			mEnable.getBuffer().append(tableDef.column[on].selectivity);
			mEnable.getBuffer().append(tableDef.column[on].memo);
			mEnable.getBuffer().append(tableDef.column[on].SQLType);
			mEnable.getBuffer().append(tableDef.column[on].colDef);
			mEnable.getBuffer().append(tableDef.column[on].scale);
			mEnable.getBuffer().append(tableDef.column[on].ordinal);
			mEnable.getBuffer().append(tableDef.column[on].maxLen);
			mEnable.getBuffer().append(tableDef.column[on].type);
		}
	}

	/**
	 * Construct a DroidDBmEnableCe object to manage information regarding the
	 * writing and reading of CE tables. This object is reusable.
	 * 
	 * @param form
	 *            A reference to the calling form
	 */
	public DroidDBmEnableCe(DroidDBForm form, String host,
			String port, String username, String password, String database,
			String computer) {
		// Each instance creates its own DroidDBmEnable session, and close() forwards to it.
		mEnable = new DroidDBmEnable(form, host, port, username, password,
				database, computer);
		this.form = form;
	}

} // End of DroidDBmEnableCe
