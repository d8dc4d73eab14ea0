/*
 * Closes one numbered file handle of the form, or all of them, and then detaches each handle from
 * the form. The handle number is one byte read from the action stream at construction. The run
 * method closes the file through the form, then clears its slot, and ignores any IOException at
 * each step.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

//---------------------------------------------------------------------------
/**
 * File close action.
 * Closes the specified file handle.
 *
 */
public class DroidDBActionOtherFileClose extends DroidDBAction {
    /**
     * The handle number is read as a signed byte. A value of 0 selects every handle from 1 to 8.
     */
    private short fileNumber;

    public DroidDBActionOtherFileClose(DroidDBForm form, DroidDBBufferedInputStream dis,
                                       DroidDBControl control, DroidDBEnumActionType type) throws EOFException, IOException {
        super(form, dis, control, type);
        // Read the file number
        fileNumber = dis.readByte();
    }

    @Override
    public void run() {
        if (fileNumber == 0) {
            // Closing all file handles
            for (short i = 1; i < 9; i++) {
                try {
                    DroidDBInputOutputFile file = getForm().getInputOutputFile(i);
                    file.close();
                } catch (IOException e) {
                    // Do nothing
                }
                // The slot is cleared even when the close above failed, so the handle can be
                // reused and the loop for handle 0 moves on to the next handle.
                try {
                    getForm().setInputOutputFile(i, null);
                } catch (IOException e) {
                    // Do nothing
                }
            }
            return;
        }

        // Closing a specific file handle
        try {
            DroidDBInputOutputFile file = getForm().getInputOutputFile(fileNumber);
            file.close();
        } catch (IOException e) {
            // Do nothing
        }
        try {
            getForm().setInputOutputFile(fileNumber, null);
        } catch (IOException e) {
            // Do nothing
        }
    }
}
