package com.fenlatra.droiddb;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is a wrapper for Android Cursors or mEnable CE tables, which gives access to 
 * a returned result-set.  The user can scroll from entry to entry using isFirst, isLast, 
 * moveToFirst, moveToLast, moveToNext and moveToPrevious, and use getInt, getDouble, getString, 
 * etc. to show the fields inside the current entry. 
 */
public class DroidDBCursor { 
	/**
	 * In table mode, position is either a 0-based record index (0 to count-1) or one of these
	 * negative states. In Android cursor mode, position stays POSITION_INTRINSIC_TO_CURSOR and
	 * every call goes to the wrapped Cursor.
	 */
	private static final int POSITION_BEFORE_FIRST = -1; // Positioned before the first entry
	private static final int POSITION_AFTER_LAST = -2;  // Positioned after last entry
	private static final int POSITION_BEFORE_FIRST_AND_AFTER_LAST = -3; // Positioned before first entry and after last entry, no records
	private static final int POSITION_FIRST = 0;  // Positioned at the first entry
	private static final int POSITION_UNKNOWN = -4;  // mEnable always connected only : unknown position of an entry (OID is positioned at an OID that is not in list)
	private static final int POSITION_INTRINSIC_TO_CURSOR = -5;  // mEnable always connected only : set when mEnableAlwaysConnected not used
	
	private Cursor cursor;
	private DroidDBmEnableCeTable tableHandleCe; // Table handle for database object when in mEnable always connected mode
	private DroidDBmEnableCe.DroidDBCeTableDefinition tableDefinitionCe; 
	private int count;
	private int position;
	private boolean[] valueHasBeenPrefetched;
	private DroidDBValue[] prefetchedValue;
	
	public DroidDBCursor(Cursor cursor) {
		this.cursor = cursor;
		tableHandleCe = null;
		tableDefinitionCe = null;
		count = cursor.getCount();
		// Never read in this mode: every method tests tableHandleCe first and delegates to the
		// Cursor.
		position = POSITION_INTRINSIC_TO_CURSOR; 
		valueHasBeenPrefetched = null;
		prefetchedValue = null;
	}
	
	public DroidDBCursor(DroidDBmEnableCeTable tableHandleCe, DroidDBmEnableCe.DroidDBCeTableDefinition tableDefinitionCe) throws DroidDBExceptionConversionError {
		cursor = null;
		this.tableHandleCe = tableHandleCe;
		this.tableDefinitionCe = tableDefinitionCe;
		// If this seek returns 0 the table is empty, so count is known to be 0. The state that is
		// both before first and after last makes every move method except moveToPosition refuse to
		// move.
		if (tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_BEGINNING, 0, null) == 0) { // Cursor will start positioned at first record
			count = 0;
			position = POSITION_BEFORE_FIRST_AND_AFTER_LAST;
		} else {
			// -2 marks the count as unknown in the count field, the same way it marks after-last
			// in the position field.
			count = -2; // Count not known yet, it is determined the first time getCount is called
			position = POSITION_BEFORE_FIRST;
		}
		// Sized by columnCount and cleared on every move and write, so a value cached for one
		// record can't appear on another.
		this.valueHasBeenPrefetched = new boolean[this.tableDefinitionCe.columnCount];
		this.prefetchedValue = new DroidDBValue[this.tableDefinitionCe.columnCount];
		resetPrefetchedValues();
	} 
	
	/**
	 * Needs tableDefinitionCe, so it is only called in table mode and before close().
	 */
	private void resetPrefetchedValues() {
		for (int index = 0; index < tableDefinitionCe.columnCount; index++) {
			valueHasBeenPrefetched[index] = false;
			prefetchedValue[index] = null;
		}
	}
	
	public void close() {
		if (tableHandleCe != null) {
			tableHandleCe.CeCloseDatabase();
			tableHandleCe = null; 
			tableDefinitionCe = null;
			valueHasBeenPrefetched = null;
			prefetchedValue = null;
		} else {
			cursor.close();
		}
	}
	
	public int getColumnIndex(String name) {
		if (tableHandleCe != null) {
			for (int index = 0; index < tableDefinitionCe.columnCount; index++) {
				if (tableDefinitionCe.column[index].columnName.equalsIgnoreCase(name)) {
					// Table mode returns 1-based indexes, so the third column gives 3, and getInt
					// uses 0 for the OID. A match ignores case, and no match gives -1.
					return index + 1;  // The columnIndex is a 0 based index, columnid is a 1 based index
				}
			}
			return -1;
		} else {
			return cursor.getColumnIndex(name);
		}
	}
		
	/**
	 * Returns column value (property value) associated with a particular column.
	 * 
	 * @param columnIndex Index of column for which to return property value.
	 * @return The column value.
	 */
	private DroidDBValue getCeProperty(int columnIndex) {
		DroidDBValue dbValue = null;
		if (tableHandleCe != null) {
				// columnIndex is 1-based here. Index 0 or an index above columnCount throws
				// ArrayIndexOutOfBoundsException.
				int propid = DroidDBmEnableCeTable.getCePropid(tableDefinitionCe.column[columnIndex - 1].datatype, tableDefinitionCe.column[columnIndex - 1].id);  
				DroidDBmEnableCeTable.DroidDBCePropVal[] propVal = null;
				try {
					// A failed read is swallowed, so it looks the same as a missing value: both
					// return null.
					propVal = tableHandleCe.CeReadRecordProps(1, propid);
				} catch (DroidDBExceptionConversionError ce) {}
				// Only the first returned property is used.
				if ((propVal != null) && (propVal.length != 0)) {
					dbValue = propVal[0].value;
				}
		}
		return dbValue;
	}

	/**
	 * Returns true if the column value (property value) associated with a particular column is NULL.
	 * 
	 * @param parm_columnIndex Index of column for which to return whether or not value is NULL.
	 */
	public boolean isNull(int parm_columnIndex) {
		boolean result;
		if (tableHandleCe == null) {
			result = cursor.isNull(parm_columnIndex);
		} else {
			DroidDBValue dbValue = getCeProperty(parm_columnIndex);
			// Also true when the read failed, because getCeProperty returns null in both cases.
			result = (dbValue == null);
		}
		return result;
	}

	/**
	 * Returns the column value (property value) given a column index, when value has BLOB data type.
	 */
	public byte[] getBlob(int parm_columnIndex) {
		byte[] result = null;
		if (tableHandleCe == null) {
			result = cursor.getBlob(parm_columnIndex);
		} else {
			DroidDBValue dbValue = getCeProperty(parm_columnIndex);
			if (dbValue != null) {
				try {
					// A conversion error leaves the default null. The other typed getters also
					// return their defaults (false, 0, null).
					result = dbValue.getBlob();
				} catch (DroidDBExceptionConversionError ce) { }
			} 
		}
		return result;
	}
 	
	/**
	 * Returns the column value (property value) given a column index, when value has BIT data type (boolean).
	 */
	public boolean getBoolean(int parm_columnIndex) {
		boolean result = false;
		if (tableHandleCe == null) {
			result = (cursor.getInt(parm_columnIndex) != 0);
		} else {
			DroidDBValue dbValue = getCeProperty(parm_columnIndex);
			if (dbValue != null) {
				try {
					result = dbValue.getBoolean();
				} catch (DroidDBExceptionConversionError ce) { }
			} 
		}
		return result;
	}

	/**
	 * Returns the column value (property value) given a column index, when value has DATETIME data type. 
	 */
	public Date getDatetime(int parm_columnIndex) {
		Date result = null;
		if (tableHandleCe == null) {
			// Cursor mode expects the text form "yyyy-MM-dd HH:mm:ss" read in the default time
			// zone. A parse failure becomes an unchecked Error, while table mode returns null
			// instead.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				result = simpleDateFormat.parse(cursor.getString(parm_columnIndex));
			} catch (ParseException pe) {
				throw new Error();
			}
		} else {
			DroidDBValue dbValue = getCeProperty(parm_columnIndex);
			if (dbValue != null) {
				try {
					result = dbValue.getDatetime();
				} catch (DroidDBExceptionConversionError ce) { }
			} 
		}
		return result;
    }

	/**
	 * Returns the column value (property value) given a column index, when value has DOUBLE data type. 
	 */
    public double getDouble(int parm_columnIndex) {
    	double result = 0;
		if (tableHandleCe == null) {
			result = cursor.getDouble(parm_columnIndex);
		} else {
			DroidDBValue dbValue = getCeProperty(parm_columnIndex);
			if (dbValue != null) {
				try {
					result = dbValue.getDouble();
				} catch (DroidDBExceptionConversionError ce) { }
			} 
		}
		return result;
    }
    
	/**
	 * Returns the column value (property value) given a column index, when value has INTEGER data type. 
	 */
    public int getInt(int parm_columnIndex)  {
    	int result = 0;
		if (tableHandleCe == null) {
			result = cursor.getInt(parm_columnIndex);
		} else {            
	        // Column 0 in table mode is the record OID rather than a property, because property
	        // indexes start at 1.
	        if (parm_columnIndex == 0) {
				try {
					result = getOid();
				} catch (DroidDBExceptionConversionError ce) { }
	        } else {
				DroidDBValue dbValue = getCeProperty(parm_columnIndex);
				if (dbValue != null) {
					try {
						result = dbValue.getInteger();
					} catch (DroidDBExceptionConversionError ce) { }
				} 
	        }
		}        
		return result;
    }
    
	/**
	 * Returns the OID of the record associated with the cursor.
	 */
    public int getOid() throws DroidDBExceptionConversionError {
    	if (tableHandleCe == null) {
    		// Cursor mode expects the OID in column 0 of the result.
    		return cursor.getInt(0);
    	} else {
    		// This is the same call moveToNext makes from before-first, with an offset of 0.
    		return tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_CURRENT, 0, null);
    	}
    }

	/**
	 * Returns the column value (property value) given a column index, as a string. 
	 */
    public String getString(int parm_columnIndex) {
    	String result = null;
		if (tableHandleCe == null) {
			result = cursor.getString(parm_columnIndex);
		} else {
			DroidDBValue dbValue = getCeProperty(parm_columnIndex);
			if (dbValue != null) {
				try {
					result = dbValue.getString();
				} catch (DroidDBExceptionConversionError ce) { }
			} 
		}
		return result;
    }
    
	/**
	 * Returns whether or not cursor is positioned after last entry in it.
	 */
    public boolean isAfterLast() {
    	boolean result = true;
		if (tableHandleCe == null) {
			result = cursor.isAfterLast();
		} else {
			// POSITION_UNKNOWN counts as not after last.
			if ((position != POSITION_AFTER_LAST) && (position != POSITION_BEFORE_FIRST_AND_AFTER_LAST)) {
				result = false;
			}
		}
		return result;
    }

   	/**
   	 * Returns whether or not cursor is positioned before first entry in it.
   	 */
    public boolean isBeforeFirst() {
		boolean result = true;
		if (tableHandleCe == null) {
			result = cursor.isBeforeFirst();
		} else {
			if ((position != POSITION_BEFORE_FIRST) && (position != POSITION_BEFORE_FIRST_AND_AFTER_LAST)) {
				result = false;
			}
		}
		return result;
    }  
    
   	/**
   	 * Returns whether or not cursor is positioned on first entry in it.
   	 */
    public boolean isFirst() {
		boolean result = false;
		if (tableHandleCe == null) {
			result = cursor.isFirst();
		} else {
			// After moveToOid the position is POSITION_UNKNOWN, so this stays false even when the
			// current record is the first one.
			if ((position != POSITION_BEFORE_FIRST) && (position != POSITION_AFTER_LAST) && (position != POSITION_BEFORE_FIRST_AND_AFTER_LAST) && (position != POSITION_UNKNOWN)) {
				if (position == POSITION_FIRST) {
					result = true;
				}
			}
		}
		return result;
    }

   	/**
   	 * Returns whether or not cursor is positioned on last entry in it.
   	 */
    public boolean isLast() {
		boolean result = false;
		if (tableHandleCe == null) {
			result = cursor.isLast();
		} else {
			if ((position != POSITION_BEFORE_FIRST) && (position != POSITION_AFTER_LAST) && (position != POSITION_BEFORE_FIRST_AND_AFTER_LAST) && (position != POSITION_UNKNOWN)) {
				// getCount may walk the whole table the first time it runs.
				if (position == getCount() - 1) {
					result = true;
				}
			}
		}    	
		return result;
    }

	/**
	 * Returns true if no records were returned by query associated with the cursor.
	 */
    public boolean empty() {
		boolean result = true;
		if (tableHandleCe == null) {
	    	// Cursor mode uses the count captured when the cursor was built.
	    	result = (getCount() == 0);
		} else {
			if (position != POSITION_BEFORE_FIRST_AND_AFTER_LAST) { 
				result = false; // POSITION_UNKNOWN not regarded as empty, in case OID not found in set   
			}
		}
        return result;
    }
    
	/**
	 * Returns number of entries returned by query associated with cursor.
	 */
    public int getCount() {
    	// Only the table constructor sets -2. After the first call the result is cached and never
    	// refreshed.
    	if (count == -2) {  // Count not known yet
    		count = tableHandleCe.CeGetRecordCount();  
    		if (count == -1) {
    			// Count the records by walking through them, then return to the current record
    			try {
    				boolean firstTime = true;
    				// The current OID is saved first so the table can be returned to it after the
    				// walk. For example, 3 records give nonzero OIDs three times and then 0, so
    				// count is 3.
    				int curoid = tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_CURRENT, 0, null); 
    				while (true) {
    					int oid;
    					if (firstTime) {
    						firstTime = false;
    						count = 0;
    						oid = tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_BEGINNING, 0, null);
    					} else {
    						oid = tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_CURRENT, 1, null);
    					}
	    				if (oid != 0) {
	    					count++;
	    				} else {
	    					break;
	    				}
    				}
    				// Without this seek the table would be left past the end while position still
    				// names the old record.
    				tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_CEOID, curoid, null); 
    			} catch (DroidDBExceptionConversionError ce) {
    				// A seek failure during the walk makes the cursor permanently empty.
    				count = 0;
    				position = POSITION_BEFORE_FIRST_AND_AFTER_LAST;
    				resetPrefetchedValues();
    			}    			
    		}
    	} 
        return count;
    }

    
   	/**
   	 * Positions cursor on first entry in result from query.
   	 */
    public boolean moveToFirst() {
		boolean result = false;
		if (tableHandleCe == null) {
			result = cursor.moveToFirst();
		} else {
			// An empty cursor can never be moved again, but POSITION_UNKNOWN can.
			if (position != POSITION_BEFORE_FIRST_AND_AFTER_LAST) {  // If on POSITION_UNKNOWN state, still ok to move
				resetPrefetchedValues();
				try {
					if (tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_BEGINNING, 0, null) != 0) {
						position = POSITION_FIRST;
						result = true;
					} else {
						position = POSITION_BEFORE_FIRST_AND_AFTER_LAST;
					}
				} catch (DroidDBExceptionConversionError ce) { }
			}
		}   
		return result;
    }
    
   	/**
   	 * Positions cursor on last entry in result from query.
   	 */
    public boolean moveToLast() {
		boolean result = false;    	
		if (tableHandleCe == null) {
			result = cursor.moveToLast();
		} else {
			if (position != POSITION_BEFORE_FIRST_AND_AFTER_LAST) {  // If on POSITION_UNKNOWN state, still ok to move
				resetPrefetchedValues();
				try {
					if (tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_END, 0, null) != 0) {
						// With 5 records this is 4. If getCount walks here, it returns the table
						// to the record just reached, which is the last one.
						position = getCount() - 1;  
						result = true;
					} else {
						position = POSITION_BEFORE_FIRST_AND_AFTER_LAST;
					}
				} catch (DroidDBExceptionConversionError ce) { }
			}
		}   		
        return result;
    }

   	/**
   	 * Positions cursor on next entry in result from query.
   	 */
    public boolean moveToNext() {
		boolean result = false;
		if (tableHandleCe == null) {
			result = cursor.moveToNext();
		} else {
			if ((position != POSITION_BEFORE_FIRST_AND_AFTER_LAST) && (position != POSITION_AFTER_LAST)) {
				resetPrefetchedValues();
				try {
					int oid;
					// From before-first the table already sits on the first record (set by the
					// constructor or by moveToPrevious), so offset 0 reads it without stepping
					// past it.
					if (position == POSITION_BEFORE_FIRST) {
						oid = tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_CURRENT, 0, null);
					} else {
						oid = tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_CURRENT, 1, null);
					}
					if (oid != 0) {
						if (position == POSITION_BEFORE_FIRST) {
							position = POSITION_FIRST;
						} else if (position != POSITION_UNKNOWN) {
							position++;
						}
						result = true;
					} else {
						// This repositions on the last record so moveToPrevious from after-last
						// can read it with offset 0.
						tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_END, 0, null);
						position = POSITION_AFTER_LAST;
					}
				} catch (DroidDBExceptionConversionError ce) { }
			}
		}        
		return result;
    }
    
	/**
	 * Position cursor at the specified position in result from query.
	 *
	 * @param parm_position 0 based number of position in result to position cursor to.
	 */
    public boolean moveToPosition(int parm_position) {
		boolean result = false;
		if (tableHandleCe == null) {
			result = cursor.moveToPosition(parm_position);
		} else {
			resetPrefetchedValues();
			try {
				// This ignores the current state, including an empty cursor. A zero OID means the
				// position could not be reached.
				int oid = tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_BEGINNING, parm_position, null);
				if (oid != 0) {
					position = parm_position;
					result = true;
				} else {
					throw new DroidDBExceptionmEnableFailure("CeSeekDatabase position out of range");
				}
			} catch (DroidDBExceptionConversionError ce) { }
		}
		return result;
    }
    
   	/**
   	 * Position cursor at record associated with specified OID.
   	 * 
   	 * @param parm_oid OID of record to position cursor at.
   	 */
    public boolean moveToOid(int parm_oid) {
		boolean result = false;
        if (tableHandleCe != null) {
			if (position != POSITION_BEFORE_FIRST_AND_AFTER_LAST) {
				resetPrefetchedValues();
				try {
					int oid = tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_CEOID, parm_oid, null);
					if (oid != 0) {
						// The index of a record found by OID isn't known, so isFirst and isLast
						// return false until moveToFirst or moveToLast. In cursor mode this method
						// always returns false.
						position = POSITION_UNKNOWN; 
						result = true;
					}
				} catch (DroidDBExceptionConversionError ce) { }
			}
		}
		return result;
    }

  	/**
  	 * Position cursor at previous entry in result from query.
  	 */
    public boolean moveToPrevious() {
		boolean result = false;
		if (tableHandleCe == null) {
			result = cursor.moveToPrevious();
		} else {
			if ((position != POSITION_BEFORE_FIRST_AND_AFTER_LAST) && (position != POSITION_BEFORE_FIRST)) {
				resetPrefetchedValues();
				try {
					int oid;
					// Mirror of moveToNext: after-last already sits on the last record, so offset
					// 0 reads it.
					if (position == POSITION_AFTER_LAST) {
						oid = tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_CURRENT, 0, null);
					} else {
						oid = tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_CURRENT, -1, null);
					}
					if (oid != 0) {
						if (position == POSITION_AFTER_LAST) {
							// getCount may walk the table here and then returns it to the current
							// record, which is the last one.
							position = getCount() - 1;	
						} else if (position != POSITION_UNKNOWN) {
							position--;
						}
						result = true;
					} else {
						// This repositions on the first record so moveToNext from before-first can
						// read it with offset 0.
						tableHandleCe.CeSeekDatabase(DroidDBmEnableCeTable.CEDB_SEEK_BEGINNING, 0, null);
						position = POSITION_BEFORE_FIRST;
					}
				} catch (DroidDBExceptionConversionError ce) { }
			}
		}    		
		return result;
    }
    
    /**
     * Writes one property to the record parm_oid, which need not be the current record. The cursor
     * position is left unchanged.
     */
    public int setColumnValue(int parm_oid, DroidDBmEnableCeTable.DroidDBCePropVal parm_propertyValue) throws DroidDBExceptionConversionError {
        int result;    	
		if (tableHandleCe == null) {
			throw new DroidDBExceptionmEnableFailure("Operation can only be done in mEnable always connected mode");  
		} else {
			resetPrefetchedValues();			
			DroidDBmEnableCeTable.DroidDBCePropVal[] propVal = new DroidDBmEnableCeTable.DroidDBCePropVal[1];
			propVal[0] = parm_propertyValue;
			result = tableHandleCe.CeWriteRecordProps(parm_oid, (short) 1, propVal);
		}
		return result;
    }
}
