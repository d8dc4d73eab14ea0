/*
 * Deletes a file whose name comes either from a column of the form's table or from the running
 * macro's file pathname lookup. A column is read through the bound control's read position, id and
 * datatypes. A null or zero-length value from either source becomes an empty name. The name is
 * then resolved against the application folder unless it starts with a slash or a backslash, and
 * the file is deleted.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

//---------------------------------------------------------------------------
/**
 * Delete file action.
 * Deletes the specified file.
 *
 */
public class DroidDBActionOtherFileDelete extends DroidDBAction {
    public DroidDBActionOtherFileDelete(DroidDBForm form, DroidDBBufferedInputStream dis,
                                        DroidDBControl control, DroidDBEnumActionType type) throws EOFException, IOException {
        super(form, dis, control, type);
    }

    @Override
    public void run() {
        // Read the filename from the column string
        DroidDBValue filename;
        String filenameString = null;
        // An id of -1 means no column is bound, so the name is requested from the macro under the
        // "FileOpen" key instead.
        if (getControl().getId() != -1) {
            try {
                filename = getForm().getTable().getColumnValue(getControl().getColumnPositionWhenReading(),
                        getControl().getId(), getControl().getDatatypeOfControl(), getControl().getDatatypeOfData());
                if (filename == null || filename.isZeroLengthString()) {
                    filenameString = "";
                } else {
                    filenameString = filename.getString();
                }
            } catch (DroidDBExceptionConversionError e) {
                getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
                return;
            } catch (DroidDBExceptionNotImplemented e) {
                getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
                return;
            }
        } else {
            DroidDBMacro macro = getForm().getCurrentlyRunningMacro();
            // With no running macro there is no pathname to ask for, so the action returns without
            // deleting anything.
            if (macro == null) return;
            filename = macro.getFilePathname("FileOpen", false, true);
            try {
                if (filename == null || filename.isZeroLengthString()) {
                    filenameString = "";
                } else {
                    filenameString = filename.getString();
                }
            } catch (DroidDBExceptionConversionError e) {
                getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
                return;
            }
        }

        // If not an absolute path then it is relative to the application folder
        File f;
        // For example, "data.txt" becomes a file inside the application folder, while "/a/b.txt"
        // is used as given. An empty name resolves to the application folder path itself. Whether
        // delete succeeds is not checked.
        if (!filenameString.startsWith("\\") && !filenameString.startsWith("/")) {
            // Relative path
            f = new File(getForm().getApplicationFolder(), filenameString);
        } else {
            f = new File(filenameString);
        }

        // Delete the file
        f.delete();
    }
}
