/*
 * Hides or shows a control through the running macro, using the action's tab-order control as the
 * target. Flags of zero mean show, and any other value means hide. Nothing happens when no macro
 * is running.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

//---------------------------------------------------------------------------
/**
 * Hide/show control.
 * Hides or shows the specified control.
 *
 */
public class DroidDBActionOtherHideShow extends DroidDBAction {
    /**
     * This is fixed at construction, and run only passes it on.
     */
    private boolean hide;

    public DroidDBActionOtherHideShow(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control,
                                      DroidDBEnumActionType type) throws EOFException, IOException {
        super(form, dis, control, type);
        if (getFlags() == 0) {
            hide = false;
        } else {
            hide = true;
        }
    }

    @Override
    public void run() {
        DroidDBMacro macro = getForm().getCurrentlyRunningMacro();


        if (macro != null) {
            macro.hideShow(getTabOrderControl(), hide);
        }
    }
}
