/*
 * Imports records into the form's table from a text file when run from a macro. The constructor
 * reads a flag bit that decides whether the file carries a header row. run() takes the file name
 * from the control's current column value, or falls back to the table name with ".txt". It then
 * hands the file to the table's importRecords. Errors are shown through the running macro instead
 * of being thrown.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class DroidDBActionOptionsImport extends DroidDBAction
{
	/**
	 * Bit in the action flags that, when set, turns header rows off.
	 */
	private final static short IMPORT_EXPORT_NO_HEADERS	  = 0x02;
	
	private boolean		includeHeaders;
	
	
	public DroidDBActionOptionsImport
		(
		DroidDBForm								form,
		DroidDBBufferedInputStream				dis,
		DroidDBControl							control,
		DroidDBEnumActionType					actionType
		)
		throws EOFException, IOException
	{
		super (form, dis, control, actionType);
		
		// Only this one bit is tested, so other flag bits do not matter: flags 0x03 gives 0x03 &
		// 0x02 = 0x02, so headers are off, while flags 0x01 gives 0, so headers are on.
		if ((getFlags () & IMPORT_EXPORT_NO_HEADERS) != 0x00)
		{
			includeHeaders = false;
		}
		else
		{
			includeHeaders = true;
		}
	}
	
	
	public DroidDBActionOptionsImport
		(
		DroidDBForm									form
		)
	{
		super (form, DroidDBEnumActionType.OPTIONS_IMPORT);
		
		// An action built without a stream has no flags to read, so it defaults to expecting
		// headers.
		includeHeaders = true;
	}
	
	
	@Override
	public void run ()
	{
		String						filenameString;
		File						filename;
		DroidDBValue				filenameValue;
		
		filename = null;
		filenameString = null;
		// An id of -1 or a missing control skips the lookup, and the default file name below is
		// used.
		if (getControl () != null && getControl ().getId () != -1)
		{
			try
			{
				filenameValue = getForm ().getTable ().getColumnValue (getControl ().getColumnPositionWhenReading (), getControl ().getId (), getControl ().getDatatypeOfControl (), getControl ().getDatatypeOfData ());
				if (filenameValue != null && filenameValue.isZeroLengthString () == false)
				{
					filenameString = filenameValue.getString ();
				}
			}
			catch (DroidDBExceptionConversionError e)
			{
				getForm ().getCurrentlyRunningMacro ().showMessage (R.string.err_conversion_error, true);
				// After a conversion error the message is shown, but the import still goes ahead
				// with the default file.
				filenameString = null;
			}
			catch (DroidDBExceptionNotImplemented exception)
			{
				getForm ().getCurrentlyRunningMacro ().showMessage (exception.toString (), true);
				filenameString = null;
			}
		}
		
		if (filenameString != null)
		{
			// A leading backslash or slash is taken as an absolute path. Any other name is
			// resolved inside the application folder, so "data.txt" becomes
			// <applicationFolder>/data.txt.
			if (filenameString.startsWith ("\\") || filenameString.startsWith ("/"))
			{
				filename = new File (filenameString);
			}
			else
			{
				filename = new File (getForm ().getApplicationFolder (), filenameString);
			}
		}
		
		if (filename == null)
		{
			// Reached when there is no control, the value is null or empty, or conversion failed.
			// For a table named Orders this gives <applicationFolder>/Orders.txt.
			filename = new File (getForm ().getApplicationFolder (), getForm ().getTableName () + ".txt");
		}
		
		try
		{
			getForm ().getTable ().importRecords (getForm (), getForm ().getDatabase (), getForm ().getTableName (), getForm ().getTableDefinition (), filename, this.includeHeaders);
		}
		catch (DroidDBExceptionNotImplemented exception)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (exception.toString (), true);
		}
		catch (DroidDBExceptionConversionError e)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (R.string.err_conversion_error, true);
		}
		catch (IOException exception)
		{
			getForm ().getCurrentlyRunningMacro ().showMessage (exception.toString (), true);
		}
	}
}
