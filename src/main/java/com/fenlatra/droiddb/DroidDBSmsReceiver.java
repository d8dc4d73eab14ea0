package com.fenlatra.droiddb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.io.File;

/**
 * Broadcast receiver looking for incoming SMS messages containing data to be entered into the
 * DroidDB application.
 * 
 * Messages are formatted as follows:  [.ddb.<text to be placed into the global variable>].
 * Global variables 14 and 15 name the application and the primary form.  If the form file
 * exists, the text is stored into the global variable whose number is held in global
 * variable 16 (unless it is -1), the primary form is recorded in the SharedPreferences and
 * DroidDBMain is started.
 */

public class DroidDBSmsReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
    	String application;
    	String formName;
    	File storageDirectory;
    	File applicationDirectory;
    	File formFile;
    	Integer globalVariableFieldPosition;
		Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Object[] pdus = (Object[]) bundle.get("pdus");
            SmsMessage[] msgs = new SmsMessage[pdus.length];
            StringBuilder fullBody = new StringBuilder();
            for (int msgCount=0; msgCount < msgs.length; msgCount++){
                msgs[msgCount] = SmsMessage.createFromPdu((byte[])pdus[msgCount]);
                fullBody.append(msgs[msgCount].getMessageBody().toString());
                String message = fullBody.toString();
                if (msgCount == msgs.length - 1 && message.toLowerCase().startsWith(".ddb.")) {
                	// Get database and form information from global variables
                	application = DroidDBVariable.getString(context, (short) -14);
                	if (application != null && application.length() != 0) {
                		// Find form file
    					formName = DroidDBVariable.getString(context, (short) -15);
    					if (formName != null && formName.length() != 0) {
    						storageDirectory = new File(DroidDB.getExternalStorageDirectory());
							applicationDirectory = new File(storageDirectory, application);
    						formFile = new File(applicationDirectory, formName + ".ddb");
    						if (formFile.exists()) {
	    						// Get global variable in which to place message
	    						globalVariableFieldPosition = 
	    							DroidDBVariable.getInteger(
	    									context, (short) -16);
    							if (globalVariableFieldPosition != null &&
    									globalVariableFieldPosition.intValue() != -1) {
    								DroidDBVariable.setString(
    										context, application, 
    										(short) globalVariableFieldPosition.intValue(), 
    										message.substring(".ddb.".length()));
    							}
    							// Record the primary form
    							SharedPreferences settings = context.getSharedPreferences(
    									"DroidDB", 0);
    				        	SharedPreferences.Editor preferencesEditor = settings.edit();
    				        	preferencesEditor.putString(
    				        			"application", 
    				        			application);
    				        	preferencesEditor.putString(
    				        			"formName", 
    				        			formName);
    				        	preferencesEditor.putString(
    				        			"deviceName", 
    				        			DroidDB.getDeviceName(context));
    				        	preferencesEditor.commit();
    							// Start DroidDBMain
		                        Intent i = new Intent(context, DroidDBMain.class);
		                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                        context.startActivity(i);
    						}
    					}
                	}
                }
            }
         }
    }
}
