/*
 * Builds and immediately shows a modal three-way choice dialog titled with a table name, whose
 * content comes from the synchconflict layout and whose three buttons all report to one
 * caller-supplied listener.
 */
package com.fenlatra.droiddb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DroidDBDialogSynchConflictResolve extends AlertDialog {

	View					synchConflict;
	
	public DroidDBDialogSynchConflictResolve(DroidDBForm form, String TableName, OnClickListener handler) {
		super(form.getActivity());

		setCancelable(false);
		
		setTitle(TableName);
		
      // One handler serves every button, so it must tell them apart by its which argument:
      // BUTTON_POSITIVE for desktop, BUTTON_NEUTRAL for skip, BUTTON_NEGATIVE for handheld; with
      // setCancelable(false) above, back-press cannot close the dialog.
      setButton(DialogInterface.BUTTON_POSITIVE, form.getActivity().getResources().getString(R.string.desktop),  handler);
      setButton(DialogInterface.BUTTON_NEUTRAL,  form.getActivity().getResources().getString(R.string.skip),	   handler);
		setButton(DialogInterface.BUTTON_NEGATIVE, form.getActivity().getResources().getString(R.string.handheld), handler);

		LayoutInflater inflater = getLayoutInflater();
		
		synchConflict = inflater.inflate(R.layout.synchconflict, (ViewGroup)form.getActivity().findViewById(R.id.SynchConflict));

		setView(synchConflict);
		
		show();
	}

}
