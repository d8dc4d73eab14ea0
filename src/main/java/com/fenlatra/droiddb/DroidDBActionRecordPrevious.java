package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

/**
 * This class represents the reading of a RECORD PREVIOUS action from the application file.
 *
 */
public class DroidDBActionRecordPrevious extends DroidDBAction {

    /**
     * Reads the header of a RECORD PREVIOUS action within a MACRO from
     * the data input stream.
     * @param form  Form that is the owner of the action
     * @param dis  Buffered input stream
     * @param control  Form control (used with action type = ACTION_CONTROL)
     * @param actionType  Type of action that this class represents
     * @throws java.io.IOException
     * @throws EOFException
     */
    public DroidDBActionRecordPrevious(final DroidDBForm form,
    		final DroidDBBufferedInputStream dis, final DroidDBControl control,
    		final DroidDBEnumActionType actionType) throws EOFException, IOException {
    	super(form, dis, control, actionType);
    }
    
    /**
     * Sets runtime values for a RECORD PREVIOUS action.
     * @param form Form that is the owner of this action
     */
    public DroidDBActionRecordPrevious(final DroidDBForm form) {
        super(form, DroidDBEnumActionType.RECORD_PREV);
    }

    /**
     * Runs the move to previous record row action.
     */
    @Override
    public void run() {
        // Failures are shown through the running macro instead of being thrown to the caller.
        try {
            getForm().getTable().previous();
        } catch (DroidDBExceptionNotImplemented exception) {
            getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
        } catch (DroidDBExceptionConversionError exception) {
        	// Conversion errors use a fixed resource string rather than the exception text.
        	getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
        }
    }
}
