/*
 * Evaluates the action's expression and writes its string value to an open numbered file handle,
 * with or without a line feed. The handle number and the line feed choice are fixed at
 * construction from the stream and the flags. The expression is evaluated before the handle is
 * looked up, so an evaluation error stops the action before the file is touched. Each failure is
 * reported as a message through the running macro.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;

//---------------------------------------------------------------------------
/**
 * File write action.
 * Writes a line of data out to a file, data is evaluated from the specified expression.
 *
 */
public class DroidDBActionOtherFileWrite extends DroidDBAction {
    private short fileNumber;
    /**
     * This is true when the action flags are nonzero. It is passed to the write so that no line
     * feed follows this output.
     */
    private boolean noLineFeed;

    public DroidDBActionOtherFileWrite(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control,
                                       DroidDBEnumActionType type) throws EOFException, IOException {
        super(form, dis, control, type);
        // Read the file number
        fileNumber = dis.readByte();
        if (getFlags() == 0) {
            // Write a line feed
            noLineFeed = false;
        } else {
            // Don't write a line feed on this write
            noLineFeed = true;
        }
    }

    @Override
    public void run() {
        // Evaluate the expression to get the (string) value to write to the file
        String out;
        try {
           DroidDBValue v =getExpression().evaluate(getForm(), (short) 0, (short) 3);
            // A null result is written as an empty string instead of stopping the action.
            if( v == null)
                out = "";
            else
                out = v.getString();
        } catch (DroidDBExceptionConversionError e) {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
            return;
        } catch (ParseException e) {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
            return;
        } catch (DroidDBExceptionDivisionByZero e) {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_division_by_zero, true);
            return;
        } catch (DroidDBExceptionBadScalarArgument e) {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_bad_scalar_argument, true);
            return;
        } catch (DroidDBExceptionNotImplemented e) {
            getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
            return;
        } catch (IOException e) {
            getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
            return;
        }

        DroidDBInputOutputFile file;
        try {
            file = getForm().getInputOutputFile(fileNumber);
        } catch (IOException e) {
            getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
            return;
        }
        try {
            // A failed write is only reported. The handle stays assigned, and the action ends
            // normally.
            file.write(out, noLineFeed);
        } catch (IOException e) {
            getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
        }
    }
}
