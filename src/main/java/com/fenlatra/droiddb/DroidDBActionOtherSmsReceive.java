/*
 * Copies context for an incoming SMS into three form variables. run stores the application in slot
 * -14, the bare name of the command's file in slot -15 and the id given at construction in slot
 * -16. The id is fixed for each action object, while the two strings are recomputed on every run.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class DroidDBActionOtherSmsReceive extends DroidDBAction {
  
  private short  id;
  
  
  // ----------------------------------------------------------
  // DroidDBActionOtherSmsReceive -- constructor
  // ----------------------------------------------------------
  public DroidDBActionOtherSmsReceive( DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, 
                                     DroidDBEnumActionType actionType, 
                                     short id_in )
          throws EOFException, IOException
  {
    super( form, dis, control, actionType );
    id = id_in;
  }

  
  // ----------------------------------------------------------
  // run -- do the action
  // ----------------------------------------------------------
  public void run() {
    DroidDBVariable.setString(getForm(), (short) -14, getForm().getApplication());
    
    // Backslashes become slashes so that File.getName also splits Windows-style paths:
    // "C:\data\orders.ddb" gives "orders.ddb" here, and then "orders" once the extension is cut.
    String fn = new String(getCommand()).replace('\\','/');        // linux style
    File f = new File(fn);
    fn = f.getName();
    if (fn.endsWith(".ddb")) {
      fn = fn.substring(0,fn.length()-".ddb".length());
    }
    DroidDBVariable.setString(getForm(), (short) -15, fn);

    DroidDBVariable.setInteger(getForm(), (short) -16, (int)id);
  }
  
}
