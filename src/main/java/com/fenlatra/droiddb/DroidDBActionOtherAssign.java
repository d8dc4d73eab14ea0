/*
 * Evaluates the action's expression and stores the result in one column of the current record of
 * the form's table, then refreshes the table. An empty-string result is stored as null for columns
 * whose type is not a string. When the control is not a variable, the value is converted to the
 * column's datatype before it is stored. Every evaluation, conversion and database error is caught
 * and shown as a message through the running macro.
 */
package com.fenlatra.droiddb;

import android.database.SQLException;

import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;

public class DroidDBActionOtherAssign extends DroidDBAction
{
	/**
	 * Passed as the id argument of setColumnValue, together with columnName and both datatypes.
	 */
	private short							id;
	private String							columnName;
	private DroidDBEnumDatatype				datatypeOfControl;		// The type of the control.
	private DroidDBEnumDatatype				datatypeOfData;			// The type of the associated data element in the database table.

	
	public DroidDBActionOtherAssign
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
			resultValue = getExpression ().evaluate (getForm (), (short)0, (short)3);
			// An empty string cannot stand for a number, date, boolean or binary value, so for
			// those column types the column is cleared to null instead. String and untyped columns
			// keep the empty string.
			if (resultValue != null && resultValue.isZeroLengthString () == true)
			{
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
			
			// Variable controls skip the conversion and store the evaluated value as it is. A null
			// value is passed straight through to clear the column.
			if (resultValue != null && datatypeOfControl != DroidDBEnumDatatype.VARIABLE)
			{
				resultValue.convertToDatatype (datatypeOfData);
			}
			
			getForm ().getTable ().setColumnValue (columnName, id, datatypeOfControl, datatypeOfData, resultValue);
			// The refresh comes after the write so the form shows the new column value.
			getForm ().getTable ().refresh ();
		}
		catch (DroidDBExceptionConversionError e)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (R.string.err_conversion_error, true);
		}
		catch (ParseException e)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (R.string.err_conversion_error, true);
		}
		catch (DroidDBExceptionDivisionByZero zero)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (R.string.err_division_by_zero, true);
		}
		catch (DroidDBExceptionBadScalarArgument argument)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (R.string.err_bad_scalar_argument, true);
		}
		catch (DroidDBExceptionNotImplemented exception)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (exception.toString (), true);
		}
		catch (IOException exception)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (exception.toString (), true);
		}
		catch (SQLException exception)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (exception.toString (), true);
		}
	}
}
