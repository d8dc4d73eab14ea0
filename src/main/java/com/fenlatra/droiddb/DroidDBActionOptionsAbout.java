/*
 * Shows the form's about text as a non-error message, or a built-in resource string when the form
 * has none; built from a stream or from the form alone.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBActionOptionsAbout extends DroidDBAction
{
  public DroidDBActionOptionsAbout(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, DroidDBEnumActionType actionType) throws EOFException, IOException
  {
    super(form, dis, control, actionType);
  }

  public DroidDBActionOptionsAbout(DroidDBForm form)
  {
    super(form, DroidDBEnumActionType.OPTIONS_ABOUT);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fenlatra.droiddb.DroidDBAction#run()
   */
  @Override
  public void run()
  {
    // An about text of length 0 selects the resource string instead.
    if (getForm().getAboutText().length() == 0)
      getForm().getCurrentlyRunningMacro().showMessage(R.string.about_text, false);
    else
      getForm().getCurrentlyRunningMacro().showMessage(getForm().getAboutText(), false);
  }
}
