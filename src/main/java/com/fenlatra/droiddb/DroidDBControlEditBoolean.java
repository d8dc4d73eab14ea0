package com.fenlatra.droiddb;

import android.view.View;

import java.io.EOFException;
import java.io.IOException;

/**
 * Edit control for a boolean; only the first character of the text matters.
 */
public class DroidDBControlEditBoolean extends DroidDBControlEdit implements View.OnClickListener, View.OnFocusChangeListener
{
	private boolean booleanDefault;

	/**
	 * After the superclass data, reads a four-byte int default, where any non-zero value means
	 * true.
	 */
	public DroidDBControlEditBoolean(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBEnumControlType controlType, short controlIndex)
			throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate
	{
		// Call the superclass constructor
		super(form, dis, controlType, controlIndex);

		// Read default
		booleanDefault = (dis.readInt() != 0);
    
	    // Set the on click handlers
	    getEdit().setOnClickListener(this);
	    
	    // Set single line ending
	    getEdit().setSingleLine(true);
	}

	/**
	 * "" is accepted, "Yes" and "1" are accepted, and "maybe" is rejected because of its first
	 * character.
	 */
	@Override
	public String isValidValue(String newValue)
	{
	    // We're happy to accept a null string.
	    // For non-empty strings, we make sure that the character in the 
	    // first position is a valid character.
	    
	    if (newValue.length() != 0)
	        switch (newValue.charAt(0))
	        {
	        	case 'T':
	        	case 't':
	        	case 'Y':
	        	case 'y':
	        	case 'F':
	        	case 'f':
	        	case 'N':
	        	case 'n':
	        	case '0':
	        	case '1':
	                // Once valid character is present, any other
	                // additional characters are completely ignored.
	        		break;
	        	
	        	// A null return makes afterTextChanged() restore the previous text.
	        	default:
	        		newValue = null;
	        }

	    // Done
	    return(newValue);
	}


    @Override
	public boolean display() throws DroidDBExceptionNotImplemented
    {
    	// Let the superclass object do the bulk of the work
    	super.display();
    	
    	// Getting the desired boolean value depends on whether this gets its value
    	// from the a column or a variable
    	Boolean booleanValue;
    	
    	// Variables are looked up by control id, columns by their read position.
    	if(getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
    		booleanValue = DroidDBVariable.getBoolean(getForm(), getId());
		else
			booleanValue = getForm().getTable().getBoolean(getColumnPositionWhenReading());
    	
    	// Set the value when a macro is running
    	if (booleanValue == null)
    		setValueWhenMacroIsRunning(null);
    	else
    		setValueWhenMacroIsRunning(new DroidDBValue(getForm(), booleanValue));
  
    	// No macro running?
    	if (getForm().getCurrentlyRunningMacro() == null)
    	{
    		// Display it
    		String stringValue;
    		
    		// A null value displays as an empty control.
    		if (booleanValue != null)
    			// Convert it to a string using the appropriate format
    			// imposed by the control.
    			stringValue = DroidDBValue.convertBooleanToString(booleanValue);
    		else
    			stringValue = "";
  
    		super.display(stringValue);
    	}
    		
    	// And from here we can move on to actual presentation
    	//
    	// We return false since this control never needs to have
    	// the default value written to the record.
    	return false;
    }
  
    @Override
    public void displayDefault() throws DroidDBExceptionNotImplemented
    {
    	// Let the superclass object do the bulk of the work
    	super.displayDefault();
    	
    	// Set the default control value
    	setValueWhenMacroIsRunning(new DroidDBValue(getForm(), booleanDefault));
  
    	// No macro running?
    	if (getForm().getCurrentlyRunningMacro() == null)
    	{
    		// Display it
    		final String stringDefault = DroidDBValue.convertBooleanToString(booleanDefault);
    		super.display(stringDefault);
    	}
    }
  
    @Override
    public void displayNoRecord()
    {
    	// Set the value when a macro is running
    	setValueWhenMacroIsRunning(null);
  
    	// No macro running?
    	if (getForm().getCurrentlyRunningMacro() == null)
    		super.display("");
    }


	/**
	 * While a macro runs this returns the saved snapshot; otherwise it reads the text, where empty
	 * means null.
	 */
	@Override
	public DroidDBValue getValue()
	{
		DroidDBValue valueFromControl;
		
		// If a macro is running, the value to use is the value at the time the macro began
		if (getForm().getCurrentlyRunningMacro() != null)
		{
			valueFromControl = getValueWhenMacroIsRunning();
		}
		else
		{
			
			String valueAsString = getEdit().getText().toString();
		    if (valueAsString.length() == 0)
		    	valueFromControl = null;
		    else
		    {
		    	switch (valueAsString.charAt(0))
		    	{
			    	case 'Y':
			    	case 'y':
			    	case 'T':
			    	case 't':
			    	case '1':
			    		// True
			    		valueFromControl = new DroidDBValue(getForm(), true);
			    		break;
			    	
			    	// Every other first character gives false, so "F", "N" and "0" all read as
			    	// false, and so would any other text.
			    	default:
			    		// False
			    		valueFromControl = new DroidDBValue(getForm(), false);
		    	}
		    }
		}
	
		return(valueFromControl);
	}

	/**
	 * Registered in the constructor but does nothing when clicked.
	 */
	@Override
	public void onClick(View v)
	{
	}
	
	/**
	 * Only passes the focus change to the superclass.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
	        super.onFocusChange(v, hasFocus);
	}
}
