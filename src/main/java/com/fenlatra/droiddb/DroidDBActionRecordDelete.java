/*
 * Calls delete on the form's table and reports not-implemented or conversion errors through the
 * running macro. One constructor reads the action's data from a stream like the other actions; the
 * other builds the action for a form directly.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBActionRecordDelete extends DroidDBAction {
   
  // ----------------------------------------------------------
  // DroidDBActionRecordDelete -- constructor
  // ----------------------------------------------------------
  public DroidDBActionRecordDelete( DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, 
                               DroidDBEnumActionType actionType )
          throws EOFException, IOException
  {
    super( form, dis, control, actionType );
  }

  /**
   * Creates a delete action without a stream or a control, with the action type fixed to
   * RECORD_DELETE.
   */
  public DroidDBActionRecordDelete(DroidDBForm form) {
    super( form, DroidDBEnumActionType.RECORD_DELETE );
  }
  
  // ----------------------------------------------------------
  // run -- do the action
  // ----------------------------------------------------------
  public void run() {
    try {
      getForm().getTable().delete();
    }
    catch( DroidDBExceptionNotImplemented enin) {
      getForm().getCurrentlyRunningMacro().showMessage( enin.toString(), true ); 
    } catch (DroidDBExceptionConversionError e) {
      getForm().getCurrentlyRunningMacro().showMessage( R.string.err_conversion_error, true ); 
    }
  }
  
}
