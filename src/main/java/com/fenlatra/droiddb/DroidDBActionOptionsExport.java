/*
 * Exports the form's table records to a text file, with headers unless the stream flags turn them
 * off. The file name comes from the control's bound value when there is one. Otherwise it is the
 * table name in the application folder.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class DroidDBActionOptionsExport extends DroidDBAction
{
  /**
   * Bit in the base action's flags. When set, stream-built exports omit headers, while the
   * form-only constructor always includes them.
   */
  private static final short IMPORT_EXPORT_NO_HEADERS  = 0x0002;
  
  private boolean includeHeaders;
  
  public DroidDBActionOptionsExport(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
  {
    super(form, dis, control, actionType);
    
    if ((getFlags() & IMPORT_EXPORT_NO_HEADERS) != 0)
      includeHeaders = false;
    else
      includeHeaders = true;
  }
  
  public DroidDBActionOptionsExport(DroidDBForm form)
  {
    super(form, DroidDBEnumActionType.OPTIONS_EXPORT);
    
    includeHeaders = true;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.fenlatra.droiddb.DroidDBAction#run()
   */
  @Override
  public void run()
  {
    // check if the export file name is supplied by a control
    File filename = null;
    String filenameString = null;
    
    // A null control or an id of -1 skips this read and leads to the default name.
    if ((getControl() != null) && (getControl().getId() != -1))
    {
      try
      {
        DroidDBValue filenameValue = getForm().getTable().getColumnValue(getControl().getColumnPositionWhenReading(), getControl().getId(),
                getControl().getDatatypeOfControl(), getControl().getDatatypeOfData());
        // A null or zero-length value also falls back to the default name.
        if ((filenameValue != null) && (filenameValue.isZeroLengthString() == false))
          filenameString = filenameValue.getString();
      }
      catch (DroidDBExceptionConversionError e)
      {
        // After this message the export still runs, using the default file name.
        getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
        filenameString = null;
      }
      catch (DroidDBExceptionNotImplemented exception)
      {
        getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
        filenameString = null;
      }
    }
    // A leading backslash or slash is taken as a full path, e.g. "/exports/out.txt". Anything
    // else, e.g. "out.txt", is placed in the application folder.
    if (filenameString != null)
    {
      // check for a full path
      if (filenameString.startsWith("\\") || filenameString.startsWith("/"))
        filename = new File(filenameString);
      else
        filename = new File(getForm().getApplicationFolder(), filenameString);
    }
    
    // The default is the table name plus ".txt", e.g. table Orders gives Orders.txt in the
    // application folder.
    if (filename == null)
      filename = new File(getForm().getApplicationFolder(), getForm().getTableName() + ".txt");
    
    try
    {
      getForm().getTable().exportRecords(getForm().getDatabase(), getForm().getTableName(), getForm().getTableDefinition(), getForm().getIndexColumnName(),
              getForm().getIndexColumnDatatype(), filename, includeHeaders);
    }
    catch (DroidDBExceptionNotImplemented exception)
    {
      getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
    }
    catch (DroidDBExceptionConversionError e)
    {
      getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
    }
    catch (IOException exception)
    {
      getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
    }
  }
}
