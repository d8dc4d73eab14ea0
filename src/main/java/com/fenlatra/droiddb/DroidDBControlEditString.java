package com.fenlatra.droiddb;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * String edit control. When fileSelection is nonzero, tapping opens a file dialog and the chosen
 * path becomes the value, and focus hides the keyboard instead of showing it.
 */
public class DroidDBControlEditString extends DroidDBControlEdit implements View.OnClickListener, View.OnFocusChangeListener, DroidDBSimpleFileDialog.SimpleFileDialogListener
// Edit Control.
{
	private final static short FILESELECT_OFF = 0;
	private final static short FILESELECT_OPEN = 1;
	private final static short FILESELECT_SAVE = 2;
	private final static short FILESELECT_FOLDER = 3;

	// Bit flags:
	private final static short MASKED_PASSWORD = 2;

	private String stringDefault;
	private short fileSelection;

	public DroidDBControlEditString(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBEnumControlType controlType, short controlIndex) throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate
	{
		super(form, dis, controlType, controlIndex);

		// Every field is read in stream order even when ignored, because later fields are found
		// only by position. Dropping a read shifts all later values.
		short flags = dis.readByte();
		stringDefault = dis.readString();
		dis.readByte(); // Field Control Type Code
		dis.readInt(); // "default datatype size allocation"
		dis.readByte(); // (Obsolete) Image Data Type
		dis.readInt(); // (Obsolete) "default datatype size allocation"
		// Holds one of the FILESELECT_* values (0 to 3). Any other nonzero value still enables the
		// dialog, which then opens as "FileSave".
		fileSelection = dis.readByte();
		@SuppressWarnings("unused")
		String filterToShowWhenOpeningForFileSelectionList = dis.readString(); // Ignore.
		dis.readShort(); // Unused
		@SuppressWarnings("unused")
		String fileSelectionInitialFilename = dis.readString(); // (Because you can't set it.)

		// ********************************************************************
		// DroidDB-specific:
		// ********************************************************************
		this.getEdit().setOnClickListener(this); // just in case
		// Only multiline edits bound to string data may wrap. TOP gravity keeps the text at the
		// top of the tall box, and every other case is forced to one line.
		if (controlType == DroidDBEnumControlType.CONTROL_MULTILINE_EDIT && this.getDatatypeOfData() == DroidDBEnumDatatype.STRING)
		{
			this.getEdit().setGravity(this.getEdit().getGravity() | Gravity.TOP);
		}
		else
		{
			this.getEdit().setSingleLine(true);
		}

		// Bit 2 of flags masks the text. Other bits in flags are read but ignored here.
		if ((flags & MASKED_PASSWORD) != 0)
		{
			this.getEdit().setTransformationMethod(new PasswordTransformationMethod());
		}

		this.getEdit().setOnFocusChangeListener(this);
	}

	@Override
	public String isValidValue(String newValue)
	{
		// No validation is performed since this is a string; any string is allowed
		return newValue;
	}

	@Override
	public void display(String stringValue)
	// ********************************************************************
	// Public Methods
	// ********************************************************************
	{
		super.display(stringValue);
	}

	/**
	 * The macro value is recorded even while a macro runs, so the macro sees the chosen file. The
	 * widget text changes only when no macro is running, and null is shown as empty.
	 */
	public synchronized void displayFilename(String stringValue) throws DroidDBExceptionNotImplemented
	// Displays a filename chosen in the file selection dialog.
	{
		super.display();
		if (stringValue == null)
		{
			this.setValueWhenMacroIsRunning(null);
		}
		else
		{
			this.setValueWhenMacroIsRunning(new DroidDBValue(this.getForm(), stringValue));
		}
		if (this.getForm().getCurrentlyRunningMacro() == null)
		{
			this.display(stringValue == null ? "" : stringValue);
		}
	}

	/**
	 * The value comes from the variable with this id or from the current record's column. Null is
	 * kept as null for macros but shown as empty text. This always returns false.
	 */
	@Override
	public boolean display() throws DroidDBExceptionNotImplemented
	{
		super.display();
		String stringValue;

		if (this.getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
		{
			stringValue = DroidDBVariable.getString(this.getForm(), this.getId());
		}
		else
		{
			stringValue = this.getForm().getTable().getString(this.getColumnPositionWhenReading());
		}
		if (stringValue == null)
		{
			this.setValueWhenMacroIsRunning(null);
		}
		else
		{
			this.setValueWhenMacroIsRunning(new DroidDBValue(this.getForm(), stringValue));
		}

		if (this.getForm().getCurrentlyRunningMacro() == null)
		{
			this.display(stringValue == null ? "" : stringValue);
		}
		return false;
	}

	@Override
	public void displayDefault() throws DroidDBExceptionNotImplemented
	{
		super.displayDefault();
		// Unlike display(), the default is always wrapped in a value, even when it is empty.
		this.setValueWhenMacroIsRunning(new DroidDBValue(this.getForm(), this.stringDefault));
		if (this.getForm().getCurrentlyRunningMacro() == null)
		{
			this.display(this.stringDefault);
		}
	}

	@Override
	public void displayNoRecord()
	{
		this.setValueWhenMacroIsRunning(null);
		if (this.getForm().getCurrentlyRunningMacro() == null)
		{
			this.display("");
		}
	}

	@Override
	public DroidDBValue getValue() throws DroidDBExceptionNotImplemented
	{
		DroidDBValue valueWhenMacroIsRunning;

		// While app is running in background due to a macro running, we can no longer get the value from the control because it
		// would be from a different record than the one the macro was intended to see it from.
		if (this.getForm().getCurrentlyRunningMacro() != null)
		{
			valueWhenMacroIsRunning = this.getValueWhenMacroIsRunning();
		}
		else
		{
			String value;

			value = this.getEdit().getText().toString();
			// Empty text yields null, so a cleared field reads the same as a null column.
			if (value.length() == 0)
			{
				valueWhenMacroIsRunning = null;
			}
			else
			{
				valueWhenMacroIsRunning = new DroidDBValue(this.getForm(), value);
			}
		}

		return valueWhenMacroIsRunning;
	}

	@Override
	public void onClick(View v)
	{
		if (this.fileSelection != DroidDBControlEditString.FILESELECT_OFF)
		{
			// The dialog opens only on a record the user may change. A failed read leaves
			// directory and filename null, so the dialog starts at its own default with an empty
			// name.
			if (this.getForm().getTable().positionedOnRecord() == true && !this.getReadOnly())
			{
				String filename = null;
				String directory = null;

				try
				{
					DroidDBValue value = this.getValue();
					if (value == null)
					{
						directory = null;
						filename = null;
					}
					else
					{
						// For example, "/data/a/b.txt" gives parent "/data/a" and name "b.txt". A
						// bare name has a null parent, so the dialog opens at its default folder.
						File file = new File(value.getString());
						directory = file.getParent();
						filename = file.getName();
					}
				}
				catch (DroidDBExceptionNotImplemented e)
				{
					// generate hard error dialog?
				}
				catch (DroidDBExceptionConversionError e)
				{
					// generate hard error instead?
				}
				DroidDBSimpleFileDialog FileSaveDialog = new DroidDBSimpleFileDialog(this.getForm().getActivity(), (this.fileSelection == DroidDBControlEditString.FILESELECT_OPEN ? "FileOpen" : (this.fileSelection == DroidDBControlEditString.FILESELECT_SAVE ? "FileSave" : (this.fileSelection == DroidDBControlEditString.FILESELECT_FOLDER ? "FolderChoose" : "FileSave"))), this);
				if (filename != null)
				{
					FileSaveDialog.Default_File_Name = filename;
				}
				else
				{
					FileSaveDialog.Default_File_Name = "";
				}

				if (directory != null)
				{
					FileSaveDialog.chooseFile_or_Dir(directory);
				}
				else
				{
					FileSaveDialog.chooseFile_or_Dir();
				}
			}
		}
	}

	@Override
	public void onChosenDir(String chosen)
	{
		// A null choice leaves the value unchanged.
		if (chosen != null)
		{
			try
			{
				this.displayFilename(chosen);
			}
			catch (DroidDBExceptionNotImplemented e)
			{
				// Don't know what to do here.
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	// Uses the system keyboard; file selection fields hide it instead.
	{
		super.onFocusChange(v, hasFocus);
		if (this.fileSelection != DroidDBControlEditString.FILESELECT_OFF)
		{
			if (hasFocus)
			{
				// The file name is picked from a dialog, so hide the keyboard.
				InputMethodManager imm = (InputMethodManager) this.getForm().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown explicitly.
				imm.hideSoftInputFromWindow(this.getEdit().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
		else
		{
			if (hasFocus)
			{
				InputMethodManager imm = (InputMethodManager) this.getForm().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// For plain fields the keyboard is shown with SHOW_FORCED on every gain of
				// focus.
				imm.showSoftInput(this.getEdit(), InputMethodManager.SHOW_FORCED);
			}
		}
	}
}
