package com.fenlatra.droiddb;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Processes a form and generates a report.
 */
public class DroidDBReportGenerate extends DroidDBReport {

    /**
     * Interprets an expression and returns a value.
     *
     */
    protected static class DroidDBReportExpression {

	/**
	 * The expression.
	 */
	private byte []expression;
	
	/**
	 * Used for parsing.
	 */
	private int offset;
	
	/**
	 * Evaluates a scalar function with up to 4 parameters.
	 */
	private DroidDBValue evaluateScalar(DroidDBReport report, boolean skipping,
		short theOverflowMode, short theDivisionByZeroMode) throws DroidDBExceptionConversionError, 
		DroidDBExceptionDivisionByZero, ParseException, DroidDBExceptionNotImplemented, 
		DroidDBExceptionBadScalarArgument, DroidDBExceptionNullDate {

	    // On entry offset points at the function ID byte, followed by the argument count and then
	    // the argument expressions in order. On return offset sits just past the last argument
	    // that was read, so the caller can keep parsing.
	    DroidDBValue returnValue;
	    
	    // The bytes are signed, so an ID or count above 127 would read as negative. Every ID
	    // tested below is between 1 and 77.
	    short scalarID = expression[offset++];	    
	    short argc = expression[offset++];

	    // Find the parameters
	    DroidDBValue arg1;
	    // Arguments are read left to right, and each evaluate call advances offset past one
	    // argument. At most four are read, so argc must not exceed 4 or offset would stop inside
	    // the argument list.
	    if (argc >= 1) {
		arg1 = evaluate(report, skipping, theOverflowMode, theDivisionByZeroMode);
	    } else {
		// A missing argument becomes the NULL value, so the branches below can read arg1 to arg4
		// without checking argc.
		arg1 = new DroidDBValue(report.form);
	    }
	    DroidDBValue arg2;
	    if (argc >= 2) {
		arg2 = evaluate(report, skipping, theOverflowMode, theDivisionByZeroMode);
	    } else {
		arg2 = new DroidDBValue(report.form);
	    }
	    DroidDBValue arg3;
	    if (argc >= 3) {
		arg3 = evaluate(report, skipping, theOverflowMode, theDivisionByZeroMode);
	    } else {
		arg3 = new DroidDBValue(report.form);
	    }
	    DroidDBValue arg4;
	    if (argc >= 4) {
		arg4 = evaluate(report, skipping, theOverflowMode, theDivisionByZeroMode);
	    } else {
		arg4 = new DroidDBValue(report.form);
	    }

	    // When skipping, the arguments above have still been parsed so that offset stays aligned.
	    // Nothing is computed and null is returned.
	    if (skipping) {
		returnValue = null;
	    } else if (scalarID == 1) {
		// @ascii
		String val = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		if (val.length() == 0) {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(0));
		} else {
		    // getBytes uses the platform charset, so for a non-ASCII character this is the first
		    // byte of its encoding rather than its code point.
		    short rawValue = val.getBytes()[0];
		    if (rawValue < 0) {
			// For example, a byte of -61 becomes 195.
			rawValue += 256;  // Java returns signed but we want unsigned
		    }
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(rawValue));
		}
	    } else if (scalarID == 2) {
		// @char
		int val = arg1.getInteger();
		if (val > 127) {
		    // For example, 200 becomes -56, which is the same bit pattern once cast to a byte.
		    val -= 256; // Java uses signed, but we want unsigned
		}
		byte rawValue[] = new byte[1];
		rawValue[0] =(byte)val;
		returnValue = new DroidDBValue(report.form, new String(rawValue));
	    } else if (scalarID == 3) {
		// @concat
		throw new DroidDBExceptionNotImplemented("@concat not supported");
	    } else if (scalarID == 4) {
		// @difference
		throw new DroidDBExceptionNotImplemented("@difference not supported");
	    } else if (scalarID == 5) {
		// @insert
		String string1 = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		int arg2i = arg2.getInteger();
		int arg3i = arg3.getInteger();
		String arg4s = arg4.getString(theOverflowMode, theDivisionByZeroMode);
		// The position is 1-based. A length of 0 inserts without deleting anything.
		if (arg2i < 1 || arg3i < 0) {
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		}
		int string1Length = string1.length();
		// Position length+1, just after the end, is rejected here, unlike in @substr.
		if (string1Length < arg2i) {
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		}
		if (arg3i > string1Length - arg2i + 1) {
		    arg3i = string1Length - arg2i + 1;  // Can delete past the end
		}
		// For example, @insert("ABCDEF", 2, 3, "xy") gives "A" + "xy" + "EF" = "AxyEF".
		String result = string1.substring(0, arg2i - 1);
		result += arg4s;
		result += string1.substring(arg2i + arg3i - 1);
		returnValue = new DroidDBValue(report.form, result);
	    } else if (scalarID == 6) {
		// @lcase
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		returnValue = new DroidDBValue(report.form, str.toLowerCase());
	    } else if (scalarID == 7) {
		// @left
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		int value = arg2.getInteger();
		if (value < 0) {
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		} else if (value > str.length()) {
		    value = str.length();  // @left treats this as non-error	
		}
		String val = str.substring(0, value);
		returnValue = new DroidDBValue(report.form, val);
	    } else if (scalarID == 8) {
		// @len
		String val = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		// Trailing spaces are not counted
		while (val.endsWith(" ")) {
		    // A value made up only of spaces has length 0.
		    val = val.substring(0, val.length() - 1);
		}
		returnValue = new DroidDBValue(report.form, Integer.valueOf(val.length()));
	    } else if (scalarID == 9) {
		// @locate
		String string1 = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		String string2 = arg2.getString(theOverflowMode, theDivisionByZeroMode);	
		int start = arg3.getInteger();
		if (start <= 0) {
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		} else if (start > string1.length()) {
		    start = string1.length();  // not an error - e.g., @locate(a, b, 10^5)
		} 
		int index = string2.indexOf(string1, start - 1);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(index + 1));	  // Index is from zero, but we look at from one.  If not found, get back -1 but we want to return zero
	    } else if (scalarID == 10) {
		// @ltrim
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		// e.g., trim space
		while (str.startsWith(" ")) {
		    str = str.substring(1);
		}
		returnValue = new DroidDBValue(report.form, str);
	    } else if (scalarID == 11) {
		// @repeat
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		int count = arg2.getInteger();
		String result = "";
		// A count of zero or less yields an empty string.
		while (count > 0) {
		    result += str;
		    count--;
		}
		returnValue = new DroidDBValue(report.form, result);
	    } else if (scalarID == 12) {
		// @replace
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		String oldString = arg2.getString(theOverflowMode, theDivisionByZeroMode);
		String newString = arg3.getString(theOverflowMode, theDivisionByZeroMode);
		// replaceAll treats oldString as a regular expression and newString as a replacement
		// pattern, so characters such as '.', '*', '$' and '\' are not taken literally.
		returnValue = new DroidDBValue(report.form, str.replaceAll(oldString, newString));
	    } else if (scalarID == 13) {
		// @right
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		int count = arg2.getInteger();
		if (count < 0) {
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		} else if (count > str.length()) {
		    count = str.length();  // @right treats this as non-error
		}  
		// For example, @right("ABCDE", 2) starts at index 3 and returns "DE".
		int index = str.length() - count;
		String val = str.substring(index, str.length());
		returnValue = new DroidDBValue(report.form, val);
	    } else if (scalarID == 14) {
		// @rtrim
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);	
		while (str.endsWith(" ")) {
		    str = str.substring(0, str.length() - 1);
		}
		returnValue = new DroidDBValue(report.form, str);
	    } else if (scalarID == 15) {
		// @soundex
		throw new DroidDBExceptionNotImplemented("@soundex not supported");
	    } else if (scalarID == 16) {
		// @space
		int howManySpaces = arg1.getInteger();
		String spaces = "";
		// A count of zero or less yields an empty string.
		for (int i = 0; i < howManySpaces; i++) {
		    spaces += " ";
		}
		returnValue = new DroidDBValue(report.form, spaces);
	    } else if (scalarID == 17) {
		// @substr
		String string1 = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		int arg2i = arg2.getInteger();
		int arg3i = arg3.getInteger();
		if (arg2i < 1 || arg3i < 0) {
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		}
		int string1Length = string1.length();
		if (string1Length < arg2i) {
		    arg2i = string1Length + 1;  // e.g., @substr(“ABC”, 4, 3) returns an empty string
		}
		if (arg3i > string1Length - arg2i + 1) {
		    arg3i = string1Length - arg2i + 1;  // e.g., @substr(“ABC”, 2, 3) doesn’t get anything after the 3rd character
		}
		// For example, @substr("ABCDE", 2, 3) returns "BCD".
		String result = string1.substring(arg2i - 1, (arg2i - 1) + arg3i);
		returnValue = new DroidDBValue(report.form, result);
	    } else if (scalarID == 18) {
		// @ucase
		String str = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		returnValue = new DroidDBValue(report.form, str.toUpperCase());
	    } else if (scalarID == 19) {
		// @abs
		switch(arg1.getDatatype())
		{
		    case INTEGER:
			int valueInt = arg1.getInteger();
			if (valueInt > 0) {
			    returnValue = new DroidDBValue(report.form, Integer.valueOf(valueInt));
			} else {
			    // 0 falls here - if zero, it's Integer type
			    returnValue = new DroidDBValue(report.form, Integer.valueOf(-valueInt));
			}
			break;
		    case FLOAT:
		    case DOUBLE:
		    case CURRENCY:
			double valueDouble = arg1.getDouble();
			if (valueDouble > 0) {
			    returnValue = new DroidDBValue(report.form, Double.valueOf(valueDouble));
			} else {
			    // -0.0 comes out as 0.0 here.
			    returnValue = new DroidDBValue(report.form, Double.valueOf(-valueDouble));
			}
			break;
		    case BOOLEAN:
			// Left unchanged
			returnValue = arg1;
			break;
		    default:
			throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		} 
	    } else if (scalarID == 20) {
		// @acos
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.acos(val)));
	    } else if (scalarID == 21) {
		// @asin
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.asin(val)));
	    } else if (scalarID == 22) {
		// @atan
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.atan(val)));
	    } else if (scalarID == 23) {
		// @atan2
		double val1 = arg1.getDouble();
		double val2 = arg2.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.atan2(val1, val2)));
	    } else if (scalarID == 24) {
		// @ceiling
		switch(arg1.getDatatype())
		{
		case INTEGER:
		    // Integer already integer
		    returnValue = arg1;
		    break;
		case BOOLEAN:
		    // Return the integer value
		    returnValue = new DroidDBValue(report.form, Integer.valueOf((int) arg1.getInteger()));
		    break;
		case FLOAT:
		case DOUBLE:
		case CURRENCY:
		    double valueDouble = arg1.getDouble();
		    // The result is an Integer. For example, 2.1 becomes 3 and -2.1 becomes -2. A value
		    // outside int range is cast to Integer.MAX_VALUE or MIN_VALUE.
		    returnValue = new DroidDBValue(report.form, Integer.valueOf((int) Math.ceil(valueDouble)));
		    break;
		default:
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		} 
	    } else if (scalarID == 25) {
		// @cos
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.cos(val)));
	    } else if (scalarID == 26) {
		// @cot
		double val = arg1.getDouble();
		double value = Math.tan(val); // Cot = 1 / tan
		// Only a tangent of exactly zero throws. A near-zero tangent gives a very large result
		// instead.
		if (value == 0) {
		    throw new DroidDBExceptionDivisionByZero(report.form.getContext().getString(R.string.err_division_by_zero));
		}
		returnValue = new DroidDBValue(report.form, Double.valueOf(1 / value));
	    } else if (scalarID == 27) {
		// @degrees
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.toDegrees(val)));
	    } else if (scalarID == 28) {
		// @exp
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.exp(val)));
	    } else if (scalarID == 29) {
		// @floor
		switch(arg1.getDatatype())
		{
		case INTEGER:
		    // Integer already integer
		    returnValue = arg1;
		    break;
		case BOOLEAN:
		    // Return the integer value
		    returnValue = new DroidDBValue(report.form, Integer.valueOf((int) arg1.getInteger()));
		    break;
		case FLOAT:
		case DOUBLE:
		case CURRENCY:
		    double valueDouble = arg1.getDouble();
		    // For example, 2.9 becomes 2 and -2.1 becomes -3. The result is cast to int in the
		    // same way as @ceiling.
		    returnValue = new DroidDBValue(report.form, Integer.valueOf((int) Math.floor(valueDouble)));
		    break;
		default:
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		} 
	    } else if (scalarID == 30) {
		// @log
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.log(val)));
	    } else if (scalarID == 31) {
		// @log10
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.log10(val)));
	    } else if (scalarID == 32) {
		// @mod
		int val1 = arg1.getInteger();
		int val2 = arg2.getInteger();
		if (val2 == 0) {
		    throw new DroidDBExceptionDivisionByZero(report.form.getContext().getString(R.string.err_division_by_zero));
		}
		// Java's % keeps the sign of the dividend, so @mod(-7, 3) is -1 and @mod(7, -3) is 1.
		returnValue = new DroidDBValue(report.form, Integer.valueOf(val1 % val2));
	    } else if (scalarID == 33) {
		// @pi
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.PI));
	    } else if (scalarID == 34) {
		// @power
		double val1 = arg1.getDouble();
		double val2 = arg2.getDouble();
		// The result type follows the base only. An integer base with a fractional result is cut
		// toward zero, so @power(2, -1) gives 0.
		if (arg1.getDatatype() == DroidDBEnumDatatype.INTEGER) {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf((int) Math.pow(val1, val2)));
		} else {
		    returnValue = new DroidDBValue(report.form, Double.valueOf(Math.pow(val1, val2)));
		}
	    } else if (scalarID == 35) {
		// @radians
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.toRadians(val)));
	    } else if (scalarID == 36) {
		// @rand
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.random()));
	    } else if (scalarID == 37) {
		// @round
		double roundFactor = Math.pow(10, arg2.getInteger()); // e.g., if rounding to 2 places, multiply by 100, round, and then divide by 100 again
		switch(arg1.getDatatype())
		{
		case INTEGER:
		case BOOLEAN:
		    // Return an integer value (no need to show decimal)
		    returnValue = new DroidDBValue(report.form, Integer.valueOf((int) (Math.floor((arg1.getDouble() * roundFactor) + 0.5) / roundFactor)));
		    break;
		case FLOAT:
		case DOUBLE:
		case CURRENCY:
		    double valueDouble = arg1.getDouble();
		    // For example, 3.14159 with 2 places gives floor(314.159 + 0.5) = 314, and 314 / 100 =
		    // 3.14.
		    returnValue = new DroidDBValue(report.form, Double.valueOf(Math.floor((valueDouble * roundFactor) + 0.5) / roundFactor));
		    break;
		default:
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		}
	    } else if (scalarID == 38) {
		// @sign
		double val = arg1.getDouble();
		if (val > 0) {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(1));
		} else if (arg1.getDouble() == 0) {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(0));
		} else {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(-1));
		}
	    } else if (scalarID == 39) {
		// @sin
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.sin(val)));
	    } else if (scalarID == 40) {
		// @sqrt
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.sqrt(val)));
	    } else if (scalarID == 41) {
		// @tan
		double val = arg1.getDouble();
		returnValue = new DroidDBValue(report.form, Double.valueOf(Math.tan(val)));
	    } else if (scalarID == 42) {
		// @truncate
		double truncateFactor = Math.pow(10, arg2.getInteger()); // e.g., if truncating to 2 places, multiply by 100, truncate, and then divide by 100 again
		// For example, 3.78 with 1 place gives floor(37.8) = 37, which becomes 3.7.
		double value = Math.floor(arg1.getDouble() * truncateFactor); // Round toward negative infinity
		if (arg1.getDouble() * truncateFactor < 0) {
		    // Negative number - floor moved away from zero, so step back toward zero
		    if (value != arg1.getDouble() * truncateFactor) {
			// For example, -3.78 with 1 place gives floor(-37.8) = -38, stepped to -37, which
			// becomes -3.7. A value that is already whole is left as is.
			value += 1;
		    }
		}
		value = value / truncateFactor;  // Put back
		switch(arg1.getDatatype())
		{
		case INTEGER:
		case BOOLEAN:
		    // Return an integer value (no need to show decimal)
		    returnValue = new DroidDBValue(report.form, Integer.valueOf((int) value));
		    break;
		case FLOAT:
		case DOUBLE:
		case CURRENCY:
		    returnValue = new DroidDBValue(report.form, Double.valueOf(value));
		    break;
		default:
		    throw new DroidDBExceptionBadScalarArgument(report.form.getContext().getString(R.string.err_bad_scalar_argument));
		}
	    } else if (scalarID == 43) {
		// @curdate
		throw new DroidDBExceptionNotImplemented("@curdate not supported");
	    } else if (scalarID == 44) {
		// @curtime
		throw new DroidDBExceptionNotImplemented("@curtime not supported");
	    } else if (scalarID == 45) {
		// @dayname
		GregorianCalendar calendar = new GregorianCalendar();
		// The calendar uses the device's default time zone and locale, so the fields below are
		// read in local time.
		calendar.setTime(arg1.getDatetime());
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		// Only the seven DAY_OF_WEEK constants can come back, so the default case is never reached
		// for a valid date.
		switch (weekDay) {
		case Calendar.MONDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.monday));
		    break;
		case Calendar.TUESDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.tuesday));
		    break;
		case Calendar.WEDNESDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.wednesday));
		    break;
		case Calendar.THURSDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.thursday));
		    break;
		case Calendar.FRIDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.friday));
		    break;
		case Calendar.SATURDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.saturday));
		    break;
		case Calendar.SUNDAY:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.sunday));
		    break;
		default:
		    throw new DroidDBExceptionNotImplemented("Invalid day of the week");
		} 
	    } else if (scalarID == 46) {
		// @dayofmonth
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(dayOfMonth));
	    } else if (scalarID == 47) {
		// @dayofweek
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// Returns Calendar's numbering, where Sunday is 1 and Saturday is 7.
		returnValue = new DroidDBValue(report.form, Integer.valueOf(dayOfWeek));
	    } else if (scalarID == 48) {
		// @dayofyear
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(dayOfYear));
	    } else if (scalarID == 49) {
		// @hour
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(hour));
	    } else if (scalarID == 50) {
		// @minute
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int minute = calendar.get(Calendar.MINUTE);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(minute));
	    } else if (scalarID == 51) {
		// @monthofyear
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int month = calendar.get(Calendar.MONTH);
		// Calendar.MONTH is 0-based, so January is returned as 1.
		returnValue = new DroidDBValue(report.form, Integer.valueOf(month + 1));
	    } else if (scalarID == 52) {
		// @monthname
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int month = calendar.get(Calendar.MONTH);
		// Cases 0 to 11 cover the 0-based Calendar.MONTH values.
		switch (month) {
		case 0:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.january));
		    break;
		case 1:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.february));
		    break;
		case 2:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.march));
		    break;
		case 3:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.april));
		    break;
		case 4:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.may));
		    break;
		case 5:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.june));
		    break;
		case 6:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.july));
		    break;
		case 7:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.august));
		    break;
		case 8:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.september));
		    break;
		case 9:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.october));
		    break;
		case 10:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.november));
		    break;
		case 11:
		    returnValue = new DroidDBValue(report.form, report.form.getContext().getString(R.string.december));
		    break;
		default:
		    throw new DroidDBExceptionNotImplemented("Invalid month of the year");
		} 
	    } else if (scalarID == 53) {
		// @now
		throw new DroidDBExceptionNotImplemented("@now not supported");
	    } else if (scalarID == 54) {
		// @quarterofyear
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int month = calendar.get(Calendar.MONTH);
		// Months 0 to 2 map to quarter 1, 3 to 5 to quarter 2, and so on.
		switch (month) {
		case 0:
		    // Fall through
		case 1:
		    // Fall through
		case 2:
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(1));
		    break;
		case 3:
		    // Fall through
		case 4:
		    // Fall through
		case 5:
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(2));
		    break;
		case 6:
		    // Fall through
		case 7:
		    // Fall through
		case 8:
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(3));
		    break;
		case 9:
		    // Fall through
		case 10:
		    // Fall through
		case 11:
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(4));
		    break;
		default:
		    throw new DroidDBExceptionNotImplemented("Invalid month of the year");
		} 
	    } else if (scalarID == 55) {
		// @second
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int seconds = calendar.get(Calendar.SECOND);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(seconds));
	    } else if (scalarID == 56) {
		// @timestampadd
		throw new DroidDBExceptionNotImplemented("@timestampadd not supported");
	    } else if (scalarID == 57) {
		// @timestampdiff
		throw new DroidDBExceptionNotImplemented("@timestampdiff not supported");
	    } else if (scalarID == 58) {
		// @week
		throw new DroidDBExceptionNotImplemented("@week not supported");
	    } else if (scalarID == 59) {
		// @year
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(arg1.getDatetime());
		int year = calendar.get(Calendar.YEAR);
		returnValue = new DroidDBValue(report.form, Integer.valueOf(year));
	    } else if (scalarID == 60) {
		// @variable
		int varNo = arg1.getInteger();
		// Variable numbers run from 0 to 99. Any other number, or an unassigned variable, yields
		// NULL rather than an error.
		if (varNo < 0 || varNo >= 100) {
		    returnValue = null;
		} else {
		    returnValue = DroidDBVariable.get(report.form, (short) varNo);
		}
		if (returnValue == null) {
		    // If variable unassigned, it's NULL
		    returnValue = new DroidDBValue(report.form);
		}
	    } else if (scalarID == 61 || scalarID == 62) {
		// @latitude / @longitude (respectively)
		String inputString = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		// The input is a comma-separated record. The first two fields are skipped, then come
		// latitude, N/S, longitude and E/W. Any missing piece yields 0.0.
		if (inputString == null) {
		    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
		} else {
		    int commaIndex = inputString.indexOf(',');
		    if (commaIndex == -1) {
			returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
		    } else {
			inputString = inputString.substring(commaIndex + 1);
			commaIndex = inputString.indexOf(',');
			if (commaIndex == -1) {
			    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
			} else {
			    inputString = inputString.substring(commaIndex + 1);
			    if (scalarID == 62) {
				// Skip the two latitude fields
				commaIndex = inputString.indexOf(',');
				if (commaIndex == -1) {
				    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
				} else {
				    inputString = inputString.substring(commaIndex + 1);
				    commaIndex = inputString.indexOf(',');
				    if (commaIndex == -1) {
					returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
				    } else {
					inputString = inputString.substring(commaIndex + 1);
					// The longitude field holds three degree digits followed by minutes. For
					// example, "01131.000" with "E" gives 11 + 31.000 / 60 = 11.5167.
					if (inputString.length() < 5) {
					    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
					} else {
					    // Longitude degrees take 3 digits (up to 180)
					    int deg = Integer.parseInt(inputString.substring(0, 3));
					    String remainder = inputString.substring(3);
					    commaIndex = remainder.indexOf(',');
					    if (commaIndex == -1) {
						returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
					    } else {
						// Minutes in real form
						double minutes = Double.parseDouble(remainder.substring(0, commaIndex));
						remainder = remainder.substring(commaIndex + 1);
						double latDouble = deg + (minutes / 60);
						if (remainder.length() == 0) {
						    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
						} else {
						    // Negate the number if S or W hemisphere
						    if (scalarID == 62) {
							// Only a field starting with 'W' negates the value. Anything else,
							// including 'E', leaves it positive.
							if (remainder.charAt(0) == 'W') {
							    latDouble = -latDouble;
							}
						    } else {
							if (remainder.charAt(0) == 'S') {
							    latDouble = -latDouble;
							}
						    }
						    returnValue = new DroidDBValue(report.form, Double.valueOf(latDouble));
						}
					    }
					}
				    }
				}
			    } else if (inputString.length() < 4) {
				returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
			    } else {
				int deg = Integer.parseInt(inputString.substring(0, 2));
				String remainder = inputString.substring(2);
				commaIndex = remainder.indexOf(',');
				if (commaIndex == -1) {
				    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
				} else {
				    double minutes = Double.parseDouble(remainder.substring(0, commaIndex));
				    remainder = remainder.substring(commaIndex + 1);
				    double latDouble = deg + (minutes / 60);
				    if (remainder.length() == 0) {
					returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
				    } else {
					// Negate the number if S or W hemisphere
					if (scalarID == 62) {
					    if (remainder.charAt(0) == 'W') {
						latDouble = -latDouble;
					    }
					} else {
					    // Only a field starting with 'S' negates the value.
					    if (remainder.charAt(0) == 'S') {
						latDouble = -latDouble;
					    }
					}
					returnValue = new DroidDBValue(report.form, Double.valueOf(latDouble));
				    }
				}
			    }
			}
		    }
		}
	    } else if (scalarID == 63) {
		// @altitude
		String inputString = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		if (inputString == null) {
		    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
		} else {
		    int commaIndex;
		    // Skips nine fields, leaving the altitude at index 9 of the record. Too few fields
		    // yields 0.0 at once.
		    for (int i = 0; i < 9; i++) {
			commaIndex = inputString.indexOf(',');
			if (commaIndex == -1) {
			    returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
			    return returnValue;
			} else {
			    inputString = inputString.substring(commaIndex + 1);
			}
		    }
		    commaIndex = inputString.indexOf(',');
		    // The altitude must be followed by a comma. A record that ends right after it yields
		    // 0.0.
		    if (commaIndex == -1) {
			returnValue = new DroidDBValue(report.form, Double.valueOf(0.0));
		    } else {
			double altitude = Double.parseDouble(inputString.substring(0, commaIndex));
			returnValue = new DroidDBValue(report.form, Double.valueOf(altitude));
		    }
		}
	    } else if (scalarID == 64) {
		// @imei
		String imei = Settings.Secure.getString(report.form.getContext().getContentResolver(), Settings.Secure.ANDROID_ID); // Note: does not get IMEI - gets an alternative 
		returnValue = new DroidDBValue(report.form, imei);
	    } else if (scalarID == 65) {
		// @fileexists
		String strFilename = arg1.getString(theOverflowMode, theDivisionByZeroMode);
		// The name is resolved relative to the application folder. A directory counts as absent.
		File requestedFile = new File(report.form.getApplicationFolder(), strFilename);
		if (requestedFile.isFile()) {
		    returnValue = new DroidDBValue(report.form, Boolean.valueOf(true));
		} else {
		    returnValue = new DroidDBValue(report.form, Boolean.valueOf(false));
		}
	    } else if (scalarID == 67) {
		// @orientation
		DisplayMetrics dm = new DisplayMetrics();
		Activity activity = report.form.getActivity();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 0 means portrait (taller than wide), 1 means landscape, and 2 means a square display.
		if (dm.heightPixels > dm.widthPixels) {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(0));
		} else if (dm.heightPixels < dm.widthPixels) {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(1));
		} else {
		    returnValue = new DroidDBValue(report.form, Integer.valueOf(2));	// Undetermined
		}
	    } else if (scalarID == 69 || scalarID == 70) {
		// @batterystate
		Activity activity = report.form.getActivity();
		// With a null receiver, registerReceiver only returns the current sticky battery intent
		// and registers nothing.
		Intent ifilter = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// The percentage uses integer division. For example, a level of 150 on a scale of 200
		// gives 75.
		returnValue = new DroidDBValue(report.form, (Integer) (ifilter.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / ifilter.getIntExtra(BatteryManager.EXTRA_SCALE, 0)));
	    } else if (scalarID == 72 || scalarID == 73 || scalarID == 74 || scalarID == 75 || scalarID == 76 || scalarID == 77) {
		// @gps*
		throw new DroidDBExceptionNotImplemented("GPS functions not supported");
	    } else {
		// Wireless functions
		throw new DroidDBExceptionNotImplemented("Wireless functions not supported");
	    }
	    return returnValue;
	}
}
}
