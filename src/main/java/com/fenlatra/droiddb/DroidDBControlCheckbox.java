package com.fenlatra.droiddb;

import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.EOFException;
import java.io.IOException;

/** All checkboxes in a form are instances of this class. */

public class DroidDBControlCheckbox extends DroidDBControl implements CompoundButton.OnCheckedChangeListener
{
    /** The CheckBox that implement the behavior of this control */
    private CheckBox checkBox;

    /** The default value of this control, used when the data value is null. */
    private boolean booleanDefault;

    /** True if the method "onCheckedChanged" should not start any macros. */
    private boolean suppressChangedEvent;

    /** True if the method "onCheckedChanged" should ignore the "change" */
    private boolean ignoreOnCheckedChanged;

    /**
     * Constructor for a checkbox.
     * <li>Read additional properties from the binary file that describes this control
     * <li>Create a CheckBox that implements its behavior
     * <li>Set properties of checkbox based on information from binary file (font, colors, size, etc)
     * <li>Register for changed events (event is "onCheckedChanged")
     *
     * @param parentForm The form that contains this control
     * @param inputFile A file with information about this control (parse it to get details)
     * @param controlType Type for a CheckBox control
     * @param controlIndex Index of this control within the form
     * @throws EOFException Thrown when there is a problem reading control metadata
     * @throws IOException Thrown when there is a problem reading control metadata
     * @throws DroidDBExceptionNotImplemented Thrown when a feature of a control is not implemented
     * @throws DroidDBExceptionReportAndTerminate DroidDB Exception.  Error has been reported to user already.
     */
    public DroidDBControlCheckbox(final DroidDBForm parentForm,
                                  final DroidDBBufferedInputStream inputFile,
                                  final DroidDBEnumControlType controlType,
                                  final short controlIndex) throws EOFException,
                                                                   IOException,
                                                                   DroidDBExceptionNotImplemented,
                                                                   DroidDBExceptionReportAndTerminate
    {
        super(parentForm, inputFile, controlType, controlIndex);

        // Get additional properties of this control from the binary file
        // (the first two bytes are skipped)
        inputFile.readByte();
        inputFile.readByte();
        final String checkBoxText = inputFile.readString();
        // The default byte follows the label string, so these reads must stay in this order.
        booleanDefault = inputFile.readByteAsBoolean();

        // Create a CheckBox with properties taken from the binary file
        checkBox = new CheckBox(parentForm.getContext());
        if (getReadOnly()) checkBox.setEnabled(false);
        checkBox.setGravity(Gravity.CENTER_HORIZONTAL);
        setView(checkBox, getReadOnly() ? false : true);
        boolean isUnderline = DroidDBFont.setFont(checkBox, getFontCode());
        checkBox.setTextColor(getColorForeground());
        checkBox.setBackgroundColor(getColorBackground());
        if (isUnderline) {
            DroidDBFont.setUnderlinedText(checkBox, checkBoxText);
        }
        else {
            checkBox.setText(checkBoxText);
        }

        // Only an editable checkbox can trigger an automatic recalculation
        if (!getReadOnly()) {
            // A variable-bound control looks up its recalc flag on the form by id. A column-bound
            // control looks it up in the table definition by column name.
            if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE) {
                setChangeTriggersRecalc(parentForm.getVariableChangeTriggersRecalc(getId()));
            }
            else {
                setChangeTriggersRecalc(parentForm.getTableDefinition()
                    .getChangeTriggersRecalc(getColumnName()));
            }
        }
        else {
            // A read-only checkbox never triggers a recalc.
            setChangeTriggersRecalc(false);
        }

        // Center the checkbox and limit its vertical padding to a quarter of the control height
        checkBox.setGravity(Gravity.CENTER);
        final int paddingTopPixels = checkBox.getPaddingTop();
        final int paddingBottomPixels =  checkBox.getPaddingBottom();
        int padTop = paddingTopPixels;
        // Integer division caps each side at a quarter of the height. For example, a height of 30
        // gives a cap of 7, so a padding of 12 becomes 7 and a padding of 5 stays 5.
        if (paddingTopPixels > getCy() / 4) padTop = getCy() / 4;
        int padBottom = paddingBottomPixels;
        if (paddingBottomPixels > getCy() / 4) padBottom = getCy() / 4;
        checkBox.setPadding(checkBox.getPaddingLeft(), padTop, checkBox.getPaddingRight(), padBottom);

        // Register the handler for changed events
        ignoreOnCheckedChanged = false; // When true, the value of a data table cell is not written
        checkBox.setOnCheckedChangeListener(this);
        suppressChangedEvent = false; // When true, macros for "changed" event are ignored
    }

    /** Display a value for this control. */
    public boolean display() throws DroidDBExceptionNotImplemented
    {
        super.display();

        boolean retval = false;  // By default, database does not need to be written

        // Get value from the variable or table, falling back to default value if it is null.
        Boolean userInterfaceValue;
        switch (getDatatypeOfData()) {
            case DOUBLE:
                Double doubleValue;
                if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
                    doubleValue = DroidDBVariable.getDouble(getForm(), getId());
                else
                    doubleValue = getForm().getTable().getDouble(getColumnPositionWhenReading());
                // Any non-zero number is checked. Double.equals separates -0.0 from 0.0, so -0.0
                // also shows as checked.
                userInterfaceValue = doubleValue == null ? null : !doubleValue.equals(0.0);
                break;
            case INTEGER:
                Integer integerValue;
                if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
                    integerValue = DroidDBVariable.getInteger(getForm(), getId());
                else
                    integerValue = getForm().getTable().getInteger(getColumnPositionWhenReading());
                userInterfaceValue = integerValue == null ? null : !integerValue.equals(0);
                break;
            case BOOLEAN:
                if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
                    userInterfaceValue = DroidDBVariable.getBoolean(getForm(), getId());
                else
                    userInterfaceValue = getForm().getTable().getBoolean(getColumnPositionWhenReading());
                break;
            case STRING:
                String stringValue;
                if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
                    stringValue = DroidDBVariable.getString(getForm(), getId());
                else
                    stringValue = getForm().getTable().getString(getColumnPositionWhenReading());
                // Null or empty counts as no value. Otherwise only the first character matters,
                // and only 1, Y, y, T or t mean checked. For example "Yes" and "true" are checked,
                // while "No", "0" and " Y" are not.
                userInterfaceValue = (stringValue == null || stringValue.length() == 0) ? null :
                    (stringValue.charAt(0) == '1' || stringValue.charAt(0) == 'Y' ||
                     stringValue.charAt(0) == 'y' || stringValue.charAt(0) == 'T' ||
                     stringValue.charAt(0) == 't');
                break;
            default:
                throw new DroidDBExceptionNotImplemented("Checkbox control does not support this datatype");
        }
        if (userInterfaceValue == null) {
            // True tells the caller that the default was used in place of a null and should be
            // written to the database.
            retval = true;
            userInterfaceValue = booleanDefault;
        }

        // Set checkbox state
        setValueWhenMacroIsRunning(new DroidDBValue(getForm(), userInterfaceValue));
        // Update the checkbox only when no macro is running.
        if (getForm().getCurrentlyRunningMacro() == null) {
            // setChecked calls onCheckedChanged synchronously when the state changes. The flag
            // blocks only the "changed" macro there, so marking the record for writing and any
            // auto recalc still happen.
            suppressChangedEvent = true;
            checkBox.setChecked(userInterfaceValue);
            suppressChangedEvent = false;
        }
        return retval;
    }

    /** Display the default value for this control */
    public void displayDefault() throws DroidDBExceptionNotImplemented
    {
        super.displayDefault();
        // The default is stored even during a macro, so getValue returns it before the widget is
        // updated.
        setValueWhenMacroIsRunning(new DroidDBValue(getForm(), booleanDefault));
        // Update the checkbox only when no macro is running.
        if (getForm().getCurrentlyRunningMacro() == null) {
            suppressChangedEvent = true;
            checkBox.setChecked(booleanDefault);
            suppressChangedEvent = false;
        }
    }

    /** Display a value for this control indicating there is no current record */
    public void displayNoRecord()
    {
        // Without a current record the box always shows unchecked, whatever the default is.
        setValueWhenMacroIsRunning(new DroidDBValue(getForm(), false));
        // Update the checkbox only when no macro is running.
        if (getForm().getCurrentlyRunningMacro() == null) {
            suppressChangedEvent = true;
            checkBox.setChecked(false);
            suppressChangedEvent = false;
        }
    }

    /** Get the current value from the control */
    public DroidDBValue getValue()
    {
        // While a macro runs, the display methods leave the widget untouched, so the stored value
        // is the current one and the widget may be stale.
        return  getForm().getCurrentlyRunningMacro() != null ?
                getValueWhenMacroIsRunning() :
                new DroidDBValue(getForm(), checkBox.isChecked());
    }

    /**
     *  Catch the "onCheckedChanged" event for this CheckBox.
     *  <li>If the record can be written, recalculate when needed and run the "changed" macro
     *  <li>Otherwise a checkbox checked by the user is reverted to unchecked
     *
     * @param  buttonView  The check box view whose state has changed.
     * @param  isChecked   The new checked state of buttonView.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Ignore changes made while reverting the checkbox
        if (ignoreOnCheckedChanged) return;

        if (getForm().getTable().setNeedsToBeWritten()) {
            if (getChangeTriggersRecalc()) getForm().doAutoRecalc();
            if (!suppressChangedEvent && getChangedEventMacroName().length() != 0)
                DroidDBMacro.runMacro(getForm(), getChangedEventMacroControlIndex());
        }
        else if (!suppressChangedEvent && checkBox.isChecked()) {
            // Record cannot be written, so revert back to unchecked state
            suppressChangedEvent = true;
            // Without this flag, the revert's own callback would try to mark the record for
            // writing again and could recurse into this branch.
            ignoreOnCheckedChanged = true;
            checkBox.setChecked(false);
            ignoreOnCheckedChanged = false;
            suppressChangedEvent = false;
        }
    }
}
