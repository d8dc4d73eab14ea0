package com.fenlatra.droiddb;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.io.EOFException;
import java.io.IOException;

/**
 * This class is for managing a dropdown control.
 *
 * The options come from the form definition and, if a related (remote) table
 * is defined, from the rows of that table, optionally filtered by a key taken
 * from the current record or from a variable.
 */
public class DroidDBControlDropdown extends DroidDBControl implements AdapterView.OnItemSelectedListener {
	/*
	 * PRIVATE VARIABLES
	 */
	private Spinner spinner;
	private short optionCount; // Number of dropdown options including any read from the related table
	private short optionCountDefinedInFormDefinition; // Number of dropdown options listed within form definition
	private String optionNames[]; // Names (captions) for dropdown options, in final 0-based order
	private String optionNamesDefinedInFormDefinition[]; // Captions set in form definition (0-based)
	private int optionCodes[]; // Option codes (the values the options represent), in final 0-based order
	private int optionCodesDefinedInFormDefinition[]; // Option codes as set in form definition (0-based)
	private int optionDefault; // Code of the default option
	private boolean navigational; // Selecting an option navigates to the matching record
	private DroidDBEnumDatatype codesDatatype; // Datatype of codes column in related table
	private short codesId; // ID code for codes column in related table
	private String codesColumnName; // Column name for codes in related table
	private DroidDBEnumDatatype namesDatatype; // Datatype of names column in related table
	private short namesId; // ID code for names column in related table
	private String namesColumnName; // Column name for names in related table
	private DroidDBEnumDatatype localKeyDatatype; // Datatype of linking value in local table
	private short localKeyId; // If using local variable as linking field, variable ID code
	private String localKeyColumnName; // Column name for linking field in local table
	private int localKeyColumnPositionWhenReading; // Column position of local key column in local table
	private DroidDBEnumDatatype remoteKeyDatatype; // Datatype of linking value in related table
	private short remoteKeyId; // ID code for linking column in related table
	private String remoteKeyColumnName; // Column name for linking field in related table
	private String remoteTableName; // Related table, "" if none
	private DroidDBValue currentKeyValue; // Key value the currently displayed option list was read with
	private int suppressChangedEvent; // Used to help prevent firing of the changed event
	private int positionChosenByDisplay = NOTHING_SELECTED; // Position clearSpinnerSelection last selected
	private static final int NOTHING_SELECTED = -1; // Index value meaning no option is selected

	/*
	 * CONSTRUCTOR
	 */
	@SuppressWarnings("deprecation")
	public DroidDBControlDropdown(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBEnumControlType controlType, short controlIndex)
			throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate {
		super(form, dis, controlType, controlIndex);

		int i;

		// Read control properties; the ones this control does not use are skipped
		dis.readByte();
		dis.readByte();
		navigational = dis.readByteAsBoolean(); // Selecting an option navigates to the matching record
		dis.readByte();
		dis.readByte();
		dis.readByte();
		dis.readByte();

		spinner = new Spinner(form.getActivity()); // Dropdown (Spinner) control
		setView(spinner, !getReadOnly());

		// Read the options that the user can select
		optionCountDefinedInFormDefinition = dis.readByte();

		optionNamesDefinedInFormDefinition = new String[optionCountDefinedInFormDefinition]; // (0-based)
		optionCodesDefinedInFormDefinition = new int[optionCountDefinedInFormDefinition]; // (0-based)
		for (i = 0; i < optionCountDefinedInFormDefinition; i++) {
			optionNamesDefinedInFormDefinition[i] = dis.readString(); // Word describing the option
			optionCodesDefinedInFormDefinition[i] = dis.readInt(); // Code of the option
		}

		// Read/store the default
		optionDefault = dis.readInt();

		// Read the information indicating the table and keys
		remoteTableName = dis.readString(); // Table for related records

		// Read remaining values only if a remote table is defined
		if (!remoteTableName.equals("")) {
			// Read the names column information: datatype in the low byte, column ID in the high 16 bits
			int datatypeNameId = dis.readInt();
			// Datatype in bits 0-7 and column ID in bits 16-31. Example: 0x00070003 gives datatype
			// byte 3 and ID 7.
			namesDatatype = DroidDBEnumDatatype.toDroidDBEnumDatatype((byte) (datatypeNameId & 0xff));
			namesId = (short) ((datatypeNameId >> 16) & 0xffff);
			namesColumnName = dis.readString(); // Name of column in related table used for option names

			// Then the codes column information, in the same layout
			int datatypeValueId = dis.readInt();
			codesDatatype = DroidDBEnumDatatype.toDroidDBEnumDatatype((byte) (datatypeValueId & 0xff));
			codesId = (short) ((datatypeValueId >> 16) & 0xffff);
			codesColumnName = dis.readString(); // Name of column in related table used for option codes

			// The local key information
			localKeyDatatype = DroidDBEnumDatatype.toDroidDBEnumDatatype(dis.readByte());
			localKeyId = dis.readShort(); // If using local variable as linking field, variable ID code
			localKeyColumnName = dis.readString(); // Name of column in local table used for linking field
			// The local key position is looked up by name in the form's table definition.
			setLocalKeyColumnPositionWhenReading(form.getTableDefinition().findColumnPositionWhenReading(localKeyColumnName));

			// Next the key information for the related table
			remoteKeyDatatype = DroidDBEnumDatatype.toDroidDBEnumDatatype(dis.readByte());
			remoteKeyId = dis.readShort();
			remoteKeyColumnName = dis.readString(); // Related table column used for linking field
		}

		// Must be done after the key information has been read
		readOptionsFromTable();

		// Add the options to the dropdown
		// must use our own array adapter as the regular one
		// does not allow you to set a text color
		DroidDBArrayAdapter adapter = new DroidDBArrayAdapter(form.getContext(), android.R.layout.simple_spinner_item, getFontCode(),
				getColorForeground());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Options that depend on a key are filled in when a record is displayed
		if (remoteTableName.equals("") || localKeyDatatype == DroidDBEnumDatatype.NONE) {
			for (i = 0; i < optionCount; i++) {
				adapter.add(optionNames[i]);
			}
		}
		spinner.setAdapter(adapter);
		// Null forces the first display of a keyed list to rebuild the adapter.
		currentKeyValue = null;

		// Set change triggers recalc
		if (!getReadOnly()) {
			// The recalc flag comes from the variable's definition or from the column's
			// definition, depending on what the control is bound to.
			if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE) {
				setChangeTriggersRecalc(form.getVariableChangeTriggersRecalc(getId()));
			} else {
				setChangeTriggersRecalc(form.getTableDefinition().getChangeTriggersRecalc(getColumnName()));
			}
		} else {
			// A read-only control never triggers a recalc.
			setChangeTriggersRecalc(false);
		}

		spinner.setOnItemSelectedListener(this);
		suppressChangedEvent = -1; // Changed event stays suppressed until the first selection event
	}

	/*
	 * FUNCTION: clearSpinnerSelection PUBLIC: no PURPOSE: Resets the spinner
	 * selection to the default option (or the first one if there is no default)
	 */
	private void clearSpinnerSelection() {
		if (spinner.getChildCount() > 0) {
			spinner.getChildAt(0).setBackgroundColor(getColorBackground()); // Colors the selected item with the control's background color
		}
		// Position 0 is selected first so that something is selected when no option has the
		// default code. The loop then picks the first option whose code equals the default.
		spinner.setSelection(0);

		for (short i = 0; i < optionCount; i++) {
			if (optionDefault == optionCodes[i]) {
				spinner.setSelection(i);
				break;
			}
		}
		positionChosenByDisplay = spinner.getSelectedItemPosition();
	} // function: clearSpinnerSelection

	/*
	 * FUNCTION: display PUBLIC: Yes PURPOSE: Displays the current data for the
	 * control
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean display() throws DroidDBExceptionNotImplemented {
		super.display();

		// The counter is raised only when it is zero or more, so the initial -1 state survives
		// display calls. While it is above zero, the changed-event macro does not run.
		if (suppressChangedEvent >= 0) {
			suppressChangedEvent++;
		}

		// While a macro runs, the stored value is the option index, not the option code. It stays
		// NOTHING_SELECTED when no option matches.
		setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(NOTHING_SELECTED))); // Overwritten below if an option matches

		// Redisplay the dropdown options when needed
		boolean optionListHasChanged;
		if (!remoteTableName.equals("") && localKeyDatatype != DroidDBEnumDatatype.NONE) {
			DroidDBValue keyValue = readOptionsFromTable();

			// The UI is only updated when no macro is running
			if (getForm().getCurrentlyRunningMacro() == null) {

				// Assume yes
				optionListHasChanged = true;

				try {
					// The list is unchanged only if it was read with the same key
					if (currentKeyValue == null) {

					} else if (DroidDBValue.compare(keyValue, currentKeyValue) == 0) {
						optionListHasChanged = false;
					} else {

					}
				} catch (DroidDBExceptionConversionError ignore) {
				}

				// If the new drop down list is different from the old one,
				// we display the new one
				if (optionListHasChanged) {
					// must use our own array adapter as the regular one
					// does not allow you to set a text color
					DroidDBArrayAdapter adapter = new DroidDBArrayAdapter(getForm().getContext(), android.R.layout.simple_spinner_item,
							getFontCode(), getColorForeground());
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					for (short i = 0; i < optionCount; i++) {
						adapter.add(optionNames[i]);
					}
					spinner.setAdapter(adapter);

					// Remembering the key lets later calls with the same key keep the current
					// adapter.
					currentKeyValue = keyValue;
				}
			}

		}

		if (getForm().getCurrentlyRunningMacro() == null) {
			clearSpinnerSelection();
		}

		// Select the option that matches the value of the column or variable
		switch (getDatatypeOfData()) {
		case INTEGER:
			Integer temp;
			if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE) {
				temp = DroidDBVariable.getInteger(getForm(), getId());
			} else {
				temp = getForm().getTable().getInteger(getColumnPositionWhenReading());
			}
			if (temp != null) {
				for (short i = 0; i < optionCount; i++) {
					if (temp == optionCodes[i]) {
						setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(i)));
						// We only handle UI elements when not running a macro
						if (getForm().getCurrentlyRunningMacro() == null) {
							spinner.setSelection(i);
						}
						break;
					}
				}
			}
			break;

		case DOUBLE:
			Double temp2;
			if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE) {
				temp2 = DroidDBVariable.getDouble(getForm(), getId());
			} else {
				temp2 = getForm().getTable().getDouble(getColumnPositionWhenReading());
			}
			int temp2clean;
			if (temp2 != null) {
				// A double is truncated toward zero before matching codes. Example: 2.9 matches
				// code 2 and -1.5 matches code -1.
				temp2clean = temp2.intValue();
				for (short i = 0; i < optionCount; i++) {
					if (temp2clean == optionCodes[i]) {
						setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(i)));
						// We only handle UI elements when not running a macro
						if (getForm().getCurrentlyRunningMacro() == null) {
							spinner.setSelection(i);
						}
						break;
					}
				}
			}
			break;

		case STRING:
			String temp3;
			if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE) {
				temp3 = DroidDBVariable.getString(getForm(), getId());
			} else {
				temp3 = getForm().getTable().getString(getColumnPositionWhenReading());
			}
			if (temp3 != null) {
				if (temp3.length() != 0) {
					for (short i = 0; i < optionCount; i++) {
						// String data is matched against option names case-insensitively, and the
						// first match wins.
						if (temp3.equalsIgnoreCase(optionNames[i])) {
							setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(i)));
							// We only handle UI elements when not running a macro
							if (getForm().getCurrentlyRunningMacro() == null) {
								spinner.setSelection(i);
							}
							break;
						}
					}
				}
			}
			break;

		default:
			throw new DroidDBExceptionNotImplemented("Dropdown control does not support this datatype");
		}

		// Mirrors the increment at the top, so a display call leaves the counter where it started.
		if (suppressChangedEvent > 0) {
			suppressChangedEvent--;
		}

		return false;

	} // function: display

	/*
	 * FUNCTION: displayDefault PUBLIC: Yes PURPOSE: Displays the default data
	 * for the control
	 */
	@Override
	public void displayDefault() throws DroidDBExceptionNotImplemented {
		super.displayDefault();

		if (suppressChangedEvent >= 0) {
			suppressChangedEvent++;
		}

		setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(NOTHING_SELECTED)));
		for (short i = 0; i < optionCount; i++) {
			if (optionDefault == optionCodes[i]) {
				setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(i)));
				break;
			}
		}

		if (getForm().getCurrentlyRunningMacro() == null) {
			// Redisplay the dropdown options when needed
			boolean optionListHasChanged;

			if (!remoteTableName.equals("") && localKeyDatatype != DroidDBEnumDatatype.NONE) {
				DroidDBValue keyValue = readOptionsFromTable();

				// Assume yes
				optionListHasChanged = true;

				try {
					// The list is unchanged only if it was read with the same key
					if (currentKeyValue == null) {

					} else if (DroidDBValue.compare(keyValue, currentKeyValue) == 0) {
						optionListHasChanged = false;
					} else {

					}
				} catch (DroidDBExceptionConversionError ignore) {
				}

				// If the new drop down list is different from the old one,
				// we display the new one
				if (optionListHasChanged) {
					// must use our own array adapter as the regular one
					// does not allow you to set a text color
					DroidDBArrayAdapter adapter = new DroidDBArrayAdapter(getForm().getContext(), android.R.layout.simple_spinner_item,
							getFontCode(), getColorForeground());
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					for (short i = 0; i < optionCount; i++) {
						adapter.add(optionNames[i]);
					}
					spinner.setAdapter(adapter);

					currentKeyValue = keyValue;
				}
			}

			clearSpinnerSelection();

			for (short i = 0; i < optionCount; i++) {
				if (optionDefault == optionCodes[i]) {
					spinner.setSelection(i);
					break;
				}
			}
		}

		if (suppressChangedEvent > 0) {
			suppressChangedEvent--;
		}

	} // function: displayDefault

	/*
	 * FUNCTION: displayNoRecord PUBLIC: Yes PURPOSE: Displays the control when
	 * there is no current record
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void displayNoRecord() {
		if (suppressChangedEvent >= 0) {
			suppressChangedEvent++;
		}

		setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(NOTHING_SELECTED)));
		if (getForm().getCurrentlyRunningMacro() == null) {
			// Options that depend on a key cannot be shown without a record
			if (!remoteTableName.equals("") && localKeyDatatype != DroidDBEnumDatatype.NONE) {
				// must use our own array adapter as the regular one
				// does not allow you to set a text color
				DroidDBArrayAdapter adapter = new DroidDBArrayAdapter(getForm().getContext(), android.R.layout.simple_spinner_item,
						getFontCode(), getColorForeground());
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				// Just show an empty drop down list
				adapter.clear();
				spinner.setAdapter(adapter);

				// Clear the key value
				currentKeyValue = null;
			}

			clearSpinnerSelection();
		}

		if (suppressChangedEvent > 0) {
			suppressChangedEvent--;
		}
	} // function: displayNoRecord

	/*
	 * FUNCTION: getValue() PUBLIC: Yes PURPOSE: Retrieve the value selected by
	 * the user for this control
	 */
	@Override
	public DroidDBValue getValue() throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError {
		int selected;
		DroidDBValue rValue = null;

		if (getForm().getCurrentlyRunningMacro() != null) {
			if (getValueWhenMacroIsRunning() == null) {
				return rValue;
			} else {
				// Inside a macro, the index stored by display() is used instead of the spinner.
				selected = getValueWhenMacroIsRunning().getInteger();
			}
		} else {
			// Outside a macro, the position in the spinner is the index into optionCodes and
			// optionNames.
			selected = spinner.getSelectedItemPosition();
		}

		if (selected == Long.MIN_VALUE || selected == NOTHING_SELECTED) {
			return rValue;
		}

		// Default to the first item if nothing is explicitly selected
		if (selected == NOTHING_SELECTED) {
			selected = 0;
		}

		// With no options, null is returned whatever the selection.
		if (optionCount == 0) {
			// Let the value be empty
		} else {
			switch (getDatatypeOfData()) {
			case INTEGER:
				// Integer and double data return the option code, while string data returns the
				// option name.
				rValue = new DroidDBValue(getForm(), Integer.valueOf(optionCodes[selected]));
				break;
			case DOUBLE:
				rValue = new DroidDBValue(getForm(), Double.valueOf(optionCodes[selected]));
				break;
			case STRING:
				rValue = new DroidDBValue(getForm(), optionNames[selected]);
				break;
			default:
				throw new DroidDBExceptionNotImplemented("Dropdown control does not support this datatype");
			}
		}

		return rValue;
	} // function: getValue

	/*
	 * FUNCTION: onItemSelected PUBLIC: No PURPOSE: If navigational, searches
	 * the table for the value the user selected. Otherwise, marks the record as
	 * changed, or resets the selection if the record cannot be changed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Nothing to do if the option already displayed was selected again (a device reports the
		// selection made by display() after display() has returned), including the position that
		// display() chose itself when no option matched the value
		if (getValueWhenMacroIsRunning() != null) {
			try {
				int selection = getValueWhenMacroIsRunning().getInteger();
				if (selection == NOTHING_SELECTED) {
					selection = positionChosenByDisplay;
				}
				if (selection != Long.MIN_VALUE && selection != NOTHING_SELECTED) {
					// Reselecting the option already recorded as displayed does not start
					// another search or mark the record as changed.
					if (selection == position) {
						// It is still a selection event, so it ends the initial suppression
						if (suppressChangedEvent == -1) {
							suppressChangedEvent = 0;
						}
						return;
					}
				}
			} catch (DroidDBExceptionConversionError ignore) {

			}
		}
		positionChosenByDisplay = NOTHING_SELECTED; // The user chose: choosing that position later is a choice too

		if (navigational) {
			try {
				if (suppressChangedEvent >= 0) {
					suppressChangedEvent++;
				}

				DroidDBValue otherValue = getValue();
				if (otherValue != null) {
					// Search on this control's column, restoring the form's index afterwards
					String copyTableIndexColumnName = getForm().getIndexColumnName();
					int copyTableIndexColumnPositionWhenReading = getForm().getIndexColumnPosition();
					DroidDBEnumDatatype copyTableIndexColumnDatatype = getForm().getIndexColumnDatatype();
					boolean indexNeedsToBeChanged = true;
					if (getColumnName().equalsIgnoreCase(copyTableIndexColumnName)) {
						if (copyTableIndexColumnPositionWhenReading == getColumnPositionWhenReading()) {
							if (copyTableIndexColumnDatatype == getDatatypeOfData()) {
								indexNeedsToBeChanged = false;
							}
						}
					}
					if (indexNeedsToBeChanged) {
						getForm().getTable().sort(getColumnName(), getColumnPositionWhenReading(), getDatatypeOfData());
					}
					getForm().getTable().search(otherValue, null, true);
					if (indexNeedsToBeChanged) {
						getForm().getTable().sort(copyTableIndexColumnName, copyTableIndexColumnPositionWhenReading,
								copyTableIndexColumnDatatype);
					}

				}
			} catch (DroidDBExceptionNotImplemented e) {
				DroidDBMessageBox.show(this.getForm().getActivity(), this.getForm(), e.toString());
			} catch (DroidDBExceptionConversionError e) {
				DroidDBMessageBox.show(this.getForm().getActivity(), this.getForm(), R.string.err_conversion_error);
			} finally {
				if (suppressChangedEvent > 0) {
					suppressChangedEvent--;
				}
			}

			// The changed-event macro runs only when no display or navigation step is holding the
			// counter above zero.
			if (suppressChangedEvent == 0) {
				if (getChangedEventMacroName().length() != 0) {
					DroidDBMacro.runMacro(getForm(), getChangedEventMacroControlIndex());
				}
			}
		} else {
			// Mark the record as changed if it can be written
			if (getForm().getTable() != null && getForm().getTable().setNeedsToBeWritten()) {
				if (getChangeTriggersRecalc()) {
					getForm().doAutoRecalc();
				}

				if (suppressChangedEvent == 0) {
					if (getChangedEventMacroName().length() != 0) {
						DroidDBMacro.runMacro(getForm(), getChangedEventMacroControlIndex());
					}
				}

			} else {
				// AdapterView reports Long.MIN_VALUE as its id when no row is selected.
				int selection = (int) spinner.getSelectedItemId();

				if (selection != NOTHING_SELECTED && selection != Long.MIN_VALUE) {

					if (suppressChangedEvent >= 0) {
						suppressChangedEvent++;
					}

					// The record cannot be changed, so undo the selection
					clearSpinnerSelection();

					if (suppressChangedEvent > 0) {
						suppressChangedEvent--;
					}
				}

			}
		}

		// The first selection event ends the initial suppression
		if (suppressChangedEvent == -1) {
			// The first selection event moves the counter from -1 to 0, after which changed-event
			// macros can run.
			suppressChangedEvent = 0;
		}

		return;

	} // function: onItemSelected

	/*
	 * FUNCTION: onNothingSelected PUBLIC: No PURPOSE: Called when the selection
	 * disappears from the view
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

		if (navigational) {
			if (suppressChangedEvent == 0) {
				if (getChangedEventMacroName().length() != 0) {
					DroidDBMacro.runMacro(getForm(), getChangedEventMacroControlIndex());
				}
			}
		} else {
			// Mark the record as changed if it can be written
			if (getForm().getTable() != null && getForm().getTable().setNeedsToBeWritten()) {
				if (getChangeTriggersRecalc()) {
					getForm().doAutoRecalc();
				}

				if (suppressChangedEvent == 0) {
					if (getChangedEventMacroName().length() != 0) {
						DroidDBMacro.runMacro(getForm(), getChangedEventMacroControlIndex());
					}
				}
			} else {

				int selection = (int) spinner.getSelectedItemId();

				if (selection != NOTHING_SELECTED && selection != Long.MIN_VALUE) {

					if (suppressChangedEvent >= 0) {
						suppressChangedEvent++;
					}

					// The record cannot be changed, so undo the selection
					clearSpinnerSelection();

					if (suppressChangedEvent > 0) {
						suppressChangedEvent--;
					}
				}

			}
		}

		// The first selection event ends the initial suppression
		if (suppressChangedEvent == -1) {
			suppressChangedEvent = 0;
		}

	} // function: onNothingSelected

	/*
	 * FUNCTION: readOptionsFromTable PUBLIC: no PURPOSE: Builds the option list
	 * from the form definition plus the rows of the related table. Returns the
	 * key value used to filter the related table.
	 */
	@SuppressWarnings("deprecation")
	private DroidDBValue readOptionsFromTable() {
		DroidDBValue rValue = null;

		// Initialize with the values defined in the form
		optionCount = optionCountDefinedInFormDefinition;
		// These alias the form-definition arrays. The fill below allocates new arrays before
		// writing, so the form-definition arrays themselves are never modified.
		optionNames = optionNamesDefinedInFormDefinition;
		optionCodes = optionCodesDefinedInFormDefinition;

		// Without a related table the options are exactly the form-defined ones, and null is
		// returned.
		if (!remoteTableName.equals("")) {
			DroidDBCursor dbCursorOptions = null;
			boolean moved;

			// Get the key value from the current record or variable
			if (localKeyDatatype == DroidDBEnumDatatype.NONE) {

			} else if (localKeyDatatype != DroidDBEnumDatatype.VARIABLE && (getForm().getTable() == null || getForm().getTable().getCursorCurrentRecord() == null || getForm().getTable().getCursorCurrentRecord().isNull(localKeyColumnPositionWhenReading))) {
				// A non-variable key with no table, no current record or a null key column returns
				// null and leaves only the form-defined options.
				return rValue;
			} else {
				switch (localKeyDatatype) {
				case INTEGER:
					rValue = new DroidDBValue(getForm(), getForm().getTable().getCursorCurrentRecord().getInt(localKeyColumnPositionWhenReading));
					break;
				case DOUBLE:
					rValue = new DroidDBValue(getForm(), getForm().getTable().getCursorCurrentRecord().getDouble(localKeyColumnPositionWhenReading));
					break;
				case BOOLEAN:
					rValue = new DroidDBValue(getForm(), getForm().getTable().getCursorCurrentRecord().getBoolean(localKeyColumnPositionWhenReading));
					break;
				case STRING:
					rValue = new DroidDBValue(getForm(), getForm().getTable().getCursorCurrentRecord().getString(localKeyColumnPositionWhenReading));
					break;
				case DATETIME:
					rValue = new DroidDBValue(getForm(), getForm().getTable().getCursorCurrentRecord().getDatetime(localKeyColumnPositionWhenReading));
					break;
				case VARIABLE:
					// A variable key is read directly, so no current record is needed.
					rValue = DroidDBVariable.get(getForm(), localKeyId);
					if (rValue == null) {
						return rValue;
					}
					break;
				default:
					return rValue;
				}
			}

			// Query the related table; the codes column is only needed when
			// the data is not a string
			final int NAMES_COLUMN;
			final int CODES_COLUMN;
			final int KEY_COLUMN;

			// With no mEnableCe object the related table is read through a SQL query with 0-based
			// columns. Otherwise the table is read through mEnableCeQuery with 1-based column
			// positions.
			if (getForm().getDatabase().getmEnableCe() == null) {
				String columnNameList[];

				// All names are put in quotes since they may be reserved words
				if (getDatatypeOfData() != DroidDBEnumDatatype.STRING) {
					columnNameList = new String[2];
					NAMES_COLUMN = 0;
					CODES_COLUMN = 1;
					KEY_COLUMN = -1;

					columnNameList[NAMES_COLUMN] = "\"" + namesColumnName + "\"";
					columnNameList[CODES_COLUMN] = "\"" + codesColumnName + "\"";
				} else {
					columnNameList = new String[1];
					NAMES_COLUMN = 0;
					CODES_COLUMN = -1;
					KEY_COLUMN = -1;

					columnNameList[NAMES_COLUMN] = "\"" + namesColumnName + "\"";
				}

				String sqlWhere;
				String sqlArgs[];
				if (localKeyDatatype == DroidDBEnumDatatype.NONE) {
					sqlWhere = null;
					sqlArgs = null;
				} else {
					sqlWhere = "\"" + remoteKeyColumnName + "\" = ?";
					sqlArgs = new String[1];
					try {
						// The key is bound as a string argument whatever its datatype.
						sqlArgs[0] = rValue.getStringData();
					} catch (DroidDBExceptionConversionError e) {
						// On a failed conversion, null is returned and the options stay as the
						// form defines them.
						return null;
					}
				}
				dbCursorOptions = getForm().getDatabase()
						.query(true, "\"" + remoteTableName + "\"", columnNameList, sqlWhere, sqlArgs, columnNameList[NAMES_COLUMN]);

			} else {
				// Column positions are 1-based here
				int columnCount;
				if (getDatatypeOfData() == DroidDBEnumDatatype.STRING) {
					if (localKeyDatatype == DroidDBEnumDatatype.NONE) {
						columnCount = 1;
						NAMES_COLUMN = 1;
						CODES_COLUMN = -1;
						KEY_COLUMN = -1;
					} else {
						columnCount = 2;
						NAMES_COLUMN = 1;
						CODES_COLUMN = -1;
						KEY_COLUMN = 2;
					}
				} else {
					if (localKeyDatatype == DroidDBEnumDatatype.NONE) {
						columnCount = 2;
						NAMES_COLUMN = 1;
						CODES_COLUMN = 2;
						KEY_COLUMN = -1;
					} else {
						columnCount = 3;
						NAMES_COLUMN = 1;
						CODES_COLUMN = 2;
						KEY_COLUMN = 3;
					}
				}

				// The column count is names, plus codes for non-string data, plus the key when one
				// is defined. Example: integer data with a local key gives 3.
				DroidDBmEnableCe.DroidDBCeTableDefinition retrievedTableDef = new DroidDBmEnableCe.DroidDBCeTableDefinition(remoteTableName, columnCount);

				retrievedTableDef.column[NAMES_COLUMN - 1].columnName = namesColumnName;
				retrievedTableDef.column[NAMES_COLUMN - 1].datatype = DroidDBmEnableCeTable.datatypeToCeType(namesDatatype);
				retrievedTableDef.column[NAMES_COLUMN - 1].id = namesId;

				// Add on the codes column if it was included
				if (getDatatypeOfData() != DroidDBEnumDatatype.STRING) {
					retrievedTableDef.column[CODES_COLUMN - 1].columnName = codesColumnName;
					retrievedTableDef.column[CODES_COLUMN - 1].datatype = DroidDBmEnableCeTable.datatypeToCeType(codesDatatype);
					retrievedTableDef.column[CODES_COLUMN - 1].id = codesId;
				}

				// Add on the key column
				if (localKeyDatatype != DroidDBEnumDatatype.NONE) {
					retrievedTableDef.column[KEY_COLUMN - 1].columnName = remoteKeyColumnName;
					retrievedTableDef.column[KEY_COLUMN - 1].datatype = DroidDBmEnableCeTable.datatypeToCeType(remoteKeyDatatype);
					retrievedTableDef.column[KEY_COLUMN - 1].id = remoteKeyId;
				}

				// Filter criteria: count, property ids, operators, values, and/or flag
				int filterCriteriaCount;
				int filterPropid[];
				short filterOp[];
				DroidDBValue filterValue[];
				boolean filterCriteriaAndOperator;

				// Only filter if a local key is defined
				if (localKeyDatatype == DroidDBEnumDatatype.NONE) {
					// Without a local key every row of the related table is read.
					filterCriteriaCount = 0;
					filterPropid = null;
					filterOp = null;
					filterValue = null;
					filterCriteriaAndOperator = false;
				} else {
					filterCriteriaCount = 1;
					filterPropid = new int[filterCriteriaCount];

					filterPropid[0] = DroidDBmEnableCeTable.getCePropid(remoteKeyDatatype, remoteKeyId);

					filterOp = new short[filterCriteriaCount];
					filterOp[0] = 10; // Key must match, as in the SQL query

					filterValue = new DroidDBValue[filterCriteriaCount];
					filterValue[0] = rValue;

					filterCriteriaAndOperator = false;
				}

				try {
					dbCursorOptions = getForm().getDatabase()
							.mEnableCeQuery(true, retrievedTableDef, filterCriteriaCount, filterPropid, filterOp, filterValue, filterCriteriaAndOperator, false, 0, namesColumnName);
				} catch (DroidDBExceptionConversionError e) {
					// On a failed conversion, null is returned and the options stay as the form
					// defines them.
					return null;
				}
			}

			moved = false;
			if (!dbCursorOptions.empty()) {
				int numberOfFetchedOptions;
				// Count number of options returned
				numberOfFetchedOptions = dbCursorOptions.getCount();
				// Arrays are sized for every fetched row plus the form-defined options, and each
				// skipped row lowers optionCount by one, so array entries at or beyond optionCount
				// go unused. Example: 2 form options and 5 rows with one duplicate give arrays of
				// length 7 and an optionCount of 6.
				optionCount = (short) (numberOfFetchedOptions + optionCountDefinedInFormDefinition);
				optionNames = new String[optionCount];
				optionCodes = new int[optionCount];

				// Options from the form definition come first
				int c;
				// Form-defined options always come first, so fetched options start at index
				// optionCountDefinedInFormDefinition.
				for (c = 0; c < optionCountDefinedInFormDefinition; c++) {
					optionNames[c] = optionNamesDefinedInFormDefinition[c];
					optionCodes[c] = optionCodesDefinedInFormDefinition[c];
				}

				// Append the retrieved options, skipping nulls and duplicate names
				DroidDBValue tempName, tempValue, compareTemp = null;
				boolean changed;
				while (true) {
					if (!moved) {
						if (!dbCursorOptions.moveToFirst()) {
							break;
						}
						moved = true;
					} else {
						if (!dbCursorOptions.moveToNext()) {
							break;
						}
					}

					// A null name, or a null code when codes are used, excludes the row
					if (dbCursorOptions.isNull(NAMES_COLUMN)) {
						optionCount--;
					} else if (getDatatypeOfData() == DroidDBEnumDatatype.STRING || !dbCursorOptions.isNull(CODES_COLUMN)) {
						if (dbCursorOptions.isNull(NAMES_COLUMN)) {
							tempName = null;
						} else {
							switch (namesDatatype) {
							case INTEGER:
								tempName = new DroidDBValue(getForm(), dbCursorOptions.getInt(NAMES_COLUMN));
								break;
							case DOUBLE:
								tempName = new DroidDBValue(getForm(), dbCursorOptions.getDouble(NAMES_COLUMN));
								break;
							case BOOLEAN:
								tempName = new DroidDBValue(getForm(), dbCursorOptions.getBoolean(NAMES_COLUMN));
								break;
							case STRING:
								tempName = new DroidDBValue(getForm(), dbCursorOptions.getString(NAMES_COLUMN));
								break;
							case DATETIME:
								tempName = new DroidDBValue(getForm(), dbCursorOptions.getDatetime(NAMES_COLUMN));
								break;
							default:
								tempName = null;
								break;
							}
						}

						if (getDatatypeOfData() == DroidDBEnumDatatype.STRING) {
							// No codes column; codes are the 1-based option positions
							tempValue = new DroidDBValue(getForm(), c + 1);
						} else if (dbCursorOptions.isNull(CODES_COLUMN)) {
							tempValue = null;
						} else {
							switch (codesDatatype) {
							case INTEGER:
								tempValue = new DroidDBValue(getForm(), dbCursorOptions.getInt(CODES_COLUMN));
								break;
							case DOUBLE:
								tempValue = new DroidDBValue(getForm(), dbCursorOptions.getDouble(CODES_COLUMN));
								break;
							case BOOLEAN:
								tempValue = new DroidDBValue(getForm(), dbCursorOptions.getBoolean(CODES_COLUMN));
								break;
							case STRING:
								tempValue = new DroidDBValue(getForm(), dbCursorOptions.getString(CODES_COLUMN));
								break;
							case DATETIME:
								tempValue = new DroidDBValue(getForm(), dbCursorOptions.getDatetime(CODES_COLUMN));
								break;
							default:
								tempValue = null;
								break;
							}
						}
						// A name or code of a datatype not handled above also leaves the row out.
						if (tempName != null && tempValue != null) {
							try {
								// Names are compared only with the last kept name, so only
								// consecutive equal names are dropped. Example: rows "A", "A", "B"
								// keep "A" and "B", while "A", "B", "A" keeps all three.
								if (compareTemp != null && DroidDBValue.compare(compareTemp, tempName) == 0) {
									changed = false;
									optionCount--;
								} else {
									changed = true;
									compareTemp = tempName;
								}
							} catch (DroidDBExceptionConversionError e) {
								changed = false;
								optionCount--;
							}

							if (changed) {
								try {
									if (getDatatypeOfData() == DroidDBEnumDatatype.STRING) {
										optionCodes[c] = c + 1;
									} else {
										optionCodes[c] = tempValue.getInteger();
									}
									optionNames[c] = tempName.getString();
									c++; // include
								} catch (DroidDBExceptionConversionError e) {
									optionCount--; // exclude
								}
							}
						} else {
							optionCount--; // exclude
						}
					} else {
						optionCount--; // exclude
					}
				}

			}

			// The cursor is closed on both query paths once the rows are copied.
			dbCursorOptions.close();
		}

		return rValue;
	} // function: readOptionsFromTable

	/*
	 * FUNCTION: setLocalKeyColumnPositionWhenReading PUBLIC: yes PURPOSE: Set
	 * the local key column position to read when dealing with a related table
	 */
	public void setLocalKeyColumnPositionWhenReading(int localKeyColumnPositionWhenReading) {
		this.localKeyColumnPositionWhenReading = localKeyColumnPositionWhenReading;
	} // function: setLocalKeyColumnPositionWhenReading

	/*
	 * FUNCTION: getLocalKeyColumnName PUBLIC: yes PURPOSE: Returns the name of
	 * the local key column for this control
	 */
	public String getLocalKeyColumnName() {
		return localKeyColumnName;
	} // function: getLocalKeyColumnName

	public boolean getNavigational() {
		return navigational;
	}

} // class: DroidDBControlDropdown
