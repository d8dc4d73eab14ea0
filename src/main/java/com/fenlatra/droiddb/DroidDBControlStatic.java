package com.fenlatra.droiddb;

import android.widget.TextView;

import java.io.EOFException;
import java.io.IOException;

/** ******************************************************************
 * Control: Static (label)
 * Displays static text on the screen.
 * ****************************************************************** */
public class DroidDBControlStatic extends DroidDBControl {
  
  /* Alignment Constants */
  private static final int SS_LEFT = 0x00;
  /**
   * Values of the alignment byte. Any other value is treated as SS_LEFT.
   */
  private static final int SS_CENTER = 0x01;
  private static final int SS_RIGHT = 0x02;

	/* Private */
	private TextView label;           // the text shown to the user
	/**
	 * Carriage returns in it are replaced by spaces, so "A\r\nB" is shown as "A \nB".
	 */
	private String labelText;         // the text read from the stream

	/* Constructor */
	public DroidDBControlStatic(DroidDBForm form, DroidDBBufferedInputStream dis, DroidDBEnumControlType controlType, short controlIndex) throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate {
		/* Invoke the parent's constructor */
		super(form, dis, controlType, controlIndex);
		/* Read data specific to this type of control */
		// read the label text
		labelText = dis.readString();
		// an empty label text indicates a label connected to a column
		if (labelText.equals(""))
		  throw new DroidDBExceptionNotImplemented("Labels connected to a column not supported");
		// fix the label text
		labelText = labelText.replace('\r', ' ');
		// read other data
		short alignment = dis.readByte();
		// Read so the stream moves past this string and later reads start in the right place. The
		// value is not used.
		String dummy1 = dis.readString();
		/* Instantiate the native Android TextView control */
		label = new TextView(form.getContext());
		setView(label, false);   // add the TextView to the form's list of objects
		// Set the font, color, and text
		boolean textNeedsToBeUnderlined = DroidDBFont.setFont(label, getFontCode());
		label.setTextColor(getColorForeground());
		label.setBackgroundColor(getColorBackground());
		setChangeTriggersRecalc(false);   // changes to this control do not trigger an automatic recalculation of the form
		// set the alignment
		switch (alignment) {
		case SS_CENTER:
			label.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
			break;
		case SS_RIGHT:
			label.setGravity(android.view.Gravity.RIGHT);
			break;
		case SS_LEFT:
		default:
			label.setGravity(android.view.Gravity.LEFT);
			break;
		} // switch
		// display the text
		if (textNeedsToBeUnderlined)
			DroidDBFont.setUnderlinedText(label, labelText);
		else
			label.setText(labelText);
	} // constructor
	
	
	/**
	 * A label has no data, so display, displayDefault and displayNoRecord change nothing and
	 * getValue always returns null.
	 */
	@Override
	public boolean display() {
		// the "label" has no value or data
		return false;
	}

	
	@Override
	public void displayDefault() {
		// the "label" has no value or data
	}

	
	@Override
	public void displayNoRecord() {
		// the "label" has no value or data
	}


	@Override
	public DroidDBValue getValue() {
		// the "label" has no value or data
		return null;
	}
	

} // class DroidDBControlStatic
