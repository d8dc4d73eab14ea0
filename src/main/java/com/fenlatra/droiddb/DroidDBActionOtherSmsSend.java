/*
 * Opens the platform's messaging screen prefilled with a text and a recipient. run evaluates the
 * action's expression for the message body. It reads the recipient from the current table row
 * through the control's column position, id and datatypes, then cleans it with
 * DroidDBActionOtherDial.cleanPhoneNumber. Evaluation failures are reported through the running
 * macro. When either value ends up null, no intent is started and a conversion error is shown
 * instead.
 */
package com.fenlatra.droiddb;

import android.content.Intent;

import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;

public class DroidDBActionOtherSmsSend extends DroidDBAction {
  
  public DroidDBActionOtherSmsSend( DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, 
                                 DroidDBEnumActionType actionType )
          throws EOFException, IOException
  {
    super( form, dis, control, actionType );
  }

  
  // ----------------------------------------------------------
  // run -- do the action
  // ----------------------------------------------------------
  public void run() {
    DroidDBValue messageValue=null, phoneNumberValue=null;
    String phoneNumber = null;
    
    // first, get the message to send and the number to send it to
    
    try { 
      messageValue = getExpression().evaluate( getForm(), (short) 0, (short) 3 );

      // get the number to send to
      
      phoneNumberValue = getForm().getTable().getColumnValue( getControl().getColumnPositionWhenReading(), 
                                                              getControl().getId(), getControl().getDatatypeOfControl(), 
                                                              getControl().getDatatypeOfData() );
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
    try {
      // Only a non-null column value is cleaned; the null check on phoneNumber below also covers
      // the case where cleanPhoneNumber returns null.
      if (phoneNumberValue != null)
        phoneNumber = DroidDBActionOtherDial.cleanPhoneNumber(phoneNumberValue.getString());
      if (messageValue != null && phoneNumber != null) {
        // ACTION_VIEW with the mms-sms type and the "address" and "sms_body" extras only starts
        // another activity, so nothing is sent from this code directly.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address",phoneNumber);
        smsIntent.putExtra("sms_body",messageValue.getString());
        getForm().getActivity().startActivity(smsIntent);    
      }
      else {
        // The empty-message exception only routes the missing-value case into the catch below,
        // which shows the conversion error.
        throw new DroidDBExceptionConversionError("");
      }
    } catch (DroidDBExceptionConversionError e) {
      getForm().getCurrentlyRunningMacro().showMessage( R.string.err_conversion_error, true );
    }
    
  }
  
}
