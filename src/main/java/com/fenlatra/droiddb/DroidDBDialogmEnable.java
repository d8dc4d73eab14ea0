/*
 * Shows a modal settings dialog for host, port, username and password, prefilled from the app's
 * "DroidDB" shared preferences. Pressing OK writes the field values back to those preferences and
 * records BUTTON_POSITIVE as the result. Either button is then forwarded to the caller's listener,
 * which can read getResult or the saved preferences. The dialog shows itself at the end of
 * construction.
 */
package com.fenlatra.droiddb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

public class DroidDBDialogmEnable extends AlertDialog implements DialogInterface.OnClickListener {

	View										mEnable;
	DialogInterface.OnClickListener				onClickListener;
	/**
	 * Starts as BUTTON_NEGATIVE and changes only when OK is pressed, so Cancel leaves it negative.
	 */
	int											result;
	Context										context;
	
	/**
	 * Convenience form that takes the activity from the given form.
	 */
	public DroidDBDialogmEnable(DroidDBForm form, DialogInterface.OnClickListener callingmacro) {
		this(form.getActivity(), callingmacro);
	}
	
	public DroidDBDialogmEnable(Activity activity, DialogInterface.OnClickListener callingmacro) {
		super(activity);
		
		// Preferences are read and written through the application context, so the constructor and
		// onClick use the same store.
		context = activity.getApplicationContext();
		
		onClickListener = callingmacro;
		result = DialogInterface.BUTTON_NEGATIVE;

		setCancelable(false);
		
		setTitle(R.string.menable);

        setButton(DialogInterface.BUTTON_NEGATIVE, 	activity.getResources().getString(R.string.cancel), 	this);
		setButton(DialogInterface.BUTTON_POSITIVE, 	activity.getResources().getString(R.string.ok), 		this);

		LayoutInflater inflater = getLayoutInflater();
		
		mEnable = inflater.inflate(R.layout.menable, (ViewGroup)activity.findViewById(R.id.mEnable));
		
		setView(mEnable);
		
		// Mode 0 is Context.MODE_PRIVATE; missing keys fall back to empty strings and an unchecked
		// save-password box.
		final SharedPreferences settings = context.getSharedPreferences("DroidDB", 0);

		setHost(settings.getString("mEnableHost", ""));
		setPort(settings.getString("mEnablePort", ""));
		setUsername(settings.getString("mEnableUsername", ""));
		setPassword(settings.getString("mEnablePassword", ""));
		setSavePassword(settings.getBoolean("mEnableSavePassword", false));
		
		show();
	}

	/**
	 * Each getter and setter looks its widget up again in the inflated layout by id instead of
	 * caching it.
	 */
	private String getHost() {
		return ((EditText)mEnable.findViewById(R.id.Host)).getText().toString();
	}
	
	private String getPort() {
		return ((EditText) mEnable.findViewById(R.id.Port)).getText().toString();
	}
	
	private String getUsername() {
		return ((EditText) mEnable.findViewById(R.id.Username)).getText().toString();
	}
	
	private String getPassword() {
		return ((EditText) mEnable.findViewById(R.id.Password)).getText().toString();
	}
	
	private boolean getSavePassword() {
		return ((CheckBox) mEnable.findViewById(R.id.SavePassword)).isChecked();
	}
	
	private void setHost(String value) {
		((EditText) mEnable.findViewById(R.id.Host)).setText(value);
	}
	
	private void setPort(String value) {
		((EditText) mEnable.findViewById(R.id.Port)).setText(value);
	}
	
	private void setUsername(String value) {
		((EditText) mEnable.findViewById(R.id.Username)).setText(value);
	}
	
	private void setPassword(String value) {
		((EditText) mEnable.findViewById(R.id.Password)).setText(value);
	}
	
	private void setSavePassword(boolean value) {
		((CheckBox) mEnable.findViewById(R.id.SavePassword)).setChecked(value);
	}
	
	/*
	 * Retrieve the result of the dialog 
	 */
	public int getResult() {
		return result;
	}

	/*
	 * Button selected; the settings are saved when OK is chosen
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			final SharedPreferences settings = context.getSharedPreferences("DroidDB", 0);
			SharedPreferences.Editor preferencesEditor = settings.edit();
			preferencesEditor.putString("mEnableHost", getHost());
			preferencesEditor.putString("mEnablePort", getPort());
			preferencesEditor.putString("mEnableUsername", getUsername());
			// When the save-password box is unchecked, an empty string is stored, which wipes any
			// previously saved password.
			preferencesEditor.putString("mEnablePassword", getSavePassword() ? getPassword() : "");
			preferencesEditor.putBoolean("mEnableSavePassword", getSavePassword());
			// commit writes synchronously, so the values are stored before the caller's listener
			// runs below.
			preferencesEditor.commit();
			
			result = DialogInterface.BUTTON_POSITIVE;			
		}
		// Called for both buttons, after any saving, with the original which value.
		onClickListener.onClick(dialog, which);
	}

}
