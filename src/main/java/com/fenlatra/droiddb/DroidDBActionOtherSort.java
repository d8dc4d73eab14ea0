/*
 * Sorts the form's table by the column bound to this action's control, passing the column name,
 * read position and data datatype; a not-implemented or conversion error is reported through the
 * running macro instead of sorting.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBActionOtherSort extends DroidDBAction {
  
  // ----------------------------------------------------------
  // DroidDBActionOtherSort -- constructor
  // ----------------------------------------------------------
  public DroidDBActionOtherSort( DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, 
                               DroidDBEnumActionType actionType )
          throws EOFException, IOException
  {
    super( form, dis, control, actionType );
  }

  
  // ----------------------------------------------------------
  // run -- do the action
  // ----------------------------------------------------------
  public void run() {
    
    try {
      getForm().getTable().sort( getControl().getColumnName(), getControl().getColumnPositionWhenReading(), getControl().getDatatypeOfData() );
    }
    catch( DroidDBExceptionNotImplemented enin) {
      getForm().getCurrentlyRunningMacro().showMessage( enin.toString(), true ); 
    } catch (DroidDBExceptionConversionError e) {
      getForm().getCurrentlyRunningMacro().showMessage( R.string.err_conversion_error, true ); 
    }
  }
  
}
