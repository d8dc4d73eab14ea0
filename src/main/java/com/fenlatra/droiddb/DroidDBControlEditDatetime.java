package com.fenlatra.droiddb;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Datetime control edited through a picker dialog; typed edits are refused apart from clearing a
 * value that has a null default.
 */
public class DroidDBControlEditDatetime extends DroidDBControlEdit implements View.OnClickListener, View.OnFocusChangeListener
{
	private boolean nullDefault;
	private boolean datetimeDefaultNow;
	private Date datetimeDefault;
	private short datetimeFormat;
 
	// Instead of using the date held in the column or variable, we will create
	// one out of a need to adjust some of the elements in it in order to 
	// make the final result what is desired, based upon the format.
	//
	// So first we have to get the datetime value that was read in, regardless of
	// what its format is, then do a little bit of monkeying around with it...
	//
	// For formats that do not display dates, we have to forcibly make the date 30 
	// Dec 1899.
	//
	// For formats that do display dates but not time, we have to make the time 0:00:00. 
	private Date currentDatetime;
	
	
	/**
	 * Reads six bytes: a short year, then month, day, hour and minute as one byte each. Year 0
	 * means "now at runtime", year 1 means a null default, and any other year is a literal date.
	 */
	private void readDatetimeDefault(DroidDBBufferedInputStream dis)
			throws EOFException, IOException
	{
	    // Get the raw date/time information for the default
	    short year = dis.readShort();
	    short month = dis.readByte();
	    short day = dis.readByte();
	    short hour = dis.readByte();
	    short minute = dis.readByte();
	    
	    if (year == 0)
	    {
	    	// A year value of 0 means that the current date at runtime 
	    	// for the field should be used
	    	nullDefault = false;
	    	datetimeDefaultNow = true;
	    	datetimeDefault = null;
	    }
	    else if (year == 1)
	    {
	    	// A year value of 1 means that the default is null
	    	nullDefault = true;
	    	datetimeDefaultNow = false;
	    	datetimeDefault = null;
	    }
	    else
	    {
	    	// Since we want to store the datetime in an entry
	    	// in the control, for this year/month/day, we use
	    	// 0 seconds.
		    nullDefault = false;
	    	datetimeDefaultNow = false;
	        // The Date constructor takes years after 1900 and a zero-based month, so year 2020,
	        // month 3 becomes Date(120, 2, ...).
	        datetimeDefault = new Date(year - 1900, month - 1, day, hour, minute, 0);
	    }
	    
	    // Return what we got
	    return;
	}
      
      /**
       * Stream order after the superclass data is the default (6 bytes), start (7 bytes), end (7
       * bytes), then a one-byte format; all must be read to reach the format.
       */
      public DroidDBControlEditDatetime(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBEnumControlType controlType, short controlIndex)
    			throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate
      {
    	// Call the superclass constructor
		super(form, dis, controlType, controlIndex);
  
    	// The start and end datetimes that follow the default are read
    	// but not used.
  
    	// Default datetime
    	readDatetimeDefault(dis);
  
      // Start datetime
      dis.readByte();   
      // With the byte before it, this skips seven bytes: a leading byte, a short and four single
      // bytes.
      dis.readShort(); 
      dis.readByte(); 
      dis.readByte();
      dis.readByte();
      dis.readByte();
      
  
      // End datetime
      dis.readByte(); 
      // Same seven-byte layout as the start datetime.
      dis.readShort(); 
      dis.readByte(); 
      dis.readByte();
      dis.readByte();
      dis.readByte();
      
      // Get the format
      datetimeFormat = dis.readByte();
      
      // No current datetime yet
      currentDatetime = null;
    
      // Set the on click handlers
      getEdit().setOnClickListener(this);
      
      // Set single line ending
      getEdit().setSingleLine(true);
      
      // Suppresses virtual keyboard
      getEdit().setInputType(0);
   
      // Handles focus change
      getEdit().setOnFocusChangeListener(this);
      
      // Done
      return;
    }

    /**
     * Any edit is refused unless the text got shorter than the last accepted value and the default
     * is null; in that case the value is cleared and "" is accepted.
     */
    @Override
	public String isValidValue(String newValue)
    {
        // For example, deleting one character from a displayed date makes the text shorter, so the
        // whole value is cleared.
        if ((newValue.length() < getCurrentValueAsString().length()) && nullDefault)
        {
        	// The user is deleting characters.  If there is a null default,
        	// then the value is cleared.
        	currentDatetime = null;
    		setValueWhenMacroIsRunning(null);
        	displayCurrentDatetime();
        	return("");
        }  
        else
        	// Otherwise, don't allow the edit to occur. 
        	return(null);
    }
    
	  
	/**
	 * Formats 0 and 1 drop the time, format 2 moves the date to 30 Dec 1899, and any other format
	 * keeps every field as it is.
	 */
	private void adjustUnusedComponents()
	{
		// Are components not useful in the desired presentation present?
		if (currentDatetime == null)
		{
			// Nothing to adjust because it's null
			return;
		}
		else
		{
			// Based on presentation format, adjust components not useful
			// Get the date/time of the control
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(currentDatetime);
			
			switch(datetimeFormat)
			{
				case 0 :
				case 1 :
					// Date only - time of 00:00:00
					gc.set(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DATE), 0, 0, 0);
					gc.set(Calendar.MILLISECOND, 0);
					break;
				
				case 2 :
					// Time only - date of Dec 30 1899
					gc.set(1899, 11, 30, gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND));
					break;
					
				default :
					// Datetime as is
					gc.set(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DATE), gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND));
					break;
			}
			
			// Save the updated date/time back
			currentDatetime = gc.getTime();
			
			// Fin
			return;
		}
	}
	
  
	/**
	 * Returns true when the default was substituted for a null value, so the caller can write the
	 * default to the record.
	 */
	private boolean displayCurrentDatetime()
	{
		// Is the default to be used?
		boolean writeDefaultToRecord = false;
		
		// If the current value is null and it doesn't have a null default, then the default is used
		if ((currentDatetime == null) && !nullDefault)
		{
			// When nullDefault is false, either datetimeDefaultNow is set or readDatetimeDefault
			// stored a non-null date, so the value is non-null after this.
			if (datetimeDefaultNow)
				// Use the current date/time
				currentDatetime = new Date();
			else
				// Otherwise, just use what's there
				currentDatetime = datetimeDefault;
			writeDefaultToRecord = true;
		}
	
		// Trimming comes before the macro snapshot and the display, so both see the same value.
		adjustUnusedComponents();
	    
		// Set the value when a macro is running
		if (currentDatetime == null)
			setValueWhenMacroIsRunning(null);
		else
			setValueWhenMacroIsRunning(new DroidDBValue(getForm(), currentDatetime));
	    
		// No macro running?
		if (getForm().getCurrentlyRunningMacro() == null)
		{
			String stringValue;
	      
			if (currentDatetime != null)
				// Convert it to a string using the appropriate format
				stringValue = DroidDBValue.convertDateToString(currentDatetime, datetimeFormat);
			else
				stringValue = "";
	      
			super.display(stringValue);
		}
	    
		// Done
		return(writeDefaultToRecord);
	}
	  
	/**
	 * The date is stored and trimmed, but the string passed in is shown as given.
	 */
	public void display(String stringValue, Date newDatetime)
	{
		// Set the enw datetime
		currentDatetime = newDatetime;
		adjustUnusedComponents();
		display(stringValue);
	}
    
    @Override
	public boolean display() throws DroidDBExceptionNotImplemented
    {
    	// Let the superclass object do the bulk of the work
    	super.display();
  
   	
    	// Get the current value from the column or variable
    	if(getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
    		currentDatetime = DroidDBVariable.getDatetime(getForm(), getId());
		else
			currentDatetime = getForm().getTable().getDatetime(getColumnPositionWhenReading());
    	  	
    	return(displayCurrentDatetime());
    }
    
  
    /**
     * nullDefault is checked before datetimeDefaultNow, so a null default wins.
     */
    @Override
    public void displayDefault() throws DroidDBExceptionNotImplemented
    {
    	// Let the superclass object do the bulk of the work
    	super.displayDefault();
  	
  	   	// Use the default value
    	if (nullDefault)
    		// Null option - we work with it
    		currentDatetime = null;
    	else if (datetimeDefaultNow)
    		// Work with what's happening right now
    		currentDatetime = new Date();
    	else
    		// Use the defined default
    		currentDatetime = datetimeDefault;
    	
    	if (currentDatetime == null)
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
    		adjustUnusedComponents();
    		setValueWhenMacroIsRunning(new DroidDBValue(getForm(), currentDatetime));
    	  
    		// No macro running?
    		if (getForm().getCurrentlyRunningMacro() == null)
    		{
    			// Display it
    			final String stringDefault = DroidDBValue.convertDateToString(currentDatetime, datetimeFormat);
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
     * Unlike the numeric controls, the value comes from currentDatetime and not from parsing the
     * displayed text.
     */
    @Override
	public DroidDBValue getValue()
    {
    	DroidDBValue valueFromControl;
  	
    	// If a macro is running, the value to use is the value at the time the macro began
    	if (getForm().getCurrentlyRunningMacro() != null)
    		valueFromControl = getValueWhenMacroIsRunning();
    	else
    	{
    		// No current datetime means no value
    		if (currentDatetime == null)
    			return(null);
    		else
        		valueFromControl = new DroidDBValue(getForm(), currentDatetime);
    	}
  
    	return(valueFromControl);
    }
    
    
    private void showDateTimePicker(View v)
    {
    	// Opens the picker only on a current record and only for an editable control; the table is
    	// assumed to be non-null here.
    	if (getForm().getTable().positionedOnRecord() && !getReadOnly())
    	{
        	Date datetimeValue;
        	
        	// Get the current value in the control as a datetime value
        	DroidDBValue datetimeValueInDroidDB = getValue();
        	// An empty control, or a value that fails to convert, starts the picker at the current
        	// date and time.
        	if (datetimeValueInDroidDB == null)
        		// No current value, use the current date/time
        		datetimeValue = new Date();
        	else
        	{
        		try
                {
				    datetimeValue = datetimeValueInDroidDB.getDatetime();
                }
                catch (DroidDBExceptionConversionError e)
                {
                	// Conversion failed, so we just go to current date/time
    				datetimeValue = new Date();
                }
           }
        	
    		// Set up and show the dialog to get it
    		new DroidDBDialogDatetimePicker(getForm(), datetimeFormat, datetimeValue, this, null);
    	}
    }
 
    @Override
	public void onClick(View v)
    {
		showDateTimePicker(v);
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

	public short getDatetimeFormat()
	{
		return datetimeFormat;
	}
}
