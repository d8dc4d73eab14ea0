package com.fenlatra.droiddb;

/**
 * Handle to a table or a select result opened at the mEnable ISAM server.
 */
// The statement that opened the table or result is stored here,
// so that it can be freed when the table is closed.
public class DroidDBmEnableNetIsamTableDef {
	/**
	 * Value length that marks a column value as not prefetched.
	 * The data then has to be requested from the server.
	 */
	public final static int REFETCH_DATA = -2;
	
	/**
	 * Value returned by call to get data, to indicate data is not available.
	 */
	public final static int SQL_DATA_AT_EXEC = -2;

	/**
	 * column definitions for the result of select, or the table.
	 */
    private DroidDBmEnableNetIsamColumnDef columnDefs[];
    /**
     * Handle of the table or result set at the server.
     */  
    private short netISAMTableDef;
    /**
     * statement from which this was opened. It is freed when the table is closed.
     */
    private DroidDBmEnableNetIsamStatement statement;
    /**
     * link to the ISAM object, which holds information regarding the connection.
     */
    private DroidDBmEnableNetIsam isam;
    
    /**
     * holds the bookmark size of the table.
     * negative numbers mean unknown.
     */
    private int bookmarkSize;
    /**
     * holds the bookmark of the table.
     */
    private int bookmark;
    
    /**
     * Constructor
     * @param isam local link to the connection.
     * @param netISAMTableDef the handle of the table or result set.
     * @param colDefs local cache of the column definitions.
     * @param indexName name of the primary key.
     */
	public DroidDBmEnableNetIsamTableDef(DroidDBmEnableNetIsam isam, short netISAMTableDef, 
		DroidDBmEnableNetIsamColumnDef colDefs[],String indexName){
		this.isam = isam;
		this.statement = null;
		this.netISAMTableDef = netISAMTableDef;
		this.columnDefs = colDefs;
		// Starts negative so getBookmark asks the server until nextRecord or position caches a
		// bookmark.
		this.bookmarkSize = DroidDBmEnableNetIsamTableDef.REFETCH_DATA;
		this.bookmark = 0;
	}
	
    /**
     * Move the pointer to the table to the beginning.
     * No data is returned to Mobile Enable.
     */
	public void rewind(){
		//initialize variables controlling buffering.
		this.bookmarkSize = DroidDBmEnableNetIsamTableDef.REFETCH_DATA;
		// Drops all prefetched values so getData goes to the server after the rewind instead of
		// returning the old row.
		for(int i=0;i<this.columnDefs.length;i++){
			this.columnDefs[i].setValueLength(DroidDBmEnableNetIsamTableDef.REFETCH_DATA);
		}
		//rewind
		this.isam.getmEnable().getBuffer().clear();
		// Each request clears the shared buffer, writes an opcode byte and the table handle, and
		// passes the same opcode to sndRcv.
		this.isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMRewind); 
		this.isam.getmEnable().getBuffer().append(this.netISAMTableDef);
		this.isam.getmEnable().sndRcv(DroidDBmEnable.OPCODE_ISAMRewind);
	}
	
    /**
     * Moves the pointer down a row, and prefetches the data
     * for the row.
     * @return indication whether the move was successful.
     */
	public boolean nextRecord() throws DroidDBExceptionConversionError{
		
        // An error code of 1 from the server means the end of the table was reached; the columns
        // keep their earlier state then.
        boolean retval = true;
		
		this.isam.getmEnable().getBuffer().clear();
		this.isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMNextRecord); 
		this.isam.getmEnable().getBuffer().append(this.netISAMTableDef);
		//nRows is the number of rows..
		this.isam.getmEnable().getBuffer().append((short)1);
		
		//send and receive.
		short error = this.isam.getmEnable().sndRcv(DroidDBmEnable.OPCODE_ISAMNextRecord);

        // if returned from host we reached the end of the file
        if(error == 1){
			retval = false;
		} else {			
			//if we have one row, parse it.
			short nRows = this.isam.getmEnable().getBuffer().getShort();
			//if there are more than 1 row, then unpack error.
			if(nRows > 1){
				// Only one row was requested, so more than one cannot be parsed.
				// DroidDBExceptionmEnableFailure is not declared here, so it must be unchecked.
				throw new DroidDBExceptionmEnableFailure("[ISAM] Prefetch failed");
			}
			//get the bookmark.
			if(nRows > 0){
				//the bookmark length, negative means unknown.
			    this.bookmarkSize = this.isam.getmEnable().getBuffer().getInt();
			    // The bookmark int is present only for a non-negative size. getBookmark uses the
			    // cache only when the size is above zero.
			    if(this.bookmarkSize >= 0){
			    	this.bookmark = this.isam.getmEnable().getBuffer().getInt();
			    }			    
			}
			//loop for number of columns
		    for(int i=0;i<this.columnDefs.length;i++){
		    	//if nRows > 0 pull values from the array
		    	//if nRows < 1 return unknown.
		    	if(nRows > 0){
			    	// Each column is a length followed by a value, and the value is present only
			    	// when the length is non-negative. Reads must keep this order to stay aligned
			    	// with the response.
			    	this.columnDefs[i].setValueLength(
					    this.isam.getmEnable().getBuffer().getInt());
			    	//get the value.
		    	    if(this.columnDefs[i].getValueLength() >= 0){
					    this.columnDefs[i].setValue(
			    		    this.isam.getmEnable().getBuffer().getValue());
		    	    }
		    		//set to null
		    	    if(this.columnDefs[i].getValueLength() 
		    			== DroidDBmEnableNetIsamTableDef.REFETCH_DATA
		    		|| this.columnDefs[i].getValueLength() == -1){
		    			// A length of -1 caches a null, which getData returns directly. A length
		    			// of REFETCH_DATA makes getData ask the server.
		    			this.columnDefs[i].setValue(null);
		    		}
		    	} else {
		    		// With no row returned, every column is marked for refetch.
		    		this.columnDefs[i].setValueLength(
		    		    DroidDBmEnableNetIsamTableDef.REFETCH_DATA);
		    	}
		    }
		}
		return retval;
	}		
		
    /**
     * Gets the data for a column, and returns it.
     * @param column the column number in the table.
     * @return the data.
     */
    //1. The only tricky part about this is that there is a
    //   prefetch routine.. so in that situation,
    //   no database connection needs to occur!
	public DroidDBValue getData(short column) throws DroidDBExceptionConversionError{
		
		DroidDBValue value;
		// A prefetched column is answered from the cache with no server round trip, including a
		// cached null.
		if(column < this.columnDefs.length
			&& this.columnDefs[column].getValueLength() != DroidDBmEnableNetIsamTableDef.REFETCH_DATA ){
			value = this.columnDefs[column].getValue();
		} else {
			this.isam.getmEnable().getBuffer().clear();
			this.isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMGetData); 
			this.isam.getmEnable().getBuffer().append(this.netISAMTableDef);
			this.isam.getmEnable().getBuffer().append(column);
			this.isam.getmEnable().getBuffer().append(0);
			this.isam.getmEnable().getBuffer().append(
				DroidDBmEnableNetIsam.sqlTypeToCType(this.columnDefs[column].getSqlType()));
			//maximum length of the data to return.
			this.isam.getmEnable().getBuffer().append(1024 * 1024 * 16 - 1);
			this.isam.getmEnable().sndRcv(DroidDBmEnable.OPCODE_ISAMGetData);
			//extract the actual value from the response from mEnable.
			value = this.isam.getmEnable().getBuffer().getValue();
			int valueLength = this.isam.getmEnable().getBuffer().getInt();
			if(valueLength == -1){
				value = null;
			}
		}
		return value;
	} 
	
	/**
	 * Put data. This is called as many times as columns when doing an insert or update.
	 * It appends to the command.
	 * @param updatetable true for the first call, which starts a new command.
	 * @param column column index.
	 * @param dbValue value.
	 */
	public void putData(boolean updatetable, short column, DroidDBValue dbValue){
		
		//invalidate cache, for getData.
		if(column < this.columnDefs.length){
			// Invalidates the cached value so a later getData returns what the server stored.
			this.columnDefs[column].setValueLength(DroidDBmEnableNetIsamTableDef.REFETCH_DATA);
		}
		
		// Only the first call clears the buffer and writes the OPCODE_Compound prefix. Later calls append to
		// the same buffer, so nothing else may use it before the command is sent.
		if(updatetable){
			this.isam.getmEnable().getBuffer().clear();
			this.isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_Compound); 
		}
		this.isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMPutData); 
		this.isam.getmEnable().getBuffer().append(this.netISAMTableDef);
		this.isam.getmEnable().getBuffer().append(column);
		this.isam.getmEnable().getBuffer().append(
			DroidDBmEnableNetIsam.sqlTypeToCType(this.columnDefs[column].getSqlType()));

		int length = 0;
		try {
			length = this.isam.getmEnable().getBuffer().append(
				DroidDBmEnableNetIsam.sqlTypeToCType(this.columnDefs[column].getSqlType()), dbValue);
		} catch(DroidDBExceptionConversionError e){
			// Rethrown unchecked, since putData declares no checked exceptions.
			throw new DroidDBExceptionmEnableFailure("[ISAM] Conversion error: " + e.getMessage());
		}
		// The value's length follows the value itself.
		this.isam.getmEnable().getBuffer().append(length);
	}
	
	/**
	 * Insert a record. Starts a new insert command in the buffer; nothing is sent.
	 */
	public void insertRecord(){
		//clear the prefetch.
		for(int i=0;i<this.columnDefs.length;i++){
			this.columnDefs[i].setValueLength(DroidDBmEnableNetIsamTableDef.REFETCH_DATA);
		}
		
		// Starts the command that later putData calls with updatetable false append to.
		this.isam.getmEnable().getBuffer().clear();
		this.isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_Compound); 
		this.isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMInsertRecord); 
		this.isam.getmEnable().getBuffer().append(this.netISAMTableDef);
	}
	
	/**
	 * Update a record. Sends buffer appended to by prior putData calls.
	 */
	public void updateRecord(){
		// The buffer is not cleared, because it carries the command built by insertRecord or
		// putData.
		this.isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMUpdateRecord); 
		this.isam.getmEnable().getBuffer().append(this.netISAMTableDef);
		this.isam.getmEnable().sndRcv(DroidDBmEnable.OPCODE_ISAMUpdateRecord);
	}	
	
	/**
	 * Delete the current record.
	 */
	public void deleteRecord(){
		//clear the prefetch.
		for(int i=0;i<this.columnDefs.length;i++){
			this.columnDefs[i].setValueLength(DroidDBmEnableNetIsamTableDef.REFETCH_DATA);
		}
		
		this.isam.getmEnable().getBuffer().clear();
		this.isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMDeleteRecord); 
		this.isam.getmEnable().getBuffer().append(this.netISAMTableDef);
		this.isam.getmEnable().sndRcv(DroidDBmEnable.OPCODE_ISAMDeleteRecord);
	}
	
    /**
     * Gets the bookmark, which is a reference to the row number.
     * @return bookmark.
     */
	public int getBookmark(){
		int retval = 0;
		if(this.bookmarkSize > 0){
			retval = this.bookmark;
		} else {
			this.isam.getmEnable().getBuffer().clear();
			this.isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMGetBookmark); 
			this.isam.getmEnable().getBuffer().append(this.netISAMTableDef);
			this.isam.getmEnable().sndRcv(DroidDBmEnable.OPCODE_ISAMGetBookmark);
			retval = this.isam.getmEnable().getBuffer().getInt();
		}
		return retval;
	}	
	
	/**
	 * Sets to a bookmark, which is a reference to the row number.
	 * @param bookmark, returned from another query/table of same type.
	 */
	public void position(int bookmark) throws DroidDBExceptionConversionError{
		
		this.isam.getmEnable().getBuffer().clear();
		this.isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMPosition); 
		this.isam.getmEnable().getBuffer().append(this.netISAMTableDef);
		this.isam.getmEnable().getBuffer().append(bookmark);
		this.isam.getmEnable().sndRcv(DroidDBmEnable.OPCODE_ISAMPosition);
		
		//reset out prefetch values...
		this.bookmarkSize = 4;
		this.bookmark = bookmark;
		// The response holds a length per column and a value only where the length is
		// non-negative. A length of -1 or REFETCH_DATA clears the previous value object.
		for(int i=0;i<this.columnDefs.length;i++){
	    	this.columnDefs[i].setValueLength(
			    this.isam.getmEnable().getBuffer().getInt());
	    	//get the value.
    	    if(this.columnDefs[i].getValueLength() >= 0){
			    this.columnDefs[i].setValue(
	    		    this.isam.getmEnable().getBuffer().getValue());
    	    }
    	    if(this.columnDefs[i].getValueLength() 
    			== DroidDBmEnableNetIsamTableDef.REFETCH_DATA
    		|| this.columnDefs[i].getValueLength() == -1){
    			this.columnDefs[i].setValue(null);
    		}
		}
		
	}
	
    /**
     * Close the table
     */
	public void closeTable(){
		
		this.isam.getmEnable().getBuffer().clear();
		this.isam.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_ISAMCloseTable); 
		this.isam.getmEnable().getBuffer().append(this.netISAMTableDef);
		// The statement is freed even when the close request throws.
		try {
		    this.isam.getmEnable().sndRcv(DroidDBmEnable.OPCODE_ISAMCloseTable);
		} finally {
			//invalidate statement.
			if(this.statement != null){
				this.statement.freeStatement();
				this.statement = null;
			}
		}
	}

    /**
     * Gets the type information for a given column
     * @param icol the column number
     * @return the type information for the given column, or null if unknown
     */
	public DroidDBmEnableNetIsamSQLType getColumnType(short icol){
		
		DroidDBmEnableNetIsamSQLType retval = null;
		if(icol < this.columnDefs.length){
			DroidDBmEnableNetIsamColumnDef colDefs = this.columnDefs[icol];
			// A type index of -1 means the type is unknown, so null is returned.
			if(colDefs.getSqlTypeIndex() != -1){
			    retval = this.isam.getmEnable().getTypeInfo(colDefs.getSqlTypeIndex());
			}
		}
		return retval;
	}	
	
	/**
	 * Store the statement object, so that we can stall closing the object
	 * until the table is closed
	 * @param statement
	 */
	public void setStatement(DroidDBmEnableNetIsamStatement statement) {
		this.statement = statement;
	}
	
	/**
	 * Passthrough to get the length of the column defs array.
	 * @return length
	 */
	public int getColumnCount(){
		return columnDefs.length;
	}
	
	public String getColumnName(int i){
		return this.columnDefs[i].getColumnName();
	}
	
	public short getSqlType(int i){
		return this.columnDefs[i].getSqlType();
	}
	
	public int getPrecision(int i){
		return this.columnDefs[i].getPrecision();
	}
	
	public DroidDBmEnableNetIsamColumnDef getColumnDef(int i){
		return this.columnDefs[i];
	}
}
