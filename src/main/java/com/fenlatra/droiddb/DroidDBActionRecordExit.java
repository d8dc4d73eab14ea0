package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

/**
 * This class represents the reading of a RECORD EXIT action from the application file.
 *
 */
public class DroidDBActionRecordExit extends DroidDBAction {

    /**
     * Reads the header of a RECORD EXIT action within a MACRO from the data input stream.
     * @param form  Form that is the owner of the action
     * @param dis Buffered input stream
     * @param control  Form control (used with action type = ACTION_CONTROL)
     * @param actionType Type of action that this class represents
     * @throws java.io.IOException Error when reading input stream
     * @throws EOFException Error when reading input  stream
     */
    public DroidDBActionRecordExit(final DroidDBForm form,
    		final DroidDBBufferedInputStream dis, final DroidDBControl control,
    		final DroidDBEnumActionType actionType) throws EOFException, IOException {
    	super(form, dis, control, actionType);
    }
    
    /**
     * Sets runtime values for a RECORD EXIT action.
     * @param form Form that is the owner of this action
     */
    public DroidDBActionRecordExit(final DroidDBForm form) {
    	super(form, DroidDBEnumActionType.RECORD_EXIT);
    }
    
    /**
     * Runs the exit action.
     * @param recordIsInvalid Is the current record invalid?
     * @return Result of closing the form
     */
    public boolean run(final boolean recordIsInvalid) {
        // The first close argument is always false here, and recordIsInvalid is passed through
        // unchanged. The close result is returned so callers can act on it.
        return getForm().close(false, recordIsInvalid);
    }

    /**
     * Runs the record exit action with the current record treated as valid.
     */
    @Override
    public void run() {
        // This form treats the current record as valid and discards the close result.
        run(false);
    }
}
