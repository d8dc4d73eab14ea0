/*
 * Pauses a running macro for a number of seconds computed from the action's expression. run
 * evaluates the expression against the form, converts the result to an int and passes milliseconds
 * to the currently running macro's sleep. Any evaluation or conversion failure is reported through
 * that macro's showMessage, and the action then returns without pausing. A negative count takes a
 * different path and waits on this object's monitor for the absolute value instead. The private
 * test methods drive the mEnable CE classes and a shell process directly.
 */
package com.fenlatra.droiddb;

import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

public class DroidDBActionOtherSleep extends DroidDBAction {
  
  // ----------------------------------------------------------
  // DroidDBActionOtherSleep -- constructor
  // ----------------------------------------------------------
  public DroidDBActionOtherSleep( DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBControl control, 
                               DroidDBEnumActionType actionType )
          throws EOFException, IOException
  {
    // The stream goes straight to the base constructor, which is where the declared EOFException
    // and IOException can come from; this class keeps no state of its own.
    super( form, dis, control, actionType );
  }

  
  // ----------------------------------------------------------
  // run -- do the action
  // ----------------------------------------------------------
  public void run() {
    int timeInSeconds;
    try { 
      // A null result means the expression produced no value, and the action ends without a
      // message or a pause.
      DroidDBValue toValue = getExpression().evaluate( getForm(), (short) 0, (short) 3 );
      if (toValue == null)
        return;  // no value, skip the action
      timeInSeconds = toValue.getInteger();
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
    // Seconds are scaled in int arithmetic: 5 becomes 5000 and -2 becomes -2000. A count above
    // 2147483 seconds overflows int and can come out negative, which sends it down the wait
    // branch.
    int timeInMilliSeconds = timeInSeconds * 1000;
    if (timeInMilliSeconds < 0) {
      // a negative time blocks this thread instead of the macro's sleep
      synchronized (this) {
        // wait needs this object's monitor, which the enclosing synchronized block supplies.
        // Negating turns -2000 into a 2000 ms timeout, and an interrupt simply ends the wait
        // early.
        long waitMilliSeconds = -timeInMilliSeconds;
        try {
          wait( waitMilliSeconds );
        }
        catch( InterruptedException e) {
          
        }
      }
    } else {
      // Zero and positive values go to the macro's own sleep, so a count of 0 is passed through as
      // 0 ms.
      getForm().getCurrentlyRunningMacro().sleep( timeInMilliSeconds );
    }
  }
  
  /**
   * Opens a DroidDBmEnableCe connection and describes a three-column table "test". It then walks
   * the table with CeSeekDatabase and CeReadRecordProps, applies and clears a two-condition
   * filter, and seeks by a Name value. Finally it rewrites the first row's values, writes them as
   * a record, deletes that record and closes the table and the connection; any exception is shown
   * through the running macro.
   */
  private void test() {
    
    try {
      DroidDBmEnableCe m2 = new DroidDBmEnableCe( getForm(), "203.0.113.24", "", "", "", "test.dsn", "Alex");

      // The definition is created for three columns, and indexes 0 to 2 are filled below; each
      // column's datatype and id are the same pair later given to getCePropid.
      DroidDBmEnableCe.DroidDBCeTableDefinition tableDef = new DroidDBmEnableCe.DroidDBCeTableDefinition("test", 3);

      tableDef.column[ 0 ].columnName = "Name";
      tableDef.column[ 0 ].datatype = 31;
      tableDef.column[ 0 ].id = 1;
      tableDef.column[ 1 ].columnName = "Age";
      tableDef.column[ 1 ].datatype = 3;
      tableDef.column[ 1 ].id = 2;
      tableDef.column[ 2 ].columnName = "Date";
      tableDef.column[ 2 ].datatype = 64;
      tableDef.column[ 2 ].id = 3;
      
      
      // Reads info for object 3 using the table definition; its lastModified value is converted to
      // a Date and then passed back through toCeFiletime.
      DroidDBmEnableCe.DroidDBCeOidInfo oidInfo = m2.CeOidGetInfo( 3, tableDef, true);
      Date date = oidInfo.lastModified.toDate();
      DroidDBmEnableCeFiletime.toCeFiletime( date );
      
      // The table is opened on "test" and keyed by the propid built from datatype 31 and id 1,
      // which matches the Name column at index 0 of tableDef.
      DroidDBmEnableCeTable ceTable = new DroidDBmEnableCeTable( getForm(),m2, 0,"test", DroidDBmEnableCeTable.getCePropid( (byte) 31, (short) 1 ), false, tableDef, "name", 0, 0);

      ceTable.CeSeekDatabase( 2, 0, null );  // first row
      // Each read returns one value per column, so indexes 0 to 2 line up with Name, Age and Date.
      // firstVals is kept because its entries are edited and written back further down.
      DroidDBmEnableCeTable.DroidDBCePropVal[] firstVals = ceTable.CeReadRecordProps( (short)1, 0);
      int i=firstVals.length;
      DroidDBmEnableCeTable.DroidDBCePropVal one = firstVals[ 0];
      DroidDBmEnableCeTable.DroidDBCePropVal two = firstVals[ 1];
      DroidDBmEnableCeTable.DroidDBCePropVal datetime = firstVals[ 2];
      ceTable.CeSeekDatabase( 8, 1, null ); // one forwards
      DroidDBmEnableCeTable.DroidDBCePropVal[] vals = ceTable.CeReadRecordProps( (short) 1, 0);
      i=vals.length;
      DroidDBmEnableCeTable.DroidDBCePropVal three = vals[ 0];
      DroidDBmEnableCeTable.DroidDBCePropVal four = vals[ 1];
      DroidDBmEnableCeTable.DroidDBCePropVal fiv = vals[ 2];
      ceTable.CeSeekDatabase( 8, 1, null ); // two forwards
      vals = ceTable.CeReadRecordProps( (short) 1, 0);
      i=vals.length;
      DroidDBmEnableCeTable.DroidDBCePropVal six = vals[ 0];
      DroidDBmEnableCeTable.DroidDBCePropVal sev = vals[ 1];
      DroidDBmEnableCeTable.DroidDBCePropVal eig = vals[ 2];
      //
      // set a filter
      //
      int[] flds= new int[2];
      // The filter arrays run in parallel: entry k pairs field flds[k], operator code ops[k] and
      // comparison value vv[k]. Both conditions here test the Name propid.
      short[] ops = new short[2];
      flds[0] = DroidDBmEnableCeTable.getCePropid( (byte) 31, (short) 1 );
      flds[1] = DroidDBmEnableCeTable.getCePropid( (byte) 31, (short) 1 );
      ops[0] = 13;
      ops[1] = 12;
      DroidDBValue[] vv = new DroidDBValue[2];
      vv[0] = new DroidDBValue(getForm(),new String("Tn"));
      vv[1] = new DroidDBValue(getForm(),new String("Tp"));
      // The leading count of 2 matches the length of the arrays; the later call with a count of 0
      // and null arrays removes the filter again.
      ceTable.CeSetFilter( (short)2, flds, ops, vv, true, false, 0);
      ceTable.CeSeekDatabase( 2, 0, null );  // first row
      vals = ceTable.CeReadRecordProps( (short) 1, 0);
      i=vals.length;
      DroidDBmEnableCeTable.DroidDBCePropVal twelve = vals[ 0];
      DroidDBmEnableCeTable.DroidDBCePropVal tek = vals[ 1];
      DroidDBmEnableCeTable.DroidDBCePropVal thir = vals[ 2];
      ceTable.CeSeekDatabase( 8, 1, null ); // one forwards
      ceTable.CeSetFilter( (short)0, null, null, null, true, false, 0);
      ceTable.CeSeekDatabase( 2, 0, null );  // first row
      ceTable.CeSeekDatabase( 8, 1, null ); // one forwards
      ceTable.CeSeekDatabase( 8, 1, null ); // one forwards
      ceTable.CeSeekDatabase( 8, 1, null ); // one forwards
      ceTable.CeSeekDatabase( 8, 1, null ); // one forwards
      ceTable.CeSeekDatabase( 2, 0, null );  // first row
      ceTable.CeSeekDatabase( 8, 1, null ); // one forwards
      ceTable.CeSeekDatabase( 2, 0, null );  // first row
      ceTable.CeSeekDatabase( 8, 1, null ); // one forwards
      ceTable.CeSeekDatabase( 8, 1, null ); // one forwards
      ceTable.CeSeekDatabase( 8, 1, null ); // one forwards
      //
      // set an index and get a row
      //
      
      DroidDBmEnableCeTable.DroidDBCePropVal prop = new DroidDBmEnableCeTable.DroidDBCePropVal(DroidDBmEnableCeTable.getCePropid( (byte) 31, (short) 1 ),new DroidDBValue(getForm(),new String("MMM")));
      // Seeks by value: prop pairs the Name propid with "MMM", and the read that follows returns
      // the row the seek lands on.
      ceTable.CeSeekDatabase( 64, 0, prop );
      vals = ceTable.CeReadRecordProps( (short) 1, 0);
      i=vals.length;
      DroidDBmEnableCeTable.DroidDBCePropVal thirt= vals[ 0];
      DroidDBmEnableCeTable.DroidDBCePropVal fort = vals[ 1];
      DroidDBmEnableCeTable.DroidDBCePropVal fift = vals[ 2];

      //
      // modify
      //
      one.value = new DroidDBValue(getForm(), "new");
      // one, two and datetime are elements of firstVals, so changing their values edits firstVals
      // in place, and the later write sends the new values.
      two.value = new  DroidDBValue(getForm(), Integer.valueOf(1000));
      date = new Date(115,12-1,30,3,23,12);
      datetime.value = new DroidDBValue(getForm(), date);
      //
      // save it
      //
      int oidNew = 0;
      // Writes the three edited values of firstVals with oid 0 and keeps the returned oid, which
      // the delete then uses.
      oidNew = ceTable.CeWriteRecordProps(oidNew, (short)3, firstVals);
      //
      // delete it
      //
      ceTable.CeDeleteRecord( oidNew);
      //
      // close it
      //
      ceTable.CeCloseDatabase();
      //
      // close
      //
      m2.close();
    } catch( Exception e ){
      getForm().getCurrentlyRunningMacro().showMessage( e.toString(),true);
    }
  }
  
  /**
   * Follows the same pattern on a seven-column "sub" table keyed on the Name column (datatype 31,
   * id 6). It filters on Name and Age with three conditions, reads the first two matching rows,
   * steps forward twice more and closes the table and the connection.
   */
  private void test2() {
    
    try {
      DroidDBmEnableCe m2 = new DroidDBmEnableCe( getForm(), "203.0.113.24", "", "", "", "test.dsn", "Alex");

      DroidDBmEnableCe.DroidDBCeTableDefinition tableDef = new DroidDBmEnableCe.DroidDBCeTableDefinition("sub", 7);

      tableDef.column[ 0 ].columnName = "c1";
      tableDef.column[ 0 ].datatype = 31;
      tableDef.column[ 0 ].id = 1;
      tableDef.column[ 1 ].columnName = "c2";
      tableDef.column[ 1 ].datatype = 31;
      tableDef.column[ 1 ].id = 2;
      tableDef.column[ 2 ].columnName = "c3";
      tableDef.column[ 2 ].datatype = 31;
      tableDef.column[ 2 ].id = 3;
      tableDef.column[ 3 ].columnName = "c4";
      tableDef.column[ 3 ].datatype = 31;
      tableDef.column[ 3 ].id = 4;
      tableDef.column[ 4 ].columnName = "c5";
      tableDef.column[ 4 ].datatype = 31;
      tableDef.column[ 4 ].id = 5;
      tableDef.column[ 5 ].columnName = "Name";
      tableDef.column[ 5 ].datatype = 31;
      tableDef.column[ 5 ].id = 6;
      tableDef.column[ 6 ].columnName = "Age";
      tableDef.column[ 6 ].datatype = 3;
      tableDef.column[ 6 ].id = 7;
            
      DroidDBmEnableCeTable ceTable = new DroidDBmEnableCeTable( getForm(), m2, 0,"sub", DroidDBmEnableCeTable.getCePropid( (byte) 31, (short) 6 ), false, tableDef, "name", 0, 0);

      //
      // set a filter
      //
      int[] flds= new int[3];
      // The two Name conditions use the propid of column index 5 and the Age condition uses that
      // of index 6; the boolean pair passed to CeSetFilter here is the reverse of the one in test.
      short[] ops = new short[3];
      flds[0] = DroidDBmEnableCeTable.getCePropid( (byte) 31, (short) 6 );
      flds[1] = DroidDBmEnableCeTable.getCePropid( (byte) 31, (short) 6 );
      flds[2] = DroidDBmEnableCeTable.getCePropid( (byte) 3, (short) 7 );
      ops[0] = 10;
      ops[1] = 10;
      ops[2] = 10;
      DroidDBValue[] vv = new DroidDBValue[3];
      vv[0] = new DroidDBValue(getForm(), new String("alex 1"));
      vv[1] = new DroidDBValue(getForm(), new String("alex 2"));
      vv[2] = new DroidDBValue(getForm(),  Integer.valueOf(32));
      ceTable.CeSetFilter( (short)2, flds, ops, vv, false, true, 0);
      ceTable.CeSeekDatabase( 2, 0, null );  // first row
      DroidDBmEnableCeTable.DroidDBCePropVal[] vals = ceTable.CeReadRecordProps( (short) 1, 0);
      int i=vals.length;
      // Index 5 is the Name column, because values come back in tableDef order.
      DroidDBmEnableCeTable.DroidDBCePropVal twelve = vals[ 5];
      ceTable.CeSeekDatabase( 8, 1, null ); // one forwards
      vals = ceTable.CeReadRecordProps( (short) 1, 0);
      i=vals.length;
      DroidDBmEnableCeTable.DroidDBCePropVal two = vals[ 5];

      ceTable.CeSeekDatabase( 8, 1, null ); // two forwards
      ceTable.CeSeekDatabase( 8, 1, null ); // three forwards

      ceTable.CeCloseDatabase();
     m2.close();
    } catch( Exception e ){
      getForm().getCurrentlyRunningMacro().showMessage( e.toString(),true);
    }
  }
  
  /**
   * Starts a shell, writes one mv command to its standard input and destroys the process right
   * away; an IOException from exec or write is only printed.
   */
  private void test3() {
    Process process;
    try {
      process = Runtime.getRuntime().exec("sh");
      String command = "mv /sdcard/test/foo.txt /sdcard/test/fooo.txt\n";
             process.getOutputStream().write(command.getBytes());
      process.destroy();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }
}
