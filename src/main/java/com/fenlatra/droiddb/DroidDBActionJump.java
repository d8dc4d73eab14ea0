/*
 * Reads a jump definition from a form stream and, when run, moves to another form. It saves the
 * current table, takes a key value from the bound column or variable, and may look up the target
 * record's OID, either with a SQL query or through the mEnableCe query path. The result goes to
 * the target form as negative-numbered variables stored under its form name. The application and
 * form name go into the "DroidDB" shared preferences before the main activity is restarted. A
 * second constructor builds a grid jump button whose run only delegates to the grid control.
 */
package com.fenlatra.droiddb;

import android.content.Intent;
import android.content.SharedPreferences;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class DroidDBActionJump extends DroidDBAction
{
  /**
   * Values of createFlag as read from the stream. Run also reuses JUST_OPEN and ALWAYS_CREATE in
   * its local createOption to record the outcome of the record lookup.
   */
  private static final short  JUST_OPEN           = 0;
  private static final short  ALWAYS_CREATE       = 1;
  private static final short  CREATE_IF_NEEDED    = 2;
  private static final short  NEVER_CREATE        = 3;
  
  /**
   * Set only by the grid constructor. When non-null, run ignores every other field and calls the
   * grid's jump.
   */
  private DroidDBControlGrid gridControl;
  
  private short              jumpToId;
  private DroidDBEnumDatatype jumpToDatatype;
  private String             jumpToColumnName;
  private short              createFlag;
  private String             jumpToFormName;
  private String             jumpToTable;
  private boolean            onlyShowMatches;
  
  public DroidDBActionJump(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate
  {
    super(form, control);
    
    gridControl = null;
    
    // Fields must be read in this fixed order: file name, target id, datatype byte, column name,
    // one skipped byte, create flag, only-show-matches flag, one skipped byte. Backslashes become
    // slashes so File can strip any directory part, e.g. "\db\Orders.ddb" becomes "Orders.ddb".
    String filename = dis.readString().replace('\\', '/');
    filename = (new File(filename)).getName();
    
    // Hack: work-around for db names with/without path info.
    filename = (new File(getForm().getApplicationFolder(), filename)).getAbsolutePath();
    
    // The form name is the file name without a trailing ".ddb", so appFolder/Orders.ddb gives
    // "Orders". It keys every variable written in run and the "formName" preference.
    jumpToFormName = (new File(filename)).getName();
    if (jumpToFormName.endsWith(".ddb"))
      jumpToFormName = jumpToFormName.substring(0, jumpToFormName.length() - ".ddb".length());
    
    // The target table is resolved from the full path in the application folder, not from the bare
    // name.
    jumpToTable = DroidDBForm.getTablenameFromForm(getForm().getContext(), filename);
    jumpToId = dis.readShort();
    jumpToDatatype = DroidDBEnumDatatype.toDroidDBEnumDatatype(dis.readByte());
    jumpToColumnName = dis.readString();
    dis.readByte(); // unknown
    // Any value other than NEVER_CREATE or CREATE_IF_NEEDED skips the lookup in run and jumps with
    // OID 0.
    createFlag = dis.readByte();
    onlyShowMatches = dis.readByteAsBoolean();
    dis.readByte(); // unknown
  }
  
  /**
   * Constructor for special, grid jump buttons
   */
  public DroidDBActionJump(DroidDBForm form, DroidDBControlGrid gridControl)
  {
    // Grid jump buttons carry no target data. createFlag 0 equals JUST_OPEN, but run never reads
    // these fields when gridControl is set.
    super(form, DroidDBEnumActionType.OTHER_JUMPBUTTON);
    this.gridControl = gridControl;
    
    jumpToFormName = null;
    jumpToTable = null;
    jumpToDatatype = DroidDBEnumDatatype.NONE;
    jumpToColumnName = null;
    createFlag = 0;
    onlyShowMatches = false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fenlatra.droiddb.DroidDBAction#run()
   */
  @Override
  public void run()
  {
    if (gridControl != null)
    {
      // Grid jump buttons skip saving, lookup and variable setup entirely.
      gridControl.jump();
    }
    else
    {
      // Save changes to the DroidDB table
      try
      {
        // Pending changes are saved before the key is read or the form is left. Either failure
        // aborts the jump with a message.
        getForm().getTable().save(false, false);
      }
      catch (DroidDBExceptionConversionError e)
      {
        getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
        return;
      }
      catch (DroidDBExceptionNotImplemented exception)
      {
        getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
        return;
      }
      
      // Get the value we're jumping/searching on
      DroidDBValue keyValue;
      // A create that keeps no filter needs no key. keyValue stays null and is never read, because
      // this path skips the lookup and clears the key variable instead of storing it.
      if (createFlag == ALWAYS_CREATE && onlyShowMatches == false)
      {
        keyValue = null;
      }
      else
      {
        // Column-bound controls need a current record with a non-null value in the control's
        // column. Variable-bound controls are checked after their value is fetched.
        if (getControl().getDatatypeOfControl() != DroidDBEnumDatatype.VARIABLE)
        {
          if (getForm().getTable().getCursorCurrentRecord() == null)
          {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.record_not_found, true);
            return;
          }
          else if (getForm().getTable().getCursorCurrentRecord().isNull(getControl().getColumnPositionWhenReading()))
          {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.record_not_found, true);
            return;
          }
        }
        
        // The key is boxed according to the control's datatype, e.g. an INTEGER column holding 42
        // gives a DroidDBValue of Integer 42. Any datatype not listed is reported as record not
        // found.
        switch (getControl().getDatatypeOfControl())
        {
        case INTEGER:
          keyValue = new DroidDBValue(getForm(), Integer.valueOf(getForm().getTable().getCursorCurrentRecord().getInt(getControl().getColumnPositionWhenReading())));
          break;
        case DOUBLE:
          keyValue = new DroidDBValue(getForm(), Double.valueOf(getForm().getTable().getCursorCurrentRecord().getDouble(getControl().getColumnPositionWhenReading())));
          break;
        case BOOLEAN:
          keyValue = new DroidDBValue(getForm(), Boolean.valueOf(getForm().getTable().getCursorCurrentRecord().getBoolean(getControl().getColumnPositionWhenReading())));
          break;
        case STRING:
          keyValue = new DroidDBValue(getForm(), getForm().getTable().getCursorCurrentRecord().getString(getControl().getColumnPositionWhenReading()));
          break;
        case DATETIME:
          keyValue = new DroidDBValue(getForm(), getForm().getTable().getCursorCurrentRecord().getDatetime(getControl().getColumnPositionWhenReading()));
          break;
        case VARIABLE:
          keyValue = DroidDBVariable.get(getForm(), getControl().getId());
          if (keyValue == null)
          {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.record_not_found, true);
            return;
          }
          break;
        default:
          getForm().getCurrentlyRunningMacro().showMessage(R.string.record_not_found, true);
          return;
        }
      }
      
      // Get the OID for the jump if necessary
      short createOption = createFlag;
      int oid;
      // Only these two modes search the target table, and only the first matching row supplies the
      // OID.
      if ((createOption == NEVER_CREATE) || (createOption == CREATE_IF_NEEDED))
      {
        // Get the target for this jump
        DroidDBmEnableCe mEnableCe = getForm().getDatabase().getmEnableCe();
        DroidDBCursor jumpCursor;
        if (mEnableCe == null)
        {
          // Without mEnableCe, a SQL query selects OID with the key bound as text. For example,
          // column Name and key Smith give "Name" = ? with the argument Smith. Table and column
          // names are wrapped in double quotes.
          String[] columns = {"OID"};
          String selection;
          {
            String quotedColumn = "\"" + jumpToColumnName + "\"";
            selection = quotedColumn + " = ?";
          }
          String[] selectionArguments = new String[1];
          try
          {
            selectionArguments[0] = keyValue.getStringData();
          }
          catch (DroidDBExceptionConversionError e)
          {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.record_not_found, true);
            return;
          }
          jumpCursor = getForm().getDatabase().query("\"" + jumpToTable + "\"", columns, selection, selectionArguments, null);
        }
        else
        {
          // With mEnableCe, the search is a single-criterion filter over a one-column table
          // definition built from the stream's id, datatype and column name. It uses operator
          // 0x0A, the same operator stored for the saved filter below.
          DroidDBmEnableCe.DroidDBCeTableDefinition tableDefCe = new DroidDBmEnableCe.DroidDBCeTableDefinition(jumpToTable, 1);
          tableDefCe.column[0].columnName = jumpToColumnName;
          tableDefCe.column[0].datatype = DroidDBmEnableCeTable.datatypeToCeType(jumpToDatatype);
          tableDefCe.column[0].id = jumpToId;
          
          int filterCriteriaCount = 1;
          int[] propid = new int[1];
          short[] operator = new short[1];
          DroidDBValue[] property = new DroidDBValue[1];
          propid[0] = DroidDBmEnableCeTable.getCePropid(DroidDBmEnableCeTable.datatypeToCeType(jumpToDatatype), jumpToId);
          operator[0] = 0x0A;
          property[0] = keyValue;
          
          boolean filterCriteriaAndOperator = false;
          
          try
          {
            jumpCursor = getForm().getDatabase().mEnableCeQuery(true, tableDefCe, filterCriteriaCount, propid,
                    operator, property, filterCriteriaAndOperator, false, 0, null);
          }
          catch (DroidDBExceptionConversionError e)
          {
            getForm().getCurrentlyRunningMacro().showMessage(R.string.record_not_found, true);
            return;
          }
        }
        
        // Get result from cursor, if any (the first matching record is used)
        if (jumpCursor.empty())
        {
          // On no match, NEVER_CREATE stops with a message. CREATE_IF_NEEDED turns into
          // ALWAYS_CREATE with OID 0, so the target form receives cleared jump variables.
          if (createOption == NEVER_CREATE)
          {
            jumpCursor.close();
            getForm().getCurrentlyRunningMacro().showMessage(R.string.record_not_found, true);
            return;
          }
          else
          {
            oid = 0;
            createOption = ALWAYS_CREATE;
          }
        }
        else
        {
          // A match switches to JUST_OPEN with the row's OID. On the mEnableCe path, an OID of 0
          // or an unreadable OID counts as not found.
          jumpCursor.moveToFirst();
          if (mEnableCe == null)
            oid = jumpCursor.getInt(0);
          else
          {
            try
            {
              oid = jumpCursor.getOid();
            }
            catch (DroidDBExceptionConversionError e)
            {
              jumpCursor.close();
              getForm().getCurrentlyRunningMacro().showMessage(R.string.record_not_found, true);
              return;
            }
            if (oid == 0)
            {
              jumpCursor.close();
              getForm().getCurrentlyRunningMacro().showMessage(R.string.record_not_found, true);
              return;
            }
          }
          createOption = JUST_OPEN;
        }
        
        // Every path that reaches here closes the cursor once. The early returns above close it
        // themselves.
        jumpCursor.close();
      }
      else
      {
        oid = 0;
      }
      
      // Check if form should be closed and prompt if should cancel
      if (getCloseForm() && (getForm().close(false, false) == false))
      {
        // Closing runs after the lookup, so a failed search leaves the current form open. If close
        // returns false, the jump stops before any variable is written.
        return;
      }
      
      // If necessary, clear variables used for this internal form jump
      if (createOption == ALWAYS_CREATE)
      {
        // Clear the jump flag, index name, index datatype, index key, index OID
        DroidDBVariable.setBoolean(getForm(), jumpToFormName, (short)-1,
                Boolean.valueOf(false));
        DroidDBVariable.set(getForm(), jumpToFormName, (short)-2, null);
        DroidDBVariable.set(getForm(), jumpToFormName, (short)-3, null);
        DroidDBVariable.set(getForm(), jumpToFormName, (short)-4, null);
        DroidDBVariable.set(getForm(), jumpToFormName, (short)-5, null);
      }
      else
      {
        // Set the jump flag, index name, index datatype, index key, index OID
        DroidDBVariable.setBoolean(getForm(), jumpToFormName, (short)-1,
                Boolean.valueOf(true));
        DroidDBVariable.setString(getForm(), jumpToFormName, (short)-2,
                jumpToColumnName);
        DroidDBVariable.setInteger(getForm(), jumpToFormName, (short)-3,
                Integer.valueOf(jumpToDatatype.ordinal()));
        // keyValue keeps the datatype chosen from the source control, while slot -3 holds the
        // ordinal of the target column datatype read from the stream.
        DroidDBVariable.set(getForm(), jumpToFormName, (short)-4, keyValue);
        DroidDBVariable.setInteger(getForm(), jumpToFormName, (short)-5,
                Integer.valueOf(oid));
      }
      
      // Set the flag to save any filter after the jump + index criteria for the saved filter
      {
        // Slot -6 is always written, so a false value overwrites an earlier true. Slots -7 to -12
        // are written only when it is true, and then they describe one criterion at array index 0.
        DroidDBVariable.setBoolean(getForm(), jumpToFormName, (short)-6,
                Boolean.valueOf(onlyShowMatches));
        if (onlyShowMatches)
        {
          // Array length, filter column name, column datatype, operator, value, and operator flag
          {
            DroidDBVariable.setInteger(getForm(), jumpToFormName,
                    (short)-7, Integer.valueOf(1));
            DroidDBVariable.setString(getForm(), jumpToFormName,
                    (short)-8, Short.valueOf((short)0),
                    jumpToColumnName);
            DroidDBVariable.setInteger(getForm(), jumpToFormName,
                    (short)-9, Short.valueOf((short)0),
                    Integer.valueOf(jumpToDatatype.ordinal()));
            DroidDBVariable.setInteger(getForm(), jumpToFormName,
                    (short)-10, Short.valueOf((short)0),
                    Integer.valueOf(0x0A));
            DroidDBVariable.set(getForm(), jumpToFormName, (short)-11,
                    Short.valueOf((short)0), keyValue);
            DroidDBVariable.setBoolean(getForm(), jumpToFormName,
                    (short)-12, Boolean.valueOf(true));
          }
        }
      }
      
      // Set the final flag for the jump
      DroidDBVariable.setBoolean(getForm(), jumpToFormName, (short)-13,
              Boolean.valueOf(true));
      
      // Store the application and target form, then restart the main activity
      SharedPreferences preferences = getForm().getActivity().getSharedPreferences("DroidDB", 0);
      // Slot -13 is set after every other slot. commit writes synchronously, so both preferences
      // are stored before the main activity is started.
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      
      preferencesEditor.putString("application", getForm().getApplication());
      preferencesEditor.putString("formName", jumpToFormName);
      preferencesEditor.commit();
      
      // The Intent carries no extras; the target form is passed through the preferences and
      // variables written above.
      getForm().getActivity().startActivity(new Intent(getForm().getActivity().getApplicationContext(), DroidDBMain.class));
    }
  }
}
