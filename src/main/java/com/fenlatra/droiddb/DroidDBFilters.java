/*
 * Reads a form's predefined filters from the input stream once, at construction, and later applies
 * one of them to the form's table. Each filter is held as parallel per-criterion arrays plus an
 * AND flag. setFilter hands those arrays unchanged to the table's setFilter, or clears filtering
 * by passing zero criteria. The stream must be positioned at the filter count byte when the
 * constructor runs.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;
import java.util.Date;

public class DroidDBFilters
{
	public final static short NO_FILTER = -1;

	private DroidDBFilter filters[];

	private short filterCount;

	/**
	 * One filter: criterion i's column, type, id, op, variable index and value sit at index i of
	 * each array, each of length criteriaCount, or all null when that count is zero.
	 */
	private class DroidDBFilter
	{
		public String columnName[];

		public DroidDBValue value[];

		public DroidDBEnumDatatype[] datatype;

		public short[] id;

		public short op[];

		public short variableIndex[];

		public boolean andOperator;

		public int criteriaCount;

	}

	/**
	 * Wire order per filter: an ignored string, the AND flag byte, then an int criterion count.
	 * Per criterion: type byte, id short, column string, op byte, variable index short, null flag
	 * byte, then a value laid out by type. An unknown type code throws out of the constructor.
	 */
	public DroidDBFilters(DroidDBForm droidDBForm, DroidDBBufferedInputStream dis) throws EOFException, IOException, DroidDBExceptionNotImplemented
	{
		filterCount = dis.readByte();
		if (filterCount == 0)
		{
			filters = null;
		} else
		{
			filters = new DroidDBFilter[filterCount];
			short indexFilter;
			indexFilter = 0;
			while (indexFilter < filterCount)
			{
				filters[indexFilter] = new DroidDBFilter();

				dis.readString(); // unused

				filters[indexFilter].andOperator = dis.readByteAsBoolean();
				filters[indexFilter].criteriaCount = dis.readInt();
				if (filters[indexFilter].criteriaCount == 0)
				{
					filters[indexFilter].columnName = null;
					filters[indexFilter].id = null;
					filters[indexFilter].datatype = null;
					filters[indexFilter].op = null;
					filters[indexFilter].variableIndex = null;
					filters[indexFilter].value = null;
				} else
				{
					filters[indexFilter].columnName = new String[filters[indexFilter].criteriaCount];
					filters[indexFilter].id = new short[filters[indexFilter].criteriaCount];
					filters[indexFilter].datatype = new DroidDBEnumDatatype[filters[indexFilter].criteriaCount];
					filters[indexFilter].op = new short[filters[indexFilter].criteriaCount];
					filters[indexFilter].variableIndex = new short[filters[indexFilter].criteriaCount];
					filters[indexFilter].value = new DroidDBValue[filters[indexFilter].criteriaCount];
				}
				int indexCriteria;
				indexCriteria = 0;
				while (indexCriteria < filters[indexFilter].criteriaCount)
				{

					DroidDBEnumDatatype dt = DroidDBEnumDatatype.toDroidDBEnumDatatype(dis.readByte());
					short id = dis.readShort();
					
					filters[indexFilter].id[indexCriteria] = id;
					
					// A NONE criterion with id 0 is stored as STRING, but the switch below still
					// uses the raw NONE, so no value bytes are read and its value stays null.
					if (dt == DroidDBEnumDatatype.NONE && id == 0)
						filters[indexFilter].datatype[indexCriteria] = DroidDBEnumDatatype.STRING;
					else
						filters[indexFilter].datatype[indexCriteria] = dt;

					filters[indexFilter].columnName[indexCriteria] = dis.readString();

					filters[indexFilter].op[indexCriteria] = dis.readByte();

					filters[indexFilter].variableIndex[indexCriteria] = dis.readShort();

					boolean isnullValue = dis.readByteAsBoolean();

					// Typed value bytes are read whatever the null flag says, which keeps the
					// stream aligned; the flag only discards the result after the switch.
					switch (dt)
					{
					case DATETIME:
						short year = dis.readShort();
						short month = dis.readByte();
						short day = dis.readByte();
						short hours = dis.readByte();
						short minutes = dis.readByte();

						// The deprecated Date constructor counts years from 1900 and months from
						// 0, so stream year y and month m become y - 1900 and m - 1; seconds are
						// always 0.
						filters[indexFilter].value[indexCriteria] = new DroidDBValue(droidDBForm, new Date(year - 1900, month - 1, day, hours, minutes,
								0));
						break;
					case STRING:
						filters[indexFilter].value[indexCriteria] = new DroidDBValue(droidDBForm, dis.readLongString());

						break;
					case BOOLEAN:
						if (dis.readByte() == 0)
							filters[indexFilter].value[indexCriteria] = new DroidDBValue(droidDBForm, false);
						else
							filters[indexFilter].value[indexCriteria] = new DroidDBValue(droidDBForm, true);
						break;

					case DOUBLE:
						filters[indexFilter].value[indexCriteria] = new DroidDBValue(droidDBForm, dis.readDouble());

						break;
					case INTEGER:
						filters[indexFilter].value[indexCriteria] = new DroidDBValue(droidDBForm, dis.readInt());
						break;
					// These types carry no value bytes, so they are always stored with a null
					// value.
					case BINARY:
					case NONE:
					case VARIABLE:
						isnullValue = true;
						break;
					default:
						break;
					}
					if (isnullValue == true)
						filters[indexFilter].value[indexCriteria] = null;

					++indexCriteria;
				}
				++indexFilter;
			}
		}
	}

	/**
	 * Returns the table's result. NO_FILTER, or an index at or past filterCount (every index, when
	 * no filters were read), passes zero criteria and null arrays, which clears filtering.
	 */
	public boolean setFilter(DroidDBForm form, short filter) throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError
	{
		if (filter == NO_FILTER || filter >= filterCount)
		{
			return form.getTable().setFilter(0, null, null, null, null, null, false, 0);
		} else
		{
			return form.getTable().setFilter(filters[filter].criteriaCount, filters[filter].columnName, filters[filter].datatype, filters[filter].op,
					filters[filter].variableIndex, filters[filter].value, filters[filter].andOperator, (short) 0);
		}
	}
}
