/*
 * Shows a non-cancelable, indeterminate progress spinner during a synchronization run, lets the
 * caller change its message through setStatus and remove it with close, and forwards the Cancel
 * button to the calling macro. setStatus works only between construction and close, because close
 * clears the dialog reference.
 */
package com.fenlatra.droiddb;

import android.app.ProgressDialog;
import android.content.DialogInterface;

public class DroidDBDialogSynchronize implements DialogInterface.OnClickListener {

	private boolean 	continuous;
	private DroidDBMacro macro;
	
	private ProgressDialog progressDialog; 
	
	public DroidDBDialogSynchronize(DroidDBForm form, boolean continuous, DroidDBMacro callingmacro) {
		
		String title = form.getActivity().getResources().getString(R.string.synchronize);
		String message = "";
		
		this.macro = callingmacro;
		this.continuous = continuous;

		progressDialog = new ProgressDialog(form.getActivity());
		
		progressDialog.setTitle(title.subSequence(0, title.length()));
		progressDialog.setMessage(message.subSequence(0, message.length()));
		
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		
        String cancel = form.getActivity().getResources().getString(R.string.cancel);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel.subSequence(0, cancel.length()), this);

		progressDialog.show();
		
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
	}

	/*
	 * Cancel button selected
	 */
	public void onClick(DialogInterface dialog, int which) {
		
		// The macro is optional; without one, Cancel calls nothing here.
		if (macro != null) {
			macro.cancelSynchronization();
		}
		
	}
	
	public void setStatus(String message) {
		progressDialog.setMessage(message);
	}
	
	/**
	 * Dismisses the spinner and hands back the continuous flag that was passed to the constructor.
	 */
	public boolean close() {
		progressDialog.dismiss();
		progressDialog = null;
		
		return continuous;
	}

}
