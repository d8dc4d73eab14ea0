/*
 * Holds the metadata for each column of one table and answers lookups by column number or by name.
 * The constructor creates count empty column slots, which callers then fill through the
 * number-based setters. Name lookups compare case-insensitively and stop at the first match. When
 * no name matches they return NO_COLUMN, IS_NOT_CONNECTED_TO_A_CONTROL or false.
 */
package com.fenlatra.droiddb;

public class DroidDBTableDefinition {
    // Selectivity values
    public static final short NOT_INDEXED = (short)0;
    /**
     * Selectivity codes kept per column through setSelectivity; this class only stores them.
     */
    public static final short PRIMARY_KEY = (short)10;
    public static final short INDEXED     = (short)50;
    public static final short UNIQUE      = (short)75;
    /**
     * Returned by findColumnPositionWhenReading when no column name matches or the name is null.
     */
    public static final int NO_COLUMN = -1;
    /**
     * Returned by getControlForWriting(String) when no name matches; a fresh column holds 0, not
     * this value, until a control is set.
     */
    public static final int IS_NOT_CONNECTED_TO_A_CONTROL = -1;
    private String tableName;
	private int count;
	private DroidDBColumnDefinition[] column;
	
	// Constructor for column list
	public DroidDBTableDefinition(String tableName_in, int count_in) {
		tableName = tableName_in;
		count = count_in;
		// Slots start empty, with null names, false flags and 0 in the number fields until set; a
		// negative count throws NegativeArraySizeException.
		column = new DroidDBColumnDefinition[count];
		for (int i = 0; i < count; i++)
			column[i] = new DroidDBColumnDefinition();
	}
	
	public int getColumnCount() {
		return count;
	}
	
	public int findColumnPositionWhenReading(String columnName) {
		int position = NO_COLUMN;
		if (columnName != null) {
			for (int i = 0; i < count; i++) {
				// Columns whose name is still null never match, because equalsIgnoreCase returns
				// false for a null argument.
				if (columnName.equalsIgnoreCase(column[i].columnName)) {
					position = column[i].columnPositionWhenReading;
					break;
				}
			}
		}
		return position;
	}
	
	public void setControlForWriting(String columnName, 
			int controlForWriting_in) {
		// Unlike the reading lookups, the two name-based control methods need a non-null
		// columnName, and here an unknown name is ignored without error.
		for (int i = 0; i < count; i++) {
			if (columnName.equalsIgnoreCase(column[i].columnName)) {
				column[i].controlForWriting = controlForWriting_in;
				break;
			}
		}
	}
	
	public int getControlForWriting(String columnName) {
		int controlForWriting = IS_NOT_CONNECTED_TO_A_CONTROL;
		for (int i = 0; i < count; i++) {
			if (columnName.equalsIgnoreCase(column[i].columnName)) {
				controlForWriting = column[i].controlForWriting;
				break;
			}
		}
		return controlForWriting;
	}
	
	public boolean getChangeTriggersRecalc(String columnName) {
		boolean changeTriggersRecalc = false;
		if (columnName != null) {
			for (int i = 0; i < count; i++) {
				if (columnName.equalsIgnoreCase(column[i].columnName)) {
					changeTriggersRecalc = column[i].changeTriggersRecalc;
					break;
				}
			}
		}
		return changeTriggersRecalc;
	}

	public void setColumnName(int columnNo, String columnName_in) {
		// Number-based accessors take 0 to count - 1; any other value throws
		// ArrayIndexOutOfBoundsException.
		column[columnNo].columnName = columnName_in;
	}
	
	public void setDatatype(int columnNo, DroidDBEnumDatatype datatype_in) {
		column[columnNo].datatype = datatype_in;
	}

	public void setId(int columnNo, short id_in) {
		column[columnNo].id = id_in;
	}
	
	public void setSelectivity(int columnNo, short selectivity_in) {
		column[columnNo].selectivity = selectivity_in;
	}
	
	public void setMemo(int columnNo, boolean memo_in) {
		column[columnNo].memo = memo_in;
	}
	
	public void setColumnPositionWhenReading(int columnNo, int columnPositionWhenReading_in) {
		column[columnNo].columnPositionWhenReading = columnPositionWhenReading_in;
	}
	
	public void setControlForWriting(int columnNo, int controlForWriting_in) {
		column[columnNo].controlForWriting = controlForWriting_in;
	}
	
	public void setChangeTriggersRecalc(int columnNo, boolean changeTriggersRecalc_in) {
		column[columnNo].changeTriggersRecalc = changeTriggersRecalc_in;
	}
	
	public String getTableName() {
		return tableName;
	}

	public String getColumnName(int columnNo) {
		return column[columnNo].columnName;
	}
	
	public DroidDBEnumDatatype getDatatype (int columnNo) {
		return column[columnNo].datatype;
	}
	
	public short getId(int columnNo) {
		return column[columnNo].id;
	}
	
	public short getSelectivity(int columnNo) {
		return column[columnNo].selectivity;
	}
	
	public boolean getMemo(int columnNo) {
		return column[columnNo].memo;
	}
	
	public int getColumnPositionWhenReading(int columnNo) {
		return column[columnNo].columnPositionWhenReading;
	}
	
	public int getControlForWriting(int columnNo) {
		return column[columnNo].controlForWriting;
	}
	
	public boolean getChangeTriggersRecalc(int columnNo) {
		return column[columnNo].changeTriggersRecalc;
	}
	
	// Class to manage individual column definitions
	private class DroidDBColumnDefinition {
		private String columnName;
		private DroidDBEnumDatatype datatype;
		private short id;
		private short selectivity;
		private boolean memo;
		/**
		 * Index of this column in the read results, returned by findColumnPositionWhenReading.
		 */
		private int columnPositionWhenReading;
		/**
		 * Number of the form control that supplies this column's value when writing, or
		 * IS_NOT_CONNECTED_TO_A_CONTROL if set so.
		 */
		private int controlForWriting;
		private boolean changeTriggersRecalc;
	}
}
