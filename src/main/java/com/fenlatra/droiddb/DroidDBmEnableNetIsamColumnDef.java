/*
 * Holds one column's description in the order openTable decodes it. It also has a value slot that
 * starts null and, together with valueLength, can be changed later through the setters. getDataype
 * derives the datatype from sqlType through sqlTypeToDatatype, so it throws for any code that
 * mapping does not list.
 */
package com.fenlatra.droiddb;

public class DroidDBmEnableNetIsamColumnDef {
	private String columnName;
	private short sqlType;
	private int precision;
	private short scale;
	private short nullable;
	private short selectivity;
	private short keyComponent;
	/**
	 * Holds the string "NULL" when the reply comes from an ISAM version below 2.
	 */
	private String defaultValue;
	/**
	 * Receives the transfer C type that openTable reads after the default value.
	 */
	private short sqlTypeIndex;
	private int valueLength;
	private DroidDBValue value;
	
	public DroidDBmEnableNetIsamColumnDef(String columnName, short sqlType,
											int precision, short scale,
											short nullable, short selectivity, 
											short keyComponent, String defaultValue,
											short sqlTypeIndex, int valueLength) {
		this.columnName = columnName;
		this.sqlType = sqlType;
		this.precision = precision;
		this.scale = scale;
		this.nullable = nullable;
		this.selectivity = selectivity;
		this.keyComponent = keyComponent;
		this.defaultValue = defaultValue;
		this.sqlTypeIndex = sqlTypeIndex;
		this.valueLength = valueLength;
		value = null;
	}

	public DroidDBEnumDatatype getDataype() {
		return DroidDBmEnableNetIsam.sqlTypeToDatatype(sqlType);
	}
	
	public String getColumnName() {
		return columnName;
	}

	public short getSqlType() {
		return sqlType;
	}

	public int getPrecision() {
		return precision;
	}

	public short getScale() {
		return scale;
	}

	public short getNullable() {
		return nullable;
	}

	public short getSelectivity() {
		return selectivity;
	}

	public short getKeyComponent() {
		return keyComponent;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public short getSqlTypeIndex() {
		return sqlTypeIndex;
	}

	public int getValueLength() {
		return valueLength;
	}
	
	public DroidDBValue getValue() {
		return value;
	}
	
	public void setValueLength(int valueLength) {
		this.valueLength = valueLength;
	}
	
	public void setValue(DroidDBValue value) {
		this.value = value;
	}
}
