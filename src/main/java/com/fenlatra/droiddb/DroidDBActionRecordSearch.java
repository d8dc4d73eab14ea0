package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

/**
 * This class represents the reading of a RECORD SEARCH action from the application file.
 *
 */
public class DroidDBActionRecordSearch extends DroidDBAction {
	/** RECORD SEARCH skipping if record not found property.  If skipping if record not found, this is the number of actions to skip. */
	private int skipCount;
	/** Do we search for a record based on exact match of the index field? */
	private boolean exactMatch;
	 
    /**
     * Reads the header of a RECORD SEARCH action within a MACRO from the data input stream.
     * @param form  Form that is the owner of the action
     * @param dis  Buffered input stream
     * @param control  Form control (used with action type = ACTION_CONTROL)
     * @param actionType  Type of action that this class represents
     * @throws java.io.IOException
     * @throws EOFException
     */
    public DroidDBActionRecordSearch(final DroidDBForm form,
    		final DroidDBBufferedInputStream dis, final DroidDBControl control,
    		final DroidDBEnumActionType actionType) throws EOFException, IOException {
    	// getFlags() is read only after super() returns. Any nonzero flag value selects exact
    	// matching.
    	super(form, dis, control, actionType);
        // Exact match? (Determined by the action's flag)
        if (getFlags() == 0)
            exactMatch = false;
        else
            exactMatch = true;
    }
    
    /**
     * Sets runtime values for a RECORD SEARCH action.
     * @param form Form that is the owner of this action
     */
    public DroidDBActionRecordSearch(final DroidDBForm form) {
    	super(form, DroidDBEnumActionType.RECORD_SEARCH);
        // Searches created at runtime default to non-exact matching.
        exactMatch = false;
    }
    
    /**
     * Runs the search macro action.
     */
    @Override
    public void run() {
        // Reset on every run so that an earlier not-found result cannot make the macro skip
        // actions again.
        skipCount = 0;
        // Without a running macro or an index column, nothing is searched and skipCount stays 0.
        final DroidDBMacro currentlyRunningMacro = getForm().getCurrentlyRunningMacro();
        // Make sure we have a current macro and an index column
        if (currentlyRunningMacro != null && getForm().getIndexColumnName() != null) {
            // With no control, or a control id of -1, the key comes from the macro's search value
            // in the index column's datatype.
            DroidDBValue searchKey;
            // Was a control id passed?
            if (getControl() == null || getControl().getId() == -1)
                searchKey = currentlyRunningMacro.getSearchValue(getForm().getIndexColumnDatatype(), false, true);
            else {
                // Control id passed
                try {
                    // Is the value entered a VARIABLE?
                    if (getControl().getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE) {
                        // A VARIABLE control is converted to the index column datatype. Other
                        // controls use their own data datatype.
                        searchKey = getForm().getTable().getColumnValue(getControl().getColumnPositionWhenReading(), getControl().getId(),
                                                 getControl().getDatatypeOfControl(), getForm().getIndexColumnDatatype());
                    } else {
                        searchKey = getForm().getTable().getColumnValue(getControl().getColumnPositionWhenReading(), getControl().getId(),
                                                 getControl().getDatatypeOfControl(), getControl().getDatatypeOfData());
                    }
                } catch (DroidDBExceptionConversionError exception) {
                	getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
                	// Returning here leaves skipCount at 0, so no actions are skipped.
                	return;
                } catch (DroidDBExceptionNotImplemented exception) {
                    getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
                    return;
                }
            }
            // A null key skips the search without any message.
            if (searchKey != null) {
                try {
                    final boolean recordFound = getForm().getTable().search(searchKey, null, exactMatch);
                    // A nonzero skip count makes the not-found case silent, and the macro skips
                    // that many actions instead.
                    if (!recordFound) {
                        // Have to take into account the "skipping if record not found" property
                        skipCount = getSkipIfNotFound();
                        // Are we supposed to show a message?
                        if (skipCount == 0) {
                            currentlyRunningMacro.showMessage(R.string.err_record_not_found, true);
                        }
                    }
                } catch (DroidDBExceptionConversionError exception) {
                	currentlyRunningMacro.showMessage(R.string.err_conversion_error, true);
                } catch (DroidDBExceptionNotImplemented exception) {
                    currentlyRunningMacro.showMessage(exception.toString(), true);
                }
            }
        }
    }

    /**
     * Gets the RECORD SEARCH skipping out based on record not found property.  If skipping out, this
     * is the number of actions to skip.
     * @return  Number of actions to skip.
     */
    @Override
    public int getSkipCount() {
    	// Meaningful only after run(). A value of 0 means no actions are skipped.
    	return skipCount;
    }
}
