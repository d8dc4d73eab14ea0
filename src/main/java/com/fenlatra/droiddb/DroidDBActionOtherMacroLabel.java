package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

/**
 * Run by an #OTHER_MACRO_LABEL event.
 * 
 * This action is a no-op; it only carries the macro label.
 * 
 */
public class DroidDBActionOtherMacroLabel extends DroidDBAction
{
    String macroLabel;

    /**
     * Default constructor that reads a Macro Label action from a binary input stream.
     * 
     * @param form Parent form
     * @param dis Input stream containing action binary data
     * @param control Control that owns this action
     * @param actionType Action type
     * @param macroLabel Macro label that corresponds to this action
     * @throws EOFException If end of file is reached before reading all data for this action
     * @throws IOException If an I/O error occurs while reading file data
     */
    public DroidDBActionOtherMacroLabel(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType, String macroLabel) throws EOFException, IOException
    {
        super(form, dis, control, actionType);
        
        this.macroLabel = macroLabel;
    }
    
    /**
     * Run this action.  No-op.
     */
    @Override
    public void run()
    {
    }
    
    /**
     * @return Macro label for this action
     */
    public String getMacroLabel()
    {
        return macroLabel;
    }

}
