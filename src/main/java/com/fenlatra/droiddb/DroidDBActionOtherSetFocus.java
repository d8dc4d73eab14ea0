package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

/**
 * Run by an #OTHER_SET_FOCUS event.
 * 
 */
public class DroidDBActionOtherSetFocus extends DroidDBAction
{
    /**
     * Default constructor that reads a SET FOCUS action from a binary input stream.
     * 
     * @param form Parent form
     * @param dis Input stream containing action binary data
     * @param control Control that owns this action
     * @param actionType Action type
     * @throws EOFException If end of file is reached before reading all data for this action
     * @throws IOException If an I/O error occurs while reading file data
     */
    public DroidDBActionOtherSetFocus(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
    {
        super(form, dis, control, actionType);
    }
    
    /**
     * Run this action.
     */
    @Override
    public void run()
    {
        DroidDBMacro macro = getForm().getCurrentlyRunningMacro();
        if (macro != null)
        {
            macro.setFocus(getTabOrderControl());
        }
    }

}
