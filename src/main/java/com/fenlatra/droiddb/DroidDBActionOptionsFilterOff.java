/*
 * Calls the form's setFilter with -1, the same method the predefined-filter action calls with its
 * flags. Any not-implemented or conversion error is shown as a message. Unlike the other filter
 * actions, it does not first check for a running macro.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBActionOptionsFilterOff extends DroidDBAction
{
  public DroidDBActionOptionsFilterOff(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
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
    try
    {
      getForm().setFilter((short)-1);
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
