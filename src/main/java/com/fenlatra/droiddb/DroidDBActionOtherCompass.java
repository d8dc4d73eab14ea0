/*
 * Writes the compass reading into a table column and refreshes the table. The DroidDBCompass
 * helper is created in the constructor. run() refuses to write when the helper reports an accuracy
 * of 0. Otherwise it truncates azimuth, pitch and roll to whole degrees, and shifts the azimuth
 * when the activity is fixed to landscape. Only the azimuth value is passed to setColumnValue.
 * Errors are shown through the running macro.
 */
package com.fenlatra.droiddb;

import android.content.pm.ActivityInfo;
import android.database.SQLException;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBActionOtherCompass extends DroidDBAction
{
	private short						id;
	private String						columnName;
	private DroidDBEnumDatatype			datatypeOfControl;		// The type of the control.
	private DroidDBEnumDatatype			datatypeOfData;			// The type of the associated data element in the database table.
	private DroidDBCompass				compass;
	
	
	public DroidDBActionOtherCompass
		(
		DroidDBForm							form,
		DroidDBBufferedInputStream			dis,
		DroidDBControl						control,
		DroidDBEnumActionType				actionType,
		short								id,
		String								columnName,
		DroidDBEnumDatatype					datatypeOfControl,
		DroidDBEnumDatatype					datatypeOfData
		)
		throws EOFException, IOException
	{
		super (form, dis, control, actionType);
		
		compass = new DroidDBCompass (form);
		this.id = id;
		this.columnName = columnName;
		this.datatypeOfControl = datatypeOfControl;
		this.datatypeOfData = datatypeOfData;
	}
	
	
	@Override
	public void run ()
	{
		DroidDBValue		resultValueAzimuth;
		DroidDBValue		resultValuePitch;
		DroidDBValue		resultValueRoll;
		int					value;
		
		// An accuracy of 0 means the compass reading is unreliable
		if (compass.getAccuracy () == 0)
		{
			DroidDBMacro macro = getForm ().getCurrentlyRunningMacro ();
			if (macro != null)
			{
				macro.showMessage (R.string.err_compass_unreliable, true);
			}
		}
		else
		{
			// Casting to int cuts off the fraction, so 123.9 becomes 123.
			value = (int)compass.getCurrentAzimuth ();
			// In landscape, 90 degrees are added and the result is wrapped back into 0-359: 300
			// becomes 390, then 30. This check only matches the plain landscape request, not
			// sensor or reverse landscape.
			if (getForm ().getActivity ().getRequestedOrientation () == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			{
				value += 90;
				if (value >= 360)
				{
					value -= 360;
				}
			}
			resultValueAzimuth = new DroidDBValue (getForm (), Integer.valueOf (value));
			
			value = (int)compass.getCurrentPitch ();
			resultValuePitch = new DroidDBValue (getForm (), Integer.valueOf (value));
	
			value = (int)compass.getCurrentRoll ();
			resultValueRoll = new DroidDBValue (getForm (), Integer.valueOf (value));
	
			try
			{
				// Variable controls keep the integer values; other controls get all three values
				// converted to the column datatype.
				if (datatypeOfControl != DroidDBEnumDatatype.VARIABLE)
				{
					resultValueAzimuth.convertToDatatype (datatypeOfData);
					resultValuePitch.convertToDatatype (datatypeOfData);
					resultValueRoll.convertToDatatype (datatypeOfData);
				}
				
				// Only the azimuth is written to the column.
				getForm ().getTable ().setColumnValue (columnName, id, datatypeOfControl, datatypeOfData, resultValueAzimuth);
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
}
