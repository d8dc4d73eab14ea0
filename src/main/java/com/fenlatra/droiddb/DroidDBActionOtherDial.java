package com.fenlatra.droiddb;

import android.content.Intent;
import android.net.Uri;

import java.io.EOFException;
import java.io.IOException;

//---------------------------------------------------------------------------
/**
 * Dial action.
 * Takes a number parameter and calls an external starter to initiate a dial attempt.
 *
 */
public class DroidDBActionOtherDial extends DroidDBAction {
    /**
     * No extra parameters are read from the stream; the number to dial comes from a control or the
     * form at run time.
     */
    public DroidDBActionOtherDial(DroidDBForm form, DroidDBBufferedInputStream dis,
                                  DroidDBControl control, DroidDBEnumActionType type) throws EOFException, IOException {
        super(form, dis, control, type);
    }

    /**
     * Returns s unchanged when pos is out of range, so callers may pass any index.
     */
    private static String removeCharAt(String s, int pos) {
        if (pos < 0 || pos >= s.length()) {
            return s;
        } else if (pos == 0) {
            return s.substring(1, s.length());
        } else {
            return s.substring(0, pos) + s.substring(pos + 1, s.length());
        }
    }

    /**
     * Normalises a phone number for dialing. Spaces are removed first so the prefix checks below
     * can use fixed positions. Example: "+12 (0)34 56-78" becomes "+12(0)3456-78", then
     * "+123456-78", then "+12345678". Returns null if any character other than digits, +, *, #, (,
     * ), -, space or . is present, and "" for empty input.
     */
    public static String cleanPhoneNumber(String s) {
        // pos advances only when nothing was removed, because a removal shifts the next character
        // into pos.
        for (int pos = 0; pos < s.length(); ) {
            if (s.charAt(pos) == ' ') {
                s = removeCharAt(s, pos);
            } else {
                pos++;
            }
        }
        if (s.length() >= 6
                && s.charAt(0) == '+' && s.charAt(1) >= '0' && s.charAt(1) <= '9' && s.charAt(2) >= '0' && s.charAt(2) <= '9'
                && s.charAt(3) == '(' && s.charAt(4) == '0' && s.charAt(5) == ')') {
            // +XX(0) prefix: the (0) is always dropped
            s = removeCharAt(s, 3);
            // Each removal shifts the rest left, so index 3 is removed three times to drop "(0)".
            s = removeCharAt(s, 3);
            s = removeCharAt(s, 3);
        }
        if (s.length() >= 7 && s.charAt(0) == '+' && s.charAt(1) >= '0' && s.charAt(1) <= '9' && s.charAt(2) >= '0' && s.charAt(2) <= '9'
                && s.charAt(3) >= '0' && s.charAt(3) <= '9'
                && s.charAt(4) == '(' && s.charAt(5) == '0' && s.charAt(6) == ')') {
            // +XXX(0) prefix: the (0) is always dropped
            s = removeCharAt(s, 4);
            // Same shifting as above: index 4 is removed three times to drop "(0)".
            s = removeCharAt(s, 4);
            s = removeCharAt(s, 4);
        }
        for (int pos = 0; pos < s.length(); ) {
            switch (s.charAt(pos)) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '+':
                case '*':
                case '#':
                    pos++;
                    break;
                case '(':
                case ')':
                case '-':
                case ' ':
                case '.':
                    s = removeCharAt(s, pos);
                    break;
                default:
                    // Any other character, such as a letter, makes the whole number undialable.
                    return null;
            }
        }
        return s;
    }

    // Note: an empty string phone number can be returned, callers must check for this
    private String getPhoneNumber(short columnPosition, DroidDBControl c) throws DroidDBExceptionNotImplemented,
            DroidDBExceptionConversionError {
        // columnPosition -1 means the value comes from control c; any other value reads the
        // current control's column and ignores c. Returns null when there is no value or the value
        // holds undialable characters.
        String phoneNumber = null;
        DroidDBValue v = null;
        if (columnPosition == -1) {
            // Need to grab the value from the embedded control
            switch (c.getControlType()) {
                case CONTROL_CHECKBOX:
                case CONTROL_RADIO:
                case CONTROL_TABBUTTON:
                case CONTROL_JUMPBUTTON:
                case CONTROL_IMAGE:
                case CONTROL_SCRIBBLE:
                case CONTROL_TIMESTAMP:
                case CONTROL_AUTONUMBER:
                case CONTROL_STATIC:
                case CONTROL_LINE:
                case CONTROL_NONE:
                case CONTROL_GRID:
                case CONTROL_WIRELESS:
                case CONTROL_GRAPH:
                    // These control types hold no dialable text, so they yield null.
                    break;
                case CONTROL_CALCULATED:
                case CONTROL_EDIT:
                case CONTROL_MULTILINE_EDIT:
                case CONTROL_DROPDOWN:
                case CONTROL_DYNAMICDROPDOWN:
                case CONTROL_LOOKUP:
                default:
                    // Date and boolean values are never treated as phone numbers.
                    if (c.getDatatypeOfControl() == DroidDBEnumDatatype.DATETIME
                            || c.getDatatypeOfControl() == DroidDBEnumDatatype.BOOLEAN) break;
                    v = c.getValue();
                    break;
            }
        } else {
            // Read the column value
            v = getForm().getTable().getColumnValue(getControl().getColumnPositionWhenReading(), getControl().getId(),
                    getControl().getDatatypeOfControl(), getControl().getDatatypeOfData());
        }
        if (v != null) {
            // Got a column or control value
            phoneNumber = v.getString();
            // Clean up the phone number before calling it-- delete spaces, (, ), - and . characters,
            // reject anything else that can't be dialed
            phoneNumber = cleanPhoneNumber(phoneNumber);
        }
        return phoneNumber;
    }

    @Override
    public void run() {
        // Nothing is dialed unless a macro is running; errors are reported through it.
        DroidDBMacro macro = getForm().getCurrentlyRunningMacro();
        if (macro == null) return;
        String phoneNumber = null;
        // With a bound control only its value is tried, and conversion errors are shown to the
        // user.
        if (getControl() != null && getControl().getId() != -1) {
            try {
                // Fetch a phone number to dial
                phoneNumber = getPhoneNumber(getControl().getId(), null);
            } catch (DroidDBExceptionConversionError e) {
                getForm().getCurrentlyRunningMacro().showMessage(R.string.err_conversion_error, true);
                phoneNumber = null;
            } catch (DroidDBExceptionNotImplemented e) {
                getForm().getCurrentlyRunningMacro().showMessage(e.toString(), true);
                phoneNumber = null;
            }
        } else {
            // Search through all the controls on the form, looking for the first one that can be converted to a number
            // that can be dialed
            for (int iControlPos = 0; iControlPos < getForm().getControlCount(); iControlPos++) {
                phoneNumber = null;
                try {
                    phoneNumber = getPhoneNumber((short) -1, getForm().getControl(iControlPos));
                } catch (DroidDBExceptionConversionError e) {
                    phoneNumber = null;
                } catch (DroidDBExceptionNotImplemented e) {
                    phoneNumber = null;
                }
                // Errors and empty strings are skipped silently here, so the scan continues to the
                // next control.
                if (phoneNumber != null && phoneNumber.length() != 0) break;
            }
        }
        // Ignore an empty phone number
        if (phoneNumber != null && phoneNumber.length() != 0) {
            // Call the phone number
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            // ACTION_CALL places the call directly and needs the CALL_PHONE permission.
            getForm().getActivity().startActivity(intent);
        }
    }
}
