/*
 * Applies a filter built from criteria obtained from the running macro: a column, an operator and
 * a search value. It passes them to the table's setFilter and shows an error when no record
 * matches. The arrays are sized for two criteria, but filterMatch chooses how many are passed.
 * Nothing happens when no macro is running. A column index of -1, an operator of 0xFF or a null
 * value ends the action without filtering or a message.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBActionOptionsFilterCustom extends DroidDBAction
{
  public DroidDBActionOptionsFilterCustom(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
  {
    super(form, dis, control, actionType);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fenlatra.droiddb.DroidDBAction#run()
   */
  @Override
  public void run()
  {
    DroidDBMacro currentlyRunningMacro = getForm().getCurrentlyRunningMacro();
    if (currentlyRunningMacro != null)
    {
      try
      {
        // get column name(s), datatype(s), operator(s), and the search value(s)
        String[] columnNames = new String[2];
        // Each array holds one slot per criterion. With a single criterion, slot 1 gets a null
        // name, id 0, operator 0xFF, variable index -1 and a null value.
        short[] ids = new short[2];
        DroidDBEnumDatatype[] datatypes = new DroidDBEnumDatatype[2];
        short[] ops = new short[2];
        short[] filterVariableIndexs = new short[2];
        DroidDBValue[] values = new DroidDBValue[2];

        // first criterion: user-selected column, operator and search value
        int columnIndex = currentlyRunningMacro.getFilterColumnIndex(false, true);
        if (columnIndex != -1)
        {
          // Name, id and datatype all come from the table definition at the returned index. The
          // datatype decides how the search value is read.
          columnNames[0] = getForm().getTable().getTableDefinition().getColumnName(columnIndex);
          ids[0] = getForm().getTable().getTableDefinition().getId(columnIndex);
          datatypes[0] = getForm().getTable().getTableDefinition().getDatatype(columnIndex);
          ops[0] = currentlyRunningMacro.getFilterOperation();
          if (ops[0] != 0xFF)
          {
            // Every criterion built here passes -1 as its variable index to setFilter.
            filterVariableIndexs[0] = -1;
            values[0] = currentlyRunningMacro.getSearchValue(datatypes[0], false, true);
            if (values[0] != null)
            {
              int filterMatch = 1;
              int filterCount;
              boolean filterAnd;
              // filterMatch is 1 here, so one criterion is passed with filterAnd false. The values
              // 2 and 3 would set filterAnd true and false for two criteria, and any other value
              // ends the action.
              if (filterMatch == 1) // single criterion
              {
                filterCount = 1;
                columnNames[1] = null;
                ids[1] = 0;
                datatypes[1] = null;
                ops[1] = 0xFF;
                filterVariableIndexs[1] = -1;
                values[1] = null;
                filterAnd = false; // filterCount==1
              }
              else
              {
                filterCount = 2;
                columnIndex = currentlyRunningMacro.getFilterColumnIndex(false, true);
                if (columnIndex == -1)
                  return;
                columnNames[1] = getForm().getTable().getTableDefinition().getColumnName(columnIndex);
                ids[1] = getForm().getTable().getTableDefinition().getId(columnIndex);
                datatypes[1] = getForm().getTable().getTableDefinition().getDatatype(columnIndex);
                ops[1] = currentlyRunningMacro.getFilterOperation();
                if (ops[1] == 0xFF)
                  return;

                filterVariableIndexs[1] = -1;
                values[1] = currentlyRunningMacro.getSearchValue(datatypes[1], false, true);
                if (values[1] == null)
                  return;

                switch (filterMatch)
                {
                case 2:
                  filterAnd = true;
                  break;
                case 3:
                  filterAnd = false;
                  break;
                default:
                  return;
                }
              }

              // setFilter returns whether any record matched. A false result shows the
              // record-not-found error.
              boolean recordFound = getForm().getTable().setFilter(filterCount, columnNames, datatypes, ops, filterVariableIndexs, values, filterAnd, 0);
              if (recordFound == false)
              {
                currentlyRunningMacro.showMessage(R.string.err_record_not_found, true);
              }
            }
          }

        }
      }
      catch (DroidDBExceptionNotImplemented exception)
      {
        // Errors from the table calls are shown through the same macro checked above.
        getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
      }
      catch (DroidDBExceptionConversionError e)
      {
        getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
      }
    }
  }
}
