/*
 * Implements a form control that pairs an editable text field with a spinner of options, so the
 * user can either type a value or pick one. The constructor reads the control's settings from the
 * form-definition stream, builds the option list from the form's own entries plus distinct rows of
 * an optional remote table, and fills the spinner. Touching the spinner first jumps it to the
 * option matching the typed text. Choosing an option copies its name into the text field, which
 * holds the value; spinner selection and text edits mark the record as needing a write and may
 * trigger recalculation. A shared counter, suppressChangedEvent, is raised while values are loaded
 * and blocks the changed-event macro.
 */
package com.fenlatra.droiddb;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBControlDynamicDropdown extends DroidDBControl implements TextWatcher,
   View.OnClickListener, View.OnTouchListener, View.OnFocusChangeListener,
   AdapterView.OnItemSelectedListener {

   private EditText edit;
   private Spinner spinner;
   /**
    * Number of valid entries in optionNames and optionCodes; it can be smaller than the arrays'
    * length when remote rows are skipped, so loops must stop at this count.
    */
   private short optionCount;
   private short optionCountDefinedInFormDefinition;
   private String[] optionNames;
   private String[] optionNamesDefinedInFormDefinition;
   /**
    * Integer code for each option, parallel to optionNames; displayDefault matches optionDefault
    * against these codes.
    */
   private int[] optionCodes;
   private int[] optionCodesDefinedInFormDefinition;
   private int optionDefault;
   private String remoteTableName;
   private DroidDBEnumDatatype namesDatatype;
   private short namesId;
   private String namesColumnName;
   private DroidDBEnumDatatype codesDatatype;
   private short codesId;
   private String codesColumnName;
   /**
    * Set when the spinner opens in search mode, so that the automatic first selection of item 0
    * after the adapter is attached does not overwrite the text field.
    */
   private boolean ignoreInitialSetToFirstOption;
   /**
    * -1 until the spinner reports its first selection, then 0; the display methods raise it while
    * they load a value, and the changed-event macro runs only while it is exactly 0.
    */
   private int suppressChangedEvent;
   /**
    * Code given to placeholder options (the empty entry and the "do not change" entry), which have
    * no real code.
    */
   private static final int NULL_OPTION_CODE = -2;
   private static final int NULL_OPTION_INDEX = 0;
   private boolean prefixSearch = true;

   public DroidDBControlDynamicDropdown(DroidDBForm form,
      DroidDBBufferedInputStream dis,
      DroidDBEnumControlType controlType, short controlIndex)
      throws EOFException, IOException, DroidDBExceptionNotImplemented,
      DroidDBExceptionReportAndTerminate {
      // The superclass reads the common control settings first, so the stream must be positioned
      // at this control's own fields after it returns.
      super(form, dis, controlType, controlIndex);

      int propid;

      // read dummy data (unused settings)
      dis.readByte();
      dis.readByte();
      dis.readByte();
      dis.readByte();
      dis.readByte();
      dis.readByte();
      dis.readByte();

      // The text field is the primary view and holds the control's value; the spinner is only a
      // picker that writes into it.
      edit = new EditText(form.getContext());
      if (getReadOnly())
         edit.setEnabled(false);
      setView(edit, !getReadOnly());
      DroidDBFont.setFont(edit, getFontCode());
      edit.setOnClickListener(this);
      edit.setSingleLine(true);

      spinner = new Spinner(form.getActivity());
      if (getReadOnly())
         spinner.setEnabled(false);
      setSecondaryView(spinner, !getReadOnly());

      edit.setTextColor(getColorForeground());
      edit.setBackgroundColor(getColorBackground());

      optionCountDefinedInFormDefinition = dis.readByte();
      // Without prefix search an extra first option is added that is not stored in the stream, so
      // the loop below reads one fewer entry than it creates.
      if (!prefixSearch)
         optionCountDefinedInFormDefinition += 1;
      optionNamesDefinedInFormDefinition =
         new String[optionCountDefinedInFormDefinition];
      optionCodesDefinedInFormDefinition =
         new int[optionCountDefinedInFormDefinition];
      int optionIndex;
      for (optionIndex = 0; optionIndex < optionCountDefinedInFormDefinition; optionIndex++) {
         // Slot 0 in this mode is the "do not change" entry, which onItemSelected resets the
         // spinner to after each pick.
         if (!prefixSearch && optionIndex == 0) {
            optionNamesDefinedInFormDefinition[optionIndex] =
               form.getContext().getString(R.string.do_not_change);
            optionCodesDefinedInFormDefinition[optionIndex] = NULL_OPTION_CODE;
         } else {
            optionNamesDefinedInFormDefinition[optionIndex] = dis.readString();
            optionCodesDefinedInFormDefinition[optionIndex] = dis.readInt();
         }
      }

      optionDefault = dis.readInt();
      remoteTableName = dis.readString();
      // The names and codes column descriptors are present in the stream only when a remote table
      // is named.
      if (!remoteTableName.equals("")) {
         propid = dis.readInt();
         // Each property int packs the datatype in its low 8 bits and the column id in bits 16 to
         // 31; for example 0x00050003 yields datatype byte 3 and id 5.
         namesDatatype =
            DroidDBEnumDatatype.toDroidDBEnumDatatype((byte) (propid & 255));
         namesId = (short) ((propid >> 16) & 65535);
         namesColumnName = dis.readString();

         propid = dis.readInt();
         codesDatatype =
            DroidDBEnumDatatype.toDroidDBEnumDatatype((byte) (propid & 255));
         codesId = (short) ((propid >> 16) & 65535);
         codesColumnName = dis.readString();

         // read additional dummy data
         dis.readByte();
         dis.readShort();
         dis.readString();
         dis.readByte();
         dis.readShort();
         dis.readString();
      }
      // Must run after all stream fields are read, because it uses the remote table and column
      // settings and sets optionCount, optionNames and optionCodes.
      readOptionsFromTable();

      DroidDBArrayAdapter adapter =
         new DroidDBArrayAdapter(form.getContext(),
            android.R.layout.simple_spinner_item, getFontCode(),
            -3092272);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      // Only the first optionCount names are added, since the arrays may be longer than the number
      // of options kept.
      for (optionIndex = 0; optionIndex < optionCount; optionIndex++)
         adapter.add(optionNames[optionIndex]);

      spinner.setAdapter(adapter);

      // A read-only control never triggers recalculation; otherwise the setting comes from the
      // variable or the bound table column.
      if (!getReadOnly()) {
         if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
            setChangeTriggersRecalc(form.getVariableChangeTriggersRecalc(getId()));
         else
            setChangeTriggersRecalc(form.getTableDefinition()
               .getChangeTriggersRecalc(getColumnName()));
      } else
         setChangeTriggersRecalc(false);

      if (prefixSearch) {
         spinner.setOnTouchListener(this);
         ignoreInitialSetToFirstOption = true;
      } else
         ignoreInitialSetToFirstOption = false;
      edit.addTextChangedListener(this);
      edit.setOnFocusChangeListener(this);
      spinner.setOnItemSelectedListener(this);

      // Set last so that the selection event caused by attaching the adapter starts the counter at
      // 0 instead of seeing a raised value.
      suppressChangedEvent = -1;
   }

   /**
    * Writes the text only when it differs, so redisplaying the same value does not fire
    * afterTextChanged; the cursor goes to the end only when the field can be edited.
    */
   public void display(String stringValue) {
      if (!edit.getText().toString().equals(stringValue)) {
         edit.setText(stringValue);
         if (edit.isEnabled())
            edit.setSelection(stringValue.length());
      }
   }

   @Override
   public boolean display() throws DroidDBExceptionNotImplemented {
      super.display();

      // Re-enables the spinner after displayNoRecord disabled it, but only outside a macro run,
      // because widgets are left alone while a macro runs.
      if (getForm().getCurrentlyRunningMacro() == null)
         spinner.setEnabled(true);

      // Raises the counter for the duration of the load so a selection event during it does not
      // run the changed-event macro; a -1 counter is left as it is.
      if (suppressChangedEvent >= 0)
         suppressChangedEvent++;

      String stringValue;
      if (getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
         stringValue = DroidDBVariable.getString(getForm(), getId());
      else
         stringValue =
            getForm().getTable().getString(getColumnPositionWhenReading());
      // The stored macro value is always updated, even during a macro run, so getValue can return
      // it without reading the widget.
      if (stringValue == null)
         setValueWhenMacroIsRunning(null);
      else
         setValueWhenMacroIsRunning(new DroidDBValue(getForm(), stringValue));

      if (getForm().getCurrentlyRunningMacro() == null) {
         // A null column or variable value is shown as an empty text field.
         if (stringValue == null)
            stringValue = "";
         display(stringValue);
      }

      if (suppressChangedEvent > 0)
         suppressChangedEvent--;

      return false;
   }

   @Override
   public void displayDefault() throws DroidDBExceptionNotImplemented {
      short optionIndex;

      super.displayDefault();

      if (getForm().getCurrentlyRunningMacro() == null)
         spinner.setEnabled(true);

      if (suppressChangedEvent >= 0)
         ++suppressChangedEvent;

      // Linear search for the option whose code equals optionDefault; optionIndex ends equal to
      // optionCount when no option matches.
      for (optionIndex = 0; optionIndex < optionCount; optionIndex++)
         if (optionDefault == optionCodes[optionIndex])
            break;
      if (optionIndex != optionCount)
         setValueWhenMacroIsRunning(new DroidDBValue(getForm(),
            optionNames[optionIndex]));
      else
         // at end, so optionDefault not found
         setValueWhenMacroIsRunning(new DroidDBValue(getForm(), ""));

      if (getForm().getCurrentlyRunningMacro() == null) {
         if (optionIndex != optionCount)
            display(optionNames[optionIndex]);
         else
            display("");
      }

      if (suppressChangedEvent > 0)
         --suppressChangedEvent;
   }

   @Override
   public void displayNoRecord() {
      // Same counter bracket as in display, so clearing the field for a missing record does not
      // count as a user change.
      if (suppressChangedEvent >= 0)
         suppressChangedEvent++;

      setValueWhenMacroIsRunning(null);

      if (getForm().getCurrentlyRunningMacro() == null)
         display("");

      if (suppressChangedEvent > 0)
         suppressChangedEvent--;

      // The spinner is disabled while no record exists and re-enabled by display or
      // displayDefault.
      if (getForm().getCurrentlyRunningMacro() == null)
         spinner.setEnabled(false);
   }

   @Override
   public DroidDBValue getValue() throws DroidDBExceptionNotImplemented,
      DroidDBExceptionConversionError {
      DroidDBValue valueWhenMacroIsRunning;

      // During a macro run the stored value is returned, because the text field is not updated
      // while a macro runs.
      if (getForm().getCurrentlyRunningMacro() != null)
         valueWhenMacroIsRunning = getValueWhenMacroIsRunning();
      else {
         // null when the entry is empty
         String value = edit.getText().toString();

         // An empty text field reads as null, never as an empty string value.
         if (value.length() == 0)
            valueWhenMacroIsRunning = null;
         else
            valueWhenMacroIsRunning = new DroidDBValue(getForm(), value);
      }
      return valueWhenMacroIsRunning;
   }

   public void onItemSelected(AdapterView<?> parent, View view, int position,
      long id) {
      int optionIndex;

      // The selected position is read from the spinner rather than taken from the position
      // argument.
      optionIndex = spinner.getSelectedItemPosition();

      // -1 means nothing is selected, in which case the text field is cleared.
      if (optionIndex != Long.MIN_VALUE && optionIndex != -1) {
         if (prefixSearch || optionIndex != NULL_OPTION_INDEX) {
            // The first selection of item 0 after the constructor is ignored once, so a stored
            // value in the text field is not replaced by the first option.
            if (ignoreInitialSetToFirstOption && optionIndex == 0)
               ignoreInitialSetToFirstOption = false;
            else
               display(optionNames[optionIndex]);
            // Without prefix search the spinner is put back on the "do not change" entry, so
            // picking the same option again still fires this event.
            if (!prefixSearch)
               spinner.setSelection(NULL_OPTION_INDEX);
         }
      } else
         display("");

      // setNeedsToBeWritten returning true means the record may change; then recalculation and the
      // changed-event macro follow, otherwise the pick is undone by clearing the text field.
      if (getForm().getTable() != null
         && getForm().getTable().setNeedsToBeWritten()) {
         if (getChangeTriggersRecalc())
            getForm().doAutoRecalc();

         // The macro runs only when no display method is loading a value and a changed-event macro
         // is configured.
         if (suppressChangedEvent == 0
            && getChangedEventMacroName().length() != 0)
            DroidDBMacro.runMacro(getForm(), getChangedEventMacroControlIndex());
      } else if (edit.length() != 0)
         edit.setText("");

      // The first selection event moves the counter from -1 to 0, enabling changed-event macros
      // from then on.
      if (suppressChangedEvent == -1)
         suppressChangedEvent = 0;
   }

   public void onNothingSelected(AdapterView<?> parent) {
      display("");

      // Same path as onItemSelected, except that the form's table is not checked for null here.
      if (getForm().getTable().setNeedsToBeWritten()) {
         if (getChangeTriggersRecalc())
            getForm().doAutoRecalc();

         if (suppressChangedEvent == 0
            && getChangedEventMacroName().length() != 0)
            DroidDBMacro.runMacro(getForm(), getChangedEventMacroControlIndex());
      } else if (edit.length() != 0)
         edit.setText("");

      if (suppressChangedEvent == -1)
         suppressChangedEvent = 0;
   }

   /**
    * Replaces the options with one empty entry, so onTouch always has at least one option to
    * index.
    */
   private void createEmptyOptionList() {
      optionCount = 1;
      optionNames = new String[optionCount];
      optionCodes = new int[optionCount];
      optionNames[0] = "";
      optionCodes[0] = NULL_OPTION_CODE;
   }

   @Override
   public void afterTextChanged(Editable s) {
      // A typed change also marks the record for writing; if the record cannot be written, the
      // text is cleared, which calls this method again with an empty field, and that call does not
      // clear it again.
      if (getForm().getTable() != null) {
         if (getForm().getTable().setNeedsToBeWritten()) {
            if (getChangeTriggersRecalc())
               getForm().doAutoRecalc();
         } else if (edit.length() != 0)
            edit.setText("");
      }
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count,
      int after) {

   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {

   }

   public void onClick(View v) {

   }

   @Override
   public void onFocusChange(View v, boolean hasFocus) {
      super.onFocusChange(v, hasFocus);
   }

   private void readOptionsFromTable() {
      // Starts from the options read from the form definition; remote rows, if any, are appended
      // after them.
      optionCount = optionCountDefinedInFormDefinition;
      optionNames = optionNamesDefinedInFormDefinition;
      optionCodes = optionCodesDefinedInFormDefinition;

      if (remoteTableName.equals("")) {
         // With no remote table, the empty-entry list is used only when the form defines no
         // options.
         if (prefixSearch && optionCount == 0)
            createEmptyOptionList();
      } else {
         DroidDBCursor optionCursor;
         final int NAMES_COLUMN;
         final int CODES_COLUMN;

         DroidDBmEnableCe mEnableCe = getForm().getDatabase().getmEnableCe();

         // create optionCursor (names and codes)
         if (mEnableCe == null) {
            String columns[];

            // For string data only the names column is queried, since codes are then numbered by
            // position instead of read from the table.
            if (getDatatypeOfData() != DroidDBEnumDatatype.STRING) {
               NAMES_COLUMN = 0;
               CODES_COLUMN = 1;
               columns = new String[2]; // columns required for query
            } else {
               NAMES_COLUMN = 0;
               CODES_COLUMN = -1;
               columns = new String[1]; // columns required for query
            }

            // Column and table names are double-quoted so names with spaces or reserved words work
            // in the SQL query.
            columns[NAMES_COLUMN] = "\"" + namesColumnName + "\"";

            if (getDatatypeOfData() != DroidDBEnumDatatype.STRING) {
               columns[CODES_COLUMN] = "\"" + codesColumnName + "\"";
            }
            // The first argument asks for distinct rows, and sorting by the names column places
            // equal names next to each other, which the duplicate check below relies on.
            optionCursor =
               getForm().getDatabase()
                  .query(true, "\"" + remoteTableName + "\"", columns, null,
                     null, columns[NAMES_COLUMN]);
         } else {
            int columnCount;

            // In this branch cursor column positions start at 1, while the table-definition
            // columns start at 0, hence the CODES_COLUMN - 1 index below.
            if (getDatatypeOfData() == DroidDBEnumDatatype.STRING) {
               columnCount = 1; // columns required for query
               NAMES_COLUMN = 1;
               CODES_COLUMN = -1;
            } else {
               columnCount = 2; // columns required for query
               NAMES_COLUMN = 1;
               CODES_COLUMN = 2;
            }

            DroidDBmEnableCe.DroidDBCeTableDefinition tableDefCe =
               new DroidDBmEnableCe.DroidDBCeTableDefinition(remoteTableName,
                  columnCount);
            tableDefCe.column[0].columnName = namesColumnName;
            tableDefCe.column[0].datatype =
               DroidDBmEnableCeTable.datatypeToCeType(namesDatatype);
            tableDefCe.column[0].id = namesId;

            if (getDatatypeOfData() != DroidDBEnumDatatype.STRING) {
               tableDefCe.column[CODES_COLUMN - 1].columnName = codesColumnName;
               tableDefCe.column[CODES_COLUMN - 1].datatype =
                  DroidDBmEnableCeTable.datatypeToCeType(codesDatatype);
               tableDefCe.column[CODES_COLUMN - 1].id = codesId;
            }

            try {
               optionCursor =
                  getForm().getDatabase().mEnableCeQuery(true, tableDefCe, 0,
                     null, null, null, false, false, 0, namesColumnName);
            } catch (DroidDBExceptionConversionError e) {
               // If the query cannot be built, the form-defined options are kept, with the
               // empty-entry list used when there are none.
               if (prefixSearch && optionCount == 0)
                  createEmptyOptionList();
               return;
            }
         }

         if (!optionCursor.empty()) {
            short count;
            short optionIndex;
            DroidDBValue nameValue;
            DroidDBValue codeValue;
            DroidDBValue previousName;
            boolean firstTime;

            count = (short) optionCursor.getCount();

            // The arrays are sized for every row, and optionCount is lowered for each skipped row;
            // for example 2 form options plus 5 rows, one with a null name and one repeating the
            // previous name, give optionCount 5 in arrays of length 7.
            optionCount = (short) (optionCountDefinedInFormDefinition + count);
            optionNames = new String[optionCount];
            optionCodes = new int[optionCount];

            // Copies the form-defined options into the new arrays first; optionIndex then keeps
            // counting from there for the table rows.
            for (optionIndex = 0; optionIndex < optionCountDefinedInFormDefinition; optionIndex++) {
               optionNames[optionIndex] =
                  optionNamesDefinedInFormDefinition[optionIndex];
               optionCodes[optionIndex] =
                  optionCodesDefinedInFormDefinition[optionIndex];
            }

            // read options from remote table (must ignore null values)
            previousName = null;
            firstTime = true;
            for (;;) {
               // moveToFirst is used for the first row and moveToNext after that; either one
               // failing ends the loop.
               if (firstTime) {
                  if (optionCursor.moveToFirst())
                     firstTime = false;
                  else
                     break;
               } else {
                  if (!optionCursor.moveToNext())
                     break;
               }
               // Rows with a null name, or a null code when codes are read, are dropped and do not
               // use up an array slot.
               if (optionCursor.isNull(NAMES_COLUMN)) {
                  // don't increment optionIndex
                  optionCount--;
                  continue;
               }
               if (getDatatypeOfData() != DroidDBEnumDatatype.STRING
                  && optionCursor.isNull(CODES_COLUMN)) {
                  // don't increment optionIndex
                  optionCount--;
                  continue;
               }
               if (optionCursor.isNull(NAMES_COLUMN))
                  nameValue = null;
               else {
                  switch (namesDatatype) {
                  case INTEGER:
                     nameValue =
                        new DroidDBValue(getForm(), optionCursor
                           .getInt(NAMES_COLUMN));
                     break;
                  case DOUBLE:
                     nameValue =
                        new DroidDBValue(getForm(), optionCursor
                           .getDouble(NAMES_COLUMN));
                     break;
                  case BOOLEAN:
                     nameValue =
                        new DroidDBValue(getForm(), optionCursor
                           .getBoolean(NAMES_COLUMN));
                     break;
                  case STRING:
                     nameValue =
                        new DroidDBValue(getForm(), optionCursor
                           .getString(NAMES_COLUMN));
                     break;
                  case DATETIME:
                     nameValue =
                        new DroidDBValue(getForm(), optionCursor
                           .getDatetime(NAMES_COLUMN));
                     break;
                  default:
                     nameValue = null;
                     break;
                  }
               }
               // For string data the code is the position in the combined list plus one; with 2
               // form options, the first kept table row gets code 3.
               if (getDatatypeOfData() == DroidDBEnumDatatype.STRING)
                  codeValue = new DroidDBValue(getForm(), optionIndex + 1);
               else if (optionCursor.isNull(CODES_COLUMN))
                  codeValue = null;
               else {
                  switch (codesDatatype) {
                  case INTEGER:
                     codeValue =
                        new DroidDBValue(getForm(), optionCursor
                           .getInt(CODES_COLUMN));
                     break;
                  case DOUBLE:
                     codeValue =
                        new DroidDBValue(getForm(), optionCursor
                           .getDouble(CODES_COLUMN));
                     break;
                  case BOOLEAN:
                     codeValue =
                        new DroidDBValue(getForm(), optionCursor
                           .getBoolean(CODES_COLUMN));
                     break;
                  case STRING:
                     codeValue =
                        new DroidDBValue(getForm(), optionCursor
                           .getString(CODES_COLUMN));
                     break;
                  case DATETIME:
                     codeValue =
                        new DroidDBValue(getForm(), optionCursor
                           .getDatetime(CODES_COLUMN));
                     break;
                  default:
                     codeValue = null;
                     break;
                  }
               }
               // A datatype with no matching case gives a null value, so that row is dropped like
               // a null column.
               if (nameValue == null || codeValue == null) {
                  // don't increment optionIndex
                  optionCount--;
                  continue;
               }
               // optimization (don't display consecutive duplicates)
               try {
                  // Only a name equal to the one just before it is skipped; equal names that are
                  // not next to each other in the cursor would both be kept.
                  if (previousName != null
                     && DroidDBValue.compare(previousName, nameValue) == 0) {
                     // don't increment optionIndex
                     optionCount--;
                  } else {
                     previousName = nameValue;
                     try {
                        // The code is converted to an integer and the name to a string before
                        // optionIndex advances, so a conversion failure leaves the slot free for
                        // the next row.
                        if (getDatatypeOfData() == DroidDBEnumDatatype.STRING)
                           optionCodes[optionIndex] = optionIndex + 1;
                        else
                           optionCodes[optionIndex] = codeValue.getInteger();
                        optionNames[optionIndex] = nameValue.getString();
                        optionIndex++;
                     } catch (DroidDBExceptionConversionError e) {
                        // don't increment optionIndex
                        optionCount--;
                     }
                  }
               } catch (DroidDBExceptionConversionError e) {
                  // don't increment optionIndex
                  optionCount--;
               }
            }
         }
         // Applied after the remote rows as well, so a table that yields nothing still leaves one
         // empty entry for search mode.
         if (prefixSearch && optionCount == 0)
            createEmptyOptionList();
         // The cursor is closed only on this path; the conversion-error return above exits before
         // any cursor exists.
         optionCursor.close();
      }
   }

   public boolean onTouch(View v, MotionEvent event) {
      if (prefixSearch) {
         // The match is chosen on ACTION_DOWN, before the spinner opens its list, so the list
         // appears positioned on the option nearest the typed text.
         if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int optionIndex;
            String value = edit.getText().toString(); // current entry

            // A binary search is used only when every option comes from the table query, whose
            // rows are ordered by name; form-defined options are not assumed to be sorted.
            if (optionCountDefinedInFormDefinition == 0) {
               // no options from the form definition: binary search
               int lowerIndex = 0;
               int upperIndex = optionCount - 1;
               int midpointIndex;
               // The table's own sort order may differ from the order ignoring case, so an exact
               // match is first looked up in list order and, when found, the search ends on it.
               for (optionIndex = 0; optionIndex < optionCount; optionIndex++)
                  if (optionNames[optionIndex].equalsIgnoreCase(value)) {
                     // Setting both bounds to the match makes the first midpoint equal it, so the
                     // loop below ends at once on that option.
                     lowerIndex = upperIndex = optionIndex;
                     break;
                  }
               for (;;) {
                  // When the bounds cross, upperIndex + 1 is where the entry would sort; for
                  // example with Apple and Cherry and entry banana, the search ends with upper 0
                  // and lower 1 and selects Cherry.
                  if (upperIndex < lowerIndex) {
                     // not found
                     optionIndex = upperIndex + 1;
                     // An entry that sorts after every option is clamped to the last option,
                     // because optionIndex must be a valid position.
                     if (optionIndex >= optionCount)
                        // option would be out of range
                        optionIndex = optionCount - 1;
                     break;
                  }
                  midpointIndex = (lowerIndex + upperIndex) / 2;
                  if (optionNames[midpointIndex].equalsIgnoreCase(value)) {
                     optionIndex = midpointIndex;
                     break;
                  } else if (optionNames[midpointIndex]
                     .compareToIgnoreCase(value) > 0)
                     upperIndex = midpointIndex - 1;
                  else
                     lowerIndex = midpointIndex + 1;
               }
            } else {
               // first option starting with the entry
               value = value.toUpperCase();
               // Case-insensitive prefix match in list order; an empty entry matches option 0, and
               // with no match the last option is used.
               for (optionIndex = 0; optionIndex < optionCount; optionIndex++) {
                  if (optionNames[optionIndex].toUpperCase().startsWith(value))
                     break;
               }
               if (optionIndex == optionCount)
                  optionIndex = optionCount - 1;
            }

            // The text field and the spinner are both set to the chosen option, so the list opens
            // showing the value that was shown in the field.
            display(optionNames[optionIndex]);
            spinner.setSelection(optionIndex);
         }
      }
      return false; // do not consume the event
   }

}
