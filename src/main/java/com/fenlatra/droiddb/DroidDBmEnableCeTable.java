/*
 * Wraps one remote table opened through a DroidDBmEnableCe connection. Each operation writes an
 * opcode, the connection and the table handle into the connection's shared buffer, calls sndRcv,
 * and then reads the reply from that same buffer, so requests must not interleave and each reply
 * must be fully read before the next request clears the buffer. Property values travel as propid,
 * flags and value records, packed by append and unpacked by getProperty. Seeks fill a per-record
 * property cache that reads, writes, deletes and filter changes either use or drop. Filters are
 * sent partly to the server and also checked again locally, so CeSeekDatabase can skip records
 * that do not match and count its offsets in matching records only.
 */
package com.fenlatra.droiddb;

import java.util.Date;
import java.util.HashMap;

//===========================================================================
// CE table function implementation

public class DroidDBmEnableCeTable
{
	//=======================================================================
	// Datatypes
	
	public static class DroidDBCePropVal
	{
		/**
		 * Packed identifier: the column id is in the high 16 bits and the CEVT type code is in the
		 * low bits.
		 */
		public int           propid;
		/**
		 * Null means the property is absent or deleted; append sends it as flags only, and
		 * getProperty returns null for either flag.
		 */
		public DroidDBValue  value;

		DroidDBCePropVal(int propid, DroidDBValue value)
		{
			this.propid = propid;
			this.value = value;
		}
	}

	
	//=======================================================================
	// Constants and file scope variables
	
	public static final int CEDB_ALLOWREALLOC = 1;
	
	/**
	 * Type codes that getCeDatatype extracts from a propid; append and getProperty choose the wire
	 * encoding from them.
	 */
	public static final byte CEVT_I2 = 2;
	public static final byte CEVT_I4 = 3;
	public static final byte CEVT_UI2 = 18;
	public static final byte CEVT_UI4 = 19;
	public static final byte CEVT_BOOL = 11;
	public static final byte CEVT_R8 = 5;
	public static final byte CEVT_LPWSTR = 31;
	public static final byte CEVT_FILETIME = 64;
	public static final byte CEVT_BLOB = 65;

	/**
	 * Flag bits in the short that follows the propid; if either one is set, no value bytes follow.
	 */
	public static final short CEDB_PROPNOTFOUND = 0x0100;
	public static final short CEDB_PROPDELETE = 0x0200;

	/**
	 * Compared against the status returned by sndRcv for a seek, to mean that no record was
	 * reached.
	 */
	public static final short CE_EOF = 1;
	
	/**
	 * Turns on the record cache that CeSeekDatabaseInternal fills and CeReadRecordProps reads.
	 */
	private final static boolean USE_RECORD_CACHE = true;

	public static final int CEDB_SEEK_CEOID = 0x00000001;
	public static final int CEDB_SEEK_BEGINNING = 0x00000002;
	public static final int CEDB_SEEK_END = 0x00000004;
	public static final int CEDB_SEEK_CURRENT = 0x00000008;
	/**
	 * Neither seek switch below accepts this type; both throw for it.
	 */
	public static final int CEDB_SEEK_VALUESMALLER = 0x00000010;
	public static final int CEDB_SEEK_VALUEFIRSTEQUAL = 0x00000020;
	public static final int CEDB_SEEK_VALUEGREATER = 0x00000040;
	public static final int CEDB_SEEK_VALUENEXTEQUAL = 0x00000080;

	/**
	 * Returned while a filter is active, because the server count would include records that the
	 * filter rejects.
	 */
	public static final int RECORD_COUNT_CAN_NOT_BE_DETERMINED = -1;

	public static final int OID_CEDBDATABASE = 3;
	
	public static final int INVALID_HANDLE_VALUE = -1;

	/**
	 * Sentinel that makes CeGetRecordCount ask the server once and keep the answer.
	 */
	public static final int RECORD_COUNT_NOT_DETERMINED_YET = -2;
		
	private DroidDBForm form;
	private DroidDBmEnableCe mEnableCe;
	private int handle;
	private DroidDBmEnableCe.DroidDBCeTableDefinition tableDef;
	/**
	 * Oid of the record the last seek landed on; 0 when there is none or after EOF.
	 */
	private int currentOid;
	/**
	 * Oid that the cache arrays describe; 0 marks the cache as invalid even if the arrays are set.
	 */
	private int propertiesOfCurrentRecordOid;
	private DroidDBCePropVal[] propertiesOfCurrentRecordCache;
	/**
	 * Maps a propid to its slot in the cache array; if a propid repeats, the later slot wins.
	 */
	private HashMap<Integer, Integer> propertiesOfCurrentRecordCacheIndex;
	
	/**
	 * User criteria count; when the report flag is set, the arrays hold one more criterion at this
	 * index.
	 */
	private int filterCriteriaCount;
	private int[] filterPropid;
	private short[] filterOperator;
	private DroidDBValue[] filterProperty;
	private boolean filterCriteriaAndOperator;
	private boolean additionalCriteriaForReport;
	/**
	 * A record that passes the local filter whatever its values; nonzero also makes CeSetFilter
	 * clear the server filter, so that record is still returned to be checked here.
	 */
	private int filterAlsoIncludeOid;

	private int recordCount;

	//======================================================================================
	// Database schema functions
	
	public static byte getCeDatatype(int propid)
	{
		// The byte cast keeps the low 8 bits. For example, 0x0005001F gives 0x1F, which is 31,
		// CEVT_LPWSTR.
		return (byte)(propid & 0xFFFF);
	}
	
	public static short getCeId(int propid)
	{
		// For example, 0x0005001F gives id 5.
		return (short)((propid >> 16) & 0xFFFF);
	}
	
	public static int getCePropid(byte datatype, short id)
	{
		// Inverse of the two getters: byte 31 with id 5 gives 31 | 0x50000 = 0x0005001F.
		return datatype | (((int)id) << 16);
	}
	
	public static int getCePropid(DroidDBEnumDatatype datatype, short id)
	{
		return datatypeToCeType(datatype) | (((int)id) << 16);
	}

	/**
	 * Matches column names case-insensitively and returns the first match.
	 */
	public static int getCePropid(DroidDBmEnableCe.DroidDBCeTableDefinition tableDef, String columnName)
	{
		for (int i = 0; i < tableDef.columnCount; ++i)
		{
			if (columnName.equalsIgnoreCase(tableDef.column[i].columnName)) 
			{
				return getCePropid(tableDef.column[i].datatype, tableDef.column[i].id);
			}
		}
		// 0 means no column matched; CeReadRecordProps treats propid 0 as a request for all
		// properties, not one.
		return 0;
	}

	/**
	 * Maps the form datatype to its wire type: INTEGER to I4, DOUBLE to R8, STRING to LPWSTR,
	 * BOOLEAN to BOOL, DATETIME to FILETIME and BINARY to BLOB.
	 */
	public static byte datatypeToCeType(DroidDBEnumDatatype datatype)
	{
		int ceType;
		switch (datatype)
		{
		case INTEGER:
			ceType = CEVT_I4;
			break;
		case DOUBLE:
			ceType = CEVT_R8;
			break;
		case STRING:
			ceType = CEVT_LPWSTR;
			break;
		case BOOLEAN:
			ceType = CEVT_BOOL;
			break;
		case DATETIME:
			ceType = CEVT_FILETIME;
			break;
		case BINARY:
			ceType = CEVT_BLOB;
			break;
		default:
			throw new DroidDBExceptionmEnableFailure("Unknown datatype");
		}
		return (byte) ceType;
	}
	
	//======================================================================================
	// CEPROPVAL functions
	
	public void append(DroidDBCePropVal value) throws DroidDBExceptionConversionError
	{
		// Wire layout: int propid, a zero short, a flags short, then the value bytes unless the
		// value is null. getProperty reads exactly this order back.
		mEnableCe.getmEnable().getBuffer().append(value.propid);
		mEnableCe.getmEnable().getBuffer().append((short)0);
		if (value.value == null)
		{
			// A null value is sent as not found and delete (0x0300) with no value bytes.
			mEnableCe.getmEnable().getBuffer().append((short)(CEDB_PROPNOTFOUND | CEDB_PROPDELETE));
		}
		else
		{
			mEnableCe.getmEnable().getBuffer().append((short)0);
			switch (DroidDBmEnableCeTable.getCeDatatype(value.propid))
			{
			case CEVT_I4:
				mEnableCe.getmEnable().getBuffer().append(value.value.getInteger());
				break;
			case CEVT_I2:
				// Two-byte types write only the low 16 bits of the integer value.
				mEnableCe.getmEnable().getBuffer().append((short)value.value.getInteger());
				break;
			case CEVT_UI4:
				mEnableCe.getmEnable().getBuffer().append(value.value.getInteger());
				break;
			case CEVT_UI2:
				mEnableCe.getmEnable().getBuffer().append((short)value.value.getInteger());
				break;
			case CEVT_R8:
				mEnableCe.getmEnable().getBuffer().append(value.value.getDouble());
				break;
			case CEVT_BOOL:
				mEnableCe.getmEnable().getBuffer().append(value.value.getBoolean().booleanValue());
				break;
			case CEVT_FILETIME:
				{
					DroidDBmEnableCeFiletime ft = DroidDBmEnableCeFiletime.toCeFiletime(value.value.getDatetime());
					ft.append(mEnableCe.getmEnable());
				}
				break;
			case CEVT_LPWSTR:
				// The count sent is the character count plus one, followed by the string itself.
				mEnableCe.getmEnable().getBuffer().append(value.value.getString().length() + 1);
				mEnableCe.getmEnable().getBuffer().append(value.value.getString());
				break;
			case CEVT_BLOB:
				// A blob is sent as a length int followed by the raw bytes.
				mEnableCe.getmEnable().getBuffer().append(value.value.getBlob().length);
				mEnableCe.getmEnable().getBuffer().append(value.value.getBlob());
				break;
			default:
				throw new DroidDBExceptionmEnableFailure("Invalid data type");
			}
		}
	}
	
	/**
	 * Reads one property at the buffer's current read position, so calls must follow the reply's
	 * order exactly; the mirror of append.
	 */
	public DroidDBCePropVal getProperty() throws DroidDBExceptionConversionError
	{
		DroidDBCePropVal result;
		int propid = mEnableCe.getmEnable().getBuffer().getInt();
		// Skips the zero short that append writes after the propid.
		mEnableCe.getmEnable().getBuffer().getShort();
		short flags = mEnableCe.getmEnable().getBuffer().getShort();
		if ((flags & (CEDB_PROPNOTFOUND | CEDB_PROPDELETE)) != 0)
		{
			result = new DroidDBCePropVal(propid, null);
		}
		else
		{
			switch (DroidDBmEnableCeTable.getCeDatatype(propid))
			{
			case CEVT_I4:
				result = new DroidDBCePropVal(propid, new DroidDBValue(form, Integer.valueOf(mEnableCe.getmEnable().getBuffer().getInt())));
				break;
			case CEVT_I2:
				// The signed short is sign-extended, so 0xFFFF reads as -1.
				result = new DroidDBCePropVal(propid, new DroidDBValue(form, Integer.valueOf(mEnableCe.getmEnable().getBuffer().getShort())));
				break;
			case CEVT_UI4:
				result = new DroidDBCePropVal(propid, new DroidDBValue(form, Integer.valueOf(mEnableCe.getmEnable().getBuffer().getInt())));
				break;
			case CEVT_UI2:
				// Masking makes the unsigned short non-negative, so 0xFFFF reads as 65535.
				result = new DroidDBCePropVal(propid, new DroidDBValue(form, Integer.valueOf(mEnableCe.getmEnable().getBuffer().getShort() & 0xFFFF)));
				break;
			case CEVT_R8:
				result = new DroidDBCePropVal(propid, new DroidDBValue(form, Double.valueOf(mEnableCe.getmEnable().getBuffer().getDouble())));
				break;
			case CEVT_BOOL:
				result = new DroidDBCePropVal(propid, new DroidDBValue(form, Boolean.valueOf(mEnableCe.getmEnable().getBuffer().getBoolean())));
				break;
			case CEVT_FILETIME:
				{
					DroidDBmEnableCeFiletime filetime = DroidDBmEnableCeFiletime.getFiletime(mEnableCe.getmEnable());
					Date date = filetime.toDate();
					result = new DroidDBCePropVal(propid, new DroidDBValue(form, date));
				}
				break;
			case CEVT_LPWSTR:
				// The length prefix is read and dropped; getString reads the text on its own
				// terms.
				mEnableCe.getmEnable().getBuffer().getInt(); // String length
				result = new DroidDBCePropVal(propid, new DroidDBValue(form, mEnableCe.getmEnable().getBuffer().getString()));
				break;
			case CEVT_BLOB:
				{
					int blobLength = mEnableCe.getmEnable().getBuffer().getInt();
					byte[] blob = mEnableCe.getmEnable().getBuffer().getBytes(blobLength);
					result = new DroidDBCePropVal(propid, new DroidDBValue(form, blob));
				}
				break;
			default:
				throw new DroidDBExceptionmEnableFailure("Invalid data type");
			}
		}
		return result;
	}
	
	//======================================================================================
	// Table management functions
	
	public DroidDBmEnableCeTable(
			DroidDBForm form,
			DroidDBmEnableCe mEnableCe, 
			int oid, 
			String name, 
			int propid,
			boolean supportTable,
			DroidDBmEnableCe.DroidDBCeTableDefinition tableDef, 
			String prop, 
			int flags, 
			int notify)
	{
		// Opening the table is a server call, so constructing this object requires a working
		// connection and throws if the server returns no handle.
		this.form = form;
		this.mEnableCe = mEnableCe;
		this.tableDef = tableDef;

		mEnableCe.getmEnable().getBuffer().clear();
		mEnableCe.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_CeOpenDatabase);
		mEnableCe.getmEnable().getBuffer().append(mEnableCe.getmEnable());
		mEnableCe.getmEnable().getBuffer().append(oid);
		mEnableCe.getmEnable().getBuffer().append(name);
		mEnableCe.getmEnable().getBuffer().append(propid);
		mEnableCe.getmEnable().getBuffer().append(supportTable);
		mEnableCe.append(tableDef);
		// A null prop is sent as an empty string, so the request layout stays fixed.
		if (prop == null) mEnableCe.getmEnable().getBuffer().append("");
		else mEnableCe.getmEnable().getBuffer().append(prop);
		mEnableCe.getmEnable().getBuffer().append(flags);
		mEnableCe.getmEnable().getBuffer().append(notify);
		
		mEnableCe.getmEnable().sndRcv(DroidDBmEnable.OPCODE_CeOpenDatabase);
		this.handle = mEnableCe.getmEnable().getBuffer().getInt();
		// The server signals failure with handle -1; the message uses the form's localized text
		// plus the table name.
		if (this.handle == INVALID_HANDLE_VALUE) throw new DroidDBExceptionmEnableFailure(this.form.getContext().getString(R.string.err_unable_to_open_table) + " " + name);
		// A second reply int is read and dropped.
		mEnableCe.getmEnable().getBuffer().getInt();

		this.currentOid = 0;
		this.propertiesOfCurrentRecordOid = 0;
		this.propertiesOfCurrentRecordCache = null;
		this.propertiesOfCurrentRecordCacheIndex = null;
		this.filterCriteriaCount = 0;
		this.filterPropid = null;
		this.filterOperator = null;
		this.filterProperty = null;
		this.filterCriteriaAndOperator = false;
		this.additionalCriteriaForReport = false;
		this.filterAlsoIncludeOid = 0;
		// Starts unknown rather than not-determinable, because no filter is set yet.
		this.recordCount = RECORD_COUNT_NOT_DETERMINED_YET;
	}
	
	/**
	 * Returns the server's boolean result; the handle is not cleared here.
	 */
	public boolean CeCloseDatabase()
	{
		mEnableCe.getmEnable().getBuffer().clear();
		mEnableCe.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_CeCloseDatabase);
		mEnableCe.getmEnable().getBuffer().append(mEnableCe.getmEnable());
		mEnableCe.getmEnable().getBuffer().append(this.handle);
		mEnableCe.getmEnable().sndRcv(DroidDBmEnable.OPCODE_CeCloseDatabase);
		// Returns false on failure instead of throwing
		return mEnableCe.getmEnable().getBuffer().getBoolean();
	}
	
	//======================================================================================
	// Database search functions
	
	private int CeSeekDatabaseInternal(int dwSeekType, int dwValue, DroidDBCePropVal seekValue) throws DroidDBExceptionConversionError
	{
		// Any seek moves the current record, so the cache is dropped before the request; it is
		// rebuilt only if this reply carries the record's properties.
		this.propertiesOfCurrentRecordOid = 0;
		this.propertiesOfCurrentRecordCache = null;
		this.propertiesOfCurrentRecordCacheIndex = null;
		
		mEnableCe.getmEnable().getBuffer().clear();
		mEnableCe.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_CeSeekDatabase);
		mEnableCe.getmEnable().getBuffer().append(mEnableCe.getmEnable());
		mEnableCe.getmEnable().getBuffer().append(this.handle);
		mEnableCe.getmEnable().getBuffer().append(dwSeekType);
		int oid;
		switch (dwSeekType)
		{
		case CEDB_SEEK_CEOID:
		case CEDB_SEEK_BEGINNING:
		case CEDB_SEEK_END:
		case CEDB_SEEK_CURRENT:
			// Positional seeks send a plain int: an oid or an offset.
			mEnableCe.getmEnable().getBuffer().append(dwValue);
			break;
		case CEDB_SEEK_VALUEFIRSTEQUAL:
		case CEDB_SEEK_VALUEGREATER:
		case CEDB_SEEK_VALUENEXTEQUAL:
			// Value seeks send a propid and value record in place of the int.
			append(seekValue);
			break;
		default:
			throw new DroidDBExceptionmEnableFailure("Invalid CEDB seek type");
		}
		// The status comes back from sndRcv, and the reply body stays in the buffer for the reads
		// below.
		short retc = mEnableCe.getmEnable().sndRcv(DroidDBmEnable.OPCODE_CeSeekDatabase);

		if (retc == CE_EOF)
		{
			// EOF clears the current record and returns 0, and the cache stays empty.
			this.currentOid = 0;
			oid = 0;
		}
		else
		{
			// Read oid
			oid = mEnableCe.getmEnable().getBuffer().getInt();
			if (oid == 0) throw new DroidDBExceptionmEnableFailure("CeSeekDatabase failed");
			this.currentOid = oid;
			
			// Read record data
			mEnableCe.getmEnable().getBuffer().getInt();
			// Property data is optional; an exhausted buffer leaves the cache empty, and
			// CeReadRecordProps then asks the server.
			if (!mEnableCe.getmEnable().getBuffer().exhausted())
			{
				// Record header: a property count, then two ints that are skipped.
				int count = mEnableCe.getmEnable().getBuffer().getShort();
				mEnableCe.getmEnable().getBuffer().getInt();
				mEnableCe.getmEnable().getBuffer().getInt();
				
				if (USE_RECORD_CACHE)
				{
					// Starts at -1, so a failure before the loop also leaves i different from
					// count. A count of 0 ends with i == 0, which gives a valid empty cache.
					int i = -1;
					try
					{
						this.propertiesOfCurrentRecordCache = new DroidDBCePropVal[count];
						this.propertiesOfCurrentRecordCacheIndex = new HashMap<Integer, Integer>();
						for (i = 0; i < count; ++i)
						{
							this.propertiesOfCurrentRecordCache[i] = getProperty();
							this.propertiesOfCurrentRecordCacheIndex.put(this.propertiesOfCurrentRecordCache[i].propid, i);
						}
					}
					finally
					{
						// i reaches count only when every property was read; on an exception the
						// partial cache is discarded before the exception propagates.
						if (i != count)
						{
							// Exception was raised. Reset cache.
							this.propertiesOfCurrentRecordOid = 0;
							this.propertiesOfCurrentRecordCache = null;
							this.propertiesOfCurrentRecordCacheIndex = null;					
						}
						else
						{
							this.propertiesOfCurrentRecordOid = oid;
						}
					}
				}
			}
		}
		
		return oid;
	}

	/**
	 * Returns the oid reached, or 0 at EOF or when no record passes the filter. With a filter
	 * active, offsets count matching records only.
	 */
	public int CeSeekDatabase(int dwSeekType, int intValue, DroidDBCePropVal seekValue) throws DroidDBExceptionConversionError
	{
		// Offset 0 from a known record asks for that same record, so no request is made. This
		// shortcut is skipped when an include oid is set for a different record.
		if (dwSeekType == (CEDB_SEEK_CURRENT) && intValue == 0 && this.currentOid != 0 && (this.filterAlsoIncludeOid == 0 || this.filterAlsoIncludeOid == this.currentOid))
		{
			// Skip unnecessary request to server
			return this.currentOid;
		}

		// Handle filters
		int filterVariable = 0; // Number of matching records still to skip
		int oid;
		// Without local criteria the server result is final.
		if ((this.filterCriteriaCount == 0) && (this.additionalCriteriaForReport == false))
		{
			oid = CeSeekDatabaseInternal(dwSeekType, intValue, seekValue);
		}
		else
		{
			switch (dwSeekType)
			{
				case CEDB_SEEK_CEOID:
					filterVariable = 0;
					break;
				case CEDB_SEEK_BEGINNING:
					// BEGINNING with offset n seeks to the first record, and the n matching
					// records are then skipped locally.
					filterVariable = intValue;
					intValue = 0;
					break;
				case CEDB_SEEK_END:
					// The offset is negated into the skip count and the server seeks to the end
					// itself; an offset of -2 gives a skip count of 2.
					filterVariable = -intValue;
					intValue = 0;
					break;
				case CEDB_SEEK_CURRENT:
					if (intValue < 0)
					{
						// Only one step of the offset is sent; the remaining steps become matches
						// to skip. For example, -3 becomes one step back with 2 matches to skip,
						// and +3 becomes one step forward with 2 matches to skip.
						filterVariable = -intValue - 1;
						intValue = -1;
					}
					else if (intValue == 0)
					{
						filterVariable = 0;
						intValue = 0;
					}
					else
					{
						filterVariable = intValue - 1;
						intValue = 1;
					}
					break;
				case CEDB_SEEK_VALUEFIRSTEQUAL:
					filterVariable = 0;
					break;
				case CEDB_SEEK_VALUEGREATER:
					filterVariable = 0;
					break;
				case CEDB_SEEK_VALUENEXTEQUAL:
					filterVariable = 0;
					break;
				default:
					throw new DroidDBExceptionmEnableFailure("Invalid CEDB seek type");
			}
			
			// Do seek
			oid = CeSeekDatabaseInternal(dwSeekType, intValue, seekValue);
			
			// Check filter
			if (oid != 0)
			{
				boolean meetsFilterCriteria = CeMeetsFilterCriteria();
				// A matching record with nothing left to skip is the result; otherwise the first
				// seek is turned into single-record stepping.
				if ((!meetsFilterCriteria) || (filterVariable != 0))
				{
					switch (dwSeekType)
					{
						case CEDB_SEEK_CEOID:
							// A seek by oid cannot step on, so a record outside the filter gives
							// 0.
							return 0;
						case CEDB_SEEK_BEGINNING:
							dwSeekType = CEDB_SEEK_CURRENT;
							intValue = 1;
							break;
						case CEDB_SEEK_END:
							dwSeekType = CEDB_SEEK_CURRENT;
							intValue = -1;
							break;
						case CEDB_SEEK_CURRENT:
							dwSeekType = CEDB_SEEK_CURRENT;
							if (intValue < 0)
							{
								intValue = -1;
							}
							else if (intValue == 0)
							{
								// A current record that fails the filter with offset 0 moves
								// forward to the next match.
								intValue = 1;
							}
							else
							{
								intValue = 1;
							}
							break;
						case CEDB_SEEK_VALUEFIRSTEQUAL:
							// Continues through equal values with the same seek value.
							dwSeekType = CEDB_SEEK_VALUENEXTEQUAL;
							break;
						case CEDB_SEEK_VALUEGREATER:
							dwSeekType = CEDB_SEEK_CURRENT;
							intValue = 1;
							break;
						case CEDB_SEEK_VALUENEXTEQUAL:
							// Do nothing	
							break;
						default:
							throw new DroidDBExceptionmEnableFailure("Invalid CEDB seek type");
					}
				
					if (meetsFilterCriteria)
					{
						// The record already reached counts as one skipped match. For example,
						// BEGINNING 2 over matches A, B and C: A brings the count to 1, B to 0,
						// and C is returned.
						--filterVariable;
					}
						
					while (true)
					{
						oid = CeSeekDatabaseInternal(dwSeekType, intValue, seekValue);
						// EOF ends the search with 0.
						if (oid == 0) break;
						if (CeMeetsFilterCriteria())
						{
							if (filterVariable != 0)
							{
								--filterVariable;
							}
							else
							{
								break;
							}
						}
					}
				}
			}
		}
		
		return oid;
	}
	
	/**
	 * Replaces the filter on the server and locally; the new filter is stored only after the
	 * server accepts it. The cache is dropped first, even if the call fails.
	 */
	public void CeSetFilter(int filterCriteriaCount, int[] filterPropid, short[] filterOperator, DroidDBValue[] filterProperty, boolean filterCriteriaAndOperator, boolean additionalCriteriaForReport, int filterAlsoIncludeOid) throws DroidDBExceptionConversionError
	{
		this.propertiesOfCurrentRecordOid = 0;
		this.propertiesOfCurrentRecordCache = null;
		this.propertiesOfCurrentRecordCacheIndex = null;

		if (filterAlsoIncludeOid == 0)
		{
			// Adjust for additional report filter
			int filterCriteriaCountForServer = filterCriteriaCount;
			// These start as the caller's arrays and are replaced only in the OR case below.
			int[] filterPropidForServer = filterPropid;
			short[] filterOperatorForServer = filterOperator;
			DroidDBValue[] filterPropertyForServer = filterProperty;
			boolean filterCriteriaAndOperatorForServer = filterCriteriaAndOperator;
			if (additionalCriteriaForReport)
			{
				// With 0 or 1 user criteria, the report criterion at index filterCriteriaCount is
				// added and everything is ANDed; 0 criteria sends just the report criterion.
				if (filterCriteriaCountForServer < 2)
				{
					++filterCriteriaCountForServer;
					filterCriteriaAndOperatorForServer = true;
				}
				else
				{
					if (filterCriteriaAndOperatorForServer)
					{
						// Exactly two ANDed criteria become three. With more than two, only the
						// user criteria go to the server, and the report criterion is checked
						// locally.
						if (filterCriteriaCountForServer == 2)
						{
							++filterCriteriaCountForServer;
						}
					}
					else
					{
						// Send only the additional report criteria
						filterCriteriaCountForServer = 1;
						filterPropidForServer = new int[1];
						filterOperatorForServer = new short[1];
						filterPropertyForServer = new DroidDBValue[1];
						filterPropidForServer[0] = filterPropid[filterCriteriaCount];
						filterOperatorForServer[0] = filterOperator[filterCriteriaCount];
						filterPropertyForServer[0] = filterProperty[filterCriteriaCount];
						filterCriteriaAndOperatorForServer = true;
					}
				}
			}
			
			// Set filter
			mEnableCe.getmEnable().getBuffer().clear();
			mEnableCe.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_CeSetFilter);
			mEnableCe.getmEnable().getBuffer().append(mEnableCe.getmEnable());
			mEnableCe.getmEnable().getBuffer().append(this.handle);
			// Layout: count, then all propids, then all operator bytes, then all value records,
			// then the AND flag.
			mEnableCe.getmEnable().getBuffer().append(filterCriteriaCountForServer);
			int i;
			for (i = 0; i < filterCriteriaCountForServer; ++i)
			{
				mEnableCe.getmEnable().getBuffer().append(filterPropidForServer[i]);
			}
			for (i = 0; i < filterCriteriaCountForServer; ++i)
			{
				mEnableCe.getmEnable().getBuffer().append((byte)filterOperatorForServer[i]);
			}
			for (i = 0; i < filterCriteriaCountForServer; ++i)
			{
				append(new DroidDBCePropVal(filterPropidForServer[i], filterPropertyForServer[i]));
			}
			if (filterCriteriaAndOperatorForServer)
			{
				mEnableCe.getmEnable().getBuffer().append((byte)1);
			}
			else
			{
				mEnableCe.getmEnable().getBuffer().append((byte)0);
			}
			mEnableCe.getmEnable().sndRcv(DroidDBmEnable.OPCODE_CeSetFilter);
			if (mEnableCe.getmEnable().getBuffer().getBoolean() == false) throw new DroidDBExceptionmEnableFailure("CeSetFilter failed");
		}
		else
		{
			// Clear filter
			mEnableCe.getmEnable().getBuffer().clear();
			mEnableCe.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_CeSetFilter);
			mEnableCe.getmEnable().getBuffer().append(mEnableCe.getmEnable());
			mEnableCe.getmEnable().getBuffer().append(this.handle);
			// With an include oid set, the server filter is cleared (count 0, flag 0) so that it
			// cannot hide that record; CeSeekDatabase then applies all criteria locally.
			mEnableCe.getmEnable().getBuffer().append(0);
			mEnableCe.getmEnable().getBuffer().append((byte)0);
			mEnableCe.getmEnable().sndRcv(DroidDBmEnable.OPCODE_CeSetFilter);
			if (mEnableCe.getmEnable().getBuffer().getBoolean() == false) throw new DroidDBExceptionmEnableFailure("CeSetFilter failed");
		}
		
		this.filterCriteriaCount = filterCriteriaCount;
		this.filterPropid = filterPropid;
		this.filterOperator = filterOperator;
		this.filterProperty = filterProperty;
		this.filterCriteriaAndOperator = filterCriteriaAndOperator;
		this.additionalCriteriaForReport = additionalCriteriaForReport;
		this.filterAlsoIncludeOid = filterAlsoIncludeOid;

		// Record count is unknown while filtering
		if ((filterCriteriaCount != 0) || (additionalCriteriaForReport))
		{
			this.recordCount = RECORD_COUNT_CAN_NOT_BE_DETERMINED;
		}
		else
		{
			this.recordCount = RECORD_COUNT_NOT_DETERMINED_YET;
		}
	}
	
	/**
	 * Asks the server only the first time after a reset. Deletes and writes here do not reset the
	 * stored count.
	 */
	public int CeGetRecordCount()
	{
		if ((this.filterCriteriaCount != 0) || (this.additionalCriteriaForReport)) return RECORD_COUNT_CAN_NOT_BE_DETERMINED;
		if (this.recordCount == RECORD_COUNT_NOT_DETERMINED_YET)
		{
			DroidDBmEnableCe.DroidDBCeOidInfo oidInfo = mEnableCe.CeOidGetInfo(OID_CEDBDATABASE, this.tableDef, false);
			this.recordCount = oidInfo.size;
		}
		return this.recordCount;
	}
	
	/**
	 * Compares one stored criterion against the current record's property, which comes from the
	 * cache or from the server. A missing property compares as a null value.
	 */
	private boolean CeMeetsOneFilterCriteria(int filterCriteriaIndex) throws DroidDBExceptionConversionError
	{
		DroidDBCePropVal[] storedFilterProperty = CeReadRecordProps(1, this.filterPropid[filterCriteriaIndex]);
		DroidDBValue storedValue = storedFilterProperty[0] == null ? null: storedFilterProperty[0].value;
		int compareResult = DroidDBValue.compare(storedValue, this.filterProperty[filterCriteriaIndex]);
		// compare reverses the order for a stored date-time (the order of date-time indexes);
		// the operators below take dates in time order, as the SQL filter does.
		if (storedValue != null && storedValue.getDatatype() == DroidDBEnumDatatype.DATETIME)
			compareResult = -compareResult;
		boolean result;
		switch (this.filterOperator[filterCriteriaIndex])
		{
			case 10: // Equal
				result = (compareResult == 0);
				break;
			case 11: // Not equal
				result = (compareResult != 0);
				break;
			case 12: // Less than
				result = (compareResult < 0);
				break;
			case 13: // Greater than
				result = (compareResult > 0);
				break;
			case 14: // Less than or equal
				result = (compareResult <= 0);
				break;
			case 15: // Greater than or equal
				result = (compareResult >= 0);
				break;
			case 16: // Contains
				// Contains is a case-insensitive substring test, and a missing property never
				// contains anything.
				if (storedFilterProperty[0] == null || storedFilterProperty[0].value == null)
				{
					result = false;
				}
				else
				{
					result = storedFilterProperty[0].value.getString().toLowerCase().contains(this.filterProperty[filterCriteriaIndex].getString().toLowerCase());
				}
				break;
			default:
				// Operator codes outside 10 to 16 throw.
				throw new DroidDBExceptionmEnableFailure("CeMeetsFilterCriteria failed");
		}
		return result;
	}

	private boolean CeMeetsFilterCriteria() throws DroidDBExceptionConversionError
	{
		// With no criteria every record passes, and the include oid always passes.
		if (((this.filterCriteriaCount == 0) && (this.additionalCriteriaForReport == false)) || (this.currentOid == this.filterAlsoIncludeOid)) return true;

		boolean result;
		// AND starts true and stops at the first failure. OR starts false, or true when there are
		// no user criteria, and stops at the first success.
		if (this.filterCriteriaAndOperator || this.filterCriteriaCount == 0) result = true;
		else result = false;
		
		int i;
		for (i = 0; i < this.filterCriteriaCount; ++i)
		{
			boolean localResult = CeMeetsOneFilterCriteria(i);
			if (this.filterCriteriaAndOperator && localResult == false)
			{
				result = false;
				break;
			}
			if ((this.filterCriteriaAndOperator == false) && (localResult == true))
			{
				result = true;
				break;
			}
		}
		
		// The report criterion is ANDed after the user criteria. For example, OR over false and
		// true gives true, and the report criterion then decides.
		if (result && this.additionalCriteriaForReport)
		{
			result = CeMeetsOneFilterCriteria(this.filterCriteriaCount);
		}

		return result;
	}
	
	//======================================================================================
	// Record functions
	
	public void CeDeleteRecord(int oid)
	{
		// The cache is dropped before the request, whichever record is deleted.
		this.propertiesOfCurrentRecordOid = 0;
		this.propertiesOfCurrentRecordCache = null;
		this.propertiesOfCurrentRecordCacheIndex = null;
		
		mEnableCe.getmEnable().getBuffer().clear();
		mEnableCe.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_CeDeleteRecord);
		mEnableCe.getmEnable().getBuffer().append(mEnableCe.getmEnable());
		mEnableCe.getmEnable().getBuffer().append(this.handle);
		mEnableCe.getmEnable().getBuffer().append(oid);
		mEnableCe.getmEnable().sndRcv(DroidDBmEnable.OPCODE_CeDeleteRecord);
		if (mEnableCe.getmEnable().getBuffer().getBoolean() == false) throw new DroidDBExceptionmEnableFailure("CeDeleteRecord failed");
		
		// After the server confirms the delete, the current and include oids are forgotten if they
		// point at the deleted record.
		if (oid == this.currentOid) this.currentOid = 0;
		if (oid == this.filterAlsoIncludeOid) this.filterAlsoIncludeOid = 0;
	}
	
	/**
	 * Reads from the current record. propidIn 0 asks for all properties; any other value asks for
	 * that one and returns a one-slot array, with null when the record lacks it.
	 */
	public DroidDBCePropVal[] CeReadRecordProps(int dwFlags, int propidIn) throws DroidDBExceptionConversionError
	{
		// Check cache
		if (USE_RECORD_CACHE && this.propertiesOfCurrentRecordOid != 0 && this.propertiesOfCurrentRecordCache != null && this.propertiesOfCurrentRecordCacheIndex != null)
		{
			if (propidIn == 0)
			{
				// All values from cache
				DroidDBCePropVal[] result = new DroidDBCePropVal[this.propertiesOfCurrentRecordCache.length];
				for (Integer i = 0; i < this.propertiesOfCurrentRecordCache.length; ++i)
				{
					result[i] = this.propertiesOfCurrentRecordCache[i];
				}
				return result;
			}

			// Single value from cache
			Integer index = this.propertiesOfCurrentRecordCacheIndex.get(propidIn);
			if (index != null)
			{
				DroidDBCePropVal[] result = new DroidDBCePropVal[1];
				result[0] = this.propertiesOfCurrentRecordCache[index];
				return result;
			}

			// Not in cache. Drop cache.
			this.propertiesOfCurrentRecordOid = 0;
			this.propertiesOfCurrentRecordCache = null;
			this.propertiesOfCurrentRecordCacheIndex = null;
		}

		// Read values
		mEnableCe.getmEnable().getBuffer().clear();
		mEnableCe.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_CeReadRecordProps);
		mEnableCe.getmEnable().getBuffer().append(mEnableCe.getmEnable());
		mEnableCe.getmEnable().getBuffer().append(this.handle);
		mEnableCe.getmEnable().getBuffer().append(dwFlags);
		if (propidIn == 0)
		{
			// Reading all properties requires nonzero flags; this throws before anything is sent.
			if (dwFlags == 0) throw new DroidDBExceptionmEnableFailure("CeReadRecordProps failed");
			mEnableCe.getmEnable().getBuffer().append(propidIn);
			// The trailing short is 0 for all properties and 1 for one propid.
			mEnableCe.getmEnable().getBuffer().append((short) 0);
		}
		else
		{
			mEnableCe.getmEnable().getBuffer().append(propidIn);
			mEnableCe.getmEnable().getBuffer().append((short) 1);
		}
		mEnableCe.getmEnable().sndRcv(DroidDBmEnable.OPCODE_CeReadRecordProps);
		
		DroidDBCePropVal[] values;
		
		// Read response values
		int oid = mEnableCe.getmEnable().getBuffer().getInt();
		// A zero oid in the reply means the read failed.
		if (oid == 0) throw new DroidDBExceptionmEnableFailure("CeReadRecordProps failed");
		short count = mEnableCe.getmEnable().getBuffer().getShort();
		// Two header ints are skipped, the same as in a seek reply.
		mEnableCe.getmEnable().getBuffer().getInt();
		mEnableCe.getmEnable().getBuffer().getInt();
		
		// Properties read from the server are not added to the cache.
		if (propidIn == 0)
		{
			values = new DroidDBCePropVal[count];
			for (short i = 0; i < count; ++i)
			{
				values[i] = getProperty();
			}
		}
		else
		{
			values = new DroidDBCePropVal[1];
			if (count != 0)
			{
				// Value found
				values[0] = getProperty();
			}
			else
			{
				// Property not found
				values[0] = null;
			}
		}
		
		return values;
	}

	/**
	 * Writes cPropID values from rgPropVal to record OID and returns the oid the server reports; 0
	 * throws.
	 */
	public int CeWriteRecordProps(int OID, short cPropID, DroidDBCePropVal[] rgPropVal) throws DroidDBExceptionConversionError
	{
		mEnableCe.getmEnable().getBuffer().clear();
		mEnableCe.getmEnable().getBuffer().append(DroidDBmEnable.OPCODE_CeWriteRecordProps);
		mEnableCe.getmEnable().getBuffer().append(mEnableCe.getmEnable());
		mEnableCe.getmEnable().getBuffer().append(this.handle);
		mEnableCe.getmEnable().getBuffer().append(OID);
		mEnableCe.getmEnable().getBuffer().append(cPropID);
		int i;
		for (i = 0; i < cPropID; ++i)
		{
			append(rgPropVal[i]);
		}
		mEnableCe.getmEnable().sndRcv(DroidDBmEnable.OPCODE_CeWriteRecordProps);		
		int oid = mEnableCe.getmEnable().getBuffer().getInt();
		if (oid == 0) throw new DroidDBExceptionmEnableFailure("CeWriteRecordProps failed");
		
		// Update cache
		if (OID == 0)
		{
			this.propertiesOfCurrentRecordOid = 0;
			this.propertiesOfCurrentRecordCache = null;
			this.propertiesOfCurrentRecordCacheIndex = null;
		}
		else if ((USE_RECORD_CACHE) &&
				(this.propertiesOfCurrentRecordOid == oid) &&
				(this.propertiesOfCurrentRecordCache != null) &&
				(this.propertiesOfCurrentRecordCacheIndex != null))
		{
			// Cached entries are replaced by the caller's own objects, so later changes to them
			// show through reads. A deletion is stored as a null value.
			for (i = 0; i < cPropID; ++i)
			{
				int propid = rgPropVal[i].propid;
				Integer index = this.propertiesOfCurrentRecordCacheIndex.get(propid);
				// A propid that is not cached drops the whole cache, even after earlier entries
				// were updated.
				if (index == null)
				{
					// Property not cached. Drop cache.
					this.propertiesOfCurrentRecordOid = 0;
					this.propertiesOfCurrentRecordCache = null;
					this.propertiesOfCurrentRecordCacheIndex = null;
					break;
				}
				this.propertiesOfCurrentRecordCache[index] = rgPropVal[i];
			}
		}
		
		return oid;
	}
}
