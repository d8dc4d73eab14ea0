/*
 * Forwards a grid operation to the running macro, aimed at the action's tab-order control. The
 * operation code is the action's flags value, taken at construction. When no macro is running, the
 * action does nothing.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

//---------------------------------------------------------------------------
/**
 * Grid action.
 * Performs grid action to the associated grid control, if any.
 *
 */
public class DroidDBActionOtherGrid extends DroidDBAction {
    /**
     * The operation code is passed to the macro unchanged.
     */
    private short gridOp;

    public DroidDBActionOtherGrid(DroidDBForm form, DroidDBBufferedInputStream dis,
                                  DroidDBControl control, DroidDBEnumActionType type) throws EOFException,
                                                                                             IOException {
        super(form, dis, control, type);
        gridOp = getFlags();
    }

    @Override
    public void run() {
        DroidDBMacro macro = getForm().getCurrentlyRunningMacro();
        if (macro != null) {
            macro.grid(getTabOrderControl(), gridOp);
        }
    }
}
