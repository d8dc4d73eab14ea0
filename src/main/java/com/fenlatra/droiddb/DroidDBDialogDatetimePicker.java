package com.fenlatra.droiddb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Pops up a form to pick a datetime
 */
public class DroidDBDialogDatetimePicker extends AlertDialog implements View.OnClickListener, DialogInterface.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener  {
    /** Control that initiated this dialog. */
    private DroidDBControlEditDatetime control;
    /** Display format for the datetime. */
    private short datetimeFormat;
    /** Datepicker. */
    private DatePicker datePicker;
    /** Timepicker. */
    private TimePicker timePicker;
    /** Datetime value currently being edited. */
    private GregorianCalendar value;
    /** The "Null" datetime value in an Access database. */
    public static final int ACCESS_NULL_YEAR = 1899; // 1899-12-30 00:00:00
    /**
     * Calendar months count from 0, so 11 here is the twelfth month; the year, month and day
     * constants are always used together as one date.
     */
    public static final int ACCESS_NULL_MONTH = 11;
    public static final int ACCESS_NULL_DAY = 30;

    /** Create a DroidDBDialogDatetimePicker instance to pick a datetime.
     *  @param form Reference to the form parent from which this control is called.
     *  @param datetimeFormat Format with which to display the datetime.
     *  @param initialValue Initial Datetime value with which to seed this dialog.
     *  @param control Datebox control that initiated this dialog.
     */
    public DroidDBDialogDatetimePicker(DroidDBForm form, short datetimeFormat, Date initialValue, DroidDBControlEditDatetime control, DialogInterface.OnClickListener onClickListener) {
        super(form.getActivity()); // Get a context for alertbox.
        // Keep track of the control that initiated this dialog.
        this.control = control;
        // Keep track of the date/time format.
        this.datetimeFormat = datetimeFormat;
        // Setup title and buttons.
        setCancelable(false);
        // Without a caller listener the dialog handles its own buttons, and
        // onClick(DialogInterface, int) passes the value to the control only on OK.
        setButton(AlertDialog.BUTTON_NEGATIVE, form.getActivity().getResources().getString(R.string.cancel), onClickListener == null ? this : onClickListener);
        setButton(AlertDialog.BUTTON_POSITIVE, form.getActivity().getResources().getString(R.string.ok), onClickListener == null ? this : onClickListener);
        // Get the datetimepicker layout elements.
        LayoutInflater factory = getLayoutInflater();
        View datetimePicker;
        // Formats 0 and 1 show a date only, 2 a time only, and any other value shows both. The
        // widget lookup, adjustValuesNotDisplayed and onDateChanged repeat this mapping and must
        // stay in step with it.
        switch (datetimeFormat) {
        case 1:
        case 0: // Date picker.
            datetimePicker = factory.inflate(R.layout.datepicker, (ViewGroup) form.getActivity().findViewById(R.id.DatePicker));
            break;
        case 2: // Time picker.
            datetimePicker = factory.inflate(R.layout.timepicker, (ViewGroup) form.getActivity().findViewById(R.id.TimePicker));
            break;
        default:
            datetimePicker = factory.inflate(R.layout.datetimepicker, (ViewGroup) form.getActivity().findViewById(R.id.DatetimePicker));
        }
        setView(datetimePicker);
        // Add a "Now" button.
        View button = datetimePicker.findViewById(R.id.ButtonNow);
        // Every one of the three layouts needs a ButtonNow; findViewById returns null when it is
        // absent, and this call then throws.
        button.setOnClickListener(this);
        // Retrieve references to the important widgets.
        switch (datetimeFormat) {
        case 1:
        case 0:	// Date picker.
            datePicker = (DatePicker) datetimePicker.findViewById(R.id.DatePicker01);
            timePicker = null;
            break;
        case 2:	// Time picker.
            datePicker = null;
            timePicker = (TimePicker) datetimePicker.findViewById(R.id.TimePicker01);
            break;
        default:
            datePicker = (DatePicker) datetimePicker.findViewById(R.id.DatePicker01);
            timePicker = (TimePicker) datetimePicker.findViewById(R.id.TimePicker01);
        }
        // Initialize.
        value = new GregorianCalendar();
        // A null initial value keeps the current date and time.
        if (initialValue != null) {
            value.setTime(initialValue);
        }
        // This must run before the pickers are seeded so they show the normalised value. For
        // example, with format 2 a time of 14:35:20 becomes 14:35:00 on the ACCESS_NULL_* date.
        adjustValuesNotDisplayed();
        if (datePicker != null) {
            // init sets the date and registers the listener in one call. The time picker has no
            // such call, so its listener is set on its own and its fields are filled in
            // updateDateTimePickers.
            datePicker.init(value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH), this);
        }
        if (timePicker != null) {
            timePicker.setOnTimeChangedListener(this);
        }
        updateDateTimePickers();
        // The title shows the value in the chosen format and is refreshed after every change.
        setTitle(this.toString());
        show();
    }

    /** Set the values not displayed by the datepicker and timepicker to "Null" values. */
    private void adjustValuesNotDisplayed() {
        switch (datetimeFormat) {
        case 1:
        case 0:	// Date picker.
            value.set(value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            break;
        case 2:	// Time picker.
            value.set(DroidDBDialogDatetimePicker.ACCESS_NULL_YEAR, DroidDBDialogDatetimePicker.ACCESS_NULL_MONTH, DroidDBDialogDatetimePicker.ACCESS_NULL_DAY, 
                    value.get(Calendar.HOUR_OF_DAY), value.get(Calendar.MINUTE), 0);
            break;
        default:
            value.set(value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH), value.get(Calendar.HOUR_OF_DAY), 
                    value.get(Calendar.MINUTE), 0);
        }
    }

    /** Update the datepicker and timepicker. */
    private void updateDateTimePickers() {
        if (datePicker != null) {
            datePicker.updateDate(value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH));
        }
        if (timePicker != null) {
            int hour = value.get(Calendar.HOUR_OF_DAY);
            int minute = value.get(Calendar.MINUTE);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
    }

    /** Event handler for the "Now" button ONLY. */
    public void onClick(View view) {
        if (view.getId() == R.id.ButtonNow) {
            // This applies the same normalisation as the constructor, so "Now" never keeps
            // seconds, and in date-only mode never keeps a time of day.
            value = new GregorianCalendar();
            adjustValuesNotDisplayed();
            updateDateTimePickers();
            setTitle(this.toString());
        }
    }

    /** Event handler for the "OK" and "Cancel" buttons, with the control need not be set. */
    public void onClick(DialogInterface dialog, int button) {
        switch (button) {
        case AlertDialog.BUTTON_POSITIVE:
            if (control != null) {
                // The control receives both the formatted text and the Date. Cancel only
                // dismisses.
                control.display(toString(), value.getTime());
            }
        }
        dialog.dismiss();
    }

    /** Event handler for changes to the date in the datepicker. */
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        switch (datetimeFormat) {
        case 1:
        case 0:	// Date picker.
            // Date-only values are always stored at midnight.
            value.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            break;
        case 2:	// Time picker.
            // In time-only mode the date part stays on the ACCESS_NULL_* date whatever the picker
            // reports.
            value.set(DroidDBDialogDatetimePicker.ACCESS_NULL_YEAR, DroidDBDialogDatetimePicker.ACCESS_NULL_MONTH, DroidDBDialogDatetimePicker.ACCESS_NULL_DAY, 
                    value.get(Calendar.HOUR_OF_DAY), value.get(Calendar.MINUTE), 0);
            break;
        default:
            value.set(year, monthOfYear, dayOfMonth, value.get(Calendar.HOUR_OF_DAY), value.get(Calendar.MINUTE), 0);
        }
        setTitle(this.toString());
    }

    /** Event handler for changes to the time in the timepicker. */
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        // The five-argument set leaves seconds untouched. Every earlier path has already set them
        // to 0, so only hour and minute change here.
        value.set(value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH), hour, minute);
        setTitle(this.toString());
    }

    /** Convert the datetimepicker's value to a string representation, based on the display format passed on constructor.  
     * @return String representation of the display format's value.
     */
    @Override
    public String toString() {
        return DroidDBValue.convertDateToString(value.getTime(), datetimeFormat);
    }
    
    /** Return the selected datetime value.
     */
    public Date getSearchValue() {
        return value.getTime();
    }
}
