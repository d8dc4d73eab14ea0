package com.fenlatra.droiddb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Pops up a form to pick a string to view.
 */
public class DroidDBDialogSearchString extends AlertDialog {
    /** Refernce to the search string control. */
    View searchString;
    
	/** Create a DroidDBDialogSearchString instance to view/edit a string.
	 *  @param form Reference to the form parent from which this control is called.
	 *  @param initialValue Initial value with which to seed this dialog.
	 *  @param onClickListener Listener to handle when the user taps Ok or Cancel.
	 */
	public DroidDBDialogSearchString(DroidDBForm form, String initialValue, DialogInterface.OnClickListener onClickListener) {
		super(form.getActivity()); // Get a context for alertbox.
		// Setup title and buttons.
		setCancelable(false);
		setTitle(R.string.search);
		setButton(AlertDialog.BUTTON_NEGATIVE, form.getActivity().getResources().getString(R.string.cancel), onClickListener);
		setButton(AlertDialog.BUTTON_POSITIVE, form.getActivity().getResources().getString(R.string.ok), onClickListener);
		// Get the searchstring layout elements.
		LayoutInflater factory = getLayoutInflater();
        // The view is kept in a field so getSearchValue can look up the text field later, after
        // the constructor returns.
        searchString = factory.inflate(R.layout.searchstring, (ViewGroup) form.getActivity().findViewById(R.id.SearchString));
		setView(searchString);
		// Retrieve a reference to the text field.
		EditText editText = (EditText) searchString.findViewById(R.id.EditText01);
		// Set default value.
		editText.setText(initialValue);
		// Go.
		show();
	}



    /** Return the string value typed into this dialog.
     * @return the string value to be set within the control.
     */
    public String getSearchValue() {
        // The text is read fresh on every call, so it reflects what the user typed and not the
        // initial value.
        EditText editText = (EditText) searchString.findViewById(R.id.EditText01);
        return editText.getText().toString();
    }
}
