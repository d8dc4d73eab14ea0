package com.fenlatra.droiddb;

import android.graphics.Bitmap;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/** ******************************************************************
 * Control: Scribble
 * Provides a place to draw on a form.  The drawing is kept as an
 * OLE object.  DroidDBScribble is used as the view.
 * ****************************************************************** */
public class DroidDBControlScribble extends DroidDBControl {
	
	/* Private */
	private DroidDBScribble scribble;         // the scribble object displayed
	/**
	 * Null means no image. changed, display, displayDefault and displayNoRecord keep the stored
	 * macro value in step with this field.
	 */
	private byte[] oleObject;                 // object image from column-based table, or null if no object image

	/* Constructor */
	public DroidDBControlScribble(DroidDBForm form, DroidDBBufferedInputStream dis,
			DroidDBEnumControlType controlType, short controlIndex)
	throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate {
		/* Invoke the parent's constructor */
		super(form, dis, controlType, controlIndex);
		/* Read data specific to this type of control */
		// Skip unused bytes
		dis.readByte();
		dis.readByte();
		dis.readByte();
		// Read the name of the image
		String strImageFilename = dis.readString();
		// Keep only the file name
		strImageFilename = strImageFilename.replace('\\', '/');
		// Backslashes become slashes so getName also strips a backslash-separated folder:
		// "C:\pics\a.bmp" gives "a.bmp".
		File file = new File(strImageFilename);
		strImageFilename = file.getName();
		// Prepare the filename of the DroidDB image
		String strImagePath = (new File(getForm().getApplicationFolder(), strImageFilename)).getAbsolutePath();
		// no image yet
		oleObject = null;
		// instantiate the scribble
		scribble = new DroidDBScribble(form, this, getCx(), getCy(), getColorBackground());
		setView(scribble, false);
		scribble.setReadOnly(getReadOnly());
		// set changes do not trigger recalc
		setChangeTriggersRecalc(false);
	} // constructor
	
	
	/* Called when the drawing on the scribble has changed */
	public void changed(Bitmap b) {
		// convert the bitmap to an OLE object
		oleObject = DroidDBImage.bitmapToOleObject(false, b);
		// If the record cannot be marked as needing to be written, the drawing is dropped from the
		// data and the stored value becomes null.
		if (getForm().getTable().setNeedsToBeWritten()) {
			// must run AutoRecalc
			if (getChangeTriggersRecalc())
				getForm().doAutoRecalc();
		}
		else 
			// record can't be changed, so ignore any drawing on the scribble
			oleObject = null;
		if (oleObject == null)
			setValueWhenMacroIsRunning(null);
		else 
			setValueWhenMacroIsRunning(new DroidDBValue(getForm(), oleObject));
	} // changed()
	
	
	/* Overloaded from the base class; copies the current row data into form */
	@Override
	public boolean display() throws DroidDBExceptionNotImplemented {
		/* fill in info for parent control */
		super.display();
		/* fill control with the values from the table fields */
		// read the image or null
		oleObject = this.getForm().getTable().getBinary(getColumnPositionWhenReading());
		if (oleObject == null)
			setValueWhenMacroIsRunning(null);
		else
			setValueWhenMacroIsRunning(new DroidDBValue(getForm(), oleObject));
		// set the user interface, but not if we're running a macro
		if (this.getForm().getCurrentlyRunningMacro() == null) {
			// Read-only state is applied again because displayNoRecord forces it on.
			scribble.setReadOnly(getReadOnly());
			if (oleObject == null)
				scribble.setImageBitmap(null);
			else
				scribble.setImageBitmap(DroidDBImage.oleObjectToBitmap(oleObject));
		}
		return false;
	}

	
	/* Fills in default data */
	@Override
	public void displayDefault() throws DroidDBExceptionNotImplemented {
		/* fill in info for parent control */
		super.displayDefault();
		// the default is no image
		oleObject = null;
		setValueWhenMacroIsRunning(null);
		// set the user interface, but not if we're running a macro
		if (this.getForm().getCurrentlyRunningMacro() == null) {
			scribble.setReadOnly(getReadOnly());
			scribble.setImageBitmap(null);
		}
	} // displayDefault()
	
	
	@Override
	public void displayNoRecord() {
		oleObject = null;
		setValueWhenMacroIsRunning(null);
		// set the user interface, but not if we're running a macro
		if (this.getForm().getCurrentlyRunningMacro() == null) {
			// With no record, drawing is blocked whatever getReadOnly says. display and
			// displayDefault restore the control's own setting.
			scribble.setReadOnly(true);
			scribble.setImageBitmap(null);
		}
	} // displayNoRecord()
	
	/* Overloaded from the base class */
	@Override
	public DroidDBValue getValue() throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError {
		// During a macro the stored value is returned, which may be null. Otherwise a value is
		// built from oleObject, or null if there is no image.
		if (this.getForm().getCurrentlyRunningMacro() != null)
			return getValueWhenMacroIsRunning();
		else if (oleObject == null)
			return null;
		else
			return new DroidDBValue(getForm(), oleObject);
	} // getValue()


} // class DroidDBControlScribble
