package com.fenlatra.droiddb;

import android.database.SQLException;

import java.io.EOFException;
import java.io.IOException;

/**
 * This class represents the reading of a RECORD DUPLICATE action from the application file.
 *
 */
public class DroidDBActionRecordDuplicate extends DroidDBAction {

    /**
     * Reads the header of a RECORD DUPLICATE action within a MACRO from the data input stream.
     * @param form  Form that is the owner of the action
     * @param dis  Buffered input stream
     * @param control  Form control (used with action type = ACTION_CONTROL)
     * @param actionType  Type of action that this class represents
     * @throws java.io.IOException
     * @throws EOFException
     */
    public DroidDBActionRecordDuplicate(final DroidDBForm form,
    		final DroidDBBufferedInputStream dis, final DroidDBControl control,
    		final DroidDBEnumActionType actionType) throws EOFException, IOException {
    	super(form, dis, control, actionType);
    }
    
    /**
     * Sets runtime values for a RECORD DUPLICATE action.
     * @param form Form that is the owner of this action
     */
    public DroidDBActionRecordDuplicate(final DroidDBForm form) {
    	super(form, DroidDBEnumActionType.RECORD_DUPLICATE);
    }
    
    /**
     * Runs the duplicate action.
     */
    @Override
    public void run() {
        // duplicate() and save() share one try block. If duplicate() throws, the save is skipped
        // and only one message is shown through the running macro.
        try {
            // The duplicated row exists only in the table until the save below writes it.
            getForm().getTable().duplicate();

            // Save the new duplicated row
            getForm().getTable().save(true, true);
        } catch (DroidDBExceptionNotImplemented exception) {
            getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
        } catch (DroidDBExceptionConversionError exception) {
        	// Conversion errors show a fixed resource message. The other failures show the
        	// exception text.
        	getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
        } catch (SQLException exception) {
        	getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
        } catch (DroidDBExceptionmEnableFailure exception) {
        	getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
        }
    }
}
