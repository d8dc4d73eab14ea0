package com.fenlatra.droiddb;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.EOFException;
import java.io.IOException;

/**
 * Integer edit control; values are entered through a number pad dialog rather than the soft
 * keyboard.
 */
public class DroidDBControlEditInteger extends DroidDBControlEdit implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener
{
	private boolean nullDefault;
	private int integerDefault;
	
	/**
	 * Stream layout after the superclass data is a byte null flag, an int default, a byte, an int,
	 * a byte, an int, then a final byte, 16 bytes in total.
	 */
	public DroidDBControlEditInteger(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBEnumControlType controlType, short controlIndex)
			throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate
	{
		// Call the superclass constructor
		super(form, dis, controlType, controlIndex);
    
	    // Read default
	    nullDefault = dis.readByteAsBoolean();
	    integerDefault = dis.readInt();
	    
		// The next values are read but not used.
    
	    // Advance past the  first unused byte
	    dis.readByte();
	    
	    // Advance past the first unused integer
	    dis.readInt();
	    
	    // Advance past the next unused byte and integer
	    dis.readByte();
	    // These unused reads must stay to keep the stream aligned for whatever is read next.
	    dis.readInt();
	    
	    // Advance past the final byte that is not used
	    dis.readByte();
	    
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
	 * The conversion is only a check; the original string is kept when it passes.
	 */
	@Override
	public String isValidValue(String newValue)
	{
        // We're happy to accept a null string.  But, if there's 
        // something, then it must be a valid number convertible to an integer.
        if (newValue.length() != 0)
        {
            try
            {
            	DroidDBValue.convertStringToInteger(getForm(), newValue);
            }
            catch (DroidDBExceptionConversionError e)
            {
                // Doesn't convert to a integer number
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
    	
    	Integer integerValue;
    	
    	if(getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
    		integerValue = DroidDBVariable.getInteger(getForm(), getId());
		else
			integerValue = getForm().getTable().getInteger(getColumnPositionWhenReading());
    	
    	// If the current value is null and it doesn't have a null default, then the default is used
    	boolean writeDefaultToRecord = false;
    	
    	// Only a non-null default replaces a missing value, and that substitution is reported to
    	// the caller so it can be written.
    	if ((integerValue == null) && !nullDefault)
    	{
    		// The int default is boxed into the Integer here.
    		integerValue = integerDefault;
    		writeDefaultToRecord = true;
    	}
  
    	// Set the value when a macro is running
    	if (integerValue == null)
    		setValueWhenMacroIsRunning(null);
    	else
    		setValueWhenMacroIsRunning(new DroidDBValue(getForm(), integerValue));
  
    	// No macro running?
    	if (getForm().getCurrentlyRunningMacro() == null)
    	{
    		String stringValue;
      
    		if (integerValue != null)
    			// Convert it to a string using the appropriate format
    			// imposed by the control.
    			stringValue = DroidDBValue.convertIntegerToString(integerValue);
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
    		setValueWhenMacroIsRunning(new DroidDBValue(getForm(), integerDefault));
      
    		// No macro running?
    		if (getForm().getCurrentlyRunningMacro() == null)
    		{
    			// Display it
    			final String stringDefault = DroidDBValue.convertIntegerToString(integerDefault);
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
	 * Returns null for empty text, and also for text that does not convert to an integer.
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
    		// to convert to a integer value
    		// If it converts cleanly, then we take
    		// the converted value and treat it as the stored value.
    		String currentValue = getEdit().getText().toString();
    		if (currentValue.length() != 0)
    		{
    			try
				{
    				valueFromControl = new DroidDBValue(getForm(),
    						DroidDBValue.convertStringToInteger(getForm(), currentValue));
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
     * Same as the double pad but without a digit count; an empty or unconvertible value starts the
     * pad at 0.
     */
    private void showNumberPad(View v)
    {
    	if (getForm().getTable().positionedOnRecord() && !getReadOnly())
    	{
    		// Get the current value in the control
    		DroidDBValue value = getValue();
    		int currentValue;
    		
    		if (value == null)
    		{
    			currentValue = 0;
    		}
    		else
    		{
    			try
            	{
    			    currentValue = value.getInteger();
            	}
            	catch (DroidDBExceptionConversionError e)
            	{
    				currentValue = 0;
            	}
       		}
    		
    		// The (value == null) argument tells the dialog whether the control was empty.
    		new DroidDBDialogNumberPad(getForm(), nullDefault, (value == null), currentValue, this, null);
    	}
    }
    
    
    @Override
	public void onClick(View v)
    {
		showNumberPad(v);
    }
    
    /**
     * A long press also opens the pad.
     */
    @Override
	public boolean onLongClick(View v)
    {
    	showNumberPad(v);
		// Returning true consumes the long click, so no other long-press handling runs.
		return true;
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
}
