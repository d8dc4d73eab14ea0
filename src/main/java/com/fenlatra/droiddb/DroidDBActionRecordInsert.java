package com.fenlatra.droiddb;

import android.database.SQLException;

import java.io.EOFException;
import java.io.IOException;

/**
 * This class represents the reading of a RECORD INSERT action from the application file.
 *
 */
public class DroidDBActionRecordInsert extends DroidDBAction {

    /**
     * Reads the header of a RECORD INSERT action within a MACRO from the data input stream.
     * @param form  Form that is the owner of the action
     * @param dis  Buffered input stream
     * @param control  Form control (used with action type = ACTION_CONTROL)
     * @param actionType  Type of action that this class represents
     * @throws java.io.IOException
     * @throws EOFException
     */
    public DroidDBActionRecordInsert(final DroidDBForm form,
    		final DroidDBBufferedInputStream dis, final DroidDBControl control,
    		final DroidDBEnumActionType actionType) throws EOFException, IOException {
    	super(form, dis, control, actionType);
    }
    
    /**
     * Sets runtime values for a RECORD INSERT action.
     * @param form Form that is the owner of this action
     */
    public DroidDBActionRecordInsert(final DroidDBForm form) {
    	super(form, DroidDBEnumActionType.RECORD_INSERT);
    }

    /**
     * Runs the insert new row action.
     */
    @Override
    public void run() {
        // insert() and save() share one try block, so if insert() throws, nothing is saved.
        try {
            // The new row exists only in the table until save() writes it.
            getForm().getTable().insert();

            // Save the new row
            getForm().getTable().save(true, true);
        } catch (DroidDBExceptionNotImplemented exception) {
            getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
        } catch (DroidDBExceptionConversionError e) {
        	// Conversion errors use a fixed resource string. SQL and enable failures show the
        	// exception text.
        	getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
        } catch (SQLException exception) {
        	getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
        } catch (DroidDBExceptionmEnableFailure exception) {
        	getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
        }        
    }
}
