/*
 * Every public entry point passes a button count into showInternal: one for OK dialogs, two for
 * Yes/No. The dialog runs on the form's activity when a form is given, otherwise on the activity
 * passed in. Its title is the form's title bar text, or the app name when that text is empty or
 * there is no form. Buttons whose listener is omitted get one that just dismisses or cancels the
 * dialog.
 */
package com.fenlatra.droiddb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DroidDBMessageBox {

	/*
	 * Builds and shows the OK and Yes-No message boxes used by DroidDB.
	 */
	
	private static AlertDialog showInternal(Activity activity, DroidDBForm form, String messageText, int buttonCount, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onNo) {

		// The form's activity takes precedence over the one passed in
		Activity dialogActivity = form != null ? form.getActivity() : activity;
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(dialogActivity);
		// With cancelable false, the back key does not close the dialog; only a button does.
		alertBuilder.setCancelable(false);

		String titleBarText;
		if (form != null) {
			titleBarText = form.getTitleBarText();
			if (titleBarText == null) {
				titleBarText = "";
			}
		} else {
			titleBarText = "";
		}
		
		if (titleBarText.length() != 0) {
			alertBuilder.setTitle(titleBarText);
		} else {
			alertBuilder.setTitle(R.string.app_name);
		}
		
        alertBuilder.setMessage(messageText);
        
        // Dropping onNo for one-button calls means they can only reach the first two branches
        // below.
        if (buttonCount == 1) {
        	onNo = null;
        }
		
        // Both listeners null always gives a single OK button, even for showYesNo. For example,
        // showYesNo(a, f, "Delete?", null, null) shows only OK.
        if (buttonCount == 1 && onOk != null) {
        	// Show an OK dialog with the caller's listener
        	 
        	alertBuilder.setPositiveButton(
        		R.string.ok,
        		onOk);
        	
        } else if (onOk == null && onNo == null) {
        	// Show an vanilla OK dialog

        	alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			dialog.dismiss();
        		}
        	});
        	
        } else {
        	// Show a Yes/No dialog

        	alertBuilder.setPositiveButton(
        		R.string.yes,
        		onOk == null ? new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int id) {
            			dialog.dismiss();
            		}
    			}
        			: 
        		onOk);
        	
        	alertBuilder.setNegativeButton(
            	R.string.no,
            	onNo == null ? new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int id) {
                		// cancel rather than dismiss, so any cancel listener on the dialog also
                		// runs for No.
                		dialog.cancel();
                	}
            	}
            		:
            	onNo);
        }
        
        // show does not wait for the user; answers arrive only through the button listeners.
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
		return alertDialog;
	}

	public static void showYesNo(
			Activity activity,
			DroidDBForm form,
			String messageText,
			DialogInterface.OnClickListener onYes,
			DialogInterface.OnClickListener onNo) {

		showInternal(activity, form, messageText, 2, onYes, onNo);
	}
	
	public static void showOk(Activity activity, DroidDBForm form, int stringId, DialogInterface.OnClickListener onOk) {
		
		// With a null activity the form must be non-null, otherwise this throws
		// NullPointerException.
		if (activity == null) {
			activity = form.getActivity();
		}
		
		String messageText = activity.getResources().getString(stringId);
		showInternal(activity, form, messageText, 1, onOk, null);
	}
	/**
	 * Unlike the other overloads, this one returns the dialog so the caller can dismiss it later.
	 */
	public static AlertDialog showOk(Activity activity, DroidDBForm form, String messageText, DialogInterface.OnClickListener onOk) {
		return showInternal(activity, form, messageText, 1, onOk, null);
	}
	
	public static void show(Activity activity, DroidDBForm form, String messageText) {
		showInternal(activity, form, messageText, 1, null, null);
	}
	public static void show(Activity activity, DroidDBForm form, int stringId) {
		if (activity == null) {
			activity = form.getActivity();
		}
		String messageText = activity.getResources().getString(stringId);
		showInternal(activity, form, messageText, 1, null, null);
	}
}
