/*
 * Stores the GPS receiver's current NMEA output in a table column and refreshes the table. The
 * DroidDBGPS helper is created once, in the constructor, and is read on every run. An empty
 * reading becomes null for non-string column types, and any other reading is converted to the
 * column datatype before it is written. Errors are reported through the running macro.
 */
package com.fenlatra.droiddb;

import android.database.SQLException;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBActionOtherCommunicationGPS extends DroidDBAction
{
	private short							id;
	private String							columnName;
	private DroidDBEnumDatatype				datatypeOfControl;		// The type of the control.
	private DroidDBEnumDatatype				datatypeOfData;			// The type of the associated data element in the database table.
	/**
	 * Created once per action, so every run reads the same helper.
	 */
	private DroidDBGPS						gps;
	
	
	public DroidDBActionOtherCommunicationGPS
		(
		DroidDBForm								form,
		DroidDBBufferedInputStream				dis,
		DroidDBControl							control,
		DroidDBEnumActionType					actionType,
		short									id,
		String									columnName,
		DroidDBEnumDatatype						datatypeOfControl,
		DroidDBEnumDatatype						datatypeOfData
		)
		throws EOFException, IOException
	{
		super (form, dis, control, actionType);
		
		gps = new DroidDBGPS (form);
		this.id = id;
		this.columnName = columnName;
		this.datatypeOfControl = datatypeOfControl;
		this.datatypeOfData = datatypeOfData;
	}
	
	
	@Override
	public void run ()
	{
		DroidDBValue		resultValue;
		
		try
		{
			// The NMEA text is wrapped as a value. A new object is never null, so the later checks
			// only matter after the empty-string switch has cleared the value.
			resultValue = new DroidDBValue (getForm (), gps.getNmea ());
			if (resultValue != null && resultValue.isZeroLengthString () == true)
			{
				// As with assignments, an empty reading cannot fill a numeric, date, boolean or
				// binary column, so it is stored as null.
				switch (datatypeOfData)
				{
				case INTEGER:
				case DOUBLE:
				case BOOLEAN:
				case DATETIME:
				case BINARY:
					resultValue = null;
					break;
				case STRING:
				case NONE:
				default:
					break;
				}
			}
			
			// Unlike the other column-setting actions, this one converts the value even when the
			// control is a variable.
			if (resultValue != null)
			{
				resultValue.convertToDatatype (datatypeOfData);
			}
			
			getForm ().getTable ().setColumnValue (columnName, id, datatypeOfControl, datatypeOfData, resultValue);
			getForm ().getTable ().refresh ();
		}
		catch (DroidDBExceptionConversionError e)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (R.string.err_conversion_error, true);
		}
		catch (DroidDBExceptionNotImplemented exception)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (exception.toString (), true);
		}
		catch (SQLException exception)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (exception.toString (), true);
		}
		catch (DroidDBExceptionmEnableFailure exception)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (exception.toString (), true);
		}
	}
}
