/*
 * Runs a full synchronization of the form's database when no mEnable CE connection is set and no
 * synchronization is already under way. run saves the current table and opens a synch session if
 * none is open. It synchronizes all tables around the current record's oid, closes the session
 * only if it opened it, and reruns the query so the form shows the new data. The quiet flag, fixed
 * at construction from the action flags, is passed to synchOpen.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;

public class DroidDBActionOthermEnableSynch extends DroidDBAction {

  private boolean quiet;
  
  // ----------------------------------------------------------
  // DroidDBActionOthermEnableSynch -- constructor
  // ----------------------------------------------------------
  public DroidDBActionOthermEnableSynch( DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, 
                                 DroidDBEnumActionType actionType )
          throws EOFException, IOException
  {
    super( form, dis, control, actionType );
    // Any nonzero flags value, such as 1 or 4, sets quiet; only 0 leaves it false.
    if (getFlags() == 0)
      quiet = false;
    else
      quiet = true;
  }

  
  // ----------------------------------------------------------
  // run -- do the action
  // ----------------------------------------------------------
  public void run() {
    if (getForm().getDatabase().getmEnableCe() == null) {
      DroidDBSynch synch = getForm().getDatabase().getSynch();
      
      if ( !synch.isSynchronizing() ) {
        int oidNew=0;
        try {
          getForm().getTable().save( false, false );
          // Whether a session was already open is read before opening and stored with
          // setContinuous, so a session that existed beforehand is left open while one opened here
          // is closed.
          boolean continuous = synch.isSynchOpen();
          if (!continuous) {
            boolean promptUser=true;
            boolean keepOpen=false;
            // If synchOpen returns false, the action ends after the save, without synchronizing or
            // rerunning the query.
            if ( !synch.synchOpen( null,  quiet,  promptUser,  keepOpen ))
              return;
          }
          synch.setContinuous( continuous );
          int savedOid = getForm().getTable().getCurrentOid();
          oidNew = getForm().getDatabase().getSynch().synchronizeAllTables( savedOid, false );
          // A current oid that comes back as 0 means the record is gone after synchronization; an
          // oid of 0 beforehand means there was no current record, so nothing is removed.
          if (savedOid != 0 && oidNew == 0) {
            // this record was deleted by someone else
            getForm().getTable().synchronizerDeletedThisRecord( savedOid ); // remove it from the database
          }
          if ( !synch.getContinuous()) {
            boolean waitUser = true;
            boolean dieOnError = false;
            synch.synchClose( waitUser, dieOnError );
          }
          getForm().getTable().rerunQuery();
        } catch (DroidDBExceptionConversionError e) {
          getForm().getCurrentlyRunningMacro().showMessage( R.string.err_conversion_error, true );
        }
        catch( DroidDBExceptionNotImplemented enin) {
          getForm().getCurrentlyRunningMacro().showMessage( enin.toString(), true ); 
        }
        catch( IOException ioe) {
          getForm().getCurrentlyRunningMacro().showMessage( ioe.toString(), true ); 
        }
        catch( DroidDBExceptionSynchError e) {
          getForm().getCurrentlyRunningMacro().showMessage( e.toString(), true ); 
        }
      }
    }
  }
  
}
