package com.fenlatra.droiddb;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.io.EOFException;
import java.io.IOException;

/** ******************************************************************
 * Control: Radio Button
 * Displays a group of radio buttons inside a form.  The value of the
 * control is a string, a double, or an int.
 * ****************************************************************** */
public class DroidDBControlRadioButton extends DroidDBControl implements CompoundButton.OnCheckedChangeListener {
  
  /* Private */
  private DroidDBRadioGroup radioButton;      // holds the radio buttons
  /**
   * options, optionNames and optionCodes are parallel arrays of length optionCount. The same index
   * names one radio button in all three.
   */
  private RadioButton[] options;        // the radio buttons
  boolean horizontal;                   // true if horizontal layout
  private short optionCount;            // # of radio buttons
  private String[] optionNames;         // names of radio buttons
  private int[] optionCodes;            // value of radio buttons
  /**
   * In the INTEGER and DOUBLE paths this is a code matched against optionCodes. In the STRING path
   * it is used as an index into optionNames. In both, -1 means no default.
   */
  private int optionDefault;            // default radio button
  /**
   * Set while this class checks or unchecks buttons itself, so the listener returns at once
   * instead of acting on those changes.
   */
  private boolean ignoreOnCheckedChanged; // true if we ignore the onCheckedChanged callback
  /**
   * Set while display code changes the buttons. It stops only the Changed macro; AutoRecalc still
   * runs.
   */
  private boolean suppressChangedEvent; // true if Changed() command should not be run

  /* Constructor */
  public DroidDBControlRadioButton(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBEnumControlType controlType, short controlIndex) throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate {
    /* Invoke the parent's constructor */
    super(form, dis, controlType, controlIndex);
    /* Read data specific to this type of control */
    // Skip unused bytes
    dis.readByte();
    dis.readByte();
    dis.readByte();
    // Read "horizontal" byte
    horizontal = dis.readByteAsBoolean();
    // Skip another unused byte
    dis.readByte();
    // Read "optionCount" byte
    optionCount = dis.readByte();
    optionNames = new String[optionCount];
    optionCodes = new int[optionCount];
    options = new RadioButton[optionCount];
    // Read each radio button option name and code
    for (short x = 0; x < optionCount; x++) {
      optionNames[x] = dis.readString();
      optionCodes[x] = dis.readInt();
      // Instantiate the native Android RadioButton control
      options[x] = new RadioButton(form.getContext());
      if (getReadOnly())
        options[x].setEnabled(false);
      options[x].setGravity(android.view.Gravity.CENTER_HORIZONTAL);
      // Set the font, color, and text
      boolean textNeedsToBeUnderlined = DroidDBFont.setFont(options[x], getFontCode());
      options[x].setTextColor(getColorForeground());
      options[x].setBackgroundColor(getColorBackground());
      if (textNeedsToBeUnderlined)
        DroidDBFont.setUnderlinedText(options[x], optionNames[x]);
      else
        options[x].setText(optionNames[x]);
      // set an ID for the radio button option
      options[x].setId(x);
      // set the listener
      options[x].setOnCheckedChangeListener(this);
    }
    /* Instantiate RadioGroup to hold the RadioButton items */
    radioButton = new DroidDBRadioGroup(form.getContext(), this, getReadOnly(), horizontal, optionCount, options);
    if (getReadOnly())
      radioButton.setEnabled(false);
    /* Add the RadioGroup control into the viewFormContents */
    setView(radioButton, !getReadOnly());
    radioButton.setBackgroundColor(getColorBackground());
    /* Add each RadioButton into the RadioGroup */
    for (short x = 0; x < optionCount; x++)
      radioButton.addView(options[x], x);
    /* Read the default value */
    optionDefault = dis.readInt();
    // Only an editable control can trigger a recalculation. A variable looks its flag up by
    // control ID, a column by column name.
    if (!getReadOnly())
      if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
        setChangeTriggersRecalc(form.getVariableChangeTriggersRecalc(getId()));
      else
        setChangeTriggersRecalc(form.getTableDefinition().getChangeTriggersRecalc(getColumnName()));
    else
      setChangeTriggersRecalc(false);
    /* For a vertical layout, center the radio buttons and limit the
     * vertical padding of the group and of each radio button to a
     * quarter of the control height. */
    if (!horizontal) {
      radioButton.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.CENTER_HORIZONTAL);
      int radioButtonPaddingTop = radioButton.getPaddingTop();
      int radioButtonPaddingBottom = radioButton.getPaddingBottom();
      // Integer division: with getCy() of 30 the cap is 7, so a padding of 12 becomes 7 and a
      // padding of 5 is kept.
      if (radioButtonPaddingTop > (getCy() / 4))
        radioButtonPaddingTop = (getCy() / 4);
      if (radioButtonPaddingBottom > (getCy() / 4))
        radioButtonPaddingBottom = (getCy() / 4);
      radioButton.setPadding(radioButton.getPaddingLeft(), radioButtonPaddingTop, radioButton.getPaddingRight(), radioButtonPaddingBottom);
      for (short x = 0; x < optionCount; x++) {
        options[x].setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.CENTER_HORIZONTAL);
        radioButtonPaddingTop = options[x].getPaddingTop();
        radioButtonPaddingBottom = options[x].getPaddingBottom();
        if (radioButtonPaddingTop > (getCy() / 4))
          radioButtonPaddingTop = (getCy() / 4);
        if (radioButtonPaddingBottom > (getCy() / 4))
          radioButtonPaddingBottom = (getCy() / 4);
        options[x].setPadding(options[x].getPaddingLeft(), radioButtonPaddingTop, options[x].getPaddingRight(), radioButtonPaddingBottom);
      }
    }
    // initialize
    ignoreOnCheckedChanged = false;
    suppressChangedEvent = false;
  } // constructor

  /* Copies the current row data into the form */
  @Override
  public boolean display() throws DroidDBExceptionNotImplemented {
    /* fill in info for parent control */
    super.display();
    /* fill control with the values from the table fields, or
     * default values if they do not exist */
    suppressChangedEvent = true;
    // set to nothing first
    setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(-1)));
    // set the user interface, but not if we're running a macro
    if (this.getForm().getCurrentlyRunningMacro() == null) {
      // Buttons are enabled here because displayNoRecord leaves them disabled. Read-only ones are
      // disabled again after the value is set.
      for (short x = 0; x < optionCount; x++) {
        options[x].setEnabled(true);
        options[x].setChecked(false);
      }
      radioButton.clearCheck();
    }
    // fill in value, based on datatype of data
    Integer nValueInt;
    Double nValueDouble;
    String strValue;
    // The stored value is the button index, not the code. If nothing matches below, it stays -1
    // and getValue returns null.
    switch (getDatatypeOfData()) {
    
    case INTEGER:
      /* If the value is an integer, the value is a radio button CODE.
       * Map the CODE to one of the radio buttons. */
      if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
        nValueInt = DroidDBVariable.getInteger(getForm(), getId());
      else
        nValueInt = this.getForm().getTable().getInteger(getColumnPositionWhenReading());
      // on null value, display default value
      if ((nValueInt == null) && (optionDefault != -1))
        nValueInt = optionDefault;
      // map the value to the radio buttons
      if (nValueInt != null) {
        // The first button whose code equals the value wins, and its index is stored.
        int item = nValueInt.intValue();
        for (short x = 0; x < optionCount; x++)
          if (item == optionCodes[x]) {
            setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(x)));
            if (this.getForm().getCurrentlyRunningMacro() == null) {
              // setChecked fires onCheckedChanged. suppressChangedEvent keeps the Changed macro
              // from running for this check.
              options[x].setChecked(true);
            }
            break;
          }
      }
      break;
    
    case DOUBLE:
      /* If the value is a double, the value is a radio button CODE.
       * Map the CODE to one of the radio buttons. */
      if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
        nValueDouble = DroidDBVariable.getDouble(getForm(), getId());
      else
        nValueDouble = this.getForm().getTable().getDouble(getColumnPositionWhenReading());
      // on null value, display default value
      if ((nValueDouble == null) && (optionDefault != -1))
        nValueDouble = (double)optionDefault;
      // map the value to the radio buttons
      if (nValueDouble != null) {
        // intValue truncates toward zero, so 2.9 matches code 2 and -0.5 matches code 0.
        int item = nValueDouble.intValue();
        for (short x = 0; x < optionCount; x++) {
          if (item == optionCodes[x]) {
            setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(x)));
            if (this.getForm().getCurrentlyRunningMacro() == null) {
              options[x].setChecked(true);
            }
            break;
          }
        }
      }
      break;
      
    // Here optionDefault is an index into optionNames, not a code, and an empty string counts as
    // no value. Names match ignoring case, and the first match wins.
    case STRING:
      /* If the value is a string, the value is a radio button TEXT */
      if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
        strValue = DroidDBVariable.getString(getForm(), getId());
      else
        strValue = this.getForm().getTable().getString(getColumnPositionWhenReading());
      // on null value, display default value
      if (((strValue == null) || (strValue.length() == 0)) && (optionDefault != -1))
        strValue = optionNames[optionDefault];
      // map the value to the radio buttons
      if ((strValue != null) && (strValue.length() != 0))
        for (short x = 0; x < optionCount; x++)
          if (strValue.equalsIgnoreCase(optionNames[x])) {
            setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(x)));
            if (this.getForm().getCurrentlyRunningMacro() == null) {
              options[x].setChecked(true);
            }
            break;
          }
      break;
    
    default:
      throw new DroidDBExceptionNotImplemented("Radio button control does not support this datatype");
      
    } // switch
    // set the user interface, but not if we're running a macro
    if (this.getForm().getCurrentlyRunningMacro() == null) {
      if (getReadOnly())
        for (short x = 0; x < optionCount; x++)
          options[x].setEnabled(false);
    }
    suppressChangedEvent = false;
    return false;
  } // display()


  /* Fills in default data */
  @Override
  public void displayDefault() throws DroidDBExceptionNotImplemented {
    /* fill in info for parent control */
    super.displayDefault();
    /* fill control with the default value */
    suppressChangedEvent = true;
    // fill in value, based on datatype of data
    Integer nValueInt;
    Double nValueDouble;
    switch (getDatatypeOfData()) {
    
    // Unlike display, the stored index is not reset first. If no code equals optionDefault, the
    // previous value is kept.
    case INTEGER:
      /* If the value is an integer, the value is a radio button CODE.
       * Map the CODE to one of the radio buttons. */
      nValueInt = optionDefault;
      int item = nValueInt.intValue();
      // map the value to a radio button
      for (short x = 0; x < optionCount; x++)
        if (item == optionCodes[x]) {
          setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(x)));
          break;
        }
      break;
    
    case DOUBLE:
      /* If the value is a double, the value is a radio button CODE.
       * Map the CODE to one of the radio buttons. */
      nValueDouble = (double)optionDefault;
      // An int converted to double and back is unchanged, so this matches the same code as the
      // INTEGER path.
      item = nValueDouble.intValue();
      // map the value to a radio button
      for (short x = 0; x < optionCount; x++) {
        if (item == optionCodes[x]) {
          setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(x)));
          break;
        }
      }
      break;
      
    // An optionDefault of -1 stores no selection, which getValue returns as null.
    case STRING:
      /* The default is used directly as the radio button index */
      setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(optionDefault)));
      break;
    
    default:
      throw new DroidDBExceptionNotImplemented("Radio button control does not support this datatype");
      
    } // switch
    // set the user interface, but not if we're running a macro
    if (this.getForm().getCurrentlyRunningMacro() == null) {
      // Read-only buttons are not enabled here, so they keep whatever enabled state they had.
      for (short x = 0; x < optionCount; x++) {
        if (!getReadOnly())
          options[x].setEnabled(true);
        options[x].setChecked(false);
      }
      for (short x = 0; x < optionCount; x++)
        if ((getDatatypeOfData() == DroidDBEnumDatatype.STRING) ? (optionDefault == x) : (optionDefault == optionCodes[x])) {
          options[x].setChecked(true);
          break;
        }
    }
    suppressChangedEvent = false;
  } // displayDefault()
  
  
  /**
   * With no record, the stored index is -1 and every button is unchecked and disabled until
   * display enables them again.
   */
  @Override
  public void displayNoRecord() {
    // set the user interface, but not if we're running a macro
    suppressChangedEvent = true;
    setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(-1)));
    if (this.getForm().getCurrentlyRunningMacro() == null) {
      for (short x = 0; x < optionCount; x++) {
        options[x].setChecked(false);
        options[x].setEnabled(false);
      }
    }
    suppressChangedEvent = false;
  } // displayNoRecord()
  
  /* Overloaded from the base class */
  @Override
  public DroidDBValue getValue() throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError {
    // get the radio button from where it is stored
    int nRadioButtonPressedIndex;
    // During a macro the widgets are not updated, so the stored index is used. Otherwise the
    // checked button's ID is read, which equals its index.
    if (this.getForm().getCurrentlyRunningMacro() != null)
      if (getValueWhenMacroIsRunning() == null)
        return null;
      else
        nRadioButtonPressedIndex = getValueWhenMacroIsRunning().getInteger();
    else 
      nRadioButtonPressedIndex = radioButton.getCheckedRadioButtonId();
    // return value based on the datatype of data
    if (nRadioButtonPressedIndex == -1)
      return null;
    // The index selects the code (INTEGER, or as a double for DOUBLE) or the name (STRING). For
    // example, index 1 with codes {10, 20} gives 20 or 20.0.
    switch (getDatatypeOfData()) {
    
    case INTEGER:
      return new DroidDBValue(getForm(), Integer.valueOf(optionCodes[nRadioButtonPressedIndex]));

    case DOUBLE:
      return new DroidDBValue(getForm(), Double.valueOf(optionCodes[nRadioButtonPressedIndex]));
      
    case STRING:
      return new DroidDBValue(getForm(), optionNames[nRadioButtonPressedIndex]);
      
    default:
        throw new DroidDBExceptionNotImplemented("Radio button control does not support this datatype");
      
    } // return value based on the datatype of data
  } // getValue()


  /**
   * Only a button becoming checked is handled. The uncheck of the previously checked button
   * arrives with checked false and is ignored.
   */
  @Override
  public void onCheckedChanged(CompoundButton button, boolean checked) {
    // for a rare case where this method is called recursively
    if (ignoreOnCheckedChanged)
      return;
    
    // a radio button became checked?
    if (checked) {
      // get radio button ("option") that has been pressed
      int option;
      // If the button is not one of this control's buttons, option ends at optionCount and nothing
      // happens.
      for (option = 0; option < optionCount; option++)
        if (options[option] == button)
          break;
      if (option != optionCount) {
        // If the record cannot be marked as needing to be written, the new check is undone instead
        // of being stored.
        if (getForm().getTable().setNeedsToBeWritten()) {
          // Any listener call raised while the value is stored returns at once.
          ignoreOnCheckedChanged = true;
          setValueWhenMacroIsRunning(new DroidDBValue(getForm(), Integer.valueOf(option)));
          ignoreOnCheckedChanged = false;
          // must run AutoRecalc
          if (getChangeTriggersRecalc())
            getForm().doAutoRecalc();
          // run the "Changed" macro
          if (!suppressChangedEvent)
            if (getChangedEventMacroName().length() != 0)
              DroidDBMacro.runMacro(getForm(), getChangedEventMacroControlIndex());
        }
        else {
          // deselect the option that was selected
          if (!suppressChangedEvent && radioButton.getCheckedRadioButtonId() != -1) {
            // Each uncheck calls this listener again. Both flags are set so those calls return at
            // once and no Changed macro runs.
            suppressChangedEvent = true;
            for (short i = 0; i < optionCount; i++) {
              ignoreOnCheckedChanged = true;
              options[i].setChecked(false);
              ignoreOnCheckedChanged = false;
            }
            suppressChangedEvent = false;
          }
        }
      }
    } // if (checked)
  } // onCheckedChanged()
  
  
} // class DroidDBControlRadioButton
