/*
 * Applies a filter chosen by the action's stream flags through the form's setFilter. When no
 * record matches, it either shows an error or reports a skip count instead.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBActionOptionsFilterPredefined extends DroidDBAction
{
  /**
   * Reset at the start of every run and read back through getSkipCount, so it reflects only the
   * latest run.
   */
  private int skipCount;
  
  public DroidDBActionOptionsFilterPredefined(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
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
    skipCount = 0;
    
    DroidDBMacro currentlyRunningMacro = getForm().getCurrentlyRunningMacro();
    if (currentlyRunningMacro != null)
    {
      try
      {
        // if no record is found, skip actions instead of reporting an error when so configured
        boolean recordFound = getForm().setFilter(getFlags());
        if (recordFound == false)
        {
          // A configured skip count replaces the error message. With 0, the error is shown and
          // nothing is skipped.
          skipCount = getSkipIfNotFound();
          if (skipCount == 0)
            currentlyRunningMacro.showMessage(R.string.err_record_not_found, true);
        }
      }
      catch (DroidDBExceptionNotImplemented exception)
      {
        getForm().getCurrentlyRunningMacro().showMessage(exception.toString(), true);
      }
      catch (DroidDBExceptionConversionError e)
      {
        getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fenlatra.droiddb.DroidDBAction#getSkipCount()
   */
  @Override
  public int getSkipCount()
  {
    // Returns the count from the latest run. It is 0 after a match, after an error, or when no
    // macro was running.
    return skipCount;
  }
}
