/*
 * Shows the text of the action's expression as a long toast. run evaluates the expression against
 * the form, converts it with getString and passes it to the running macro's toast with
 * Toast.LENGTH_LONG. Any evaluation or conversion failure is shown as a message through that macro
 * and returns before the toast.
 */
package com.fenlatra.droiddb;

import android.widget.Toast;

import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;

public class DroidDBActionOtherToast extends DroidDBAction {
  
  // ----------------------------------------------------------
  // DroidDBActionOtherToast -- constructor
  // ----------------------------------------------------------
  public DroidDBActionOtherToast( DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, 
                               DroidDBEnumActionType actionType )
          throws EOFException, IOException
  {
    super( form, dis, control, actionType );
  }

  
  // ----------------------------------------------------------
  // run -- do the action
  // ----------------------------------------------------------
  public void run() {
    String text;
    try { 
      DroidDBValue toValue = getExpression().evaluate( getForm(), (short) 0, (short) 3 );
      text = toValue.getString();
    }
    catch( DroidDBExceptionConversionError e) {
      getForm().getCurrentlyRunningMacro().showMessage( R.string.err_conversion_error, true );
      return;
    }
    catch( ParseException e) {
      getForm().getCurrentlyRunningMacro().showMessage( R.string.err_conversion_error, true );
      return;
    }
    catch( DroidDBExceptionDivisionByZero ez) {
      getForm().getCurrentlyRunningMacro().showMessage( R.string.err_division_by_zero, true );
      return;
    }
    catch( DroidDBExceptionBadScalarArgument ebsa) {
      getForm().getCurrentlyRunningMacro().showMessage( R.string.err_bad_scalar_argument, true ); 
      return;

    }
    catch( DroidDBExceptionNotImplemented enin) {
      getForm().getCurrentlyRunningMacro().showMessage( enin.toString(), true ); 
      return;

    }
    catch( IOException ioe) {
      getForm().getCurrentlyRunningMacro().showMessage( ioe.toString(), true ); 
      return;

    }
    // text is assigned only on the try path, so every catch must return for this line to compile,
    // because Java's definite-assignment rule rejects reading text otherwise.
    getForm().getCurrentlyRunningMacro().toast( text, Toast.LENGTH_LONG );
  }
  
}
