package com.fenlatra.droiddb;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.EOFException;
import java.io.IOException;

/*
******************************************************
*   Superclass for all Android EditText controls
******************************************************
*/

public abstract class DroidDBControlEdit extends DroidDBControl implements TextWatcher {

	// The actual Android object
	private EditText edit;
 
	// set to true if underline is to be used 
	private boolean underline;
 
	// Used to keep track of whether we are updating the text deliberately or not
	private boolean settingNewValue;

	// Used to keep track of the current value of the string of the text 
	private String currentValueAsString;

	/**
	 * Reads this control's part of the form stream right after the superclass part; subclasses
	 * read their own fields straight after, so the order and count of reads here must not change.
	 */
	public DroidDBControlEdit(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBEnumControlType controlType, short controlIndex)
			throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate
	{
		// Call the superclass constructor
		super(form, dis, controlType, controlIndex);

		// Skip two bytes that are not used here
		dis.readByte();
		// Both bytes must be consumed even though they are unused, or every subclass read that
		// follows would start at the wrong position.
		dis.readByte();

		// Create the edit object and add to the form
		edit = new EditText(form.getContext());
		
		// If it is supposed to be read only, then disable it
		if (getReadOnly())
			getEdit().setEnabled(false);
		// The second argument is true only for editable controls.
		setView(edit, !getReadOnly());
   
		// If we've got a font to set, the underline flag will be TRUE once it's set
		underline = DroidDBFont.setFont(getEdit(), getFontCode());
  
		// Set the default foreground and background colour
		getEdit().setTextColor(getColorForeground());
		getEdit().setBackgroundColor(getColorBackground());
  
		// Does a change trigger automatic recalculation?
		if (!getReadOnly())
		{
			if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
				setChangeTriggersRecalc(form.getVariableChangeTriggersRecalc(getId()));
			else
				setChangeTriggersRecalc(form.getTableDefinition().getChangeTriggersRecalc(getColumnName()));
		}
		else
		{
			// Read-only controls never trigger recalculation
			setChangeTriggersRecalc(false);
		} 
    
	    // One final thing.
	    // If the control only takes up one line and the height is very small,
	    // then this will suppress the top and bottom padding
	    
	    int topPadding = getEdit().getPaddingTop();
	    int bottomPadding = getEdit().getPaddingBottom();
	    
	    // Each vertical padding is capped at a quarter of the control height. For a height of 40
	    // each side is at most 10; integer division means a height below 4 removes the padding
	    // entirely.
	    if (topPadding > getCy() / 4)
	    	topPadding = getCy() / 4;
	    
	    if (bottomPadding > getCy() / 4)
	    	bottomPadding = getCy() / 4;
	    
	    // Left and right padding are passed back unchanged.
	    getEdit().setPadding(getEdit().getPaddingLeft(), topPadding, getEdit().getPaddingRight(), bottomPadding);
	    

		// Add a change event listener so that we know when the text is changed
		getEdit().addTextChangedListener(this);
		
		// Default is to not be in process of deliberate value change
		setSettingNewValue(false);
		
		// Set the current string value of the text field to "" initially
		currentValueAsString = "";
	}

	/**
	 * All validation happens here, after the text is already in the control; a rejected edit is
	 * undone by redisplaying the last accepted string.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		// Without a table nothing is validated or marked as needing writing, and the new text is
		// left as it is.
		if (getForm().getTable() != null)
		{
			// Get the new string
			String newValue = s.toString();
			
			// If we're deliberately writing a value to the control, just proceed.
			// Otherwise, test for a valid value.
			if (!settingNewValue)
			{	
				// The returned string, which may be reformatted, is what gets remembered as the
				// accepted value, not the raw typed text.
				newValue = isValidValue(newValue);
				if (newValue == null)
				{
					// Reset it to the original value and then
					// return without marking it as needing to be written.
					display(currentValueAsString);
					// display() sets settingNewValue, so the text change it causes comes back here
					// without being validated again.
					return;
				}
			}
			
			// Remember the accepted value so it can be restored if a later
			// change is rejected
			currentValueAsString = newValue;
	      
	    	// Mark the table as needing to be rewritten
	    	if (getForm().getTable().setNeedsToBeWritten())
	    	{
	    		// Was just made dirty - change triggers recalc?
	    		if (getChangeTriggersRecalc())
	    			getForm().doAutoRecalc();
	    	}
	    	else
	    		// Otherwise, clear the control
	    		if (getEdit().length() != 0)
	    			getEdit().setText("");
		}
	}
		
	// Depending upon which data type is held by the control, this method will test 
	// the string supplied for validity.
	//
	// It can also make a judgement about how complete the input might be and
	// if appropriate reformat the string.  Note that if it returns null, then the
	// string entered is rejeceted and the control is once more painted with the
	// last respected input string.
	//
	// Otherwise, it accepts the result as either the same string passed in, or a
	// reformated version and the record is listed as needing saving.
	public abstract String isValidValue(String newValue);
  
	/**
	 * Required by TextWatcher; all handling is in afterTextChanged().
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	/**
	 * Required by TextWatcher; all handling is in afterTextChanged().
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	/**
	 * stringValue must not be null, because its length is taken for the cursor position.
	 */
	public void display(String stringValue)
	{
		// Skipping an unchanged value avoids firing afterTextChanged() and moving the cursor for
		// nothing.
		if (!getEdit().getText().toString().equals(stringValue))
		{
			// So we can tell in the afterTextChanged() listener that 
			// we're deliberately changing the value displayed and 
			// it does not indicate user action.
			setSettingNewValue(true);  
      
			// Set the text display with the value.
			if (underline)
				DroidDBFont.setUnderlinedText(getEdit(), stringValue);
			else
				getEdit().setText(stringValue);
			
			// Make sure that cursor is at the end of the string
			getEdit().setSelection(stringValue.length());
			
			// No longer in value setting process
			setSettingNewValue(false);  
		}
	}

    /**
     * Subclasses return whether the default should be written to the record; this base version
     * returns true.
     */
    @Override
	public boolean display() throws DroidDBExceptionNotImplemented
    {
    	// Let the superclass object do the bulk of the work
    	super.display();
    			
    	// And from here we can move on to actual presentation
    	return true;
    }
    
    
    @Override
	public void displayDefault() throws DroidDBExceptionNotImplemented
    {
    	// Let the superclass object do the bulk of the work
    	super.displayDefault();
    }
  
    /**
     * Does nothing here; subclasses blank the control when no record is current.
     */
    @Override
	public void displayNoRecord()
    {
    }
	
	public EditText getEdit()
	{
		return edit;
	}

	/**
	 * Only display(String) toggles this flag, around its own text change.
	 */
	private void setSettingNewValue(boolean settingNewValue)
	{
		this.settingNewValue = settingNewValue;
	}

	/**
	 * The last string accepted by afterTextChanged(), or "" before any change.
	 */
	public String getCurrentValueAsString()
	{
		return currentValueAsString;
	}
}
