package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

/**
 * Runs a macro explicitly.
 * 
 */
public class DroidDBActionOtherRunMacro extends DroidDBAction
{
    // Control index for the control that contains the source macro
    private short macroControlIndex;
    
    /**
     * Default constructor that reads a Run Macro action from a binary input stream.
     * 
     * @param form Parent form
     * @param dis Input stream containing action binary data
     * @param control Control that owns this action (cannot be null)
     * @param actionType Action type
     * @throws EOFException If end of file is reached before reading all data for this action
     * @throws IOException If an I/O error occurs while reading file data
     */
    public DroidDBActionOtherRunMacro(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
    {
        super(form, dis, control, actionType);
        
        macroControlIndex = control.getChangedEventMacroControlIndex();
    }
    
    /**
     * Constructor that makes a Run Macro action directly, without reading it from the binary file.
     * 
     */
    public DroidDBActionOtherRunMacro(DroidDBForm form, short macroControlIndex)
    {
        super(form, DroidDBEnumActionType.OTHER_RUN_MACRO);
        
        this.macroControlIndex = macroControlIndex;
    }
    
    /**
     * Returns control index for the control that contains the source macro 
     */
    public short getMacroControlIndex()
    {
        return macroControlIndex;
    }
    
    /**
     * Run this action.  No-op.
     */
    @Override
    public void run()
    {
    }

}
