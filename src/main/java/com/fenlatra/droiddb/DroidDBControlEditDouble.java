package com.fenlatra.droiddb;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBControlEditDouble extends DroidDBControlEdit implements View.OnClickListener, View.OnFocusChangeListener
{
	private boolean nullDefault;
	private double doubleDefault;
	private short fractionalDigits;

	/**
	 * Stream layout after the superclass data is a byte null flag, a double default, a byte, a
	 * double, a byte, a double, then a byte digit count, 28 bytes in total.
	 */
	public DroidDBControlEditDouble(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBEnumControlType controlType, short controlIndex)
			throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate
	{
		// Call the superclass constructor
		super(form, dis, controlType, controlIndex);
    
	    // Read null default and default values
	    nullDefault = dis.readByteAsBoolean();
	    doubleDefault = dis.readDouble();
	    
		// The next values are read but not used.
    
	    // Advance past the first unused byte
	    dis.readByte();
	    
	    // Advance past the first unused double
	    dis.readDouble();
	    
	    // Advance past the next unused byte and double
	    dis.readByte();
	    // Both unused byte/double pairs must still be consumed so that the digit count is read
	    // from the right place.
	    dis.readDouble();
	    
	    // Read the number of fractional digits that the number
	    // must offer.
	    fractionalDigits = dis.readByte();
		    
	    // Set the on click handlers
	    getEdit().setOnClickListener(this);
	    
	    // Set single line ending
	    getEdit().setSingleLine(true);
	    
	    // Suppresses virtual keyboard
		getEdit().setInputType(0);
		
	    // Handles focus change
	    getEdit().setOnFocusChangeListener(this);
	}

	/**
	 * The conversion is only a check; its result is discarded and the string passed in is returned
	 * unchanged.
	 */
	@Override
	public String isValidValue(String newValue)
	{
        // We're happy to accept a null string.  But, if there's 
        // something, then it must be a valid number convertible to a double.
        if (newValue.length() != 0)
        {
            try
            {
            	DroidDBValue.convertStringToDouble(getForm(), newValue);
            }
            catch (DroidDBExceptionConversionError e)
            {
            	// Doesn't convert to a double number
            	// Reject the supplied string
            	newValue = null;
            }
        }
        
        // Done
        return(newValue);
	}

    
    @Override
	public boolean display() throws DroidDBExceptionNotImplemented
    {
    	// Let the superclass object do the bulk of the work
    	super.display();
  	
    	// Get the current value from the column or variable
    	// and then convert to a string using the appropriate format
    	// imposed by the control.
    	Double doubleValue;
    	
    	if(getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
    		doubleValue = DroidDBVariable.getDouble(getForm(), getId());
		else
			doubleValue = getForm().getTable().getDouble(getColumnPositionWhenReading());
    	
    	// If the current value is null and it doesn't have a null default, then the default is used
    	boolean writeDefaultToRecord = false;
    	
    	// Only a non-null default replaces a missing value, and that substitution is reported to
    	// the caller so it can be written.
    	if ((doubleValue == null) && !nullDefault)
    	{
    		doubleValue = doubleDefault;
    		writeDefaultToRecord = true;
    	}
  
    	// Set the value when a macro is running
    	if (doubleValue == null)
    		setValueWhenMacroIsRunning(null);
    	else
    		setValueWhenMacroIsRunning(new DroidDBValue(getForm(), doubleValue));
  
    	// No macro running?
    	if (getForm().getCurrentlyRunningMacro() == null)
    	{
    		String stringValue;
      
    		// The value is formatted with the control's fractional digits and never in scientific
    		// notation.
    		if (doubleValue != null)
    			// Convert it to a string using the appropriate format
    			// imposed by the control.
    			stringValue = DroidDBValue.convertDoubleToString(doubleValue, fractionalDigits, /* scientificNotation == */ false);
    		else
    			stringValue = "";
      
    		super.display(stringValue);
    	}
    	
    	// Done
    	return(writeDefaultToRecord);
    }
    
    
    @Override
	public void displayDefault() throws DroidDBExceptionNotImplemented
    {
    	// Let the superclass object do the bulk of the work
    	super.displayDefault();
  	
    	// Use the default value
    	if (nullDefault)
    	{
    		// Set the value when a macro is running
    		setValueWhenMacroIsRunning(null);
      
    		// No macro running?
    		if (getForm().getCurrentlyRunningMacro() == null)
    		{
    			// Display it
    			final String stringDefault = "";
    			super.display(stringDefault);
    		}
    	}
    	else
    	{
    		// Set the default control value
    		setValueWhenMacroIsRunning(new DroidDBValue(getForm(), doubleDefault));
      
    		// No macro running?
    		if (getForm().getCurrentlyRunningMacro() == null)
    		{
    			// Display it
    			final String stringDefault = DroidDBValue.convertDoubleToString(doubleDefault,
    					fractionalDigits, /* scientificNotation == */ false);
    			super.display(stringDefault);
    		}
    	}
    	
    	// Done
    	return;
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
     * Returns null for empty text, and also for text that does not convert to a double.
     */
    @Override
	public DroidDBValue getValue()
    {
    	DroidDBValue valueFromControl = null;
  	
    	// If a macro is running, the value to use is the value at the time the macro began
    	if (getForm().getCurrentlyRunningMacro() != null)
    		valueFromControl = getValueWhenMacroIsRunning();
    	else
    	{
    		// Get the current contents of the control and attempt
    		// to convert to a double value
    		// If it converts cleanly, then we take
    		// the converted value and treat it as the stored value.
    		String currentValue = getEdit().getText().toString();
    		if (currentValue.length() != 0)
    		{
    			try
				{
    				valueFromControl = new DroidDBValue(getForm(),
    						DroidDBValue.convertStringToDouble(getForm(), currentValue));
				}
				catch (DroidDBExceptionConversionError e)
				{
					// No value - null default
				}
    		}
    	}
  
    	return(valueFromControl);
    }
    
    
    /**
     * Opens the pad only on a current record and only for an editable control.
     */
    private void showNumberPad(View v)
    {
    	if (getForm().getTable().positionedOnRecord() && !getReadOnly())
    	{
    		// Get the current value in the control
    		DroidDBValue value = getValue();
    		double currentValue;
    		
    		if (value == null)
    		{
    			// An empty control starts the pad at 0; the (value == null) argument below still
    			// tells the dialog that it was empty.
    			currentValue = 0;
    		}
    		else
    		{
    			try
            	{
    			    currentValue = value.getDouble();
            	}
            	catch (DroidDBExceptionConversionError e)
            	{
    				// A value that fails to convert also starts the pad at 0.
    				currentValue = 0;
            	}
       		}
    		
    		new DroidDBDialogNumberPad(getForm(), nullDefault, (value == null), fractionalDigits, currentValue, this, null);
    	}
    }
    
    @Override
  	public void onClick(View v)
    {
		showNumberPad(v);
    }
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
        super.onFocusChange(v, hasFocus);
        
        // Hide the virtual keyboard once the control gets focus
        if (hasFocus)
        {
            InputMethodManager imm = (InputMethodManager)
            	getForm().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getEdit().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
	}
	
	/**
	 * Package-private accessor for the digit count read from the stream.
	 */
	short getFractionalDigits()
	{
		return fractionalDigits;
	}
}
