package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

//---------------------------------------------------------------------------
/**
 * File open action.
 * Opens the file with the specified handle and access level, optionally reads the filename from a text column.
 *
 */
public class DroidDBActionOtherFileOpen extends DroidDBAction {
    /**
     * Handle slot the opened file is stored in, read as one byte.
     */
    private short fileNumber;
    /**
     * Access mode from the action flags. It is passed to the file and also picks the path prompt
     * below.
     */
    private short fileAccess;

    public DroidDBActionOtherFileOpen(DroidDBForm form, DroidDBBufferedInputStream dis,
                                      DroidDBControl control, DroidDBEnumActionType type) throws EOFException, IOException {
        super(form, dis, control, type);
        // Read the file number
        fileNumber = dis.readByte();
        fileAccess = getFlags();
    }

    @Override
    public void run() {
        // Read the filename from the column string
        DroidDBValue filename;
        String filenameString = null;
        if (getControl().getId() != -1) {
            try {
                filename = getForm().getTable().getColumnValue(getControl().getColumnPositionWhenReading(),
                        getControl().getId(), getControl().getDatatypeOfControl(), getControl().getDatatypeOfData());
                // An empty column value becomes null, which skips the open entirely and leaves the
                // handle as it was.
                if (filename == null || filename.isZeroLengthString()) {
                    filenameString = null;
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
            if (macro == null) return;
            String folder;
            // Modes 1 and 2 use the "FileSave" path; any other mode uses "FileOpen".
            switch (fileAccess) {
                case 1:
                case 2:
                    folder = "FileSave";
                    break;
                default:
                    folder = "FileOpen";
                    break;
            }
            filename = macro.getFilePathname(folder, false, true);
            try {
                // Unlike the column case, an empty path here becomes "" and an open is still
                // attempted.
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

        // If the filename is not an absolute path then it is relative to the application folder
        if (filenameString != null) {
            File f;
            // A leading backslash or slash marks an absolute path; otherwise the name is resolved
            // under the application folder.
            if (!filenameString.startsWith("\\") && !filenameString.startsWith("/")) {
                // Relative path
                f = new File(getForm().getApplicationFolder(), filenameString);
            } else {
                f = new File(filenameString);
            }

            // Open the file and set it in the file array
            DroidDBInputOutputFile file;
            // The new file is opened before the handle is touched, so a failed open leaves any
            // file already on that handle open and in place.
            try {
                file = new DroidDBInputOutputFile(getForm(), fileAccess, f);
            } catch (FileNotFoundException e) {
                getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
                return;
            } catch (IOException e) {
                getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
                return;
            }
            DroidDBInputOutputFile oldFile;
            try {
                // setInputOutputFile returns the file previously in the slot; null means the slot
                // was free and nothing needs closing.
                oldFile = getForm().setInputOutputFile(fileNumber, file);
                // If we're reassigning a file to a handle, then we'll close out the previously open file where the handle
                // is assigned
                if (oldFile == null) return;
            } catch (IOException e) {
                getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
                return;
            }

            // Need to close the old file attached to the file handle
            try {
                // Close errors on the replaced file are ignored; the new file is already in the
                // slot.
                oldFile.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }
}
