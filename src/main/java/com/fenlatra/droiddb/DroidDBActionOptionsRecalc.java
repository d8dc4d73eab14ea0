/*
 * Recalculates the form's table when run from a macro. The two constructors differ only in whether
 * the action is read from a stream or built directly with the OPTIONS_RECALC type. Any failure
 * from recalc is shown as a macro message and is not thrown.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBActionOptionsRecalc extends DroidDBAction
{
	public DroidDBActionOptionsRecalc
		(
		DroidDBForm								form,
		DroidDBBufferedInputStream				dis,
		DroidDBControl							control,
		DroidDBEnumActionType					actionType
		)
		throws EOFException, IOException
	{
		super (form, dis, control, actionType);
	}
	
	
	public DroidDBActionOptionsRecalc
		(
		DroidDBForm									form
		)
	{
		super (form, DroidDBEnumActionType.OPTIONS_RECALC);
	}
	
	
	@Override
	public void run ()
	{
		try
		{
			getForm ().getTable ().recalc ();
		}
		catch (DroidDBExceptionNotImplemented exception)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (exception.toString (), true);
		}
		catch (DroidDBExceptionConversionError e)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (R.string.err_conversion_error, true);
		}
	}
}
