package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

/**
 * This class represents the reading of a RECORD SAVE action from the application file.
 *
 */
public class DroidDBActionRecordSave extends DroidDBAction {

    /**
     * Reads the header of a RECORD SAVE action within a MACRO from the data input stream.
     * @param form  Form that is the owner of the action
     * @param dis  Buffered input stream
     * @param control  Form control (used with action type = ACTION_CONTROL)
     * @param actionType  Type of action that this class represents
     * @throws java.io.IOException
     * @throws EOFException
     */
    public DroidDBActionRecordSave(final DroidDBForm form,
    		final DroidDBBufferedInputStream dis, final DroidDBControl control,
    		final DroidDBEnumActionType actionType) throws EOFException, IOException {
    	super(form, dis, control, actionType);
    }
    
    /**
     * Sets runtime values for a RECORD SAVE action.
     * @param form Form that is the owner of this action
     */
    public DroidDBActionRecordSave(final DroidDBForm form) {
        super(form, DroidDBEnumActionType.RECORD_SAVE);
    }

    /**
     * Runs the record save action.
     */
    @Override
    public void run() {
        // Saves with both flags true, the same as after an insert or duplicate.
        try {
            getForm().getTable().save(true, true);
        } catch (DroidDBExceptionNotImplemented exception) {
        	getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
        } catch (DroidDBExceptionConversionError exception) {
        	// Conversion errors use a fixed resource string rather than the exception text.
        	getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
        }
    }
}
