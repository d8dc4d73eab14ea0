/*
 * Clears the form's table and shows not-implemented and conversion errors as messages.
 * Stream-built actions clear at once, while the form-only constructor asks for confirmation first.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBActionOptionsClear extends DroidDBAction
{
  private boolean confirm;
  
  public DroidDBActionOptionsClear(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
  {
    super(form, dis, control, actionType);
    
    confirm = false;
  }
  
  public DroidDBActionOptionsClear(DroidDBForm form)
  {
    super(form, DroidDBEnumActionType.OPTIONS_CLEAR);
    
    confirm = true;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.fenlatra.droiddb.DroidDBAction#run()
   */
  @Override
  public void run()
  {
    // With confirm set, the table is cleared only when the confirmation message returns -1. Any
    // other result leaves the table untouched.
    if ((confirm == false) || (getForm().getCurrentlyRunningMacro().showMessage(R.string.clear_confirm, false, true) == -1))
    {
      try
      {
        getForm().getTable().clear();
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
}
