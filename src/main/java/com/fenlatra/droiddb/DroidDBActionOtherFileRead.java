/*
 * Reads one line from an open numbered file handle, stores it in a named column of the form's
 * table, and then refreshes the table. The caller supplies the target column, its id and both
 * datatypes at construction, and the handle number is the next byte of the action stream. Any
 * file, conversion or SQL error is shown as a message through the running macro, and the action
 * stops.
 */
package com.fenlatra.droiddb;

import android.database.SQLException;

import java.io.EOFException;
import java.io.IOException;

//---------------------------------------------------------------------------
/**
 * File read action.
 * Reads up to a line of data from a file, and writes into a column the line of data.
 *
 */
public class DroidDBActionOtherFileRead extends DroidDBAction {
    private short id;
    private String columnName;
    private DroidDBEnumDatatype datatypeOfControl;
    private DroidDBEnumDatatype datatypeOfData;
    /**
     * The handle number is read as a signed byte, after the base action has consumed its own
     * fields from the stream.
     */
    private short fileNumber;

    public DroidDBActionOtherFileRead(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control,
                                      DroidDBEnumActionType type, short id, String columnName,
                                      DroidDBEnumDatatype datatypeOfControl,
                                      DroidDBEnumDatatype datatypeOfData) throws EOFException, IOException {
        super(form, dis, control, type);
        this.id = id;
        this.columnName = columnName;
        this.datatypeOfControl = datatypeOfControl;
        this.datatypeOfData = datatypeOfData;
        // Read the file number
        fileNumber = dis.readByte();
    }

    @Override
    public void run() {
        // Read the line from the file
        DroidDBInputOutputFile file;
        try {
            file = getForm().getInputOutputFile(fileNumber);
        } catch (IOException e) {
            getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
            return;
        }
        String line;
        try {
            line = file.readLine();
            // A null line means end of file. It is treated as an empty string, so a read past the
            // end clears the column instead of failing.
            if (line == null) {
                line = "";
            }
        } catch (IOException e) {
            getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
            return;
        }
        DroidDBValue v = new DroidDBValue(getForm(), line);
        // For INTEGER, DOUBLE, BOOLEAN, DATETIME and BINARY data, empty text becomes a null value
        // instead of being converted. Text datatypes keep the empty string.
        if (v == null || v.isZeroLengthString()) {
            switch (datatypeOfData) {
                case INTEGER:
                case DOUBLE:
                case BOOLEAN:
                case DATETIME:
                case BINARY:
                    v = null;
                    break;
            }
        }

        // Convert the data to the datatype of the data unless the control is a variable
        try {
            // When the control is a VARIABLE, the text is stored without conversion. Every other
            // control first converts it to the column's data type.
            if (v != null && datatypeOfControl != DroidDBEnumDatatype.VARIABLE) {
                v.convertToDatatype(datatypeOfData);
            }
            getForm().getTable().setColumnValue(columnName, id, datatypeOfControl, datatypeOfData, v);
            getForm().getTable().refresh();
        } catch (DroidDBExceptionConversionError e) {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
        } catch (DroidDBExceptionNotImplemented e) {
            getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
        } catch (SQLException e) {
            getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
        } catch (DroidDBExceptionmEnableFailure e) {
            getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
        }
    }
}
