package com.fenlatra.droiddb;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class contains typed values that may be stored in the form's tables.
 * 
 * @see DroidDBEnumDatatype
 */
public class DroidDBValue {
    // Date and time formats used when converting a datetime into a string

    public static final short DATETIME_FORMAT_DATE_LONG = 0;

    public static final short DATETIME_FORMAT_DATE_SHORT = 1;

    public static final short DATETIME_FORMAT_TIME = 2;

    public static final short DATETIME_FORMAT_DATE_TIME = 3;

    /**
     * Fixed pattern "yyyy-MM-dd HH:mm:ss" that does not follow the locale. It is the first format
     * convertStringToDate tries, so text written with it reads back.
     */
    public static final short DATETIME_FORMAT_DATE_TIME_DATA = 4;

    // Default fractional digits for a float field or variable
    public static final short DEFAULT_FRACTIONAL_DIGITS = 0;

    /**
     * Only the field matching datatype is read: doubleValue for INTEGER, DOUBLE, BOOLEAN and
     * DATETIME, stringValue for STRING, and blob for BINARY.
     */
    private DroidDBForm form;
    private DroidDBEnumDatatype datatype;
    private String stringValue;
    private double doubleValue;     // integers, double, booleans and datetime are stored as a value
                                    // here. Datetimes are stored in minutes!
    private byte[] blob;

    /**
     * Creates and returns a copy of this object.
     * 
     * @param value
     *            Value to copy
     */
    public DroidDBValue(DroidDBValue value) {
        // The string is copied, but the blob array is shared, so changing its bytes through one
        // value shows in the other.
        form = value.form;
        datatype = value.datatype;
        doubleValue = value.doubleValue;
        if (value.stringValue == null) {
            stringValue = null;
        } else {
            stringValue = new String(value.stringValue);
        }
        blob = value.blob;
    }

    /**
     * Creates an empty string value
     * 
     * @param form
     *            Form
     */
    public DroidDBValue(DroidDBForm form) {
        this.form = form;
        datatype = DroidDBEnumDatatype.STRING;
        stringValue = new String("");
    }

    /**
     * Creates a numeric value with the given datatype.
     * 
     * @param form
     *            Form
     * @param value
     *            Number to store in this object
     * @param datatype
     *            Datatype of the value
     */
    public DroidDBValue(DroidDBForm form, double value, DroidDBEnumDatatype datatype) {
        this.form = form;
        this.datatype = datatype;
        // Leaves stringValue null. The STRING branches of the getters dereference it, so pass a
        // numeric datatype here.
        doubleValue = value;
    }

    /**
     * Creates a value with datatype INTEGER.
     * 
     * @param form
     *            Form
     * @param value
     *            Integer to store in this object. Null will be converted to zero
     */
    public DroidDBValue(DroidDBForm form, Integer value) {
        if (value == null) {
            value = 0;
        }
        this.form = form;
        datatype = DroidDBEnumDatatype.INTEGER;
        doubleValue = value.intValue();
    }

    /**
     * Creates a value with datatype DOUBLE.
     * 
     * @param form
     *            Form
     * @param value
     *            Double to store in this object. Null will be converted to zero
     */
    public DroidDBValue(DroidDBForm form, Double value) {
        if (value == null) {
            value = 0D;
        }
        this.form = form;
        datatype = DroidDBEnumDatatype.DOUBLE;
        doubleValue = value;
    }

    /**
     * Creates a value with datatype BOOLEAN.
     * 
     * @param form
     *            Form
     * @param value
     *            Boolean to store in this object. Null will be converted to false
     */
    public DroidDBValue(DroidDBForm form, Boolean value) {
        if (value == null) {
            value = false;
        }
        this.form = form;
        datatype = DroidDBEnumDatatype.BOOLEAN;
        doubleValue = value.booleanValue() ? 1D : 0D;
    }

    /**
     * Creates a value with datatype STRING.
     * 
     * @param form
     *            Form
     * @param value
     *            String to store in this object. Null will be converted to empty string
     */
    public DroidDBValue(DroidDBForm form, String value) {
        if (value == null) {
            value = "";
        }
        this.form = form;
        datatype = DroidDBEnumDatatype.STRING;
        stringValue = new String(value);
    }

    /**
     * Creates a value with datatype DATETIME.
     * 
     * @param form
     *            Form
     * @param value
     *            Datetime to store in this object. Null will be converted to current time
     */
    public DroidDBValue(DroidDBForm form, Date value) {
        if (value == null) {
            // A null date becomes the moment of construction, not the epoch.
            value = new Date();
        }
        this.form = form;
        datatype = DroidDBEnumDatatype.DATETIME;
        doubleValue = convertDateToNumber(value);
    }

    /**
     * Creates a value with datatype BINARY.
     * 
     * @param form
     *            Form
     * @param value
     *            Byte array to store in this object
     */
    public DroidDBValue(DroidDBForm form, byte[] value) {
        this.form = form;
        datatype = DroidDBEnumDatatype.BINARY;
        // The array is kept as given, not copied; null is accepted.
        blob = value;
    }

    /**
     * Reads the datatype.
     * 
     * @return Datatype of value object
     */
    public DroidDBEnumDatatype getDatatype() {
        return datatype;
    }

    /**
     * Reads the value as an integer.
     * 
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     * @return Integer
     */
    public int getInteger() throws DroidDBExceptionConversionError {
        int result;

        switch (datatype) {
            case INTEGER:
            case DOUBLE:
            case BOOLEAN:
            case DATETIME:
                // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2. Values beyond the
                // int range clamp to Integer.MIN_VALUE or MAX_VALUE.
                result = (int) doubleValue;
                break;

            case STRING:
                // Empty text reads as 0 rather than failing. Other text is parsed as a double and
                // truncated, so "3.7" gives 3.
                if (stringValue.length() == 0) {
                    result = 0;
                } else {
                    result = (int) convertStringToDouble(form, stringValue);
                }
                break;

            default:
                throw new DroidDBExceptionConversionError(form.getContext().getString(
                        R.string.err_conversion_error));
        }
        return result;
    }

    /**
     * Reads the value as a double.
     * 
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     * @return Double
     */
    public double getDouble() throws DroidDBExceptionConversionError {
        double result;
        switch (datatype) {
            case INTEGER:
            case DOUBLE:
            case BOOLEAN:
            case DATETIME:
                result = doubleValue;
                break;

            case STRING:
                if (stringValue.length() == 0) {
                    result = 0D;
                } else {
                    result = convertStringToDouble(form, stringValue);
                }
                break;

            default:
                throw new DroidDBExceptionConversionError(form.getContext().getString(
                        R.string.err_conversion_error));
        }
        return result;
    }

    /**
     * Reads the value as a boolean.
     * 
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     * @return Boolean
     */
    public Boolean getBoolean() throws DroidDBExceptionConversionError {
        Boolean result;

        switch (datatype) {
            case INTEGER:
            case DOUBLE:
            case BOOLEAN:
            case DATETIME:
                // Any non-zero number is true, including 0.5 and -1.
                result = doubleValue == 0D ? false : true;
                break;

            case STRING:
                if (stringValue.length() == 0) {
                    result = false;
                } else {
                    // Text is compared numerically, so "0.0" is false and non-numeric text raises
                    // a conversion error.
                    result = convertStringToDouble(form, stringValue) == 0D ? false : true;
                }
                break;

            default:
                throw new DroidDBExceptionConversionError(form.getContext().getString(
                        R.string.err_conversion_error));
        }
        return result;
    }

    /**
     * Reads the value as a string.
     * 
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     * @param fractionalDigits
     *            Fractional digits displayed for numbers
     * @param datetimeFormat
     *            Date and time formats displayed for date/times
     * @return String
     */
    public String getString(short fractionalDigits, short datetimeFormat)
            throws DroidDBExceptionConversionError {
        String result;

        switch (datatype) {
            case INTEGER:
                // With exactly two fractional digits an integer is read as hundredths: 1234 gives
                // "12.34". Any other count prints the plain integer.
                result = fractionalDigits != 2 ? convertIntegerToString((int) doubleValue)
                        : convertDoubleToString(((int) doubleValue) / 100D, fractionalDigits, false);
                break;

            case DOUBLE:
                // Zero fractional digits means "%f", which prints six decimals: 1.5 gives
                // "1.500000".
                result = convertDoubleToString(doubleValue, fractionalDigits, false);
                break;

            case BOOLEAN:
                result = convertBooleanToString(doubleValue == 0D ? false : true);
                break;

            case STRING:
                result = new String(stringValue);
                break;

            case DATETIME:
                // stored minutes are converted back to milliseconds
                Long l = (long) (doubleValue * 60D * 1000D);
                Date d = new Date(l);
                result = convertDateToString(d, datetimeFormat);
                break;

            default:
                throw new DroidDBExceptionConversionError(form.getContext().getString(
                        R.string.err_conversion_error));
        }

        return result;
    }

    /**
     * Reads the value as a string. Default fractional digits and datetime format are used.
     * 
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     * @return String
     */
    public String getString() throws DroidDBExceptionConversionError {
        return getString(DEFAULT_FRACTIONAL_DIGITS, DATETIME_FORMAT_DATE_TIME);
    }

    /**
     * Reads the value as a string that may be stored into the DroidDB database.
     * 
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     * @return String
     */
    public String getStringData() throws DroidDBExceptionConversionError {
        // Doubles are written with a dot whatever the locale, so convertStringToDouble reads them
        // back. Other types use the data datetime pattern, and integers are never scaled because
        // the fractional digits are 0.
        if (datatype == DroidDBEnumDatatype.DOUBLE) {
            return convertDoubleToString(doubleValue, (short) 0, true);
        } else {
            return getString(DEFAULT_FRACTIONAL_DIGITS, DATETIME_FORMAT_DATE_TIME_DATA);
        }
    }

    /**
     * Reads the value as a datetime.
     * 
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     * @return Datetime
     */
    public Date getDatetime() throws DroidDBExceptionConversionError {
        Date result;
        switch (datatype) {
            case INTEGER:
            case DOUBLE:
            case BOOLEAN:
            case DATETIME:
                // stored minutes are converted back to milliseconds
                Long l = (long) (doubleValue * 60D * 1000D);
                result = new Date(l);
                break;

            case STRING:
                // Empty text yields the current time, not an error; convertToDatatype rejects that
                // case itself.
                if (stringValue.length() == 0) {
                    result = new Date();
                } else {
                    result = convertStringToDate(form, stringValue);
                }
                break;

            default:
                throw new DroidDBExceptionConversionError(form.getContext().getString(
                        R.string.err_conversion_error));
        }
        return result;
    }

    /**
     * Reads the value as a byte array.
     * 
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     * @return Byte array
     */
    public byte[] getBlob() throws DroidDBExceptionConversionError {
        switch (datatype) {
            case BINARY:
                // Returns the stored array itself, which may be null.
                return blob;

            default:
                throw new DroidDBExceptionConversionError(form.getContext().getString(
                        R.string.err_conversion_error));
        }
    }

    /**
     * Verifies if the value is of datatype STRING and does not contain any characters.
     * 
     * @return boolean True if value contains an empty string
     */
    public boolean isZeroLengthString() {
        // Relies on STRING values holding a non-null string, which the String constructors ensure.
        return (datatype == DroidDBEnumDatatype.STRING) && (stringValue.length() == 0);
    }

    // ///////////////////////////////////////////////////////////////
    // Static conversion Methods


    /**
     * Formats an integer into its decimal string representation
     * 
     * @param value
     *            Value to format
     * @return String representation
     */
    public static String convertIntegerToString(int value) {
        return Integer.toString(value);
    }

    /**
     * Formats a double into a string representation
     * 
     * @param value
     *            Value to format
     * @param fractionalDigits
     *            Number of digits right of the decimal point to be kept
     * @param convertDecimalSeparatorToDot
     *            Whether the locale's decimal separator is replaced by a dot
     * @return String representation
     */
    public static String convertDoubleToString(double value, short fractionalDigits,
            boolean convertDecimalSeparatorToDot) {
        String result;
        if (fractionalDigits == 0) {
            result = String.format("%f", value);
        } else {
            // Builds a pattern such as "%1.2f" for two digits; the doubled %% survives as one
            // literal percent sign.
            String format = String.format("%%1.%df", fractionalDigits);
            result = String.format(format, value);
        }
        // String.format uses the default locale, so the separator may be a comma: 3.5 with two
        // digits gives "3,50", which becomes "3.50".
        if (convertDecimalSeparatorToDot) {
            // If the decimal separator is something else than a dot, convert it into a dot
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            char c = symbols.getDecimalSeparator();
            if (c != '.') {
                result = result.replace(c, '.');
            }
        }

        return result;
    }

    /**
     * Formats a boolean into "1" or "0"
     * 
     * @param value
     *            Value to format
     * @return String representation
     */
    public static String convertBooleanToString(boolean value) {
        String result = "0";
        if (value == true) {
            result = "1";
        }
        return result;
    }

    /**
     * Formats a date into a string representation
     * 
     * @param value
     *            Value to format
     * @param datetimeFormat
     *            Date and time formats displayed for date/times
     * @return String representation
     */
    public static String convertDateToString(Date value, short datetimeFormat) {
        DateFormat format;

        // Unknown format codes fall through to the short date and time layout.
        switch (datetimeFormat) {
            case DATETIME_FORMAT_DATE_LONG:
                format = DateFormat.getDateInstance(DateFormat.LONG);
                break;

            case DATETIME_FORMAT_DATE_SHORT:
                format = DateFormat.getDateInstance(DateFormat.SHORT);
                break;

            case DATETIME_FORMAT_TIME:
                format = DateFormat.getTimeInstance(DateFormat.LONG);
                break;

            case DATETIME_FORMAT_DATE_TIME_DATA:
                // TODO Is there a java format that would be independent of locales for the date?
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                break;

            case DATETIME_FORMAT_DATE_TIME:
            default:
                format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                break;
        }
        return format.format(value);
    }

    // internal format for DATETIME
    private static double convertDateToNumber(Date value) {
        // Milliseconds since the epoch turned into minutes, keeping the fraction: 90,000 ms gives
        // 1.5.
        return (value.getTime() / 1000D / 60D);
    }

    /**
     * Wraps a string in quote characters, doubling embedded quote characters
     * 
     * @param value
     *            Value to format
     * @param quoteChar
     *            Character that will be typed before and after the string
     * @param likeChar
     *            Character that will be typed before the string for LIKE clauses
     * @return Quoted string
     */
    public static String convertStringToQuotedString(String value, char quoteChar, char likeChar) {
        int i;
        char c;

        StringBuilder sb = new StringBuilder();
        sb.append(quoteChar);
        // A likeChar of 0 means no wildcard. Otherwise it goes inside the quotes at both ends:
        // O'Brien with ' and % gives '%O''Brien%'.
        if (likeChar != 0) {
            sb.append(likeChar);
        }
        // Text without a quote or NUL character is appended unchanged, without the per-character
        // loop.
        if ((value.indexOf(quoteChar) == -1) && (value.indexOf(0) == -1)) {
            sb.append(value);
        } else {
            for (i = 0; i < value.length(); i++) {
                c = value.charAt(i);
                // NUL characters are replaced by U+FFFF, so the result never contains a NUL.
                if (c == 0) {
                    c = 0xFFFF;
                }
                // An embedded quote is written twice, so it cannot end the literal.
                if (c == quoteChar) {
                    sb.append(c);
                }
                sb.append(c);
            }
        }
        if (likeChar != 0) {
            sb.append(likeChar);
        }
        sb.append(quoteChar);
        return new String(sb);
    }


    // ///////////////////////////////////////////////////////////////
    // Static conversion from String to number or vice-versa

    /**
     * Parses an integer from a string.
     * 
     * @param form
     *            Form
     * @param value
     *            Value to format
     * @return Integer value
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     */
    public static int convertStringToInteger(DroidDBForm form, String value)
            throws DroidDBExceptionConversionError {
        int result;

        try {
            // Only whole numbers are accepted: "1.5", empty text and null all raise a conversion
            // error.
            result = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            throw new DroidDBExceptionConversionError(form.getContext().getString(
                    R.string.err_conversion_error));
        }
        return result;
    }

    /**
     * Parses a double from a string in an specific locale
     * 
     * @param form
     *            Form
     * @param value
     *            Value to format
     * @return Double
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     * @exception NullPointerException
     *                - Null value passed
     */
    public static double convertStringToDouble(DroidDBForm form, String value)
            throws DroidDBExceptionConversionError {

        double result;
        String newValue = value;

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        char c = symbols.getDecimalSeparator();
        // Every locale separator becomes a dot, so "1,5" parses as 1.5 in a comma locale. Grouping
        // separators are not removed, so input must not contain them.
        if (c != '.') {
            newValue = value.replace(c, '.');
        }

        try {
            result = Double.parseDouble(newValue);
        } catch (NumberFormatException nfe) {
            throw new DroidDBExceptionConversionError(form.getContext().getString(
                    R.string.err_conversion_error));
        }

        return result;
    }

    /**
     * Parses a date from a string in an specific locale.
     * 
     * @param form
     *            Form
     * @param value
     *            Value to format
     * @return Date value
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     * @exception NullPointerException
     *                - Null value passed
     */

    public static Date convertStringToDate(DroidDBForm form, String value)
            throws DroidDBExceptionConversionError {
        // Patterns go from most to least specific because DateFormat.parse accepts a leading match
        // and ignores the rest, so trying "yyyy-MM-dd" first would drop the time. The fixed
        // patterns come before the locale-dependent ones.
        Date result;
        // Try to decode the string using some different formats
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            result = format.parse(value);
        } catch (ParseException pe1) {
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                result = format2.parse(value);
            } catch (ParseException pe2) {
                SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    result = format3.parse(value);
                } catch (ParseException pe3) {
                    DateFormat format4 = DateFormat.getDateInstance(DateFormat.LONG);
                    try {
                        result = format4.parse(value);
                    } catch (ParseException pe4) {
                        DateFormat format5 = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        try {
                            result = format5.parse(value);
                        } catch (ParseException pe5) {
                            DateFormat format6 = DateFormat.getTimeInstance(DateFormat.LONG);
                            try {
                                result = format6.parse(value);
                            } catch (ParseException pe6) {
                                DateFormat format7 = DateFormat.getDateTimeInstance(
                                        DateFormat.SHORT, DateFormat.MEDIUM);
                                try {
                                    result = format7.parse(value);
                                } catch (ParseException pe7) {
                                    // Reached only when all seven formats fail.
                                    throw new DroidDBExceptionConversionError(form.getContext()
                                            .getString(R.string.err_conversion_error));
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Changes the value's datatype.
     * 
     * @param datatype
     *            New datatype
     * @param fractionalDigits
     *            Fractional digits (used when converting from double to string or
     *            viceversa)
     * @param datetimeFormat
     *            Date and time format (used when converting from to string or viceversa)
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     */
    public void convertToDatatype(DroidDBEnumDatatype datatype, short fractionalDigits,
            short datetimeFormat)
            throws DroidDBExceptionConversionError {
        // Asking for the current datatype does nothing, so no reformatting happens.
        if (this.datatype != datatype) {
            // Each case reads through the getters, which switch on the old datatype, so
            // this.datatype is changed last; a failed conversion throws before any field is
            // written and leaves the value as it was.
            switch (datatype) {
                case INTEGER:
                    doubleValue = getInteger();
                    stringValue = null;
                    break;

                case DOUBLE:
                    doubleValue = getDouble();
                    stringValue = null;
                    break;

                case BOOLEAN:
                    if (getBoolean() == true) {
                        doubleValue = 1D;
                    } else {
                        doubleValue = 0D;
                    }
                    stringValue = null;
                    break;

                case STRING:
                    // Formats with the given digits and datetime layout. The old numeric value is
                    // cleared.
                    stringValue = getString(fractionalDigits, datetimeFormat);
                    doubleValue = 0D;
                    break;

                case DATETIME:
                    // Rejected here because getDatetime would turn empty text into the current
                    // time.
                    if (isZeroLengthString()) {
                        throw new DroidDBExceptionConversionError(form.getContext().getString(
                                R.string.err_conversion_error));
                    }
                    // Numbers pass straight through as minutes: an INTEGER 60 becomes the datetime
                    // one hour after the epoch.
                    doubleValue = convertDateToNumber(getDatetime());
                    stringValue = null;
                    break;

                // BINARY and any other target raise a conversion error; converting from BINARY
                // fails inside the getters.
                default:
                    throw new DroidDBExceptionConversionError(form.getContext().getString(
                            R.string.err_conversion_error));
            }
            this.datatype = datatype;
        }
    }

    /**
     * Changes the value's datatype.
     * 
     * @param datatype
     *            New datatype
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     */
    public void convertToDatatype(DroidDBEnumDatatype datatype)
            throws DroidDBExceptionConversionError {
        convertToDatatype(datatype, DEFAULT_FRACTIONAL_DIGITS, DATETIME_FORMAT_DATE_TIME);
    }

    /**
     * Converts a string value into a number. An empty string is converted into 0D; otherwise first
     * attempt to convert the string into a date; if this fails, try to parse the string as a
     * floating point number
     * 
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     */
    public void convertStringToNumber() throws DroidDBExceptionConversionError {

        if (datatype == DroidDBEnumDatatype.STRING) {
            try {
                // First, try to decode it as if it was a date. The function getDatetime() will fail
                // if this is not possible.
                if (isZeroLengthString()) {
                    // The message is empty because this exception only sends empty text to the
                    // catch below and never leaves the method.
                    throw new DroidDBExceptionConversionError("");
                }
                Date d = getDatetime();
                doubleValue = convertDateToNumber(d);
                datatype = DroidDBEnumDatatype.DATETIME;
                stringValue = null;
            } catch (DroidDBExceptionConversionError dce) {
                // Empty text becomes DOUBLE 0. Other text that is not a date is parsed as a
                // number; if that fails too, the exception propagates and the value stays a
                // STRING.
                if (stringValue.length() == 0) {
                    doubleValue = 0D;
                    datatype = DroidDBEnumDatatype.DOUBLE;
                    stringValue = null;
                } else {
                    doubleValue = convertStringToDouble(form, stringValue);
                    datatype = DroidDBEnumDatatype.DOUBLE;
                    stringValue = null;
                }
            }
        }
    }

    // ///////////////////////////////////////////////////////////////
    // Compare Methods


    /**
     * Compares two values. Numeric values (integer, double, boolean, datetime) are compared with
     * each other and strings are compared with strings, ignoring case. The ordering is reversed
     * when the left value is a datetime.
     * 
     * @param value1
     *            Left argument - may be null
     * @param value2
     *            Right argument - may be null
     * @return -1 if value1 < value2, 0 if value1 = value2, +1 if value1 > value2
     * @exception DroidDBExceptionConversionError
     *                - Conversion not possible
     */
    public static int compare(DroidDBValue value1, DroidDBValue value2)
            throws DroidDBExceptionConversionError {
        int result;

        // Null sorts below any non-datetime value and above any datetime, in line with the
        // reversed datetime order.
        if ((value1 == null) && (value2 == null)) {
            result = 0;
        } else if ((value1 == null) && (value2 != null)) {
            if (value2.datatype == DroidDBEnumDatatype.DATETIME) {
                result = 1;
            } else {
                result = -1;
            }
        } else if ((value1 != null) && (value2 == null)) {
            if (value1.datatype == DroidDBEnumDatatype.DATETIME) {
                result = -1;
            } else {
                result = 1;
            }
        } else {
            // check if either of values is string
            switch (value1.datatype) {
                case INTEGER:
                case DOUBLE:
                case BOOLEAN:
                case DATETIME:
                    switch (value2.datatype) {
                        case INTEGER:
                        case DOUBLE:
                        case BOOLEAN:
                        case DATETIME:
                            // Mixed numeric types compare by stored number, so a DATETIME's minute
                            // count meets an INTEGER directly. When value1 is a DATETIME the sign
                            // flips: datetimes of 10 and 20 minutes give +1.
                            result = value1.doubleValue == value2.doubleValue ? 0
                                    : value1.doubleValue < value2.doubleValue
                                            ? (value1.datatype != DroidDBEnumDatatype.DATETIME ? -1
                                                    : 1)
                                            : (value1.datatype != DroidDBEnumDatatype.DATETIME ? 1
                                                    : -1);
                            break;

                        default:
                            throw new DroidDBExceptionConversionError(value1.form.getContext()
                                    .getString(R.string.err_conversion_error));
                    }

                    break;

                case STRING:
                    switch (value2.datatype) {
                        case STRING:
                            // compareToIgnoreCase may return any negative or positive number, not
                            // only -1 or +1.
                            result = value1.stringValue.compareToIgnoreCase(value2.stringValue);
                            break;

                        // A string is never compared with a number; no conversion is attempted.
                        default:
                            throw new DroidDBExceptionConversionError(value1.form.getContext()
                                    .getString(R.string.err_conversion_error));
                    }
                    break;

                default:
                    throw new DroidDBExceptionConversionError(value1.form.getContext().getString(
                            R.string.err_conversion_error));

            }
        }
        return result;
    }
}

// end of class DroidDBValue
