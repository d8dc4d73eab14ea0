package com.fenlatra.droiddb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

/**
 * Displays/allows to type a number.
 */
public class DroidDBDialogNumberPad extends AlertDialog implements View.OnClickListener, DialogInterface.OnClickListener {
    /** Control whose value we're editing. */
    private DroidDBControlEdit control;
    /** Is the value being edited allowed to be Null (i.e. Null bit is set). */
    private boolean canBeNull;
    /** Currently selected value is null. */
    private boolean isNull;
    /** Number currently being edited, must have enough precision to support both int and double. */
    private double value;
    /** Flag indicating that the next digit typed is the first one, replacing the initial value. */
    private boolean firstDigit;
    /** Flag indicating that the next time the "Clear" button is pressed, the value should be set to Null. */
    private boolean nextClickOnClearMeansNull;
    /** Fractional portion currently being entered. */
    private short fractionalDigit;
    /** Indicate whether the value being displayed is an int (true) or double (false). */
    private boolean isInteger;
    /** Number of fractional digits when displaying a double. */
    private short fractionalDigits;
    
    /** Create a DroidDBDialogNumberPad instance to type a number.
     *  @param form Parent form.
     *  @param canBeNull Is the value being typed allowed to be null?
     *  @param isNull Currently selected value is null?
     *  @param initialValue Initial value to display.
     *  @param control Control used to get here.
     *  @param onClickListener Listener to handle when the user taps Ok or Cancel.
     */
    public DroidDBDialogNumberPad(DroidDBForm form, boolean canBeNull, boolean isNull, int initialValue, DroidDBControlEditInteger control, DialogInterface.OnClickListener onClickListener) {
        // isInteger and fractionalDigits must be set before construct, because construct uses them
        // for the title and for disabling the decimal button.
        super(form.getActivity());
        isInteger = true;
        fractionalDigits = 0;
        construct(form, canBeNull, isNull, initialValue, control, onClickListener);
    }

    /** Create a DroidDBDialogNumberPad instance to type a number.
     *  @param form Parent form.
     *  @param canBeNull Is the value being typed allowed to be null?
     *  @param isNull Currently selected value is null?
     *  @param fractionalDigits Number of fractional digits when displaying the numeric value.
     *  @param initialValue Initial value to display.
     *  @param control Control used to get here.
     *  @param onClickListener Listener to handle when the user taps Ok or Cancel.
     */
    public DroidDBDialogNumberPad(DroidDBForm form, boolean canBeNull, boolean isNull, short fractionalDigits, double initialValue, DroidDBControlEditDouble control, DialogInterface.OnClickListener onClickListener) {
        super(form.getActivity());
        isInteger = false;
        this.fractionalDigits = fractionalDigits;
        construct(form, canBeNull, isNull, initialValue, control, onClickListener);
    }

    /** Construct a DroidDBDialogNumberPad instance to type a number.
     *  @param form Parent form.
     *  @param canBeNull Is the value being typed allowed to be null?
     *  @param isNull Currently selected value is null?
     *  @param initialValue Initial value to display.
     *  @param control Control used to get here.
     *  @param onClickListener Listener to handle when the user taps Ok or Cancel.
     */
    private void construct(DroidDBForm form, boolean canBeNull, boolean isNull, double initialValue, DroidDBControlEdit control, DialogInterface.OnClickListener onClickListener) {
        // Keep track of the caller control, its current value, and whether or not its value can be Null.
        this.control = control;
        // The canBeNull argument is not used, so isNull always starts false and the null toggle
        // under Clear never runs; "<null>" is never shown.
        this.canBeNull = false; // Nullable values are not yet accepted by this code.
        if (this.canBeNull == false && isNull == true) {
            this.isNull = false; // Don't let a non-nullable field become null.
        } else {
            this.isNull = isNull;
        }
        this.nextClickOnClearMeansNull = false;
        // With this set, the first key press replaces the initial value rather than adding digits
        // to it.
        this.firstDigit = true;
        this.fractionalDigit = 0;
        if (this.isNull) {
            this.value = 0;
        } else {
            this.value = initialValue;
        }
        // Setup title and buttons.
        setCancelable(false);
        // The title is computed from value and isNull, so it must come after they are set above.
        setTitle(toString());
        // Without a caller listener, this dialog's own handler writes the text into the control on
        // OK.
        setButton(AlertDialog.BUTTON_NEGATIVE, form.getActivity().getResources().getString(R.string.cancel), onClickListener == null ? this : onClickListener);
        setButton(AlertDialog.BUTTON_POSITIVE, form.getActivity().getResources().getString(R.string.ok), onClickListener == null ? this : onClickListener);
        // Get the keypad layout elements.
        LayoutInflater factory = getLayoutInflater();
        View numberPad = factory.inflate(R.layout.numberpad, (ViewGroup) form.getActivity().findViewById(R.id.NumberPad));
        ScrollView sv = new ScrollView(form.getContext());
        sv.addView(numberPad);
        setView(sv);
        // Retrieve references to the buttons.
        Button button00 = (Button) numberPad.findViewById(R.id.Button00);
        Button button01 = (Button) numberPad.findViewById(R.id.Button01);
        Button button02 = (Button) numberPad.findViewById(R.id.Button02);
        Button button03 = (Button) numberPad.findViewById(R.id.Button03);
        Button button04 = (Button) numberPad.findViewById(R.id.Button04);
        Button button05 = (Button) numberPad.findViewById(R.id.Button05);
        Button button06 = (Button) numberPad.findViewById(R.id.Button06);
        Button button07 = (Button) numberPad.findViewById(R.id.Button07);
        Button button08 = (Button) numberPad.findViewById(R.id.Button08);
        Button button09 = (Button) numberPad.findViewById(R.id.Button09);
        Button buttonNeg = (Button) numberPad.findViewById(R.id.ButtonNeg);
        Button buttonDecimal = (Button) numberPad.findViewById(R.id.ButtonDecimal);
        Button buttonClear = (Button) numberPad.findViewById(R.id.ButtonClear);
        if (isInteger) {
            buttonDecimal.setEnabled(false); // Disable decimal point for integers.
        }
        // Capture button click events.
        button00.setOnClickListener(this);
        button01.setOnClickListener(this);
        button02.setOnClickListener(this);
        button03.setOnClickListener(this);
        button04.setOnClickListener(this);
        button05.setOnClickListener(this);
        button06.setOnClickListener(this);
        button07.setOnClickListener(this);
        button08.setOnClickListener(this);
        button09.setOnClickListener(this);
        buttonNeg.setOnClickListener(this);
        buttonDecimal.setOnClickListener(this);
        buttonClear.setOnClickListener(this);
        // Go.
        show();
    }

    /** Event handler for the buttons, except for OK and Cancel.
     * @param view Button that was clicked.
     */
    public void onClick(View view) {
        // The first time around we will zero the value.
        if (firstDigit) {
            value = 0;
            fractionalDigit = 0;
            firstDigit = false;
        }
        int id = view.getId();
        double button;
        switch (id) {
        // Button has a value, use it.
        case R.id.Button00:
            button = 0;
            break;
        case R.id.Button01:
            button = 1;
            break;
        case R.id.Button02:
            button = 2;
            break;
        case R.id.Button03:
            button = 3;
            break;
        case R.id.Button04:
            button = 4;
            break;
        case R.id.Button05:
            button = 5;
            break;
        case R.id.Button06:
            button = 6;
            break;
        case R.id.Button07:
            button = 7;
            break;
        case R.id.Button08:
            button = 8;
            break;
        case R.id.Button09:
            button = 9;
            break;
            
        //Button does not have a value, special processing to do.
        case R.id.ButtonNeg:
            nextClickOnClearMeansNull = false;
            value = -value;
            setTitle(toString());
            return;
            
        case R.id.ButtonDecimal:
            nextClickOnClearMeansNull = false;
            // Decimal only switches from the whole part to the fraction; further presses change
            // nothing. A fractionalDigit of 1 means the next digit goes into tenths.
            if (!isInteger && fractionalDigit == 0 && (fractionalDigits == 0 || fractionalDigit < fractionalDigits)) {
                fractionalDigit++;
            }
            return;
        case R.id.ButtonClear:
            // Clear also returns entry to the whole part, so the next digit is multiplied in by
            // 10.
            value = 0;
            fractionalDigit = 0;
            if (canBeNull) {
                if (nextClickOnClearMeansNull) {
                    isNull = true;
                    nextClickOnClearMeansNull = false;
                } else {
                    isNull = false;
                    nextClickOnClearMeansNull = true;
                }
            }
            setTitle(toString());
            return;
            
        default:
            // Not button; no action.
            return;
        }
        
        // User clicked a button with a value; incorporate into the value being edited.
        isNull = false;
        nextClickOnClearMeansNull = false;
        // Worked example: keys 1, 2 give 12. Decimal sets fractionalDigit to 1. Key 5 adds 5/10 to
        // give 12.5, and key 7 adds 7/100 to give 12.57. With fractionalDigits 2, later digits are
        // ignored once fractionalDigit reaches 3; a value of 0 sets no limit.
        if (fractionalDigit == 0) {
            // Still entering whole portion.
            value = (value * 10) + Math.copySign(button, value);
            
        } else {
            // Entering fractional portion, but no more than the allowed precision.
            if (fractionalDigits == 0 || fractionalDigit <= fractionalDigits) {
                // This computes 10 to the power of fractionalDigit: 10 for tenths, 100 for
                // hundredths.
                double exponent = 1.0f;
                for (short f=0; f<fractionalDigit; f++) {
                    exponent = exponent * 10;
                }
                value += Math.copySign(button / exponent, value);
                fractionalDigit++;
            }
        }
        setTitle(this.toString());
    }

    /** Event handler for the "OK" and "Cancel" buttons, the control need not be set. */
    public void onClick(DialogInterface dialog, int button) {
        switch (button) {
        case AlertDialog.BUTTON_POSITIVE:
            if (control != null) {
                if (isNull) {
                    // A null value is passed to the control as empty text.
                    control.display(""); // Can't display a Null value.
                } else {
                    control.display(toString());
                }
            }
        }
        dialog.dismiss();
    }

    /** Convert the numberpad's value to a string representation.
     * @return String representation of the display format's value.
     */
    @Override
    public String toString() {
        // In integer mode the cast truncates any fraction before formatting.
        return (isNull ? "<null>" : (isInteger ? DroidDBValue.convertIntegerToString((int)value) : DroidDBValue.convertDoubleToString(value, fractionalDigits, false)));
    }
    
    /** Return the integer value set by this instance.
     * @return The integer value retrieved.
     */
    public Integer getSearchValueAsInteger() {
        // The cast truncates toward zero, so 12.9 gives 12 and -12.9 gives -12.
        return (int) value;
    }

    /** Return the double value set by this instance.
     * @return The double value retrieved.
     */
    public Double getSearchValueAsDouble() {
        return value;
    }
}
