/*
 * Copies a scanned barcode into a table column. The constructor checks, once, whether any
 * installed activity answers the scan intent, and remembers the answer in disable. run() then
 * either reports that no scanner is installed, or reads the barcode value that the running macro
 * holds for controlIndex. A non-empty value is converted to the column datatype (except for
 * variable controls), stored with setColumnValue, and followed by a table refresh. Nothing happens
 * when no macro is running.
 */
package com.fenlatra.droiddb;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.SQLException;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;

public class DroidDBActionOtherBarcode extends DroidDBAction
{
	/**
	 * Intent action string used only to look for an activity that can handle a scan.
	 */
	public static final String		BARCODE_SOFTWARE			= "com.google.zxing.client.android.SCAN";
	
	/**
	 * Index passed to the macro's getBarcodeValue to pick which scanned value to use.
	 */
	private int								controlIndex;
	private short							id;
	private boolean							disable;
	private String							columnName;
	private DroidDBEnumDatatype				datatypeOfControl;		// The type of the control.
	private DroidDBEnumDatatype				datatypeOfData;			// The type of the associated data element in the database table.

	
	public DroidDBActionOtherBarcode
		(
		DroidDBForm								form,
		DroidDBBufferedInputStream				dis,
		DroidDBControl							control,
		DroidDBEnumActionType					actionType,
		int										controlIndex,
		short									id,
		String									columnName,
		DroidDBEnumDatatype						datatypeOfControl,
		DroidDBEnumDatatype						datatypeOfData
		)
		throws EOFException, IOException
	{
		super (form, dis, control, actionType);
		
		Intent				intent;
		List<ResolveInfo>	list;
		
		this.controlIndex = controlIndex;
		this.id = id;
		this.columnName = columnName;
		this.datatypeOfControl = datatypeOfControl;
		this.datatypeOfData = datatypeOfData;
		
		// Disable the action when no barcode scanner app can handle the scan intent
		intent = new Intent (BARCODE_SOFTWARE);
		// MATCH_DEFAULT_ONLY limits the query to activities that accept implicit intents in the
		// default category. An empty result list sets disable.
		list = form.getContext ().getPackageManager ().queryIntentActivities (intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size () <= 0)
		{
			this.disable = true;
		}
		else
		{
			this.disable = false;
		}
	}
	
	
	@Override
	public void run ()
	{
		DroidDBValue				barcodeResult;
		DroidDBMacro				macro;
		
		macro = getForm ().getCurrentlyRunningMacro ();
		if (macro != null)
		{
			// The disable flag is fixed at construction, so a scanner installed later is not seen
			// by this action object.
			if (this.disable == true)
			{
				macro.showMessage (R.string.err_barcode_not_installed, true);
				return;
			}
			
			barcodeResult = macro.getBarcodeValue (this.controlIndex);
			// A null or empty scan leaves the column untouched. Unlike an assignment, it does not
			// clear the value to null.
			if (barcodeResult != null && barcodeResult.isZeroLengthString () != true)
			{
				try
				{
					if (datatypeOfControl != DroidDBEnumDatatype.VARIABLE)
					{
						barcodeResult.convertToDatatype (datatypeOfData);
					}
					
					getForm ().getTable ().setColumnValue (columnName, id, datatypeOfControl, datatypeOfData, barcodeResult);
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
	
}
