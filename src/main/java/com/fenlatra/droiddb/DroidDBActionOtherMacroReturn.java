package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

/**
 * Run by an #OTHER_MACRO_RETURN event.
 * 
 * This action is a no-op.
 * 
 */
public class DroidDBActionOtherMacroReturn extends DroidDBAction
{
    /**
     * Default constructor that reads a Macro Return action from a binary input stream.
     * 
     * @param form Parent form
     * @param dis Input stream containing action binary data
     * @param control Control that owns this action
     * @param actionType Action type
     * @throws EOFException If end of file is reached before reading all data for this action
     * @throws IOException If an I/O error occurs while reading file data
     */
    public DroidDBActionOtherMacroReturn(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
    {
        super(form, dis, control, actionType);
    }
    
    /**
     * Run this action.  No-op.
     */
    @Override
    public void run()
    {
    }

}
