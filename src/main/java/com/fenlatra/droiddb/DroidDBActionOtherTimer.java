package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;

/**
 * Action that runs the macro of a given control after a delay, starting the form's wake lock until
 * the timer fires.
 */
public class DroidDBActionOtherTimer extends DroidDBAction {
  
  /**
   * Index of the control whose macro runs when the timer expires.
   */
  private short macroControlIndex;
  
  // ----------------------------------------------------------
  // DroidDBActionOtherTimer -- constructor
  // ----------------------------------------------------------
  public DroidDBActionOtherTimer( DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, 
                               DroidDBEnumActionType actionType, short macroControlIndex )
          throws EOFException, IOException
  {
    super( form, dis, control, actionType );
    this.macroControlIndex = macroControlIndex;
  }

  /**
   * The delay is in milliseconds. A form holds at most one pending timer. A new call cancels the
   * previous runnable, so running this action again restarts the countdown instead of adding a
   * second one.
   */
  private void postMacro( long delay ) {
    getForm().startWakeLock();                  // allow the form to run on its own
    Runnable olderRunnable = getForm().setTimerRunnable( null );
    if (olderRunnable != null)
      // there was a timer set, kill it
      getForm().getMain().removeCallbacks( olderRunnable );
              
    // the runnable will shut off the wake lock, clear the runnable variable and if we are not already in a macro, 
    // run the macro for this control.
    Runnable timerRunnable = new Runnable() {
      public void run() {
        getForm().stopWakeLock();
        getForm().setTimerRunnable( null );
        // Macros never overlap. While one is still running, the check repeats every 500 ms, and
        // each retry starts the wake lock again.
        if (getForm().getCurrentlyRunningMacro() == null) {
          // no macro is running
          DroidDBMacro.runMacro( getForm(), macroControlIndex );
        }
        else {
          // another macro is running, we will test again in a bit
          postMacro( 500 );
        }
      }
    };
    // The runnable is registered before posting so that a later call can find it and remove it.
    getForm().setTimerRunnable( timerRunnable );
    getForm().getMain().postDelayed( timerRunnable, delay );
  }
    
  // ----------------------------------------------------------
  // run -- do the action
  // ----------------------------------------------------------
  public void run() {
    
    try { 
      DroidDBValue toValue = getExpression().evaluate( getForm(), (short) 0, (short) 3 );
      if (toValue == null)
        return;  // no value, skip the action
      int timeInSeconds = toValue.getInteger();
      // Seconds become milliseconds, so 5 posts the macro 5000 ms later.
      postMacro( timeInSeconds * 1000 );
    }
    catch( DroidDBExceptionConversionError e) {
      getForm().getCurrentlyRunningMacro().showMessage( R.string.err_conversion_error, true );
    }
    catch( ParseException e) {
      getForm().getCurrentlyRunningMacro().showMessage( R.string.err_conversion_error, true );
    }
    catch( DroidDBExceptionDivisionByZero ez) {
      getForm().getCurrentlyRunningMacro().showMessage( R.string.err_division_by_zero, true );
    }
    catch( DroidDBExceptionBadScalarArgument ebsa) {
      getForm().getCurrentlyRunningMacro().showMessage( R.string.err_bad_scalar_argument, true ); 

    }
    catch( DroidDBExceptionNotImplemented enin) {
      getForm().getCurrentlyRunningMacro().showMessage( enin.toString(), true ); 

    }
    catch( IOException ioe) {
      getForm().getCurrentlyRunningMacro().showMessage( ioe.toString(), true ); 

    }
  }
  
}
