/*
 * Runs a form's macro steps, or one action, on a background thread and hands each request that
 * needs the screen to the UI thread through shared fields and a wait/notify handshake. runMacro
 * and runSingleAction save pending data, register the macro on the form, start the thread and then
 * park the calling UI thread in waitForAndDoNextOperation. Actions call the public request
 * methods, which go through doOperation to post a request and block until result and resultValue
 * are set. Dialogs, delays and scans are answered later by the callbacks. While a synchronization
 * dialog is open, requests arrive through the handler instead.
 */
package com.fenlatra.droiddb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implements both dialog listener interfaces so that every dialog it opens reports back to this
 * same object, which then releases the waiting macro thread.
 */
public class DroidDBMacro extends Thread
                          implements DialogInterface.OnClickListener,
                                     DroidDBSimpleFileDialog.SimpleFileDialogListener {

   /**
    * Aliases for the dialog button codes; onClick compares the pressed button against YES to
    * decide whether the dialog produced a value to collect.
    */
   public static final int YES = DialogInterface.BUTTON_POSITIVE;
   public static final int NO = DialogInterface.BUTTON_NEGATIVE;

   /**
    * Form whose controls hold the macro steps and whose table, activity and current-macro slot the
    * UI side works with.
    */
   private DroidDBForm form;
   /**
    * Index of the step doActions starts from. runMacro passes the OTHER_RUN_MACRO button itself,
    * and the single-action constructor sets -1 so the step loop is not used.
    */
   private short controlIndex;
   /**
    * Set when runMacro skipped its save because the target macro opens with a Toast;
    * onDelayCompleted performs that save once and clears the flag.
    */
   private boolean deferredSave;
   /**
    * When non-null, doActions runs only this action instead of walking steps.
    */
   private DroidDBAction singleAction;
   /**
    * True only while the UI thread sits in wait() inside waitForAndDoNextOperation; run and
    * doOperation spin on it before calling notify() so their signal is not lost.
    */
   private boolean uiThreadReady;
   /**
    * True only while the macro thread waits for a reply in doOperation; every reply path spins on
    * it before writing result and calling notify().
    */
   private boolean macroThreadReady;

   /**
    * The pending request, written by the macro thread under the lock and read by the UI thread
    * after it wakes; onClick also reads it to know which dialog answered.
    */
   private DroidDBMacroOperation operation;
   /**
    * Button code of the last reply; operations answered inside the loop always report
    * BUTTON_POSITIVE.
    */
   private int result;
   /**
    * Value collected with the reply, or null when the operation yields none or the answer was not
    * positive.
    */
   private DroidDBValue resultValue;
   /**
    * Request parameters copied in by doOperation, with a meaning that depends on the operation:
    * integerParam is a delay for SLEEP, a Toast duration for TOAST and a control index for GRID,
    * HIDESHOW and SETFOCUS.
    */
   private String  stringParam;
   private int     integerParam;
   private short   byteParam;
   private boolean booleanParam;
   /**
    * References to open dialogs, kept so onClick can read their entered values once a button is
    * pressed; onClick clears them all after each reply.
    */
   private DroidDBSimpleFileDialog filePathnameDialog;
   private DroidDBDialogSearchString searchStringDialog;
   private DroidDBDialogNumberPad numberPadDialog;
   private DroidDBDialogDatetimePicker datetimePickerDialog;
   private DroidDBDialogFilter filterDialog;
   private DroidDBDialogFilterMatch filterMatchDialog;
   private DroidDBDialogmEnable mEnableDialog;
   /**
    * Non-null while a synchronization progress dialog is open. In that state the UI thread does
    * not wait for requests, so doOperation and run wake it through the handler instead.
    */
   private DroidDBDialogSynchronize synchProgressDialog;
   private DroidDBDialogSynchConflictResolve synchConflictResolveDialog;
   /**
    * Set by cancelSynchronization and polled by the macro thread through
    * synchCancelButtonPressed(); reset when the progress dialog is opened or closed.
    */
   private boolean synchCancelButtonPressed;
   /**
    * Sticky flag shared by all nested doActions calls. Once an abort step, a failed step or an
    * abort_on_yes/abort_on_no reply sets it, every enclosing step loop converts its return code to
    * ABORT_MACRO.
    */
   private boolean abort;

   /**
    * Created in the constructor, so its messages run on the looper of the thread that builds the
    * macro; each message just re-enters waitForAndDoNextOperation.
    */
   private Handler handler;

   /**
    * Builds a macro that walks steps starting at controlIndex; deferredSave tells onDelayCompleted
    * to save the table when the first delay ends.
    */
   public DroidDBMacro(DroidDBForm form, short controlIndex, boolean deferredSave) {
      this.form = form;
      this.controlIndex = controlIndex;
      this.deferredSave = deferredSave;
      singleAction = null;
      // Both readiness flags start false, so neither side notifies before the other is actually
      // waiting.
      uiThreadReady = macroThreadReady = false;
      synchProgressDialog = null;
      synchCancelButtonPressed = false;
      abort = false;
      // This handler is only sent messages while synchProgressDialog is set, which is when the UI
      // thread is not already blocked waiting for a request.
      handler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            waitForAndDoNextOperation();
         }
      };
   }

   /**
    * Builds a macro that runs just the given action; controlIndex -1 keeps doActions out of its
    * step loop.
    */
   public DroidDBMacro(DroidDBForm form, DroidDBAction singleAction) {
      this.form = form;
      controlIndex = (short)-1;
      deferredSave = false;
      this.singleAction = singleAction;
      uiThreadReady = macroThreadReady = false;
      synchProgressDialog = null;
      synchCancelButtonPressed = false;
      abort = false;
      handler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            waitForAndDoNextOperation();
         }
      };
   }

   //
   //
   //
   public static void runMacro(DroidDBForm form, short control_index) {
      // There can only be one macro running at a time, so don't run another one.
      if (form.getCurrentlyRunningMacro() != null || -1 == control_index)
         return;

      // Find the macro called by this OTHER_RUN_MACRO step.
      short macro_control_index = (short)-1;
      // Resolves the target macro only when control_index is in range and the control is a tab
      // button whose action is OTHER_RUN_MACRO. In every other case macro_control_index stays -1
      // and the save below is not deferred.
      if (control_index >= 0 && control_index < form.getControlCount()) {
         DroidDBControl control = form.getControl(control_index);
         if (control.getControlType() == DroidDBEnumControlType.CONTROL_TABBUTTON) {
            DroidDBControlButton buttonControl = (DroidDBControlButton)control;
            DroidDBAction action = buttonControl.getAction();
            if (action.getActionType() == DroidDBEnumActionType.OTHER_RUN_MACRO)
               macro_control_index = ((DroidDBActionOtherRunMacro)action).getMacroControlIndex();
         }
      }

      // See if the step after that macro's OTHER_MACRO_BEGIN is an OTHER_TOAST.
      // If so, don't save, just run this macro so the Toast is displayed.
      // If not, save any unsaved data, then run this macro.
      boolean delay_save = false;
      // Looks only at the step right after the target's OTHER_MACRO_BEGIN; for example, a macro
      // beginning at control 20 defers the save only if control 21 is a tab button holding
      // OTHER_TOAST.
      short next_control_index = (short)-1;
      if (macro_control_index >= 0 && macro_control_index < form.getControlCount()) {
         DroidDBControl control = form.getControl(macro_control_index);
         if (control.getControlType() == DroidDBEnumControlType.CONTROL_TABBUTTON) {
            DroidDBControlButton buttonControl = (DroidDBControlButton)control;
                      DroidDBAction action = buttonControl.getAction();
            if (action.getActionType() == DroidDBEnumActionType.OTHER_MACRO_BEGIN) {
               next_control_index = (short)(macro_control_index + 1);
               if (next_control_index < form.getControlCount()) {
                  control = form.getControl(next_control_index);
                  if (control.getControlType() == DroidDBEnumControlType.CONTROL_TABBUTTON) {
                     buttonControl = (DroidDBControlButton)control;
                               action = buttonControl.getAction();
                     if (action.getActionType() == DroidDBEnumActionType.OTHER_TOAST)
                        delay_save = true;
                  }
               }
            }
         }
      }
      // A save error shows a message box and returns before any macro is created, so nothing is
      // registered on the form; a constraint violation is rethrown to the caller.
      if (!delay_save) {
         try {
            form.getTable().save(false, true);
         }
         catch (DroidDBExceptionConversionError e) {
            DroidDBMessageBox.show(form.getActivity(),
                                   form,
                                   R.string.err_conversion_error);
            return;
         }
         catch (DroidDBExceptionNotImplemented ex) {
            DroidDBMessageBox.show(form.getActivity(),
                                   form,
                                   ex.toString());
            return;
         }
         catch (SQLiteConstraintException ex) {
            throw ex;
         }
         // The data has just been saved, so clear the flag.
         form.getTable().clearNeedsToBeWritten();
      }

      // Start the macro thread, then wait here for its requests.
      DroidDBMacro macro = new DroidDBMacro(form, control_index, delay_save);
      // Registering before start() is what makes a second runMacro or runSingleAction call return
      // early while this one runs.
      form.setCurrentlyRunningMacro(macro);
      macro.start();
                  // The macro is started with the OTHER_RUN_MACRO button's own index, so its first
                  // step is that button, whose action recurses into the target macro. This thread
                  // then blocks until the macro thread posts its first request.
                  macro.waitForAndDoNextOperation();
   }


   //
   //
   //
   public static void runSingleAction(DroidDBForm form, DroidDBAction action) {
      // There can only be one macro running at a time, so don't run another one.
      if (form.getCurrentlyRunningMacro() != null)
         return;
      // First thing we do is save any unsaved data.
               try {
                  // Unlike runMacro, the save is never deferred here; a failed save shows a
                  // message and leaves no macro registered.
                  form.getTable().save(false, true);
               }
               catch (DroidDBExceptionConversionError ex) {
                  DroidDBMessageBox.show(form.getActivity(),
                                         form,
                                         R.string.err_conversion_error);
                  return;
               }
               catch (DroidDBExceptionNotImplemented ex) {
                  DroidDBMessageBox.show(form.getActivity(),
                                         form,
                                         ex.toString());
                  return;
               }
               catch (SQLiteConstraintException ex) {
                  throw ex;
               }
               // Start the macro thread, then wait here for its requests.
               DroidDBMacro macro = new DroidDBMacro(form, action);
               // Same start order as runMacro: register, start the thread, then wait on this
               // thread for requests.
               form.setCurrentlyRunningMacro(macro);
               macro.start();
   			   macro.waitForAndDoNextOperation();
   }


   //
   //
   //
   private void waitForAndDoNextOperation() {
      // Each pass waits for doOperation's notify, performs the operation, and either answers at
      // once or returns so that a callback can answer later. The loop repeats only while no
      // synchronization dialog is open, because once one is, requests arrive through the handler.
      do {
         // Wait for request from a macro.
         synchronized(this) {
            // uiThreadReady is raised inside the lock just before wait() releases that lock, so a
            // macro thread that sees it true knows its notify() will be received.
            uiThreadReady = true;
            try {
               wait();
            }
            catch (InterruptedException ex) {
               // Treat an interrupt as the end of the macro.
               operation = DroidDBMacroOperation.END_MACRO;
            }
            uiThreadReady = false;
         }

         // operation was written under the same lock before notify(), so it is current when read
         // here after wait() returns.
         switch (operation) {
            //--------------------------------------------------------------------------------------
            case END_MACRO: {
               // Sent by run() when the steps end without an exit request, or forced by an
               // interrupt. The macro is unregistered and the table refreshed so the screen shows
               // data the macro changed; no reply is sent because the macro thread is no longer
               // waiting.
               try {
                  form.clearCurrentlyRunningMacro();
                     if (null != form.getTable())
                        form.getTable().refresh();
               }
               catch (DroidDBExceptionConversionError ex) {
                  DroidDBMessageBox.show(form.getActivity(),
                                         form,
                                         R.string.err_conversion_error);
                  return;
               }
               catch (DroidDBExceptionNotImplemented ex) {
                  DroidDBMessageBox.show(form.getActivity(),
                                         form,
                                         ex.toString());
                  return;
               }
               return;
            }
            //--------------------------------------------------------------------------------------
            case FINISH_ACTIVITY: {
               // Sent by run() for an EXIT_APPLICATION that was not aborted; the activity is
               // finished even when unregistering the macro fails.
               try {
                  form.clearCurrentlyRunningMacro();
               }
               catch (DroidDBExceptionNotImplemented ex) {
                  DroidDBMessageBox.show(form.getActivity(),
                                         form,
                                         ex.toString());
               }
               form.getActivity().finish();
               return;
            }
            //--------------------------------------------------------------------------------------
            case SLEEP: {
               // Returns right away so the UI thread is not held during the pause; the macro
               // thread stays waiting until onDelayCompleted answers after integerParam
               // milliseconds.
               DroidDBDelay delay = new DroidDBDelay(integerParam /* delay */);
               delay.start();
               return;
            }
            //--------------------------------------------------------------------------------------
            case TOAST: {
               // integerParam is the Toast duration. The 100 ms delay that follows ends in
               // onDelayCompleted, which is also where a deferred save runs, so a macro opening
               // with a Toast gets its save after the Toast appears.
               Toast.makeText(form.getContext(), stringParam /* msg */, integerParam /* duration */).show();
               // Give the Toast time to be displayed before the next action occurs.
               DroidDBDelay delay = new DroidDBDelay(100 /* delay */);
               delay.start();
               return;
            }
            //--------------------------------------------------------------------------------------
            case MESSAGE_OK: {
               // The dialog reports to onClick, which records the button and resumes the macro
               // thread; returning here frees the UI thread to run the dialog.
               DroidDBMessageBox.showOk(form.getActivity(),
                                        form,
                                        stringParam /* message */,
                                        this /* onClickListener */);
               return;
            }
            //--------------------------------------------------------------------------------------
            case MESSAGE_YES_NO: {
               // Both buttons go to onClick, and the which value it records decides whether
               // abort_on_yes or abort_on_no applies back in doOperation.
               DroidDBMessageBox.showYesNo(form.getActivity(),
                                           form,
                                           stringParam /* message */,
                                           this /* onClickListener for positive answer */,
                                           this /* onClickListener for negative answer */);
               return;
            }
            //--------------------------------------------------------------------------------------
            case GET_FILE_PATHNAME: {
               // stringParam selects the kind of selection; this dialog answers through
               // onChosenDir rather than onClick.
               filePathnameDialog =
                  new DroidDBSimpleFileDialog(form.getActivity(),
                                              stringParam /* file_select_type */,
                                              this /* callback_method */);
               // The dialog starts with no suggested file name.
               filePathnameDialog.Default_File_Name = "";
               filePathnameDialog.chooseFile_or_Dir();
               return;
            }
            //--------------------------------------------------------------------------------------
            case GET_SEARCH_STRING: {
               // Each search dialog reports to onClick, which reads the entered value from the
               // field kept here.
               searchStringDialog =
                  new DroidDBDialogSearchString(form,
                                                stringParam /* default value */,
                                                this /* onClickListener */);
               return;
            }
            //--------------------------------------------------------------------------------------
            case GET_SEARCH_INTEGER: {
               // Integer search uses zero fractional digits, while the double search below takes
               // its digit count from the form's index column.
               numberPadDialog =
                  new DroidDBDialogNumberPad(form,
                                             false,
                                             false,
                                             0     /* No fractional digits */,
                                             null,
                                             this  /* OnClickListener to call when OK */);
               return;
            }
            //--------------------------------------------------------------------------------------
            case GET_SEARCH_DOUBLE: {
               numberPadDialog =
                  new DroidDBDialogNumberPad(form,
                                             false,
                                             false,
                                             form.getIndexColumnFractionalDigits(),
                                             0.0,
                                             null,
                                             this  /* OnClickListener to call when OK */);
               return;
            }
            //--------------------------------------------------------------------------------------
            case GET_SEARCH_DATETIME : {
               // The picker formats its value with the index column's datetime format.
               datetimePickerDialog =
                  new DroidDBDialogDatetimePicker(form,
                                                  form.getIndexColumnDatetimeFormat(),
                                                  null,
                                                  null,
                                                  this /* OnClickListener to call when OK */);
               return;
            }
            //--------------------------------------------------------------------------------------
            case GET_FILTER: {
               // onClick stores this dialog's filter definition as resultValue, which
               // getFilterColumnIndex and getFilterOperation then decode.
               filterDialog =
                  new DroidDBDialogFilter(form,
                                          this /* onClickListener */);
               return;
            }
            //--------------------------------------------------------------------------------------
            case GET_FILTER_MATCH: {
               // onClick stores the chosen match as resultValue; getFilterMatch accepts only codes
               // 0 to 3.
               filterMatchDialog =
                  new DroidDBDialogFilterMatch(form,
                                               this /* onClickListener */);
               return;
            }
            //--------------------------------------------------------------------------------------
            case GET_BARCODE_VALUE: {
               // Requests a scan from an external app through an implicit intent; the macro thread
               // stays waiting until onBarcodeReceived supplies the outcome.
               Intent intent = new Intent("com.google.zxing.client.android.SCAN");
               // The control index is passed as the request code.
               form.getActivity().startActivityForResult(intent, integerParam);
               return;
            }
            //--------------------------------------------------------------------------------------           
            case GET_MENABLE_PARAMETERS: {
               // The mEnable dialog contributes only its button to result; onClick collects no
               // value for it.
               mEnableDialog =
                  new DroidDBDialogmEnable(form,
                     this /* onClickListener */);
               return;
            }
            //--------------------------------------------------------------------------------------           
            case SYNCH_START: {
               // A second SYNCH_START while the dialog is open changes nothing. After the break
               // the reply is sent and, since synchProgressDialog is now set, the do-while ends
               // and this thread stops waiting for requests.
               if (synchProgressDialog == null) {
                  synchCancelButtonPressed = false;
                  synchProgressDialog = new DroidDBDialogSynchronize(form, 
                                                                     booleanParam /* continuous */,
                                                                     this /* DroidDBMacro */);
               }
               break;
            }
            //--------------------------------------------------------------------------------------
            case SYNCH_STATUS: {
               if (synchProgressDialog != null) {
                  // Updates the status text when the dialog is open; the reply is sent at once
                  // either way.
                  synchProgressDialog.setStatus(stringParam /* status */);
               }
               break;
            }
            //--------------------------------------------------------------------------------------
            case SYNCH_CONFLICT_RESOLVE: {
               // The pressed button goes to onClick as result, and synchConflictResolve maps it to
               // a resolution code. With the progress dialog open, onClick does not re-enter this
               // loop afterwards.
               synchConflictResolveDialog =
                  new DroidDBDialogSynchConflictResolve(form,
                                                        stringParam /* tablename */,
                                                        this /* onClickListener */);
               return;
            }
            //--------------------------------------------------------------------------------------
            case SYNCH_CLOSE: {
               // resultValue carries the outcome of close(), or false when no dialog was open, for
               // synchClose to read. Clearing synchProgressDialog lets the do-while continue, so
               // this thread goes back to waiting for requests directly.
               if (synchProgressDialog != null) {
                  if (synchProgressDialog.close()) {
                     resultValue = new DroidDBValue(form,
                                                    (Boolean)true);
                  }
                  else {
                     resultValue = new DroidDBValue(form,
                                                    (Boolean)false);
                  }
                  synchProgressDialog = null;
                  synchCancelButtonPressed = false;
               }
               else {
                  resultValue = new DroidDBValue(form,
                                                 (Boolean)false);
               }
               break;
            }
            //--------------------------------------------------------------------------------------
            case GRID: {
               // integerParam is the control index and byteParam the grid operation; the operation
               // is applied only when that control is a grid, but the reply is sent either way.
               if (integerParam != -1)
               	if (form.getControl(integerParam).getControlType() == DroidDBEnumControlType.CONTROL_GRID) {
               		DroidDBControlGrid gc = (DroidDBControlGrid)form.getControl(integerParam);
               		gc.doGridOp(byteParam);
            	}
               break;
            }
            //--------------------------------------------------------------------------------------
            case HIDESHOW: {
               // -1 means no target control, and the request is then answered without any change.
               if (integerParam != -1) {
               	DroidDBControl control = form.getControl(integerParam);
               	control.hideShow(booleanParam);
               }
               break;
            }
            //--------------------------------------------------------------------------------------
            case SETFOCUS: {
               if (integerParam != -1) {
               	DroidDBControl control = form.getControl(integerParam);
               	control.setFocus();
               }
               break;
            }
            //--------------------------------------------------------------------------------------
            case SELECT_TAB: {
                  // The tab index is narrowed to short for setCurrentTab.
                  form.setCurrentTab((short)integerParam);
               break;
            }
            //--------------------------------------------------------------------------------------
            default: {
               // Any operation not matched above unregisters the macro and returns.
               try {
                  form.clearCurrentlyRunningMacro();
               }
               catch (DroidDBExceptionNotImplemented ex) {
                  DroidDBMessageBox.show(form.getActivity(),
                                         form,
                                         ex.toString());
               }
               return;
            }
            //--------------------------------------------------------------------------------------
         }

         // Let the macro thread continue with a positive result.
         synchronized(this) {
            // Operations handled without a dialog land here: wait until the macro thread is
            // blocked in doOperation, then answer BUTTON_POSITIVE. The 50 ms timed waits release
            // the lock so the macro thread can enter and raise macroThreadReady.
            while (!macroThreadReady) {
               try {
                  wait(50);
               }
               catch (InterruptedException ex) {
               }
            }
            result = DialogInterface.BUTTON_POSITIVE;
            notify();
         }
      } while (null == synchProgressDialog);
   }


   //
   //
   //
   public void onClick(DialogInterface dialog, int which) {
      // This is called from a DroidDBDialog*x that we started.

      // Get rid of this now completed dialog.
      dialog.dismiss();

      // Continue the macro, with the dialog result info.
      synchronized(this) {
         // Every dialog opened above ends here. The callback waits until the macro thread is
         // blocked in doOperation, because a notify() sent before that would wake nobody.
         while (!macroThreadReady) {
            try {
               wait(50);
            }
            catch (InterruptedException ex) {}
         }
         // which is the raw button code, so a No answer to MESSAGE_YES_NO becomes BUTTON_NEGATIVE
         // and may trigger abort_on_no in doOperation.
         result = which;
         resultValue = null;

         // If a value is needed, it is retrieved here.
         if (which == YES) {
		     // Values are read from a dialog only for a positive answer; any other button leaves
		     // resultValue null, and the request methods return null for BUTTON_NEGATIVE.
		     switch (operation) {
		         //--------------------------------------------------------------------------------------
		         case GET_SEARCH_STRING: {
		             resultValue = new DroidDBValue(form, searchStringDialog.getSearchValue());
		             break;
		         }
		         //--------------------------------------------------------------------------------------
		         case GET_SEARCH_INTEGER: {
		             resultValue = new DroidDBValue(form, numberPadDialog.getSearchValueAsInteger());
		             break;
		         }
		         //--------------------------------------------------------------------------------------
		         case GET_SEARCH_DOUBLE: {
		             resultValue = new DroidDBValue(form, numberPadDialog.getSearchValueAsDouble());
		             break;
		         }
		         //--------------------------------------------------------------------------------------
		         case GET_SEARCH_DATETIME: {
		             resultValue = new DroidDBValue(form, datetimePickerDialog.getSearchValue());
		             break;
		         }
		         //--------------------------------------------------------------------------------------
		         case GET_FILTER: {
		             // The filter definition is an integer that getFilterColumnIndex and
		             // getFilterOperation decode later.
		             resultValue = new DroidDBValue(form, filterDialog.getFilterDefinition());
		             break;
		         }
		         //--------------------------------------------------------------------------------------
		         case GET_FILTER_MATCH: {
		             resultValue = new DroidDBValue(form, filterMatchDialog.getFilterMatch());
		             break;
		         }
		         //--------------------------------------------------------------------------------------
		         // These return no value.
		         case FINISH_ACTIVITY:
		         case SLEEP:
		         case TOAST:
		         case MESSAGE_OK:
		         case MESSAGE_YES_NO:
		         case GRID:
		         case HIDESHOW:
		         case SETFOCUS:
		         case SELECT_TAB:
		         case SYNCH_CLOSE:
		         case SYNCH_CONFLICT_RESOLVE: {
		             break;
		         }
		         //--------------------------------------------------------------------------------------
		         // The file dialog reports through onChosenDir().
		         case GET_FILE_PATHNAME:
		         default: {
		         	break;
		         }
		     }
         }

         // No longer need that structure, so free it.
         searchStringDialog = null;
         // All dialog references are cleared whichever operation answered, so each field holds a
         // dialog only while that dialog is open.
         numberPadDialog = null;
         datetimePickerDialog = null;
         filterDialog = null;
         filterMatchDialog = null;
         mEnableDialog = null;
         synchConflictResolveDialog = null;
         // Wakes the macro thread in doOperation, which then reads result and resultValue.
         notify();
      }

      // Wait for the next request from the macro, unless synchronizing.
      if (null == synchProgressDialog)
         waitForAndDoNextOperation();
   }


   //
   //
   //
   public void onChosenDir(String filenameString) {
      // This is called from a File/Folder Selection element.

      // Continue the macro, with the dialog result info.
      synchronized(this) {
         // Called by the file dialog, with null when nothing was chosen; it waits for the macro
         // thread exactly as onClick does.
         while (!macroThreadReady) {
            try {
               wait(50);
            }
            catch (InterruptedException ex) {
            }
         }

         // A null name maps to BUTTON_NEGATIVE, so getFilePathname returns null and abort_on_no
         // may apply; any non-null name, even an empty one, counts as positive.
         result = (null != filenameString ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
         // If the result is YES, the string is in filenameString...
         resultValue = null;
         if (null != filenameString)
   	       resultValue = new DroidDBValue(form, filenameString);
         // The file dialog reference is cleared here because this callback replaces the cleanup
         // onClick does for the other dialogs.
         filePathnameDialog = null;
         notify();
      }

      // Wait for the next request from the macro, unless synchronizing.
      if (null == synchProgressDialog)
         waitForAndDoNextOperation();
   }


   //
   //
   //
   public void onBarcodeReceived(int resultCode, Intent intent) {
      // Continue the macro, with the scan result info.
      synchronized(this) {
         // Receives the activity result of the scan request and waits for the macro thread like
         // the other callbacks.
         while (!macroThreadReady) {
            try {
               wait(50);
            }
            catch (InterruptedException ex) {}
         }

         // Defaults to a negative answer, so a cancelled scan or an empty result makes
         // getBarcodeValue return null and, through its abort_on_no, aborts the macro.
         resultValue = null;
         result = DialogInterface.BUTTON_NEGATIVE;
         if (resultCode == Activity.RESULT_OK) {
            // Handle successful scan
            String contents = intent.getStringExtra("SCAN_RESULT");
            // Only a non-empty SCAN_RESULT string counts as a positive answer.
            if (contents.length() != 0) {
            	resultValue = new DroidDBValue(form, contents);
            	result = DialogInterface.BUTTON_POSITIVE;
            }
         }
         notify();
      }

      // Wait for the next request from the macro, unless synchronizing.
      if (null == synchProgressDialog)
         waitForAndDoNextOperation();
   }


   //
   //
   //
   public void onDelayCompleted() {
      // This is called when a delay started by DroidDBDelay has ended.
      // If the save was deferred so that a Toast could be shown first,
      // it is done now.
      int result = DialogInterface.BUTTON_POSITIVE;

      // Runs on the handler's thread after a SLEEP or TOAST delay. The deferred save happens at
      // most once, at the end of the first delay; a failed save reports BUTTON_NEGATIVE, and since
      // sleep() and toast() pass abort_on_no, that aborts the macro.
      if (deferredSave) {
         deferredSave = false;
         try {
            form.getTable().save(false, true);
         }
         catch (DroidDBExceptionConversionError e) {
            DroidDBMessageBox.show(form.getActivity(),
                                   form,
                                   R.string.err_conversion_error);
            result = DialogInterface.BUTTON_NEGATIVE;
         }
         catch (DroidDBExceptionNotImplemented e) {
            DroidDBMessageBox.show(form.getActivity(),
                                   form,
                                   e.toString());
            result = DialogInterface.BUTTON_NEGATIVE;
         }
         // The table's dirty flag is cleared only after a successful save.
         if (result == DialogInterface.BUTTON_POSITIVE)
            form.getTable().clearNeedsToBeWritten();
      }

      // Continue the macro, with the result info.
      synchronized(this) {
         while (!macroThreadReady) {
            try {
               wait(50);
            }
            catch (InterruptedException ex) {}
         }
         resultValue = null;
         // The local result shadows the field; this copies it into the shared field the macro
         // thread reads.
         this.result = result;
         notify();
      }

      // Like the other callbacks, this resumes waiting for requests unless a synchronization
      // dialog is open.
      if (null == synchProgressDialog)
         waitForAndDoNextOperation();
   }

   //
   //
   //
   public void cancelSynchronization() {
	   // Only sets the flag; the macro thread notices it when it calls synchCancelButtonPressed().
	   synchCancelButtonPressed = true;
   }

   //
   //  This method will do just one action.  It may run other macros through doActions().
   //  Only the macro thread can execute this code.
   //  Access to fields that this code manipulates must be done using doOperation().
   //
   private DroidDBMacroReturnCode doOneAction(DroidDBAction action)
                                                     throws DroidDBExceptionConversionError,
                                                            DroidDBExceptionNotImplemented,
                                                            FileNotFoundException,
                                                            IOException {
      // First, process any required "LEAVE-RECORD" macro.
      switch(action.getActionType()) {
         // First pass: actions that move away from or change the current record run the form's
         // leave-record macro beforehand. Its ABORT_MACRO or EXIT_APPLICATION is passed up and the
         // action itself is skipped; END_OF_MACRO and GO_TO_NEXT_STEP let the action run.
         case RECORD_INSERT:
         case RECORD_DUPLICATE:
         case RECORD_FIRST:
         case RECORD_PREV:
         case RECORD_NEXT:
         case RECORD_LAST:
         case RECORD_SEARCH:
         case OPTIONS_FILTER_CUSTOM:
         case OPTIONS_FILTER_PREDEFINED:
         case OPTIONS_EXPORT:
         case OTHER_RUN_EXTERNAL:
         case OTHER_RUN_OTHER:
         case OTHER_MENABLE_SYNCH:
         case OTHER_JUMPBUTTON:
         {
            if (form.getLeaveRecordMacroControlIndex() != -1) {
               // Passing null selects the step-walking mode of doActions, so the leave-record
               // macro runs as a nested macro on this thread and shares the abort flag.
               switch (doActions(null /* Use control_index */, form.getLeaveRecordMacroControlIndex())) {
                  case ABORT_MACRO: {
                     return DroidDBMacroReturnCode.ABORT_MACRO;
                  }
                  case EXIT_APPLICATION: {
                     return DroidDBMacroReturnCode.EXIT_APPLICATION;
                  }
               }
            }
            break;
         }
         case RECORD_EXIT:
         {
            // RECORD_EXIT handles an aborted leave-record macro by calling run(true) on the exit
            // action, aborting only if that returns false and otherwise clearing abort and
            // exiting. Any other outcome falls through to run the exit normally below.
            if (form.getLeaveRecordMacroControlIndex() != -1) {
               switch (doActions(null /* Use control_index */, form.getLeaveRecordMacroControlIndex())) {
                  case ABORT_MACRO: {
                     if (!((DroidDBActionRecordExit)action).run(true))
                        return DroidDBMacroReturnCode.ABORT_MACRO;
                     abort = false;
                     return DroidDBMacroReturnCode.EXIT_APPLICATION;
                  }
               }
            }
            break;
         }
      }

      // Now process the current action.
      switch(action.getActionType()) {
         //--------------------------------------------------------------------------------------
         case RECORD_FIRST:
         case RECORD_PREV:
         case RECORD_NEXT:
         case RECORD_LAST:
         {
            // Second pass: most actions simply run, and any UI they need goes through the request
            // methods, which block this thread until the UI thread answers.
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case RECORD_SAVE: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case RECORD_INSERT:
         case RECORD_DUPLICATE:
         {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case RECORD_DELETE: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case RECORD_SEARCH: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OPTIONS_FILTER_CUSTOM:
         case OPTIONS_FILTER_OFF:
         case OPTIONS_FILTER_PREDEFINED: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OPTIONS_IMPORT: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OPTIONS_EXPORT: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OPTIONS_CLEAR:
         case OPTIONS_RECALC:
         case OPTIONS_ABOUT: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_REPORT: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_GRID: {
            action.run();
        	 break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_SKIP: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_MESSAGE: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_TOAST: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_ASSIGN: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_COMMUNICATION_GPS: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_MENABLE_SYNCH: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_SLEEP: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_SORT: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_BEEP: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_RUN_EXTERNAL:
         case OTHER_RUN_OTHER: {
            action.run();
            // When the launched item asks for the form to close, the macro ends with
            // EXIT_APPLICATION and the steps after it are not run.
            if (action.getCloseForm())
               return DroidDBMacroReturnCode.EXIT_APPLICATION;
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_MACRO_BEGIN: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_RUN_MACRO: {
            // Runs the target macro as a nested step walk. The case returns GO_TO_NEXT_STEP
            // directly, so an OTHER_RUN_MACRO step never triggers the show-record macro below.
            action.run();
            switch (doActions(null /* Use control_index */, ((DroidDBActionOtherRunMacro)action).getMacroControlIndex())) {
               case ABORT_MACRO: {
                  return DroidDBMacroReturnCode.ABORT_MACRO;
               }
               case EXIT_APPLICATION: {
                  return DroidDBMacroReturnCode.EXIT_APPLICATION;
               }
            }
            // Caution: When calling another macro, that macro can close the screen.
            // If we reach here, that macro has returned and we're still alive, so don't exit.
            return DroidDBMacroReturnCode.GO_TO_NEXT_STEP;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_MACRO_LABEL: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_MACRO_RETURN: {
            action.run();
            // Ends only the current macro level; the caller of doActions carries on with its own
            // next step.
            return DroidDBMacroReturnCode.END_OF_MACRO;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_MACRO_ABORT: {
            action.run();
            // Setting abort makes every enclosing step loop return ABORT_MACRO as well, not just
            // this level.
            abort = true;
            return DroidDBMacroReturnCode.ABORT_MACRO;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_HIDE_SHOW:
         case OTHER_SETFOCUS:
         case OTHER_TIMER: {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_JUMPBUTTON: {
            action.run();
            if (action.getCloseForm())
               return DroidDBMacroReturnCode.EXIT_APPLICATION;
            // If the control has no view and the next step is a RECORD_EXIT,
            // go on and run that step.  Otherwise, abort the macro.
            DroidDBControl control = action.getControl();
            // A jump that does not close the form aborts the macro, except when the jump control
            // has no view and the very next control is a tab button holding RECORD_EXIT; for
            // example, a viewless jump at index 7 continues only if control 8 is such a step.
            boolean goToNextStep = false;
            if (control != null && control.getView() == null) {
               int idxControl = control.getControlIndex() + 1;
               if (idxControl < action.getForm().getControlCount()) {
                  control = action.getForm().getControl(idxControl);
                  if (control.getControlType() == DroidDBEnumControlType.CONTROL_TABBUTTON) {
                	  DroidDBControlButton buttonControl = (DroidDBControlButton)control;
                     if (buttonControl.getAction().getActionType() == DroidDBEnumActionType.RECORD_EXIT) {
                        goToNextStep = true;
                     }
                  }
               }
            }
            if (!goToNextStep) {
               abort = true;
               return DroidDBMacroReturnCode.ABORT_MACRO;
            }
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_FILE_OPEN:
         case OTHER_FILE_READ:
         case OTHER_FILE_WRITE:
         case OTHER_FILE_CLOSE:
         case OTHER_FILE_DELETE:
         case OTHER_BARCODE:
         case OTHER_DIAL:
         case OTHER_COMPASS:
         {
            action.run();
            break;
         }
         //--------------------------------------------------------------------------------------
         case OTHER_SELECTTAB: {
            action.run();
        	 break;
         }
         //--------------------------------------------------------------------------------------
         // Actions that are not implemented.
         //--------------------------------------------------------------------------------------
         case RECORD_ABSOLUTE:
         case RECORD_RELATIVE:
         case RECORD_OID:
         case RECORD_PRINT:
         case RECORD_SEARCH_VALUE:
         case RECORD_SEARCH_AND_INSERT:
         case RECORD_SEARCH_NEXT_EQUAL:
         case RECORD_SEARCH_OR_FAIL:
         case RECORD_SEARCH_OR_GREATER:
         case EDIT_UNDO:
         case EDIT_CUT:
         case EDIT_COPY:
         case EDIT_PASTE:
         case EDIT_BEAMONE:
         case EDIT_BEAMALL:
         case EDIT_BEAMRECEIVE:
         case OPTIONS_VIEW_BUTTON:
         case OPTIONS_VIEW:
         case OPTIONS_ZOOM:
         case OPTIONS_HELP:
         case OTHER_MOVETOREGION:
         case OTHER_COMMUNICATION_OPEN:
         case OTHER_COMMUNICATION_SEND:
         case OTHER_COMMUNICATION_RECEIVE:
         case OTHER_COMMUNICATION_CLOSE:
         case OTHER_MENABLE_OFF:
         case OTHER_MENABLE_ON:
         case OTHER_MENABLE_GETFILE:
         case OTHER_MENABLE_PUTFILE:
         case OTHER_SETALARM:
         {
            // These action types throw, and doActions turns the exception into a message box and
            // an aborted macro.
            throw new DroidDBExceptionNotImplemented(form.getContext().getString(R.string.err_action_not_implemented));
         }
         //--------------------------------------------------------------------------------------
         case OTHER_SMS_SEND:
         case OTHER_SMS_RECEIVE: {
        	 action.run();
             break;
         }
         //--------------------------------------------------------------------------------------
         case RECORD_EXIT: {
            // RECORD_EXIT runs and ends the whole macro chain with EXIT_APPLICATION, which run()
            // turns into finishing the activity unless abort is set.
            action.run();
            return DroidDBMacroReturnCode.EXIT_APPLICATION;
         }
         //--------------------------------------------------------------------------------------
         default: {
            throw new DroidDBExceptionNotImplemented(form.getContext().getString(R.string.err_action_not_implemented));
         }
      }

      // And process any required "SHOW-RECORD" macro after this.
      switch(action.getActionType()) {
         // Third pass: after an action that lands on or changes a record, the form's show-record
         // macro runs, passing ABORT_MACRO and EXIT_APPLICATION up in the same way as the
         // leave-record macro.
         case RECORD_INSERT:
         case RECORD_DUPLICATE:
         case RECORD_FIRST:
         case RECORD_PREV:
         case RECORD_NEXT:
         case RECORD_LAST:
         case RECORD_DELETE:
         case RECORD_SEARCH:
         case OPTIONS_FILTER_CUSTOM:
         case OPTIONS_FILTER_PREDEFINED:
         case OPTIONS_IMPORT:
         case OPTIONS_CLEAR:
         case OTHER_MENABLE_SYNCH:
         {
            if (form.getShowRecordMacroControlIndex() != -1) {
               switch (doActions(null /* Use control_index */, form.getShowRecordMacroControlIndex())) {
                  case ABORT_MACRO: {
                     return DroidDBMacroReturnCode.ABORT_MACRO;
                  }
                  case EXIT_APPLICATION: {
                     return DroidDBMacroReturnCode.EXIT_APPLICATION;
                  }
               }
            }
            break;
         }
      }

      // Reached by every action that did not choose its own return code above.
      return DroidDBMacroReturnCode.GO_TO_NEXT_STEP;
   }


   //
   //  This method will do one or all actions.  When doing all, we
   //  will recursively call ourselves when encountering an
   //  OTHER_RUN_MACRO action.
   //  Only the macro thread can execute this code.
   //  Access to fields that this code manipulates must be done using doOperation().
   //
   private DroidDBMacroReturnCode doActions(DroidDBAction singleAction, short control_index) {
      // Checked exceptions from the actions are caught at the end of this try; each is shown in a
      // message box with abort_on_ok set, sets abort and is reported as ABORT_MACRO.
      try {
         // Single-action mode: anything but EXIT_APPLICATION is reported as END_OF_MACRO, and a
         // set abort flag overrides both.
         if (singleAction != null) {
            DroidDBMacroReturnCode return_code = doOneAction(singleAction);
            if (return_code != DroidDBMacroReturnCode.EXIT_APPLICATION)
               return_code = DroidDBMacroReturnCode.END_OF_MACRO;
            if (abort)
               return_code = DroidDBMacroReturnCode.ABORT_MACRO;
            return return_code;
         }

         // Step mode walks controls from control_index until a step returns something other than
         // GO_TO_NEXT_STEP.
         if (control_index != -1) {
            DroidDBControl control;
            // first lets the starting step be an OTHER_MACRO_BEGIN without ending the walk.
            boolean first = true;
            // skip_count holds the pending skip from the last executed step: a positive count
            // moves forward over that many steps without running them, a negative count moves
            // back.
            int skip_count = 0;
            DroidDBMacroReturnCode return_code = DroidDBMacroReturnCode.GO_TO_NEXT_STEP;

            while (return_code == DroidDBMacroReturnCode.GO_TO_NEXT_STEP) {
               // See if we are trying to execute a completely bogus macro.  This
               // might happen if the user skipped the wrong way with OTHER_SKIP.
               if (control_index < 0 || control_index >= form.getControlCount()){
                  // Skipping outside the form's controls shows an error, sets abort and stops this
                  // level.
                  showMessage(R.string.err_skipped_too_far,
                              true /* Abort macro on Yes, ok, right, etc. */);
                  abort = true;
                  return DroidDBMacroReturnCode.ABORT_MACRO;
               }
               control = form.getControl(control_index);

               // All macros start with a OTHER_MACRO_BEGIN step.  So any macro step
               // that we find after the first step AND is an OTHER_MACRO_BEGIN is
               // an error.
               if (!first) {
                  // Meeting another OTHER_MACRO_BEGIN ends this level with an error message. The
                  // check comes before skip handling, so passing over a begin step while skipping
                  // also stops here, including a backward skip past this macro's own first step.
                  if (control.getControlType() == DroidDBEnumControlType.CONTROL_TABBUTTON) {
                	  DroidDBControlButton buttonControl = (DroidDBControlButton)control;
                	  DroidDBAction action = buttonControl.getAction();
                     if (action.getActionType() == DroidDBEnumActionType.OTHER_MACRO_BEGIN) {
                        showMessage(R.string.err_skipped_too_far,
                                    true /* Abort macro on OK click */);
                        return DroidDBMacroReturnCode.END_OF_MACRO;
                     }
                  }
               }

               // Example: a step at index 10 with skip count 2 leaves control_index at 11; the
               // next two passes move it to 12 and 13 without running anything, and step 13 runs
               // next.
               if (skip_count > 0) {
                  skip_count--;
                  control_index++;
                  return_code = DroidDBMacroReturnCode.GO_TO_NEXT_STEP;
               }
               else if (skip_count < 0) {
                  // Example: skip count -3 at index 10 leaves the index at 10, three passes then
                  // move it to 9, 8 and 7, and step 7 runs next.
                  skip_count++;
                  control_index--;
                  return_code = DroidDBMacroReturnCode.GO_TO_NEXT_STEP;
               }
               else {
                  switch (control.getControlType()) {
                     //------------------------------------------------------------------------------
                     case CONTROL_TABBUTTON: {
                        DroidDBControlButton buttonControl = (DroidDBControlButton)control;
                        DroidDBAction action = buttonControl.getAction();
                        // The skip count and continue flag are read only after a GO_TO_NEXT_STEP
                        // result. A cleared continue flag ends the macro after this step, and the
                        // index advances only for non-negative skips, so a backward skip counts
                        // from the current step.
                        return_code = doOneAction(action);
                        // Note the second 'if'...not possible with an 'else'...it is not the same test!
                        if (return_code == DroidDBMacroReturnCode.GO_TO_NEXT_STEP) {
                           skip_count = action.getSkipCount(); 
                           if (!buttonControl.getContinueFlag())
                              return_code = DroidDBMacroReturnCode.END_OF_MACRO;
                           if (skip_count >= 0)
                              control_index++;
                        }
                        break;
                     }
                     //------------------------------------------------------------------------------
                     case CONTROL_JUMPBUTTON: {
                        DroidDBControlJump jumpControl = (DroidDBControlJump)control;
                        DroidDBAction action = jumpControl.getAction();
                        // Jump buttons follow the same skip rules but have no continue flag to
                        // check.
                        return_code = doOneAction(action);
                        if (return_code == DroidDBMacroReturnCode.GO_TO_NEXT_STEP) {
                           skip_count = action.getSkipCount(); 
                           if (skip_count >= 0)
                              control_index++;
                        }
                        break;
                     }
                     //------------------------------------------------------------------------------
                     case CONTROL_NONE:
                     case CONTROL_STATIC:
                     case CONTROL_EDIT:
                     case CONTROL_TIMESTAMP:
                     case CONTROL_MULTILINE_EDIT:
                     case CONTROL_CHECKBOX:
                     case CONTROL_DROPDOWN:
                     case CONTROL_RADIO:
                     case CONTROL_DYNAMICDROPDOWN:
                     case CONTROL_CALCULATED:
                     case CONTROL_SCRIBBLE:
                     case CONTROL_AUTONUMBER:
                     case CONTROL_LOOKUP:
                     case CONTROL_LINE:
                     case CONTROL_WIRELESS:
                     case CONTROL_GRID:                  
                     case CONTROL_IMAGE:
                     case CONTROL_GRAPH: {
                        // Reaching any control that is not a button or jump ends the macro at this
                        // level.
                        return_code = DroidDBMacroReturnCode.END_OF_MACRO;
                        break;
                     }
                     //------------------------------------------------------------------------------
                  }
               }

               // Caution: When calling another macro in a previous doOneAction,
               // the global variable abort may have been set.
               if (abort) {
                  return_code = DroidDBMacroReturnCode.ABORT_MACRO;
               }

               // After the first pass, any OTHER_MACRO_BEGIN met is treated as the start of a
               // different macro.
               first = false;
            }

            return return_code;
         }

         // With neither a single action nor a start index, nothing runs.
         return DroidDBMacroReturnCode.GO_TO_NEXT_STEP;
      }
      catch (DroidDBExceptionNotImplemented ex) {
         showMessage(ex.toString(), true /* Abort macro on OK click */);
         abort = true;
         return DroidDBMacroReturnCode.ABORT_MACRO;
      }
      catch (DroidDBExceptionConversionError ex) {
         showMessage(R.string.err_conversion_error, true /* Abort macro on OK click */);
         abort = true;
         return DroidDBMacroReturnCode.ABORT_MACRO;
      }
      catch (DroidDBExceptionmEnableFailure ex) {
          showMessage(ex.toString(), true /* Abort macro on OK click */);
          abort = true;
          return DroidDBMacroReturnCode.ABORT_MACRO;
       }
      catch (FileNotFoundException ex) {
          showMessage(ex.toString(), true /* Abort macro on OK click */);
          abort = true;
          return DroidDBMacroReturnCode.ABORT_MACRO;
       }
      catch (IOException ex) {
          showMessage(ex.toString(), true /* Abort macro on OK click */);
          abort = true;
          return DroidDBMacroReturnCode.ABORT_MACRO;
       }
      catch (Exception ex) {
         // Any other exception, including runtime exceptions thrown by an action, is reported and
         // aborts the macro in the same way.
         showMessage(ex.toString(), true /* Abort macro on OK click */);
         abort = true;
         return DroidDBMacroReturnCode.ABORT_MACRO;
      }
   }


   //
   //  This method runs on the macro thread, started by runMacro() or runSingleAction().
   //  Access to fields that this code manipulates must be done using doOperation().
   //
   public void run() {
      // doActions does not return until the end of the macro or a EXIT-APPLICATION action has been done.
      DroidDBMacroReturnCode return_code = doActions(singleAction, controlIndex);   

      // A request may be waiting that required waking the UI thread...
      if (null != synchProgressDialog) {
	      // Wake the UI thread so that the next operation can be done.
	      Message message = handler.obtainMessage();
	      // If the macro ended with the synchronization dialog still open, the UI thread is not
	      // waiting, so a handler message brings it back into the request loop to receive the
	      // final operation.
	      handler.sendMessage(message);
      }

      // Notify the UI thread that the macro has completed.
      // Do not wait for the UI thread to reply.
      synchronized(this) {
         // EXIT_APPLICATION finishes the activity only when abort is clear; an aborted or normally
         // ended macro just ends. The notify is sent once the UI thread waits, and this thread
         // then ends without waiting for any answer.
         if (return_code == DroidDBMacroReturnCode.EXIT_APPLICATION && !abort)
            this.operation = DroidDBMacroOperation.FINISH_ACTIVITY;
         else
            this.operation = DroidDBMacroOperation.END_MACRO;
         while (!uiThreadReady) {
            try {
               wait(50);
            }
            catch (InterruptedException ex) {}
         }
         notify();
      }
   }


   //
   //  Passes an operation to the UI thread and waits for its result.
   //  Only the macro thread executes this code.
   //
   private int doOperation(DroidDBMacroOperation operation,
                           String string_param,
                           int integer_param,
                           short byte_param,
                           boolean boolean_param,
                           boolean abort_on_yes,
                           boolean abort_on_no) {
      // While the synchronize dialog is showing, the UI thread is not waiting
      // for requests, so it must be woken through the handler.
      if (null != synchProgressDialog) {
	      // Wake the UI thread so that the next operation can be done.
	      Message message = handler.obtainMessage();
	      handler.sendMessage(message);
      }
      // Save the request type for retrieval by the UI thread.
      synchronized(this) {
         // Parameters are published under the lock before notify(), so the UI thread sees them
         // when its wait() returns.
         this.operation = operation;
         stringParam = string_param;
         integerParam = integer_param;
         byteParam = byte_param;
         booleanParam = boolean_param;
         // Spinning until the UI thread is parked keeps the notify() below from waking nobody;
         // each wait(50) releases the lock so the UI thread can enter its own synchronized block.
         while (!uiThreadReady) {
            try {
               wait(50);
            }
            catch (InterruptedException ex) {}
         }
         notify();
      }

      // Wait for the UI thread to complete the operation.
      synchronized(this) {
         // The lock is dropped between the two blocks, but every reply path spins until
         // macroThreadReady is true, so the reply cannot arrive before this wait() starts.
         macroThreadReady = true;
         try {
            wait();
         }
         catch (InterruptedException ex) {}
         macroThreadReady = false;
         // Example: showMessage(text, true) passes abort_on_yes true, so a BUTTON_POSITIVE reply
         // sets abort and the enclosing doActions loop returns ABORT_MACRO. A BUTTON_NEUTRAL reply
         // never sets abort.
         int the_result = result;
         if (the_result == DialogInterface.BUTTON_POSITIVE && abort_on_yes)
            abort = true;
         else if (the_result == DialogInterface.BUTTON_NEGATIVE && abort_on_no)
            abort = true;
         return the_result;
      }
   }


   //
   //
   //
   private int doOperation(DroidDBMacroOperation operation,
                           int resource_string_param,
           		           int integer_param,
           		           short byte_param,
                           boolean boolean_param,
                           boolean abort_on_yes,
                           boolean abort_on_no) {
      // Convert the string resource id to a string.
      return doOperation(operation,
                         form.getActivity().getResources().getString(resource_string_param),
                         integer_param,
                         byte_param,
                         boolean_param,
                         abort_on_yes,
                         abort_on_no);
   }


   //
   //  These methods are called by DroidDBActions, one for each type of request.
   //  They can only be executed in the macro thread.
   //
   public void sleep(int duration) {
      // abort_on_no is true, so a negative reply from onDelayCompleted, which happens only when a
      // deferred save fails, aborts the macro.
      doOperation(DroidDBMacroOperation.SLEEP,
                  null /* No msg for the OTHER_SLEEP action */,
                  duration,
                  (short)0,
                  false,
                  false,
                  true);
   }
   public void toast(String msg, int duration) {
      // Same reply path as sleep: the answer comes from onDelayCompleted 100 ms after the Toast is
      // shown, whatever duration is given.
      doOperation(DroidDBMacroOperation.TOAST,
                  msg,
                  duration,
                  (short)0,
                  false,
                  false,
                  true);
   }
   public int showMessage(String message, boolean abort_on_ok) {
      // Single-button message; with abort_on_ok set, a BUTTON_POSITIVE reply aborts the macro.
      // Returns the button code.
      return doOperation(DroidDBMacroOperation.MESSAGE_OK,
                         message,
                         0,
                         (short)0,
                         false,
                         abort_on_ok,
                         false);
   }
   public int showMessage(int resource_string_param, boolean abort_on_ok) {
      // Same as the string version, with the text resolved from a string resource by the other
      // doOperation overload.
      return doOperation(DroidDBMacroOperation.MESSAGE_OK,
                         resource_string_param,
                         0,
                         (short)0,
                         false,
                         abort_on_ok,
                         false);
   }
   public int showMessage(String message, boolean abort_on_yes, boolean abort_on_no) {
      // Yes/No message; abort_on_yes and abort_on_no choose which answer, if any, aborts the
      // macro.
      return doOperation(DroidDBMacroOperation.MESSAGE_YES_NO,
                         message,
                         0,
                         (short)0,
                         false,
                         abort_on_yes,
                         abort_on_no);
   }
   public int showMessage(int resource_string_param, boolean abort_on_yes, boolean abort_on_no) {
      return doOperation(DroidDBMacroOperation.MESSAGE_YES_NO,
                         resource_string_param,
                         0,
                         (short)0,
                         false,
                         abort_on_yes,
                         abort_on_no);
   }
   public DroidDBValue getFilePathname(String file_select_type, boolean abort_on_yes, boolean abort_on_no) {
      // Returns the chosen path, or null when the file dialog delivered no name.
      int result = doOperation(DroidDBMacroOperation.GET_FILE_PATHNAME,
                               file_select_type,
                               0,
                               (short)0,
                               false,
                               abort_on_yes,
                               abort_on_no);
      return (DialogInterface.BUTTON_NEGATIVE == result ? null : resultValue);
   }
   public DroidDBValue getSearchValue(DroidDBEnumDatatype datatype, boolean abort_on_yes, boolean abort_on_no) {
      int result;
      // The datatype picks the dialog; the string dialog starts from an empty default.
      switch (datatype) {
         case INTEGER: {
            result = doOperation(DroidDBMacroOperation.GET_SEARCH_INTEGER,
                                 null,
                                 0,
                                 (short)0,
                                 false,
                                 abort_on_yes,
                                 abort_on_no);
            break;
         }
         case DOUBLE: {
            result = doOperation(DroidDBMacroOperation.GET_SEARCH_DOUBLE,
                                 null,
                                 0,
                                 (short)0,
                                 false,
                                 abort_on_yes,
                                 abort_on_no);
            break;
         }
         case STRING: {
            result = doOperation(DroidDBMacroOperation.GET_SEARCH_STRING,
                                 "",
                                 0,
                                 (short)0,
                                 false,
                                 abort_on_yes,
                                 abort_on_no);
            break;
         }
         case DATETIME: {
            result = doOperation(DroidDBMacroOperation.GET_SEARCH_DATETIME,
                                 null,
                                 0,
                                 (short)0,
                                 false,
                                 abort_on_yes,
                                 abort_on_no);
            break;
         }
         // No search dialog for other datatypes.
			case NONE:
			// NONE and any other datatype return null without asking the UI thread, so no abort
			// flags apply.
			default:
				return null;
      }
      // A declined dialog yields null; otherwise the value onClick read from the dialog.
      return (DialogInterface.BUTTON_NEGATIVE == result ? null : resultValue);
   }
   public int getFilterColumnIndex(boolean abort_on_yes, boolean abort_on_no) {
      // Falls back to -1 when the dialog was declined or its definition cannot be read as an
      // integer.
      int column_index = -1; /* If something is wrong with the operation
                                column selection, no filter is active */
      int result = doOperation(DroidDBMacroOperation.GET_FILTER,
                               null,
                               0,
                               (short)0,
                               false,
                               abort_on_yes,
                               abort_on_no);
      if (DialogInterface.BUTTON_NEGATIVE != result) {
         try {
            column_index = DroidDBDialogFilter.getColumnIndexFromDefinition(resultValue.getInteger());
         }
         catch(DroidDBExceptionConversionError ex) {
         }
      }
      return column_index;
   }
   public short getFilterOperation() {
      // Decodes the operation from the resultValue left by the last GET_FILTER request without
      // showing any dialog, so it has to follow getFilterColumnIndex; 0xFF is returned if the
      // definition cannot be read as an integer.
      short filter_operation = (short)0xFF; /* If something is wrong with the operation
                                       column selection, no operation is specified */
      try {
         filter_operation = DroidDBDialogFilter.getOperationFromDefinition(resultValue.getInteger());
      }
      catch(DroidDBExceptionConversionError ex) {
      }
      return filter_operation;
   }
   public int getFilterMatch(boolean abort_on_yes, boolean abort_on_no) {
      // Only match codes 0 through 3 are accepted; anything else, a declined dialog or a
      // conversion error leaves 0. For example, a stored 5 returns 0.
      int filter_match = 0; // Used if something is wrong with match selection.
      int result = doOperation(DroidDBMacroOperation.GET_FILTER_MATCH,
                               null,
                               0,
                               (short)0,
                               false,
                               abort_on_yes,
                               abort_on_no);
      if (DialogInterface.BUTTON_NEGATIVE != result) {
         try {
            int filterMatch = resultValue.getInteger();
            switch(filterMatch) {
               case 0:
               case 1:
               case 2:
               case 3: {
                  filter_match = filterMatch;
               }
            }
         }
         catch(DroidDBExceptionConversionError ex) {
         }
      }
      return filter_match;
   }

   public DroidDBValue getBarcodeValue(int controlIndex) {
	   // controlIndex becomes the scan's request code. abort_on_no is fixed to true, so a failed
	   // or empty scan aborts the macro as well as returning null.
	   int result = doOperation(DroidDBMacroOperation.GET_BARCODE_VALUE,
	                            "",
	                            controlIndex,
	                            (short)0,
	                            false,
	                            false,
	                            true);
		         return (DialogInterface.BUTTON_NEGATIVE == result ? null : resultValue);
   }

   public boolean getmEnableParameters(boolean abort_on_yes, boolean abort_on_no) {
      int result = doOperation(DroidDBMacroOperation.GET_MENABLE_PARAMETERS,
                               null,
                               0,
                               (short)0,
                               false,
                               abort_on_yes,
                               abort_on_no);
      // True unless the mEnable dialog was answered with the negative button.
      return (DialogInterface.BUTTON_NEGATIVE != result);
   }

   public void synchStart(boolean continuous) {
	   // The reply comes at once; from then on the UI thread leaves its wait loop, and each later
	   // request wakes it through the handler.
	   doOperation(DroidDBMacroOperation.SYNCH_START,
			       null,
			       0,
			       (short)0,
			       continuous,
			       false,
			       false);
   }

   public void synchStatus(String status) {
      // Status updates take effect only while the progress dialog is open; otherwise the request
      // is answered with no effect.
      doOperation(DroidDBMacroOperation.SYNCH_STATUS,
                  status,
                  0,
                  (short)0,
                  false,
                  false,
                  false);
   }
   
   public int synchConflictResolve(String tablename) {
      int result = doOperation(DroidDBMacroOperation.SYNCH_CONFLICT_RESOLVE,
                               tablename,
                               0,
                               (short)0,
                               false,
                               false,
                               false);
      // Map the dialog button to the resolution code.
      switch(result) {
      	 case DialogInterface.BUTTON_NEUTRAL:
                     return 0;
         case DialogInterface.BUTTON_NEGATIVE:
                     return 1;
         case DialogInterface.BUTTON_POSITIVE:
                     return 2;
         default:
            return 3;
      }
   }

   public boolean synchCancelButtonPressed() {
	   // Reads the flag set by cancelSynchronization without going through the UI thread.
	   return synchCancelButtonPressed;
   }
 
   public boolean synchClose() {
      boolean result = false;
	   doOperation(DroidDBMacroOperation.SYNCH_CLOSE,
			       null,
			       0,
			       (short)0,
			       false,
			       false,
			       false);
      // The cancel flag is cleared on this side too. The return value is what SYNCH_CLOSE stored
      // in resultValue, or false if that cannot be read as a boolean.
      synchCancelButtonPressed = false;
      try
      {
    	  result = resultValue.getBoolean();
      }
      catch (DroidDBExceptionConversionError ddbec) { }
      return result;
   }

   public void grid(short tabOrderControl, short gridOp) {
	   // tabOrderControl and gridOp travel to the UI thread as integerParam and byteParam.
	   doOperation(DroidDBMacroOperation.GRID,
                    "",
                    tabOrderControl,
                    gridOp,
                    false,
                    false,
                    true);
   }

   public void hideShow(short tabOrderControl, boolean hide) {
	   // hide travels as booleanParam and is passed unchanged to the control's hideShow.
	   doOperation(DroidDBMacroOperation.HIDESHOW,
               "",
               tabOrderControl,
               (short)0,
               hide,
               false,
               true);
   }

   public void setFocus(short tabOrderControl) {
	   // A tabOrderControl of -1 leaves focus unchanged, although the request is still answered.
	   doOperation(DroidDBMacroOperation.SETFOCUS,
               "",
               tabOrderControl,
               (short)0,
               false,
               false,
               true);
   }

   public void selectTab(int tabIndex) {
      // Answered at once, after the form has switched to the tab.
      doOperation(DroidDBMacroOperation.SELECT_TAB,
                  "",
                  tabIndex,
                  (short)0,
                  false,
                  false,
                  true);
   }

   //------------------------------------------------------------
   //
   // Supporting DroidDBMacro classes and enumerations.
   //
   //------------------------------------------------------------

   // What does doOneAction need to tell doActions?
   private enum DroidDBMacroReturnCode {GO_TO_NEXT_STEP,
                                        /**
                                         * Codes passed up from doOneAction through nested
                                         * doActions calls: GO_TO_NEXT_STEP keeps a step loop going
                                         * and END_OF_MACRO stops only the current level, while
                                         * ABORT_MACRO and EXIT_APPLICATION are passed up through
                                         * nested macro calls.
                                         */
                                        END_OF_MACRO,
                                        ABORT_MACRO,
                                        EXIT_APPLICATION}

   // What will information will be passed from the UI thread to the macro thread, and back?
   private enum DroidDBMacroOperation {SLEEP,
                                       /**
                                        * Request kinds the macro thread sends to the UI thread;
                                        * the last two are set only by run(), and END_MACRO also by
                                        * an interrupt, and neither gets a reply.
                                        */
                                       TOAST,
                                       MESSAGE_OK,
                                       MESSAGE_YES_NO,
                                       GET_FILE_PATHNAME,
                                       GET_SEARCH_STRING,
                                       GET_SEARCH_INTEGER,
                                       GET_SEARCH_DOUBLE,
                                       GET_SEARCH_DATETIME,
                                       GET_FILTER,
                                       GET_FILTER_MATCH,
                                       GET_BARCODE_VALUE,
                                       GET_MENABLE_PARAMETERS,
                                       SYNCH_START,
                                       SYNCH_STATUS,
                                       SYNCH_CONFLICT_RESOLVE,
                                       SYNCH_CLOSE,
                                       GRID,
                                       HIDESHOW,
                                       SETFOCUS,
                                       SELECT_TAB,

                                       // For internal use only
                                       END_MACRO,
                                       FINISH_ACTIVITY}

   //
   // Calls onDelayCompleted() on the UI thread after the given delay.
   //
   private class DroidDBDelay extends Thread {
      /**
       * Milliseconds until onDelayCompleted runs.
       */
      int delay;
      private DroidDBDelay(int delay) {
         this.delay = delay;
      }
      public void run() {
         // The thread only posts the delayed callback and then ends; the wait happens in the
         // handler's queue, so onDelayCompleted runs on the handler's thread.
         handler.postDelayed(new Runnable() {
                                public void run() {
                                   onDelayCompleted();
                                }
                             },
                             delay);
      }
   }
}
