/*
 * Defines the engine's value types and converts external type codes into them.
 * toDroidDBEnumDatatypeFromSqlType maps SQL column type codes and collapses each family into one
 * type: character types become STRING, every integer width INTEGER, decimal and floating types
 * DOUBLE, and date, time and timestamp DATETIME. toDroidDBEnumDatatype maps a second, smaller code
 * set, which DroidDBFilters reads from its stream. Both throw DroidDBExceptionNotImplemented for a
 * code they don't list, while fromOrdinal falls back to NONE instead of failing.
 */
package com.fenlatra.droiddb;

public enum DroidDBEnumDatatype
{
	NONE,
	INTEGER,
	DOUBLE,
	BOOLEAN,
	STRING,
	DATETIME,
	BINARY,
	/**
	 * Only toDroidDBEnumDatatype produces VARIABLE; no SQL code maps to it.
	 */
	VARIABLE,
	;

	/**
	 * Codes for toDroidDBEnumDatatype. Several share values with the SQL codes below (12 is both
	 * _VARIABLE and _SQL_VARCHAR, 5 both _R8 and _SQL_SMALLINT), so the two sets must stay in
	 * separate switches.
	 */
	private static final short _NONE                    = 0;

	private static final short _I2                      = 2;

	private static final short _I4                      = 3;

	private static final short _R8                      = 5;

	private static final short _BOOL                    = 11;

	private static final short _VARIABLE				= 12;

	private static final short _LPWSTR                  = 31;

	private static final short _UI2                     = 18;

	private static final short _UI4                     = 19;

	private static final short _FILETIME                = 64;

	private static final short _BLOB                    = 65;

	/**
	 * SQL type codes for toDroidDBEnumDatatypeFromSqlType; some are negative, which is why the
	 * parameter is a signed short.
	 */
	private static final short _SQL_CHAR                = 1;

	private static final short _SQL_VARCHAR             = 12;

	private static final short _SQL_LONGVARCHAR         = -1;

	private static final short _SQL_DECIMAL             = 3;

	private static final short _SQL_NUMERIC             = 2;

	private static final short _SQL_BIT                 = -7;

	private static final short _SQL_BIGINT              = -5;

	private static final short _SQL_TINYINT             = -6;

	private static final short _SQL_INTEGER             = 4;

	private static final short _SQL_SMALLINT            = 5;

	private static final short _SQL_BINARY              = -2;

	private static final short _SQL_VARBINARY           = -3;

	private static final short _SQL_LONGVARBINARY       = -4;

	private static final short _SQL_TYPE_NULL           = 0;

	private static final short _SQL_REAL                = 7;

	private static final short _SQL_FLOAT               = 6;

	private static final short _SQL_DOUBLE              = 8;

	private static final short _SQL_TYPE_DATE           = 91;

	private static final short _SQL_TYPE_TIME           = 92;

	private static final short _SQL_TYPE_TIMESTAMP      = 93;

	private static final short _SQL_DATE                = 9;

	private static final short _SQL_TIME                = 10;

	private static final short _SQL_TIMESTAMP           = 11;

	/**
	 * Width and precision are dropped, so BIGINT (-5) and TINYINT (-6) both give INTEGER, and
	 * NUMERIC (2) and REAL (7) both give DOUBLE. The null type code 0 gives NONE, and any unlisted
	 * code throws.
	 */
	public static DroidDBEnumDatatype toDroidDBEnumDatatypeFromSqlType(short from) throws DroidDBExceptionNotImplemented
	{
		switch (from)
		{
		case _SQL_CHAR:
			return STRING;
		case _SQL_VARCHAR:
			return STRING;
		case _SQL_LONGVARCHAR:
			return STRING;
		case _SQL_TYPE_NULL:
			return NONE;
		case _SQL_DECIMAL:
			return DOUBLE;
		case _SQL_NUMERIC:
			return DOUBLE;
		case _SQL_BIT:
			return BOOLEAN;
		case _SQL_BIGINT:
			return INTEGER;
		case _SQL_TINYINT:
			return INTEGER;
		case _SQL_INTEGER:
			return INTEGER;
		case _SQL_SMALLINT:
			return INTEGER;
		case _SQL_BINARY:
			return BINARY;
		case _SQL_VARBINARY:
			return BINARY;
		case _SQL_LONGVARBINARY:
			return BINARY;
		case _SQL_REAL:
			return DOUBLE;
		case _SQL_FLOAT:
			return DOUBLE;
		case _SQL_DOUBLE:
			return DOUBLE;
		case _SQL_DATE:
			return DATETIME;
		case _SQL_TIME:
			return DATETIME;
		case _SQL_TIMESTAMP:
			return DATETIME;
		case _SQL_TYPE_DATE:
			return DATETIME;
		case _SQL_TYPE_TIME:
			return DATETIME;
		case _SQL_TYPE_TIMESTAMP:
			return DATETIME;
		default:
			throw (new DroidDBExceptionNotImplemented("Unknown datatype"));
		}
	}

	/**
	 * Signed and unsigned 2- and 4-byte integer codes (2, 3, 18, 19) all give INTEGER, 64 gives
	 * DATETIME and 65 gives BINARY; any other code throws.
	 */
	public static DroidDBEnumDatatype toDroidDBEnumDatatype(short from) throws DroidDBExceptionNotImplemented
	{
		switch (from)
		{
		case _NONE:
			return NONE;
		case _I2:
			return INTEGER;
		case _I4:
			return INTEGER;
		case _R8:
			return DOUBLE;
		case _BOOL:
			return BOOLEAN;
		case _VARIABLE:
			return VARIABLE;
		case _LPWSTR:
			return STRING;
		case _UI2:
			return INTEGER;
		case _UI4:
			return INTEGER;
		case _FILETIME:
			return DATETIME;
		case _BLOB:
			return BINARY;
		default:
			throw (new DroidDBExceptionNotImplemented("Unknown datatype"));
		}
	}

	/**
	 * Reverses ordinal() by a linear scan over the eight constants, so an out-of-range number such
	 * as -1 or 8 yields NONE rather than throwing.
	 */
	public static DroidDBEnumDatatype fromOrdinal(int from)
	{
		for (DroidDBEnumDatatype x : values())
			if (x.ordinal() == from)
				return x;
		return NONE;
	}
}
