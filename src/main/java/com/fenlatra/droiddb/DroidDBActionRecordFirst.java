package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

/**
 * This class represents the reading of a RECORD FIRST action from the application file.
 *
 */
public class DroidDBActionRecordFirst extends DroidDBAction {

    /**
     * Reads the header of a RECORD FIRST action within a MACRO from the data input stream.
     * @param form Form that is the owner of the action
     * @param dis Buffered input stream
     * @param control  Form control (used with action type = ACTION_CONTROL)
     * @param actionType Type of action that this class represents
     * @throws java.io.IOException Error when reading input stream
     * @throws EOFException Attempt to skip past the end of the input stream
     */
    public DroidDBActionRecordFirst(final DroidDBForm form,
    		final DroidDBBufferedInputStream dis, final DroidDBControl control,
    		final DroidDBEnumActionType actionType) throws EOFException, IOException {
    	super(form, dis, control, actionType);
    }
    
    /**
     * Sets runtime values for a RECORD FIRST action.
     * @param form Form that is the owner of this action
     */
    public DroidDBActionRecordFirst(final DroidDBForm form) {
        super(form, DroidDBEnumActionType.RECORD_FIRST);
    }

    /**
     * Runs the move to first record action.
     */
    @Override
    public void run() {
        // Failures are reported through the currently running macro, so run() never passes these
        // checked exceptions to its caller.
        try {
            getForm().getTable().first();
        } catch (DroidDBExceptionNotImplemented exception) {
            getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
        } catch (DroidDBExceptionConversionError exception) {
        	// Conversion errors use a fixed resource string. Other failures show the exception
        	// text.
        	getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
        }
    }
}
