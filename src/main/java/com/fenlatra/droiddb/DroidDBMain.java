package com.fenlatra.droiddb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.File;
import java.io.FileNotFoundException;

public class DroidDBMain extends Activity 
{
    //name of the DroidDB folder\

    public static final String DROIDDB_DIRECTORY = "DroidDB";

    //name of the DCIM folder\

    public static final String DCIM_DIRECTORY = "DCIM";

    //Extensions for DDB files, DRP files, TXT files, PDF files, RTF files\

    public static final String DROIDDB_DDB_EXTENSION = ".ddb";
    public static final String DROIDDB_DRP_EXTENSION = ".drp";
    public static final String DROIDDB_TXT_EXTENSION = ".txt";
    public static final String DROIDDB_PDF_EXTENSION = ".pdf";
    public static final String DROIDDB_RTF_EXTENSION = ".rtf";

    public static final String DROIDDB_REDIRECT = "DroidDB_Redirect";

    // Strings for storing the application and form names\

    public static final String DROIDDB_APPLICATION = "application";
    public static final String DROIDDB_FORMNAME = "formName";
    
    //preferences\

    public static final String DROIDDB_PREFERENCES = "DroidDB";
    
    //preference key for the device name\

    public static final String DROIDDB_DEVICENAME = "deviceName";
    
    // mEnable licensing strings\    

    public static final String DROIDDB_MENABLE_HOST = "mEnableHost";
    public static final String DROIDDB_MENABLE_PORT = "mEnablePort";
    public static final String DROIDDB_MENABLE_CONFIG = "mEnableConfig";
    public static final String DROIDDB_MENABLE_USERNAME = "mEnableUsername";
    public static final String DROIDDB_MENABLE_SAVE_PASSWORD = "mEnableSavePassword";
    public static final String DROIDDB_MENABLE_PASSWORD = "mEnablePassword";

    /**
     * Menu item ids whose upper 16 bits are 0x7FFF carry a macro control index in the low 16 bits,
     * so no other menu id may use that prefix. For example, control index 5 becomes 0x7FFF0005.
     */
    private static final int MENU_RUN_MACRO_MASK  = 0xFFFF0000;
    private static final int MENU_RUN_MACRO_ID    = 0x7FFF0000;
    
    private DroidDBForm form;
    //heads of the lists of GPS and Compass objects\
    private DroidDBGPS firstGPS;
    private DroidDBCompass firstCompass;
    
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
 
        //empty the list of GPS in this program\
        firstGPS = null;
        firstCompass = null;
        
        
        try
        {
        	//get our preferences if they exist\
            //'application' is the application folder, and 'formName' is the form to open\
    	    form = null;
        	
        	SharedPreferences settings = getSharedPreferences(DROIDDB_PREFERENCES, 0);
            String application = settings.getString(DROIDDB_APPLICATION, DROIDDB_DIRECTORY);
            // With nothing stored, the application is "DroidDB" and the form is "DroidDB", which
            // opens DroidDB/DroidDB.ddb under the external storage folder.
            String formName = settings.getString(DROIDDB_FORMNAME, application);  //if no form name is stored, use the application name\
            String deviceName = settings.getString(DROIDDB_DEVICENAME, "");
            
    	    //create full file path\
    	    File droidDBDirectory = new File(DroidDB.getExternalStorageDirectory());
    	    File applicationDirectory = new File(droidDBDirectory, application); 
    	    File formNameFile = new File(applicationDirectory, formName + DROIDDB_DDB_EXTENSION); 

    	    //create the main program\

    	    form = new DroidDBForm(
    	    		deviceName, 
		    		application, 	//application name\
		    		this.getApplicationContext(), //application context\
		    		this, 			//this activity\
		    		formNameFile.getAbsolutePath() //the full name and path of the DDB form\
				);

        	//change the name in the title bar\

    	    this.setTitle(form.getTitleBarText());
        	
    	    // restore the record last shown before the last exit. \
        	
    		try 
        	{
    			// A position that cannot be converted or restored is ignored, and the form opens
    			// on its default record.
    			form.getTable().restorePosition();
        	} 
        	catch (DroidDBExceptionConversionError e1){} 
        	catch (DroidDBExceptionNotImplemented e1) {}

        	//run the show record macro\

            DroidDBMacro.runMacro(form, form.getShowRecordMacroControlIndex());
            
            // check to see if there is a startup action that should be executed.  If so, execute it\

            form.doStartupAction();

            // set the form's main screen as the content view\
            
            this.setContentView(form.getMain());

        } 
        catch (SQLiteException e) 
        { 
            // Every failure is reported and the activity stays open with no content view set.
            DroidDBMessageBox.show(this, form, e.toString());
        } 
        catch (SQLException e) 
        { 
            DroidDBMessageBox.show(this, form, e.toString());
        } 
        catch (DroidDBExceptionmEnableFailure e) 
        { 
            DroidDBMessageBox.show(this, form, e.toString());
        } 
        catch (FileNotFoundException e) 
        { 
            DroidDBMessageBox.show(this, form, e.toString());
        } 
        catch (DroidDBExceptionReportAndTerminate e) 
        { 
            DroidDBMessageBox.show(this, form, e.toString());
        } 
        catch (Exception e) 
        { 
            DroidDBMessageBox.show(this, form, "Unexpected Internal Error: " + e.toString());
            e.printStackTrace();
        } 		
    }
    
    
    public void addToListOfGPS(DroidDBGPS newGPS)
    {
    	// New objects go to the head of the list, so onResume and onPause visit them newest first.
    	newGPS.setNextGPS(firstGPS);
    	firstGPS = newGPS;
    }
    
    public void addToListOfCompass(DroidDBCompass newCompass)
    {
    	newCompass.setNextCompass(firstCompass);
    	firstCompass = newCompass;
    }
    
    
    @Override
    public void onResume() 
    {
    	SharedPreferences.Editor preferencesEditor;

    	//start saving by storing the last 'application' & 'formName' executed
    	if (form != null)
    	{
    		SharedPreferences settings = getSharedPreferences(DROIDDB_PREFERENCES, 0);
    		preferencesEditor = settings.edit();
    		// Saving here lets the next onCreate reopen this application and form. Nothing is
    		// saved when onCreate failed to build the form.
    		preferencesEditor.putString(DROIDDB_APPLICATION, form.getApplication());
    		preferencesEditor.putString(DROIDDB_FORMNAME, form.getFormName());
    		// commit writes synchronously, so the values are stored before the table refresh below
    		// runs.
    		preferencesEditor.commit();
    	}
    	
    	// refresh the table if the form exists\
    	super.onResume();
    	try
    	{
        	if (form != null)
        		form.getTable().refresh();
    	}
    	catch (DroidDBExceptionConversionError dwbe) { }
        catch (DroidDBExceptionNotImplemented e) {}

    	//when the program runs, we will go through all of the GPS and turn them on...\
        DroidDBGPS gps;
        for (gps = firstGPS; gps != null; gps = gps.getNextGPS())
        	gps.onResume();
        
        //when the program runs, we will go through all of the Compass and turn them on...\
        DroidDBCompass compass;
        for (compass = firstCompass; compass != null; compass = compass.getNextCompass())
        	compass.onResume();
    } 
    
    
    @Override
    public void onPause() 
    {
        // first, save the current record if we have a table reference (May not be open yet)\

        if (form != null && form.getTable() != null)
        {

            // The record is saved before its position is stored, so the position points at saved
            // data.
            DroidDBAction action = new DroidDBActionRecordSave(form);

            // save the current record\
            DroidDBMacro.runSingleAction(form, action);
        	
        	try
    		{
    			form.getTable().savePosition();
    		}
    		catch (DroidDBExceptionConversionError ex) {}
        }
        	
        //when the program is paused, we will go through all of the GPS and turn them off...\
        DroidDBGPS gps;
        // Sensors are turned off before the base onPause, which releases them while the activity
        // is still paused.
        for (gps = firstGPS; gps != null; gps = gps.getNextGPS())
        	gps.onPause();

        //when the program is paused, we will go through all of the Compass and turn them off...\
        DroidDBCompass compass;
        for (compass = firstCompass; compass != null; compass = compass.getNextCompass())
        	compass.onPause();

        //call the base onPause\
    	super.onPause();
    }    
    
    @Override 
    public void onBackPressed () 
    {
    	boolean cancel = false;

        // The record exit action decides what back does. The base method is never called, so back
        // does not finish the activity by itself, unless the form failed to open.
        if (form == null)
            finish();
        else if (!cancel)
        {
            // run exit record\
            DroidDBAction action = new DroidDBActionRecordExit(form);
            DroidDBMacro.runSingleAction(form, action);
        }
    }
    
    @Override
    public boolean onKeyLongPress (int keyCode, KeyEvent event)
    { 
    	//change long back to go to the menu\
    	
        switch (keyCode) 
    	{
    		case KeyEvent.KEYCODE_BACK:
    			
    			// user long pressed the 'back' arrow button, open the options menu\
    			
    			openOptionsMenu();
    			
    			// Returning true consumes the long press, so the base back handling does not also
    			// run.
    			return(true);

    		default:
    			return(super.onKeyLongPress(keyCode, event));
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Returning false means no options menu is shown at all for a form with an empty menu,
        // or when the form failed to open.
        if (form != null && !form.getEmptyMenu())
        {
            // if no menu defined, make default menu\            
            
            DroidDBMenu macroMenu = form.getMenu();
            if (macroMenu.getSubMenuCount() == 0)
            {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.options_menu, menu);

                if (form.getTableName().length() != 0)
                {
                    // we have a table, remove things not allowed by form control\
                	
                    if (!form.getAllowInserts())
                        menu.getItem(0).getSubMenu().removeItem(R.id.insert);

                    if (!form.getAllowDeletes())
                        menu.getItem(0).getSubMenu().removeItem(R.id.delete);
                }
                else
                {
                    // no table, remove database-related items\
                	
                    menu.getItem(0).getSubMenu().removeItem(R.id.first);
                    menu.getItem(0).getSubMenu().removeItem(R.id.previous);
                    menu.getItem(0).getSubMenu().removeItem(R.id.next);
                    menu.getItem(0).getSubMenu().removeItem(R.id.last);
                    menu.getItem(0).getSubMenu().removeItem(R.id.search);
                    menu.getItem(0).getSubMenu().removeItem(R.id.save);
                    menu.getItem(0).getSubMenu().removeItem(R.id.insert);
                    menu.getItem(0).getSubMenu().removeItem(R.id.delete);
                    menu.getItem(1).getSubMenu().removeItem(R.id.importdata);
                    menu.getItem(1).getSubMenu().removeItem(R.id.exportdata);
                    menu.getItem(1).getSubMenu().removeItem(R.id.clear);
                }
            }
            else
            {
                // add the desired menu items\
                
                DroidDBEnumActionType actionType;
                
                menu.clear();   // remove all menu items first \
                
                for (short subIndex = 0; subIndex < macroMenu.getSubMenuCount(); subIndex++)
                {
                    // The submenu index is its order, so submenus show in the order the form's
                    // menu defines them.
                    SubMenu subMenu = menu.addSubMenu(Menu.NONE, Menu.NONE, subIndex, macroMenu.getSubMenuName(subIndex));
                    for (short itemIndex = 0; itemIndex < macroMenu.getSubMenuItemCount(subIndex); itemIndex++)
                    {
                        // An action type not listed below keeps id 0, and onOptionsItemSelected
                        // returns false for it, so picking it does nothing.
                        int resourceId = 0;  // unsupported action types get no item id\
                       
                        actionType = macroMenu.getSubMenuItemActionType(subIndex, itemIndex);  // get the action type at this item \

                        switch (actionType)
                        {
                        	case NONE:           resourceId = R.id.none;                 break;
                            case RECORD_FIRST:   resourceId = R.id.first;                break;
                            case RECORD_PREV:    resourceId = R.id.previous;             break;
                            case RECORD_NEXT:    resourceId = R.id.next;                 break;
                            case RECORD_LAST:    resourceId = R.id.last;                 break;
                            case RECORD_SAVE:    resourceId = R.id.save;                 break;
                            case RECORD_INSERT:  resourceId = R.id.insert;               break;
                            case RECORD_DUPLICATE: resourceId = R.id.duplicate;          break;
                            case RECORD_DELETE:  resourceId = R.id.delete;               break;
                            case RECORD_SEARCH:  resourceId = R.id.search;               break;
                            case RECORD_EXIT:    resourceId = R.id.close;                break;
                            case OPTIONS_IMPORT: resourceId = R.id.importdata;           break;
                            case OPTIONS_EXPORT: resourceId = R.id.exportdata;           break;
                            case OPTIONS_CLEAR:  resourceId = R.id.clear;                break;
                            case OPTIONS_RECALC: resourceId = R.id.recalc;               break;
                            case OPTIONS_ABOUT:  resourceId = R.id.about;                break;
                            case OTHER_RUN_MACRO: 
                            {
                                // here, we get the macro control index where the macro is defined, \
                                // then combine this with the mask for running macros in our app\  
                            	
                                short macroControlIndex = macroMenu.getSubMenuItemMacroControlIndex(subIndex, itemIndex);
                                // -1 means the item names no macro control, so it gets the plain
                                // run_macro id and no index is packed into it.
                                if (macroControlIndex == -1)
                                	resourceId = R.id.run_macro;
                                else
                                	resourceId =  MENU_RUN_MACRO_ID | macroControlIndex;
                                break;
                            }
                        }
                            
                        subMenu.add(Menu.NONE, resourceId, itemIndex, macroMenu.getSubMenuItemName(subIndex, itemIndex));
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {

        // -1 stays here when the plain run_macro id was picked, matching the -1 case that built
        // that id in onCreateOptionsMenu.
        short macroControlIndex = -1;
        DroidDBAction action = null;
      
        int selectedItem = item.getItemId();

        // first, see if we have a macro button defined in the menu\
        // if we do, we have a control index where it is defined\
        // and the action will be to run that macro
        
        if ((selectedItem & MENU_RUN_MACRO_MASK) == MENU_RUN_MACRO_ID)
        {
            // Take the low 16 bits back as the control index, so 0x7FFF0005 gives 5. Values above
            // 0x7FFF come back negative after the cast to short.
            macroControlIndex = (short)(selectedItem & (~MENU_RUN_MACRO_MASK));
            selectedItem = R.id.run_macro;
        }
        
        switch (selectedItem) 
        {

            case R.id.first:
                action = new DroidDBActionRecordFirst(form);
                break;
            case R.id.previous:
                action = new DroidDBActionRecordPrevious(form);
                break;
            case R.id.next:
                action = new DroidDBActionRecordNext(form);
                break;
            case R.id.last:
                action = new DroidDBActionRecordLast(form);
                break;
            case R.id.search:
                action = new DroidDBActionRecordSearch(form);
                break;
            case R.id.save:
                action = new DroidDBActionRecordSave(form);
                break;
            case R.id.insert:
                action = new DroidDBActionRecordInsert(form);
                break;
            case R.id.duplicate:
                action = new DroidDBActionRecordDuplicate(form);
                break;
            case R.id.delete:
                action = new DroidDBActionRecordDelete(form);
                break;
            case R.id.close:
                action = new DroidDBActionRecordExit(form);
                break;
            case R.id.importdata:
                action = new DroidDBActionOptionsImport(form);
                break;
            case R.id.exportdata:
                action = new DroidDBActionOptionsExport(form);
                break;
            case R.id.clear:
                action = new DroidDBActionOptionsClear(form);
                break;
            case R.id.recalc:
                action = new DroidDBActionOptionsRecalc(form);
                break;
            case R.id.about:
                action = new DroidDBActionOptionsAbout(form);
                break;
            case R.id.run_macro:
                DroidDBMacro.runMacro(form, macroControlIndex);
                return(true);
            case R.id.none:
                return(true);
            default:
                return false;
        }
        // run the selected action on the form\        
        DroidDBMacro.runSingleAction(form, action);
        return(true);
    }    
     
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// The request code is the control index, so any intent started for a result must use the
    	// control's index as its request code.
    	int controlIndex = requestCode;  //the request code is the control index\
    	
    	DroidDBControl control = form.getControl(controlIndex);
    	
		DroidDBMacro receiveResultDataMacro;

		// Only tab buttons with a barcode action and image controls handle results. Results for
		// any other control are ignored.
		switch (control.getControlType())
    	{
    		case CONTROL_TABBUTTON:
    		{
		    	DroidDBControlButton controlButton = (DroidDBControlButton)control;
		    	
		    	DroidDBEnumActionType actionType = controlButton.getAction().getActionType();
		    	
		    	if (actionType == DroidDBEnumActionType.OTHER_BARCODE)
		    	{
		    		// The barcode result goes to the macro that started the scan. If no macro is
		    		// running, the result is dropped.
		    		receiveResultDataMacro = form.getCurrentlyRunningMacro();
		    		if (receiveResultDataMacro != null)
		    			receiveResultDataMacro.onBarcodeReceived(resultCode, data);
		    	}
    			break;
    		}
    		case CONTROL_IMAGE:
    		{
		    	DroidDBControlImage controlImage = (DroidDBControlImage)control;
		    	
				controlImage.displayPictureBeingTakenOrSelectedByIntent(data);
    			break;
    		}
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
    }
    
}
