/*
 * Immutable description of one SQL type; DroidDBmEnableNetIsam.getSQLTypes returns an array of
 * these, obtained from the connection. The constructor sets every field once, and the getters only
 * read them. getDataype maps sqlType through sqlTypeToDatatype and throws
 * DroidDBExceptionmEnableFailure for any code that mapping does not list. getSqlType returns the
 * raw code without any check.
 */
package com.fenlatra.droiddb;

public class DroidDBmEnableNetIsamSQLType {
	private boolean supported;
	private String name;
	private short sqlType;
	private int precision;
	private String prefix;
	private String suffix;
	private String params;
	private short nullable;
	private short caseSensitive;
	private short searchable;
	private short unsignedAttribute;
	private short money;
	private short autoincrement;
	private String localName; 
	private short minscale;
	private short maxscale;

	/**
	 * Takes all sixteen values by position. Several neighbouring parameters share a type (String
	 * or short), so swapped arguments still compile and silently land in the wrong fields.
	 */
	public DroidDBmEnableNetIsamSQLType(boolean supported, String name, short sqlType, int precision, String prefix, String suffix, String params, short nullable, short caseSensitive, short searchable, short unsignedAttribute, short money, short autoincrement, String localName, short minscale, short maxscale) {
		this.supported = supported;
		this.name = name;
		this.sqlType = sqlType;
		this.precision = precision;
		this.prefix = prefix;
		this.suffix = suffix;
		this.params = params;
		this.nullable = nullable;
		this.caseSensitive = caseSensitive;
		this.searchable = searchable;
		this.unsignedAttribute = unsignedAttribute;
		this.money = money;
		this.autoincrement = autoincrement;
		this.localName = localName; 
		this.minscale = minscale;
		this.maxscale = maxscale;
	}

	public boolean getSupported() {
		return supported;
	}

	public String getName() {
		return name;
	}
	
	public short getSqlType() {
		return sqlType;
	}
	
	public DroidDBEnumDatatype getDataype() {
		return DroidDBmEnableNetIsam.sqlTypeToDatatype(sqlType);
	}

	public int getPrecision() {
		return precision;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getParams() {
		return params;
	}

	public short getNullable() {
		return nullable;
	}

	/**
	 * Returns caseSensitive under this spelling, which callers must use.
	 */
	public short gatCaseSensitive() {
		return caseSensitive;
	}

	public short getSearchable() {
		return searchable;
	}

	public short getUnsignedAttribute() {
		return unsignedAttribute;
	}

	public short getMoney() {
		return money;
	}

	public short getAutoincrement() {
		return autoincrement;
	}

	public String getLocalName() {
		return localName;
	}

	public short getMinscale() {
		return minscale;
	}

	public short getMaxscale() {
		return maxscale;
	}
}
