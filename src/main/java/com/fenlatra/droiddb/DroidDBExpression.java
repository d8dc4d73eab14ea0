/*
 * Interprets a compiled expression: prefix-ordered bytecode plus a string space of 16-bit
 * little-endian characters, both read from a stream by the constructor. The public evaluate resets
 * the shared offset and calls the private recursive evaluate. That method reads one opcode,
 * evaluates its operand subexpressions in byte order and returns a DroidDBValue, handing scalar
 * functions to evaluateScalar, which reads its own id and argument count. A skip mode
 * (nullCalculation) walks the same bytes without computing anything, so the untaken branch of an
 * IF can be stepped over; this needs each operator to consume the same bytes in both modes.
 * resolveGoTo finds a GoTo in the branch after an IF condition, locates the matching label among
 * the form's controls and overwrites the GoTo in place with the relative control distance;
 * evaluate throws on an unpatched GoTo. Both public entry points lock the instance because offset
 * is shared between calls.
 */
package com.fenlatra.droiddb;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

//Evaluates compiled expressions
public class DroidDBExpression {
	//String space of this expression
	private byte[] stringSpace;
	//Expression operator bytecode
	private byte[] expression;
	//Instruction pointer, counts relative offsets in bytecode
	private int offset;
	
	/**
	 * Opcodes are read masked to 0..255 in evaluate, so a stored byte of 0xFF compares equal to
	 * 255 here; an unmasked read would give -1 and never match.
	 */
	public static final short OP_INVALID = 255;
	/**
	 * Each opcode is one byte followed by its inline data and then its operand subexpressions, so
	 * 1 + 2 is stored as OP_PLUS, OP_VALUE with four bytes 01 00 00 00, OP_VALUE with four bytes
	 * 02 00 00 00.
	 */
	private static final short OP_NONE = 0;
	private static final short OP_PLUS = 1;
	private static final short OP_MINUS = 2;
	private static final short OP_TIMES = 3;
	private static final short OP_DIV = 4;
	private static final short OP_VALUE = 5; //Integer, GoTo
	private static final short OP_FIELD_BY_ID = 6;
	private static final short OP_DOUBLEVALUE = 7; //Double
	private static final short OP_MACRO = 8;
	private static final short OP_NEGATIVE = 9;
	public static final short OP_EQUAL = 10;
	public static final short OP_NOTEQUAL = 11;
	public static final short OP_LESSTHAN = 12;
	public static final short OP_GREATERTHAN = 13;
	public static final short OP_LESSTHANOREQUAL = 14;
	public static final short OP_GREATERTHANOREQUAL = 15;
	public static final short OP_CONTAINS = 16;
	/**
	 * An IF is followed by three subexpressions in order: the condition, the branch taken when it
	 * is true and the branch taken when it is false.
	 */
	private static final short OP_LOGICAL_IF = 20;
	private static final short OP_LOGICAL_AND = 21;
	private static final short OP_LOGICAL_OR = 22;
	private static final short OP_LOGICAL_NOT = 23;
	private static final short OP_CONCAT = 25;
	private static final short OP_STRINGVALUE = 26; //Index in string space
	private static final short OP_SCALAR = 27; //Scalar followed by number of arguments and the corresponding expression for each argument
	private static final short OP_GOTO = 28; //Label, index in string space
	private static final short OP_FIELD_BY_NAME = 29; //Datatype, two unused bytes, index of the column name in string space
	
	/**
	 * Macro ids are the single byte that follows OP_MACRO in the bytecode.
	 */
	private static final short OP_MACRO_NONE = 0;
	private static final short OP_MACRO_NOW = 1;
	private static final short OP_MACRO_COUNT = 2;
	private static final short OP_MACRO_SUM = 3;
	private static final short OP_MACRO_PREV = 6;
	private static final short OP_MACRO_DAYS = 7;
	private static final short OP_MACRO_DEVICENAME = 8;
	private static final short OP_MACRO_MIN = 9;
	private static final short OP_MACRO_MAX = 10;
	private static final short OP_MACRO_TODAY = 14;
	private static final short OP_MACRO_OID = 15;
	
	/**
	 * Scalar ids are the byte after OP_SCALAR; the next byte is the argument count, then one
	 * subexpression per argument. Where a trailing note has a bar, the types before it are the
	 * arguments and the type after it is the result.
	 */
	private static final short SCALAR_ASCII = 1; //String | Integer
	private static final short SCALAR_CHAR = 2; //Integer | String
	private static final short SCALAR_CONCAT = 3;
	private static final short SCALAR_DIFFERENCE = 4;
	private static final short SCALAR_INSERT = 5; //String, Integer, Integer, String | String
	private static final short SCALAR_LCASE = 6; //String | String
	private static final short SCALAR_LEFT = 7; //String, Integer | String
	private static final short SCALAR_LENGTH = 8; //String | Integer
	private static final short SCALAR_LOCATE = 9; //String, String, Integer | Integer
	private static final short SCALAR_LTRIM = 10; //String | String
	private static final short SCALAR_REPEAT = 11; //String, Integer | String
	private static final short SCALAR_REPLACE = 12; //String, String, String | String
	private static final short SCALAR_RIGHT = 13; //String, Integer | String
	private static final short SCALAR_RTRIM = 14; //String | String
	private static final short SCALAR_SOUNDEX = 15;
	private static final short SCALAR_SPACE = 16; //Integer | String
	private static final short SCALAR_SUBSTRING = 17; //String, Integer, Integer | String
	private static final short SCALAR_UCASE = 18; //String | String
	private static final short SCALAR_ABS = 19; //Double
	private static final short SCALAR_ACOS = 20; //Double
	private static final short SCALAR_ASIN = 21; //Double
	private static final short SCALAR_ATAN = 22; //Double
	private static final short SCALAR_ATAN2 = 23; //Double, Double
	private static final short SCALAR_CEILING = 24; //Double
	private static final short SCALAR_COS = 25; //Double
	private static final short SCALAR_COT = 26; //Double
	private static final short SCALAR_DEGREES = 27; //Double
	private static final short SCALAR_EXP = 28; //Double
	private static final short SCALAR_FLOOR = 29; //Double
	private static final short SCALAR_LOG = 30; //Double
	private static final short SCALAR_LOG10 = 31; //Double
	private static final short SCALAR_MOD = 32; //Integer, Integer | Integer
	private static final short SCALAR_PI = 33; //Double
	private static final short SCALAR_POWER = 34; //Double, Double
    private static final short SCALAR_RADIANS = 35; //Double
	private static final short SCALAR_RAND = 36; //Double
	private static final short SCALAR_ROUND = 37; //Double, Integer
    private static final short SCALAR_SIGN = 38; //Double
	private static final short SCALAR_SIN = 39; //Double
	private static final short SCALAR_SQRT = 40; //Double
	private static final short SCALAR_TAN = 41; //Double
	private static final short SCALAR_TRUNCATE = 42; //Double, Integer
	private static final short SCALAR_CURDATE = 43;
	private static final short SCALAR_CURTIME = 44;
	private static final short SCALAR_DAYNAME = 45; //DateTime | String
	private static final short SCALAR_DAYOFMONTH = 46; //DateTime | Integer
	private static final short SCALAR_DAYOFWEEK = 47; //DateTime | Integer
	private static final short SCALAR_DAYOFYEAR = 48; //DateTime | Integer
	private static final short SCALAR_HOUR = 49; //DateTime | Integer
	private static final short SCALAR_MINUTE = 50; //DateTime | Integer
	private static final short SCALAR_MONTH = 51; //DateTime | Integer
	private static final short SCALAR_MONTHNAME = 52; //DateTime | String
	private static final short SCALAR_NOW = 53;
	private static final short SCALAR_QUARTER = 54; //DateTime | Integer
    private static final short SCALAR_SECOND = 55; //DateTime | Integer
	private static final short SCALAR_TIMESTAMPADD = 56;
	private static final short SCALAR_TIMESTAMPDIFF = 57;
	private static final short SCALAR_WEEK = 58;
	private static final short SCALAR_YEAR = 59; //DateTime | Integer
	private static final short SCALAR_VAR = 60; //Integer | Datatype, Value
	private static final short SCALAR_LAT = 61; //String | Double
	private static final short SCALAR_LONG = 62; //String | Double
	private static final short SCALAR_ALT = 63; //String | Double
    private static final short SCALAR_SERIALNUMBER = 64; //String
    private static final short SCALAR_FILEEXISTS = 65; //String | Boolean
    private static final short SCALAR_ENDOFFILE = 66; //Integer (StreamID) | Boolean
    private static final short SCALAR_LANDSCAPE = 67; //Integer
    private static final short SCALAR_LISTVIEW = 68; //Void | Boolean
    private static final short SCALAR_BATTERY = 69; //Void | Integer
    private static final short SCALAR_BACKUPBATTERY = 70; //Void | Integer
    private static final short SCALAR_CURRENTTAB = 71; //Void | Integer
    private static final short SCALAR_FIXTYPE = 72;
    private static final short SCALAR_SAT = 73;
    private static final short SCALAR_HDOP = 74;
    private static final short SCALAR_GEOHEIGHT = 75;
    private static final short SCALAR_DIFFGPS = 76;
    private static final short SCALAR_DIFFREF = 77;
    private static final short SCALAR_SIGNALSTRENGTH = 78;
    private static final short SCALAR_MENABLEON = 79;
	
	/**
	 * The stream must hold the string space first and the bytecode second; offset starts at 0 and
	 * is reset by each public entry point.
	 */
	public DroidDBExpression(DroidDBBufferedInputStream dis) throws EOFException, IOException {
		stringSpace = dis.readByteArray();
		expression = dis.readByteArray();
	}
	
	/**
	 * Writes x as four little-endian bytes at offset and advances offset by four, the inverse of
	 * getInt; for example 2 becomes 02 00 00 00 and -1 becomes FF FF FF FF. Only resolveGoTo calls
	 * it, to patch a resolved jump distance.
	 */
	private void putInt(int x) {
		int x4 = (x >> 24) & 0xFF;
		int x3 = (x >> 16) & 0xFF;
		int x2 = (x >> 8) & 0xFF;
		int x1 = x & 0xFF;

		expression[offset] = (byte)x1;
		offset++;
		expression[offset] = (byte)x2;
		offset++;
		expression[offset] = (byte)x3;
		offset++;
		expression[offset] = (byte)x4;
		offset++;	
	}
	
	/**
	 * Reads four little-endian bytes as a signed int and advances offset by four. For example 10
	 * 01 00 00 gives 16 + 256 = 272, while FF FF FF FF gives -1 because the top byte shifted by 24
	 * lands in the sign bit.
	 */
	private int getInt() {
		int x1 = expression[offset] & 0xFF;
		offset++;
		int x2 = expression[offset] & 0xFF;
		offset++;
		int x3 = expression[offset] & 0xFF;
		offset++;	
		int x4 = expression[offset] & 0xFF;
		offset++;
		
		return (x4 << 24) + (x3 << 16) + (x2 << 8) + x1;
	}
	
	/**
	 * Reads eight bytes holding IEEE 754 double bits, low 32-bit word first, then high word, and
	 * advances offset by eight.
	 */
	private double getDouble() {
	    //Low word is unsigned
	    long l1 = getInt() & 0xFFFFFFFFL;
	    // The high word may come back sign-extended from getInt, but the shift by 32 pushes those
	    // extension bits out of the long.
	    long l2 = getInt();
	    // The mask on the low word matters: a low word of 0x80000000 would otherwise be
	    // 0xFFFFFFFF80000000, and the addition would subtract one from the high word.
	    long l = l1 + (l2 << 32);

	    return Double.longBitsToDouble(l);
	}

	/**
	 * Decodes characters from the given byte offset in stringSpace, two bytes per character with
	 * the low byte first, stopping at a pair of zero bytes. For example bytes 41 00 42 00 00 00
	 * give a two-character string. The loop relies on that terminating pair being present in the
	 * array.
	 */
	private String getString(int offsetLocal) {
		int x1, x2;
		StringBuilder str = new StringBuilder();
		
		//NOTE String space contains 16 bit values, little endian
		while ((stringSpace[offsetLocal] != 0) || (stringSpace[offsetLocal + 1] != 0)) {
			// Adding 256 turns a negative Java byte into its unsigned value 0..255, the same as
			// masking with 0xFF.
			if (stringSpace[offsetLocal] < 0) {
				x1 = stringSpace[offsetLocal] + 256;
			}
			else {
				x1 = stringSpace[offsetLocal];
			}
			offsetLocal++;
			
			if (stringSpace[offsetLocal] < 0) {
				x2 = stringSpace[offsetLocal] + 256;
			}
			else {
				x2 = stringSpace[offsetLocal];
			}
			offsetLocal++;
			
			// x2 is the high byte, so the pair E9 00 yields character code 233 and 00 01 yields
			// 256.
			str = str.append((char)(x1 + (x2 << 8)));
		}
		
		return str.toString();
	}
	
	/**
	 * Evaluates one scalar call whose id byte sits at offset. It reads the argument count,
	 * evaluates up to four arguments in stored order and dispatches on the id. In skip mode it
	 * only steps over the argument bytes and returns null.
	 */
	private DroidDBValue evaluateScalar(DroidDBForm appInstance, boolean nullCalculation, short fractionalDigits, short dateTimeFormat) throws DroidDBExceptionConversionError, DroidDBExceptionDivisionByZero, ParseException, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument, IOException {
		short scalar;
		short numberOfArguments;
		DroidDBValue var1stArgument;
		DroidDBValue var2ndArgument;
		DroidDBValue var3rdArgument;
		DroidDBValue var4thArgument;
		DroidDBValue varResult;
		byte[] bytearray;
		
		// Scalar ids are read as signed bytes; every defined id fits below 128, so no masking is
		// needed.
		scalar = expression[offset];
		offset++;
		
		numberOfArguments = expression[offset];
		offset++;
		
		// Each argument is a full subexpression, and evaluating it advances offset past its bytes.
		// Arguments not present become empty DroidDBValue objects, so cases such as INSERT can
		// read var4thArgument without null checks.
		if (numberOfArguments >= 1) {
			var1stArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
		}
		else {
			var1stArgument = new DroidDBValue(appInstance);
		}
		
		if (numberOfArguments >= 2) {
			var2ndArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
		}
		else {
			var2ndArgument = new DroidDBValue(appInstance);
		}
		
		if (numberOfArguments >= 3) {
			var3rdArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
		}
		else {
			var3rdArgument = new DroidDBValue(appInstance);
		}

		if (numberOfArguments >= 4) {
			var4thArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
		}
		else {
			var4thArgument = new DroidDBValue(appInstance);
		}

		//Arguments are only stepped over when inside a branch that is not taken
		if (nullCalculation) {
    		// Returning before the switch means that, in skip mode, no device state such as the
    		// battery, the display or files is queried.
    		varResult = null;
    		
			return varResult;
		}
		
		switch (scalar) {
		
		case SCALAR_MONTHNAME:
			
			// Calendar months are zero-based constants; each maps to a localized name from the
			// app's string resources.
			GregorianCalendar monthNamerObject = new GregorianCalendar();
			
			monthNamerObject.setTime(var1stArgument.getDatetime());
			
			switch (monthNamerObject.get(Calendar.MONTH)) {
			case Calendar.JANUARY:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.january));
				break;
			case Calendar.FEBRUARY:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.february));
				break;
			case Calendar.MARCH:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.march));
				break;
			case Calendar.APRIL:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.april));
				break;
			case Calendar.MAY:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.may));
				break;
			case Calendar.JUNE:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.june));
				break;
			case Calendar.JULY:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.july));
				break;
			case Calendar.AUGUST:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.august));
				break;
			case Calendar.SEPTEMBER:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.september));
				break;
			case Calendar.OCTOBER:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.october));
				break;
			case Calendar.NOVEMBER:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.november));
				break;
			case Calendar.DECEMBER:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.december));
				break;
			default:
				throw new DroidDBExceptionNotImplemented("Invalid month of the year");
			}
			break;
			
		case SCALAR_BACKUPBATTERY:
		case SCALAR_BATTERY:
            // Passing a null receiver to registerReceiver returns the last sticky battery
            // broadcast without registering anything. The percentage is level * 100 / scale in
            // integer arithmetic, so level 3 with scale 4 gives 75. BACKUPBATTERY reports the same
            // value.
            Intent batteryIntent = appInstance.getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            varResult = new DroidDBValue(appInstance, batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0));
			break;
			
		case SCALAR_CURRENTTAB:
		    // The current tab index is narrowed to int before it is wrapped.
		    varResult = new DroidDBValue(appInstance, (int) appInstance.getCurrentTab());
			break;
			
		case SCALAR_LISTVIEW:
		    // LISTVIEW has no data source here and always reports false.
		    varResult = new DroidDBValue(appInstance, false);
			
			break;
			
		case SCALAR_LANDSCAPE:
            DisplayMetrics metrics = new DisplayMetrics();
            // Orientation is derived from the default display's pixel size rather than any
            // configuration flag, so equal sides produce the third result.
            appInstance.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
            if (metrics.heightPixels > metrics.widthPixels) {
    		    varResult = new DroidDBValue(appInstance, 0); //0 = Portrait
            }
            else if (metrics.heightPixels < metrics.widthPixels) {
                varResult = new DroidDBValue(appInstance, 1); //1 = Landscape
            }
            else {
                varResult = new DroidDBValue(appInstance, 2); //2 = Square screen
            }
            
			break;
			
		case SCALAR_ENDOFFILE:
			
			// The stream id argument is narrowed to short before the file lookup, so values
			// outside the short range wrap.
			short streamID = (short)var1stArgument.getInteger();
			
		    varResult = new DroidDBValue(appInstance, appInstance.getInputOutputFile(streamID).endOfFile());

			break;
			
		case SCALAR_FILEEXISTS:
			
			String filePath = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			File currentFile;
			
			// A path starting with a forward slash or backslash is used as given; any other path
			// is resolved under the application folder.
			if ((filePath != null) && (filePath.startsWith("\\") || filePath.startsWith("/"))) {
				currentFile = new File(filePath);
			}
			else {
				currentFile = new File(appInstance.getApplicationFolder(), filePath);
			}
			
		    // isFile is false both for missing paths and for directories, so a folder name yields
		    // false.
		    if (currentFile.isFile()) {
		    	varResult = new DroidDBValue(appInstance, true);
		    }
		    else {
		    	varResult = new DroidDBValue(appInstance, false);
		    }

			break;
			
		case SCALAR_SERIALNUMBER:
			
		    // Returns the platform's Settings.Secure ANDROID_ID string as the serial number.
		    varResult = new DroidDBValue(appInstance, Settings.Secure.getString(appInstance.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));

			break;
			
		case SCALAR_DIFFREF:
		case SCALAR_DIFFGPS:
		case SCALAR_GEOHEIGHT:
		case SCALAR_HDOP:
		case SCALAR_SAT:
		case SCALAR_FIXTYPE:
			
			throw new DroidDBExceptionNotImplemented("GPS functions not supported");
			
		case SCALAR_LAT:
		case SCALAR_LONG:
			//Comma separated position sentence: degrees and decimal minutes, followed by the hemisphere
			String positionString = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			int positionIndex;
			int positionDegrees;
			double positionMinutes;
			double positionResult;
			
			// Every missing field or parse failure in this parser yields 0.0 rather than an
			// exception, so callers cannot tell a bad sentence from a true zero.
			if (positionString == null) {
				varResult = new DroidDBValue(appInstance, 0.0);
				break;
			}
			
			// The first two comma-separated fields are skipped; the latitude starts in the third
			// field.
			positionIndex = positionString.indexOf(',');
			if (positionIndex == -1) {
				varResult = new DroidDBValue(appInstance, 0.0);
				break;
			}
			positionString = positionString.substring(positionIndex + 1);
			
			positionIndex = positionString.indexOf(',');
			if (positionIndex == -1) {
				varResult = new DroidDBValue(appInstance, 0.0);
				break;
			}
			positionString = positionString.substring(positionIndex + 1);
			
			if (scalar == SCALAR_LONG) {
				//Longitude follows the latitude and its hemisphere
				positionIndex = positionString.indexOf(',');
				if (positionIndex == -1) {
					varResult = new DroidDBValue(appInstance, 0.0);
					break;
				}
				positionString = positionString.substring(positionIndex + 1);
				
				positionIndex = positionString.indexOf(',');
				if (positionIndex == -1) {
					varResult = new DroidDBValue(appInstance, 0.0);
					break;
				}
				positionString = positionString.substring(positionIndex + 1);
				
				// Longitude needs three degree digits plus at least two more characters, hence 5;
				// latitude uses two degree digits, hence 4 below.
				if (positionString.length() < 5) {
					varResult = new DroidDBValue(appInstance, 0.0);
					break;
				}
				
				try {
					// For example the field 01131.000 gives degrees 11 from the first three
					// characters, leaving 31.000 as minutes.
					positionDegrees = Integer.parseInt(positionString.substring(0, 3));
				}
				catch (Exception e) {
					varResult = new DroidDBValue(appInstance, 0.0);
					break;
				}
				positionString = positionString.substring(3);
			}
			else {
				if (positionString.length() < 4) {
					varResult = new DroidDBValue(appInstance, 0.0);
					break;
				}
				
				try {
					positionDegrees = Integer.parseInt(positionString.substring(0, 2));
				}
				catch (Exception e) {
					varResult = new DroidDBValue(appInstance, 0.0);
					break;
				}
				positionString = positionString.substring(2);
			}
			
			// The minutes end at the comma that closes the coordinate field; everything after it
			// starts with the hemisphere field.
			positionIndex = positionString.indexOf(',');
			if (positionIndex == -1) {
				varResult = new DroidDBValue(appInstance, 0.0);
				break;
			}
			
			try {
				positionMinutes = Double.parseDouble(positionString.substring(0, positionIndex));
			}
			catch (Exception e) {
				varResult = new DroidDBValue(appInstance, 0.0);
				break;
			}
			positionString = positionString.substring(positionIndex + 1);
			
			// Degrees and decimal minutes become decimal degrees; for example 4807.038 gives 48 +
			// 7.038 / 60, about 48.1173.
			positionResult = positionDegrees + positionMinutes / 60.0;
			
			if (positionString.length() == 0) {
				varResult = new DroidDBValue(appInstance, 0.0);
				break;
			}
			
			// Only the first character of the hemisphere field counts: W negates a longitude and S
			// negates a latitude, while any other character leaves the value positive.
			if (scalar == SCALAR_LONG) {
				if (positionString.charAt(0) == 'W') {
					positionResult = -positionResult;
				}
			}
			else if (positionString.charAt(0) == 'S') {
				positionResult = -positionResult;
			}
			
			varResult = new DroidDBValue(appInstance, positionResult);
			break;
			
		case SCALAR_ALT:
			String altitudeString = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			int altitudeIndex;
			// Counts how many commas have been skipped; the loop below stops after nine.
			int altitudeField = 0;
			double altitudeValue;
			
			if (altitudeString == null) {
				varResult = new DroidDBValue(appInstance, 0.0);
				break;
			}
			
			//Altitude is the tenth field
			altitudeIndex = altitudeString.indexOf(',');
			// Each pass drops one field. After nine passes the string starts at the tenth field
			// and altitudeIndex points at the comma that ends it; for example
			// a,b,c,d,e,f,g,h,i,545.4,M gives 545.4.
			while ((altitudeIndex != -1) && (altitudeField < 9)) {
				altitudeString = altitudeString.substring(altitudeIndex + 1);
				altitudeIndex = altitudeString.indexOf(',');
				altitudeField++;
			}
			
			// Fewer than ten commas, or no comma after the altitude field, yields 0.0.
			if (altitudeIndex == -1) {
				varResult = new DroidDBValue(appInstance, 0.0);
				break;
			}
			
			try {
				altitudeValue = Double.parseDouble(altitudeString.substring(0, altitudeIndex));
			}
			catch (Exception e) {
				varResult = new DroidDBValue(appInstance, 0.0);
				break;
			}
			
			varResult = new DroidDBValue(appInstance, altitudeValue);
			break;
			
		case SCALAR_VAR:
			
			int variableID = var1stArgument.getInteger();
			
			// Only ids from 0 to MAX_VARIABLES - 1 are looked up; any other id, or a variable with
			// no stored value, produces an empty value instead of null.
			if ((variableID >= 0) && (variableID < DroidDBVariable.MAX_VARIABLES)) {
			    varResult = DroidDBVariable.get(appInstance, (short)variableID);
			}
			else {
				varResult = null;
			}
			
			if (varResult == null) {
				varResult = new DroidDBValue(appInstance);
			}
			
			break;
			
		case SCALAR_YEAR:
			GregorianCalendar yearObject = new GregorianCalendar();
			yearObject.setTime(var1stArgument.getDatetime());
			
			varResult = new DroidDBValue(appInstance, yearObject.get(Calendar.YEAR));
			
			break;
			
		case SCALAR_WEEK:

			throw new DroidDBExceptionNotImplemented("@week not supported");
			
		case SCALAR_TIMESTAMPDIFF:

			throw new DroidDBExceptionNotImplemented("@timestampdiff not supported");
			
		case SCALAR_TIMESTAMPADD:

			throw new DroidDBExceptionNotImplemented("@timestampadd not supported");
			
		case SCALAR_SECOND:
			GregorianCalendar secondObject = new GregorianCalendar();
			secondObject.setTime(var1stArgument.getDatetime());
			
			varResult = new DroidDBValue(appInstance, secondObject.get(Calendar.SECOND));
			
			break;
			
		case SCALAR_QUARTER:
			GregorianCalendar quarterObject = new GregorianCalendar();
			quarterObject.setTime(var1stArgument.getDatetime());
			
			// Months are grouped three to a quarter, so May gives 2 and November gives 4.
			switch (quarterObject.get(Calendar.MONTH)) {
			case Calendar.JANUARY:
			case Calendar.FEBRUARY:
			case Calendar.MARCH:
				varResult = new DroidDBValue(appInstance, 1);
				break;
			case Calendar.APRIL:
			case Calendar.MAY:
			case Calendar.JUNE:
				varResult = new DroidDBValue(appInstance, 2);
				break;
			case Calendar.JULY:
			case Calendar.AUGUST:
			case Calendar.SEPTEMBER:
				varResult = new DroidDBValue(appInstance, 3);
				break;
			case Calendar.OCTOBER:
			case Calendar.NOVEMBER:
			case Calendar.DECEMBER:
				varResult = new DroidDBValue(appInstance, 4);
				break;
			default:
				throw new DroidDBExceptionNotImplemented("Invalid month of the year");
			}
			break;
			
		case SCALAR_NOW:

			throw new DroidDBExceptionNotImplemented("@now not supported");
			
		case SCALAR_MONTH:
			GregorianCalendar monthObject = new GregorianCalendar();
			monthObject.setTime(var1stArgument.getDatetime());
			
			// Adding one turns Calendar's zero-based month into 1 for January through 12 for
			// December.
			varResult = new DroidDBValue(appInstance, monthObject.get(Calendar.MONTH) + 1);
			
			break;
			
		case SCALAR_MINUTE:
			GregorianCalendar minuteObject = new GregorianCalendar();
			minuteObject.setTime(var1stArgument.getDatetime());
			
			varResult = new DroidDBValue(appInstance, minuteObject.get(Calendar.MINUTE));
			
			break;
			
		case SCALAR_HOUR:
			GregorianCalendar hourObject = new GregorianCalendar();
			hourObject.setTime(var1stArgument.getDatetime());
			
			// HOUR_OF_DAY is the 24-hour value, 0 to 23.
			varResult = new DroidDBValue(appInstance, hourObject.get(Calendar.HOUR_OF_DAY));
			
			break;
			
		case SCALAR_DAYOFYEAR:
			GregorianCalendar dayOfYearObject = new GregorianCalendar();
			dayOfYearObject.setTime(var1stArgument.getDatetime());
			
			varResult = new DroidDBValue(appInstance, dayOfYearObject.get(Calendar.DAY_OF_YEAR));
			
			break;
			
		case SCALAR_DAYOFWEEK:
			GregorianCalendar dayOfWeekObject = new GregorianCalendar();
			dayOfWeekObject.setTime(var1stArgument.getDatetime());
			
			// Returns Calendar's own numbering, 1 for Sunday through 7 for Saturday.
			varResult = new DroidDBValue(appInstance, dayOfWeekObject.get(Calendar.DAY_OF_WEEK));
			
			break;
			
		case SCALAR_DAYOFMONTH:
			GregorianCalendar dayOfMonthObject = new GregorianCalendar();
			dayOfMonthObject.setTime(var1stArgument.getDatetime());
			
			varResult = new DroidDBValue(appInstance, dayOfMonthObject.get(Calendar.DAY_OF_MONTH));
			
			break;
			
		case SCALAR_DAYNAME:
			GregorianCalendar dayNamerObject = new GregorianCalendar();
			
			dayNamerObject.setTime(var1stArgument.getDatetime());
			
			switch (dayNamerObject.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.sunday));
				break;
			case Calendar.MONDAY:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.monday));
				break;
			case Calendar.TUESDAY:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.tuesday));
				break;
			case Calendar.WEDNESDAY:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.wednesday));
				break;
			case Calendar.THURSDAY:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.thursday));
				break;
			case Calendar.FRIDAY:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.friday));
				break;
			case Calendar.SATURDAY:
				varResult = new DroidDBValue(appInstance, appInstance.getContext().getString(R.string.saturday));
				break;
			default:
				throw new DroidDBExceptionNotImplemented("Invalid day of the week");
			}
			break;
			
		case SCALAR_CURTIME:
			
			throw new DroidDBExceptionNotImplemented("@curtime not supported");
			
		case SCALAR_CURDATE:

			throw new DroidDBExceptionNotImplemented("@curdate not supported");
			
		case SCALAR_TRUNCATE:
			// Scales by 10 to the power of the second argument before flooring; a negative place
			// count truncates to the left of the decimal point.
			double truncatePlaces = Math.pow(10.0, var2ndArgument.getInteger());
			double truncatePreRounding = Math.floor(var1stArgument.getDouble() * truncatePlaces);
			
			//Round towards zero
			if ((truncatePreRounding < 0) && (truncatePreRounding != var1stArgument.getDouble() * truncatePlaces)) {
				// Floor moves negative values away from zero, so one is added back when the
				// product was not already whole. For example -2.567 with 2 places gives -256.7,
				// floor -257, adjusted to -256, then -2.56; 2.567 gives 256.7, floor 256, then
				// 2.56.
				truncatePreRounding++;
			}
			truncatePreRounding /= truncatePlaces;
			
			// The result keeps an integer type for INTEGER and BOOLEAN input and is a double for
			// every other accepted type.
			switch (var1stArgument.getDatatype()) {
			case INTEGER:
			case BOOLEAN:
				varResult = new DroidDBValue(appInstance, (int)truncatePreRounding);
				break;
				
			case DOUBLE:
			case STRING:
			case DATETIME:
				varResult = new DroidDBValue(appInstance, truncatePreRounding);
				break;
				
			case NONE:
			case VARIABLE:
			default:
				throw new DroidDBExceptionBadScalarArgument(appInstance.getContext().getString(R.string.err_bad_scalar_argument));
			}
			break;
			
		case SCALAR_SQRT:
			varResult = new DroidDBValue(appInstance, Math.sqrt(var1stArgument.getDouble()));
			break;
			
		case SCALAR_SIN:
			varResult = new DroidDBValue(appInstance, Math.sin(var1stArgument.getDouble()));
			break;
			
		case SCALAR_TAN:
			varResult = new DroidDBValue(appInstance, Math.tan(var1stArgument.getDouble()));
			break;
			
		case SCALAR_SIGN:
			if (var1stArgument.getDouble() > 0) {
				varResult = new DroidDBValue(appInstance, 1);
			}
			else if (var1stArgument.getDouble() == 0) {
			    varResult = new DroidDBValue(appInstance, 0);
			}
			else {
				varResult = new DroidDBValue(appInstance, -1);
			}
			break;
			
		case SCALAR_ROUND:
			// Rounds by adding 0.5 and flooring, so halves always move upward: 2.5 with 0 places
			// gives 3, but -2.5 gives floor(-2.0) = -2.
			double roundDecimalPlaces = Math.pow(10.0, var2ndArgument.getInteger());
			switch (var1stArgument.getDatatype()) {
			case INTEGER:
			case BOOLEAN:
				varResult = new DroidDBValue(appInstance, (int)(Math.floor(var1stArgument.getDouble() * roundDecimalPlaces + 0.5) / roundDecimalPlaces));
				break;
				
			case DOUBLE:
			case STRING:
			case DATETIME:
				varResult = new DroidDBValue(appInstance, Math.floor(var1stArgument.getDouble() * roundDecimalPlaces + 0.5) / roundDecimalPlaces);
				break;
				
			case NONE:
			case VARIABLE:
			default:
				throw new DroidDBExceptionBadScalarArgument(appInstance.getContext().getString(R.string.err_bad_scalar_argument));
			}
			break;
			
		case SCALAR_RAND:
			varResult = new DroidDBValue(appInstance, Math.random());
			break;
			
		case SCALAR_RADIANS:
			varResult = new DroidDBValue(appInstance, Math.toRadians(var1stArgument.getDouble()));
			break;
						
		case SCALAR_POWER:
			double powerBase = var1stArgument.getDouble();
			double powerExponent = var2ndArgument.getDouble();
			// Only an INTEGER base narrows the result to int, so 2 to the power -1 becomes 0.5 and
			// then 0; a BOOLEAN base takes the double branch.
			if (var1stArgument.getDatatype() == DroidDBEnumDatatype.INTEGER) {
				varResult = new DroidDBValue(appInstance, (int)Math.pow(powerBase, powerExponent));
			}
			else { //All Strings and DateTimes behave like Doubles
				varResult = new DroidDBValue(appInstance, Math.pow(powerBase, powerExponent));
			}
			break;
			
		case SCALAR_PI:
			varResult = new DroidDBValue(appInstance, Math.PI);
			break;
			
		case SCALAR_MOD:
			int dividend = var1stArgument.getInteger();
			int divisor = var2ndArgument.getInteger();

			// Checked explicitly because the integer remainder below would otherwise throw Java's
			// own ArithmeticException.
			if (divisor == 0) {
				throw new DroidDBExceptionDivisionByZero(appInstance.getContext().getString(R.string.err_division_by_zero));
			}
			
			// Java's remainder takes the sign of the dividend, so -7 mod 3 gives -1 and 7 mod -3
			// gives 1.
			varResult = new DroidDBValue(appInstance, dividend % divisor);
			break;
			
		case SCALAR_LOG10:
			varResult = new DroidDBValue(appInstance, Math.log10(var1stArgument.getDouble()));
			break;
			
		case SCALAR_LOG:
			varResult = new DroidDBValue(appInstance, Math.log(var1stArgument.getDouble()));
			break;
			
		case SCALAR_FLOOR:
			
			switch (var1stArgument.getDatatype( )) {
			case INTEGER:
				// An INTEGER argument is returned as the same object, not a copy.
				varResult = var1stArgument;
				break;
			case DOUBLE:
			case STRING:
			case DATETIME:
				// The double is narrowed to int, and Java clamps values beyond the int range to
				// Integer.MAX_VALUE or Integer.MIN_VALUE.
				varResult = new DroidDBValue(appInstance, (int)Math.floor(var1stArgument.getDouble()));
				break;
			case BOOLEAN:
				varResult = new DroidDBValue(appInstance, var1stArgument.getInteger());
				break;
			case NONE:
			case VARIABLE:
			default:
				throw new DroidDBExceptionBadScalarArgument(appInstance.getContext().getString(R.string.err_bad_scalar_argument));
			}
			break;
		
		case SCALAR_EXP:
			varResult = new DroidDBValue(appInstance, Math.exp(var1stArgument.getDouble()));
			break;
			
		case SCALAR_DEGREES:
			varResult = new DroidDBValue(appInstance, Math.toDegrees(var1stArgument.getDouble()));
			break;
			
		case SCALAR_COT:
			double tangentValue = Math.tan(var1stArgument.getDouble());
			
			// A tangent of exactly zero, as for COT(0), is reported as a division by zero instead
			// of returning infinity.
			if (tangentValue == 0) {
				throw new DroidDBExceptionDivisionByZero(appInstance.getContext().getString(R.string.err_division_by_zero));
			}
			varResult = new DroidDBValue(appInstance, 1.0/tangentValue);
			break;
			
		case SCALAR_COS:
			varResult = new DroidDBValue(appInstance, Math.cos(var1stArgument.getDouble()));
			break;
			
		case SCALAR_CEILING:
			
			switch (var1stArgument.getDatatype( )) {
			case INTEGER:
				varResult = var1stArgument;
				break;
			case DOUBLE:
			case STRING:
			case DATETIME:
				varResult = new DroidDBValue(appInstance, (int)Math.ceil(var1stArgument.getDouble()));
				break;
			case BOOLEAN:
				varResult = new DroidDBValue(appInstance, var1stArgument.getInteger());
				break;
			case NONE:
			case VARIABLE:
			default:
				throw new DroidDBExceptionBadScalarArgument(appInstance.getContext().getString(R.string.err_bad_scalar_argument));
			}
			break;
			
		case SCALAR_ATAN2:
			varResult = new DroidDBValue(appInstance, Math.atan2(var1stArgument.getDouble(), var2ndArgument.getDouble()));
			break;
			
		case SCALAR_ATAN:
			varResult = new DroidDBValue(appInstance, Math.atan(var1stArgument.getDouble()));
			break;
			
		case SCALAR_ASIN:
			varResult = new DroidDBValue(appInstance, Math.asin(var1stArgument.getDouble()));
			break;
			
		case SCALAR_ACOS:
			varResult = new DroidDBValue(appInstance, Math.acos(var1stArgument.getDouble()));
			break;
			
		case SCALAR_ABS:
			
			switch (var1stArgument.getDatatype( )) {
			case INTEGER:
				int xtemp = var1stArgument.getInteger();
	
				// Zero takes the else branch and stays zero.
				if (xtemp > 0) {
					varResult = new DroidDBValue(appInstance, xtemp);
				}
				else {
					varResult = new DroidDBValue(appInstance, -xtemp);
				}
				break;
			case DOUBLE:
			case STRING:
			case DATETIME:
				double dtemp = var1stArgument.getDouble();

				if (dtemp > 0) {
					varResult = new DroidDBValue(appInstance, dtemp);
				}
				else {
					varResult = new DroidDBValue(appInstance, -dtemp);
				}
				break;
			case BOOLEAN:
				// A BOOLEAN argument is returned as the same object.
				varResult = var1stArgument;
				break;
			case NONE:
			case VARIABLE:
			default:
				throw new DroidDBExceptionBadScalarArgument(appInstance.getContext().getString(R.string.err_bad_scalar_argument));
			}
			break;
			
		case SCALAR_UCASE:
			String stringUcase = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			// toUpperCase uses the device's default locale, so results for some letters can depend
			// on the locale.
			varResult = new DroidDBValue(appInstance, stringUcase.toUpperCase());
			break;
			
		case SCALAR_SUBSTRING:
			String stringSubstring = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			int startSubstring = var2ndArgument.getInteger(); //1-based
			int lengthSubstring = var3rdArgument.getInteger();
			
			// The start is 1-based and must be at least 1, and the length must not be negative;
			// both cases throw instead of clamping.
			if ((startSubstring < 1) || (lengthSubstring < 0)) {
				throw new DroidDBExceptionBadScalarArgument(appInstance.getContext().getString(R.string.err_bad_scalar_argument));
			}
			
			int lengthOld = stringSubstring.length();
			
			//Start past the end gives an empty result
			if (lengthOld < startSubstring) {
				startSubstring = lengthOld + 1;
			}
			
			// The length is clipped to the characters remaining from the start. For example HELLO
			// with start 2 and length 9 clips to 4 and gives ELLO; start 9 becomes 6 above, length
			// clips to 0 and the result is empty.
			if (lengthSubstring > (lengthOld - startSubstring + 1)) {
				lengthSubstring = lengthOld - startSubstring + 1;
			}
			
			varResult = new DroidDBValue(appInstance, stringSubstring.substring(startSubstring - 1, startSubstring - 1 + lengthSubstring));
			break;
			
		case SCALAR_SOUNDEX:

			throw new DroidDBExceptionNotImplemented("@soundex not supported");
			
		case SCALAR_SPACE:
			// A zero or negative count gives an empty string.
			int spaceLength = var1stArgument.getInteger();
			String spaceString = "";
			while (spaceLength > 0) {
				spaceString += " ";
				spaceLength--;
			}
			varResult = new DroidDBValue(appInstance, spaceString);
			break;
			
		case SCALAR_RTRIM:
			String stringRTrim = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			// Only space characters are removed; tabs and other whitespace stay.
			while (stringRTrim.endsWith(" ")) {
				stringRTrim = stringRTrim.substring(0, stringRTrim.length() - 1);
			}
			varResult = new DroidDBValue(appInstance, stringRTrim);
			break;
			
		case SCALAR_RIGHT:
			String stringRight = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			int lengthSplit = var2ndArgument.getInteger();
			
			if (lengthSplit < 0) {
				throw new DroidDBExceptionBadScalarArgument(appInstance.getContext().getString(R.string.err_bad_scalar_argument));
			}
			
			// A length longer than the string returns the whole string; HELLO with 2 gives LO.
			if (lengthSplit > stringRight.length()) {
				lengthSplit = stringRight.length();
			}
			
			varResult = new DroidDBValue(appInstance, stringRight.substring(stringRight.length() - lengthSplit, stringRight.length()));
			break;
			
		case SCALAR_REPLACE:
			String stringReplace1 = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			String stringSearch = var2ndArgument.getString(fractionalDigits, dateTimeFormat);
			String stringReplace2 = var3rdArgument.getString(fractionalDigits, dateTimeFormat);
			// String.replace substitutes every literal occurrence and treats the search text as
			// plain characters, not a pattern.
			varResult = new DroidDBValue(appInstance, stringReplace1.replace(stringSearch, stringReplace2));
			break;
			
		case SCALAR_REPEAT:
			String stringRepeat = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			int numberRepeat = var2ndArgument.getInteger();
			String stringRepeatResult = "";
			// A zero or negative repeat count gives an empty string.
			while (numberRepeat > 0) {
				stringRepeatResult += stringRepeat;
				numberRepeat--;
			}
			varResult = new DroidDBValue(appInstance, stringRepeatResult);
			break;
			
		case SCALAR_LTRIM:
			String stringLTrim = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			while (stringLTrim.startsWith(" ")) {
				stringLTrim = stringLTrim.substring(1);
			}
			varResult = new DroidDBValue(appInstance, stringLTrim);
			break;
			
		case SCALAR_LOCATE:
			// The first argument is the text to find and the second is the text searched, the
			// reverse of String.indexOf's receiver order.
			String stringLocateSearchResult = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			String stringLocate = var2ndArgument.getString(fractionalDigits, dateTimeFormat);
			int startLocate = var3rdArgument.getInteger();
			
			if (startLocate <= 0) {
				throw new DroidDBExceptionBadScalarArgument(appInstance.getContext().getString(R.string.err_bad_scalar_argument));
			}
			
			// A start past the end is clamped to the last character, so the search still runs over
			// that final position.
			if (startLocate > stringLocate.length()) {
				startLocate = stringLocate.length();
			}

			// indexOf works zero-based and returns -1 when nothing is found, so adding one gives a
			// 1-based position or 0; LOCATE of L in HELLO from 4 gives 4.
			varResult = new DroidDBValue(appInstance, stringLocate.indexOf(stringLocateSearchResult, startLocate - 1) + 1);
			break;
			
		case SCALAR_LEFT:
			String stringLeft = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			int lengthLeft = var2ndArgument.getInteger();
			
			if (lengthLeft < 0) {
				throw new DroidDBExceptionBadScalarArgument(appInstance.getContext().getString(R.string.err_bad_scalar_argument));
			}
			
			// A length longer than the string returns the whole string.
			if (lengthLeft > stringLeft.length()) {
				lengthLeft = stringLeft.length();
			}
			
			varResult = new DroidDBValue(appInstance, stringLeft.substring(0, lengthLeft));
			break;
			
		case SCALAR_LENGTH:
			String stringLength = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			
			// Trailing spaces are not counted while leading ones are, so two letters followed by
			// two spaces give 2.
			while (stringLength.endsWith(" ")) {
				stringLength = stringLength.substring(0, stringLength.length() - 1);
			}
			
			varResult = new DroidDBValue(appInstance, stringLength.length());
			break;
			
		case SCALAR_LCASE:
			String stringLcase = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			// toLowerCase uses the device's default locale.
			varResult = new DroidDBValue(appInstance, stringLcase.toLowerCase());
			break;
			
		// Replaces lengthInsert characters of the first string, starting at 1-based startInsert,
		// with the fourth argument. For example HELLO, 2, 3, EY keeps H, inserts EY and keeps O
		// after index 4, giving HEYO.
		case SCALAR_INSERT:
			String stringInsert1 = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			int startInsert = var2ndArgument.getInteger(); //1-based
			int lengthInsert = var3rdArgument.getInteger();
			String stringInsert2 = var4thArgument.getString(fractionalDigits, dateTimeFormat);
			
			if ((startInsert < 1) || (lengthInsert < 0)) {
				throw new DroidDBExceptionBadScalarArgument(appInstance.getContext().getString(R.string.err_bad_scalar_argument));
			}
			
			int lengthInsert1 = stringInsert1.length();
			
			// The start must fall within the first string; start 6 on a five-character string
			// throws, so appending at the very end is rejected.
			if (lengthInsert1 < startInsert) {
				throw new DroidDBExceptionBadScalarArgument(appInstance.getContext().getString(R.string.err_bad_scalar_argument));
			}
			
			if (lengthInsert > (lengthInsert1 - startInsert + 1)) {
				lengthInsert = lengthInsert1 - startInsert + 1;
			}
			
			// stringSubstring is declared in the SUBSTRING case; all cases share the switch
			// block's scope, so that declaration must stay for this line to compile.
			stringSubstring = stringInsert1.substring(0, startInsert - 1);
			stringSubstring += stringInsert2;
			stringSubstring += stringInsert1.substring(startInsert + lengthInsert - 1);
			
			varResult = new DroidDBValue(appInstance, stringSubstring);
			break;
			
		case SCALAR_DIFFERENCE:

			throw new DroidDBExceptionNotImplemented("@difference not supported");
			
		case SCALAR_CONCAT:

			throw new DroidDBExceptionNotImplemented("@concat not supported");
			
		case SCALAR_CHAR:
			int ascii = var1stArgument.getInteger();
			
			// Values above 127 are shifted into the signed byte range; the byte cast would wrap
			// them the same way, and larger values also wrap modulo 256.
			if (ascii > 127) {
				ascii -= 256;
			}
			
			bytearray = new byte[1];
			bytearray[0] = (byte)ascii;
			
			// The single byte is decoded with the platform's default charset, so codes above 127
			// depend on that charset.
			varResult = new DroidDBValue(appInstance, new String(bytearray));
			break;
			
		case SCALAR_ASCII:
			String stringAscii = var1stArgument.getString(fractionalDigits, dateTimeFormat);
			int firstChar;
			byte[] stringAsciiByteArray;
			
			if (stringAscii.length() == 0) {
				varResult = new DroidDBValue(appInstance, 0);
			}
			else {
				// getBytes uses the default charset and only the first byte is returned, made
				// unsigned, so a character encoded in several bytes reports just its first byte.
				stringAsciiByteArray = stringAscii.getBytes();
				
				if (stringAsciiByteArray[0] < 0) {
					firstChar = (stringAsciiByteArray[0] + 256);
				}
				else {
					firstChar = stringAsciiByteArray[0];
				}
				
				varResult = new DroidDBValue(appInstance, firstChar);
			}
			break;
			
		// Every id without its own case ends here, including SIGNALSTRENGTH, MENABLEON and any
		// unknown byte.
		default:
    		throw new DroidDBExceptionNotImplemented("Wireless functions not supported");
		}
		
		return varResult;
	}
	
	/**
	 * Peeks at the operand starting at offset: when it is a by-name column reference, it reports
	 * whether that column is null in the current row. offset is always left where it was.
	 */
	private boolean isNullColumnReference(DroidDBForm appInstance) {
		int originalOffset;
		boolean returnBoolean = false;
		
		originalOffset = offset;
	    // Any other operand returns false without touching offset.
	    if (expression[offset] == OP_FIELD_BY_NAME) {
			// Skips the four header bytes of the column reference (opcode, datatype, two unused)
			// to reach the string index.
			offset++; //Operator
			offset++; //Datatype
			offset += 2; //Unused
			
		    if (appInstance.getTable().isNull(appInstance.getTableDefinition().findColumnPositionWhenReading(getString(getInt())))) {
		    	returnBoolean = true;
		    }

			// Restoring offset lets the caller evaluate the same operand normally afterwards.
			offset = originalOffset;
	    }
	    
	    return returnBoolean;
	}
	
	/**
	 * Recursive core: reads one opcode at offset, consumes its inline data and operand
	 * subexpressions, and returns the value. In skip mode it returns null after advancing offset
	 * exactly as a real evaluation would.
	 */
	private DroidDBValue evaluate(DroidDBForm appInstance, boolean nullCalculation, short fractionalDigits, short dateTimeFormat) throws DroidDBExceptionConversionError, DroidDBExceptionDivisionByZero, ParseException, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument, IOException {
		short operator;
		DroidDBEnumDatatype datatypeResult = DroidDBEnumDatatype.DOUBLE;
		DroidDBValue var1stArgument;
		DroidDBValue var2ndArgument;
		DroidDBEnumDatatype datatype1stArgument;
		DroidDBEnumDatatype datatype2ndArgument;
		boolean allow1stArgument;
		boolean compare;
		
		// Masking to 0..255 is what lets the OP_INVALID case with value 255 match.
		operator = (short) (expression[offset] & 0xFF);
		offset++;

		switch (operator) {
			
			case OP_GOTO:
				// A GoTo left unpatched falls through to the final throw; resolveGoTo replaces it
				// with OP_VALUE so it evaluates as an integer.
				break;
				
			case OP_VALUE:
				// In skip mode the four inline bytes are stepped over without being read.
				if (nullCalculation) {
					offset += 4;
					return null;
				}

				return new DroidDBValue(appInstance, getInt());
				
			case OP_DOUBLEVALUE:
				if (nullCalculation) {
					// A double value carries eight inline bytes.
					offset += 8;
					return null;
				}
				
			    return new DroidDBValue(appInstance, getDouble());

			case OP_STRINGVALUE:
				if (nullCalculation) {
					offset += 4;
					return null;
				}
				
				return new DroidDBValue(appInstance, getString(getInt()));
				
			case OP_PLUS:
			case OP_MINUS:
			case OP_TIMES:
			case OP_DIV:
			case OP_NEGATIVE:
			case OP_LOGICAL_AND:
			case OP_LOGICAL_OR:
			case OP_LOGICAL_NOT:
				// Arithmetic and logical operators share one path: evaluate both operands, convert
				// string operands to numbers, choose a result type, then compute.
				var1stArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
				if (!nullCalculation) {
					// The conversion runs before the type is read, so a numeric string counts as a
					// number; a value still of STRING type afterwards is rejected below.
					var1stArgument.convertStringToNumber();
					datatype1stArgument = var1stArgument.getDatatype();
				}
				else {
					datatype1stArgument = DroidDBEnumDatatype.NONE;
				}
				
				//Negation and logical not are unary operators
				if ((operator == OP_NEGATIVE) || (operator == OP_LOGICAL_NOT)) {
					var2ndArgument = null;
					// For a unary operator the second type copies the first, so the type table
					// yields, for example, INTEGER for the negation of an INTEGER.
					datatype2ndArgument = datatype1stArgument;
				}
				else {
					var2ndArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
					if (!nullCalculation) {
						var2ndArgument.convertStringToNumber();
						datatype2ndArgument = var2ndArgument.getDatatype();
					}
	    			else {
	    				datatype2ndArgument = DroidDBEnumDatatype.NONE;
	    			}
				}

    			// Skip mode returns only here, after both operand subexpressions have been stepped
    			// over.
    			if (nullCalculation) {
    				return null;
    			}

				// Result type table: INTEGER with INTEGER gives INTEGER, INTEGER with DOUBLE gives
				// DOUBLE, DATETIME minus DATETIME gives INTEGER, and DATETIME plus a number gives
				// DATETIME.
				switch (datatype1stArgument) {
				
				case NONE:
				case STRING:
				case BINARY:
				case VARIABLE:
					
    				throw new DroidDBExceptionNotImplemented("Invalid datatype for algebraic/boolean expression");

				case DATETIME:

					// Two datetimes give an integer only for subtraction; any other operator on
					// two datetimes gives a double.
					if (datatype2ndArgument == DroidDBEnumDatatype.DATETIME) {
						if (operator == OP_MINUS) {
							datatypeResult = DroidDBEnumDatatype.INTEGER;
						}
						else
						{
							datatypeResult = DroidDBEnumDatatype.DOUBLE;
						}
					}
					else if ((operator == OP_PLUS) || (operator == OP_MINUS)) {
						datatypeResult = DroidDBEnumDatatype.DATETIME;
					}
					else {
					    datatypeResult = datatype2ndArgument;
					}
					break;

			
				case DOUBLE:
					
					// A number plus a datetime stays a datetime only with the double first; DOUBLE
					// minus DATETIME is a plain double.
					if ((datatype2ndArgument == DroidDBEnumDatatype.DATETIME) && (operator == OP_PLUS)) {
						datatypeResult = DroidDBEnumDatatype.DATETIME;
					}
					else {
						datatypeResult = DroidDBEnumDatatype.DOUBLE;
					}
					break;
					
				case INTEGER:
				case BOOLEAN:
					
					if (datatype2ndArgument == DroidDBEnumDatatype.DOUBLE) {
						datatypeResult = DroidDBEnumDatatype.DOUBLE;
					}
					else if (datatype2ndArgument == DroidDBEnumDatatype.DATETIME) {
						// An integer plus a datetime is a datetime, but any other operator between
						// them yields an integer.
						if (operator == OP_PLUS) {
							datatypeResult = DroidDBEnumDatatype.DATETIME;
						}
						else {
							datatypeResult = DroidDBEnumDatatype.INTEGER;
						}
					}
					else {
						datatypeResult = DroidDBEnumDatatype.INTEGER;
					}
					break;
					
				default:
					break;
				}
			
				// All arithmetic runs in double; the constructor receives the chosen
				// datatypeResult, so 7 / 2 on two INTEGERs computes 3.5 and stores it as an
				// INTEGER value.
				switch (operator) {
				case OP_PLUS:
					return new DroidDBValue(appInstance, var1stArgument.getDouble() + var2ndArgument.getDouble(), datatypeResult);
				
				case OP_MINUS:
					return new DroidDBValue(appInstance, var1stArgument.getDouble() - var2ndArgument.getDouble(), datatypeResult);
				
				case OP_TIMES:
					return new DroidDBValue(appInstance, var1stArgument.getDouble() * var2ndArgument.getDouble(), datatypeResult);
				
				case OP_DIV:
					// A divisor of exactly zero raises the form's division-by-zero error instead
					// of producing infinity.
					if (var2ndArgument.getDouble() == 0) {
						throw new DroidDBExceptionDivisionByZero(appInstance.getContext().getString(R.string.err_division_by_zero));
					}

					return new DroidDBValue(appInstance, var1stArgument.getDouble() / var2ndArgument.getDouble(), datatypeResult);
				
				// Both operand subexpressions were already evaluated above, so there is no
				// short-circuit at the bytecode level; the logical results ignore datatypeResult.
				case OP_LOGICAL_AND:
					return new DroidDBValue(appInstance, (var1stArgument.getBoolean() && var2ndArgument.getBoolean()));
					
				case OP_LOGICAL_OR:
					return new DroidDBValue(appInstance, (var1stArgument.getBoolean() || var2ndArgument.getBoolean()));
					
				case OP_LOGICAL_NOT:
					return new DroidDBValue(appInstance, (!var1stArgument.getBoolean()));
				
				case OP_NEGATIVE:
					return new DroidDBValue(appInstance, -var1stArgument.getDouble(), datatypeResult);
					
				}
				break;
				
			case OP_EQUAL:
			case OP_NOTEQUAL:
			case OP_LESSTHAN:
			case OP_GREATERTHAN:
			case OP_LESSTHANOREQUAL:
			case OP_GREATERTHANOREQUAL:
					
				//variable = '' should return true if value is Null
				compare = false;
				// The null check must run before the operands are evaluated, because it peeks at
				// the first operand's bytes at the current offset.
				if (operator == OP_EQUAL) {
					if (!nullCalculation) {
						compare = isNullColumnReference(appInstance);
					}
				}
					
				var1stArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
				var2ndArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
				
				if (nullCalculation) {
					return null;
				}

				//Strings are compared ignoring case, everything else numerically
				double r = 0;
				
				// A null column compared with an empty string counts as equal, whatever the
				// column's typed value would convert to.
				if ((operator == OP_EQUAL) && compare && (var2ndArgument.getDatatype() == DroidDBEnumDatatype.STRING) && (var2ndArgument.getString().length() == 0)) {
					r = 0;
				}
				else if ((var1stArgument.getDatatype() == DroidDBEnumDatatype.STRING) || (var2ndArgument.getDatatype() == DroidDBEnumDatatype.STRING)) {
					// If either side is a string, both are formatted and compared without regard
					// to case, so abc against ABD gives a negative result and LESSTHAN is true.
					r = (double) var1stArgument.getString(fractionalDigits, dateTimeFormat).compareToIgnoreCase(var2ndArgument.getString(fractionalDigits, dateTimeFormat));
				}
				else {
					// Otherwise only the sign of the numeric difference matters, so 3 against 5
					// gives -2 and LESSTHAN is true.
					r = var1stArgument.getDouble() - var2ndArgument.getDouble();
				}
					
				switch (operator) {
				
				case OP_EQUAL:
					if (r == 0) {
						return new DroidDBValue(appInstance, true);
					}
					else {
						return new DroidDBValue(appInstance, false);
					}
					
				case OP_NOTEQUAL:
					if (r != 0) {
						return new DroidDBValue(appInstance, true);
					}
					else {
						return new DroidDBValue(appInstance, false);
					}
					
				case OP_LESSTHAN:
					if (r < 0) {
						return new DroidDBValue(appInstance, true);
					}
					else {
						return new DroidDBValue(appInstance, false);
					}
					
				case OP_GREATERTHAN:
					if (r > 0) {
						return new DroidDBValue(appInstance, true);
					}
					else {
						return new DroidDBValue(appInstance, false);
					}
					
				case OP_LESSTHANOREQUAL:
					if (r <= 0) {
						return new DroidDBValue(appInstance, true);
					}
					else {
						return new DroidDBValue(appInstance, false);
					}
					
				case OP_GREATERTHANOREQUAL:
					if (r >= 0) {
						return new DroidDBValue(appInstance, true);
					}
					else {
						return new DroidDBValue(appInstance, false);
					}
				}
				break;
				
			case OP_LOGICAL_IF:
				var1stArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
				if (!nullCalculation) {
					var1stArgument.convertStringToNumber();
					allow1stArgument = var1stArgument.getBoolean();
				}
				else {
					// In skip mode the condition counts as false, so both branches are stepped
					// over in byte order: the true branch, then the false branch.
					allow1stArgument = false;
				}

				// The taken branch is evaluated and the other is skipped, in the order the
				// branches are stored. Skipping is needed so that offset ends after the whole IF
				// even when the true branch is taken.
				if (allow1stArgument) {
				    var1stArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
				    evaluate(appInstance, true, fractionalDigits, dateTimeFormat);
				}
				else {
					evaluate(appInstance, true, fractionalDigits, dateTimeFormat);
					var1stArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
				}
				
			    return var1stArgument;
			
			// Concatenates both operands as formatted strings, using the caller's fractional
			// digits and datetime format.
			case OP_CONCAT:
				var1stArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
				var2ndArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
					
				if (nullCalculation) {
					var1stArgument = null; //Value is discarded
				}
				else {
		    	    var1stArgument = new DroidDBValue(appInstance, var1stArgument.getString(fractionalDigits, dateTimeFormat).concat(var2ndArgument.getString(fractionalDigits, dateTimeFormat)));
				}
					
			    return var1stArgument;
					    
			case OP_CONTAINS:
				var1stArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
				var2ndArgument = evaluate(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
					
				if (nullCalculation) {
					var1stArgument = null; //Value is discarded
				}
				else {
				    // The containment test lowercases both sides, so it ignores case; an empty
				    // second operand is always contained.
				    var1stArgument = new DroidDBValue(appInstance, var1stArgument.getString(fractionalDigits, dateTimeFormat).toLowerCase().contains(var2ndArgument.getString(fractionalDigits, dateTimeFormat).toLowerCase()));
				}
					
			    return var1stArgument;
					
			case OP_FIELD_BY_NAME:
				// The layout is opcode, datatype byte, two unused bytes and a four-byte
				// string-space offset of the column name, eight bytes in all.
				if (nullCalculation) {
					offset++; //Datatype
					offset += 2; //Unused
					offset += 4; //String index
					return null;
				}

				datatypeResult = DroidDBEnumDatatype.toDroidDBEnumDatatype(expression[offset]);
				offset++; //Skip datatype
				offset += 2; //Skip unused bytes
				
				switch (datatypeResult) {
				case NONE:
				case VARIABLE:
					// offset is moved past the name index before throwing, keeping it at the end
					// of the operand.
					offset += 2;
					offset += 2;
					throw new DroidDBExceptionNotImplemented("Calculation not supported");

				case INTEGER:
				    // The column position is looked up by name on every evaluation, and the value
				    // is read from the form's current row.
				    return new DroidDBValue(appInstance, appInstance.getTable().getInteger(appInstance.getTableDefinition().findColumnPositionWhenReading(getString(getInt()))));

				case DOUBLE:
				    return new DroidDBValue(appInstance, appInstance.getTable().getDouble(appInstance.getTableDefinition().findColumnPositionWhenReading(getString(getInt()))));

				case STRING:
					return new DroidDBValue(appInstance, appInstance.getTable().getString(appInstance.getTableDefinition().findColumnPositionWhenReading(getString(getInt()))));
				
				case BOOLEAN:
				    return new DroidDBValue(appInstance, appInstance.getTable().getBoolean(appInstance.getTableDefinition().findColumnPositionWhenReading(getString(getInt()))));
					
				case DATETIME:
					Date valueDatetime = appInstance.getTable().getDatetime(appInstance.getTableDefinition().findColumnPositionWhenReading(getString(getInt())));
					// A null datetime becomes an empty string value, which the equality test
					// against an empty string treats as a match.
					if (valueDatetime == null) {
						return new DroidDBValue(appInstance, "");
					}
					
					return new DroidDBValue(appInstance, valueDatetime);
					
				case BINARY:
					// A binary column is reduced to presence: an empty value when it is null,
					// otherwise the integer 1.
					if (appInstance.getTable().getBinary(appInstance.getTableDefinition().findColumnPositionWhenReading(getString(getInt()))) == null) {
						return new DroidDBValue(appInstance);
					}
					else {
						return new DroidDBValue(appInstance, 1);
					}
					
				default:
				}
				// Any datatype without a case here falls to the final throw below.
				break;

			case OP_MACRO:
				// The macro sub-opcode is the byte after OP_MACRO; most macros carry no further
				// bytes.
				operator = expression[offset];
				offset++;
				
				switch (operator) {
				case OP_MACRO_NOW:
					if (nullCalculation) {
						return null;
					}
					
				    return new DroidDBValue(appInstance, new Date());
				    
				case OP_MACRO_OID:
					if (nullCalculation) {
						return null;
					}
					
				    // Reads the column literally named OID from the current row.
				    return new DroidDBValue(appInstance, appInstance.getTable().getInteger(appInstance.getTableDefinition().findColumnPositionWhenReading("OID")));
				    
				case OP_MACRO_DEVICENAME:
					if (nullCalculation) {
						return null;
					}
					
				    // A configured device name is preferred; a null or empty name falls back to
				    // the platform's ANDROID_ID.
				    if ((appInstance.getDeviceName() != null) && (appInstance.getDeviceName().length() != 0)) {
					    return new DroidDBValue(appInstance, appInstance.getDeviceName());
				    }
				    else {
					    return new DroidDBValue(appInstance, Settings.Secure.getString(appInstance.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
				    }
				    
				case OP_MACRO_TODAY:
					if (nullCalculation) {
						return null;
					}
					
					Date todayDate;
					
					todayDate = new Date();
					
					// Clears hours, minutes and seconds in local time, then drops milliseconds by
					// dividing and multiplying by 1000, so 14:35:12.789 becomes 00:00:00.000 on
					// the same day.
					todayDate.setHours(0);
					todayDate.setMinutes(0);
					todayDate.setSeconds(0);
					todayDate.setTime(todayDate.getTime() / 1000 * 1000);
					
				    return new DroidDBValue(appInstance, todayDate);
				    
				case OP_MACRO_PREV:
					//Skip the macro's operand bytes
					offset++;
					offset++;
					// These macros carry four operand bytes, skipped before the mode check so skip
					// mode stays aligned.
					offset += 2;
					if (!nullCalculation) {
						throw new DroidDBExceptionNotImplemented("@prev not supported");
					}
					
					return null;
					
				case OP_MACRO_MAX:
				case OP_MACRO_MIN:
				case OP_MACRO_SUM:
					//Skip the macro's operand bytes
					offset++;
					offset++;
					offset += 2;
					if (!nullCalculation) {
						throw new DroidDBExceptionNotImplemented("@min, @max, @sum not supported");
					}
					
					return null;
					
				case OP_MACRO_COUNT:
					if (nullCalculation) {
						return null;
					}
					
					// Counts rows of the form's current table.
					return new DroidDBValue(appInstance, appInstance.getTable().getCount());
					
				case OP_MACRO_DAYS:
					if (nullCalculation) {
						return null;
					}
					
					// Returns the constant 1440 with no lookup.
					return new DroidDBValue(appInstance, 1440);
					
				default:
			
					throw new DroidDBExceptionNotImplemented("Macro operation not supported");
				}
			
			case OP_SCALAR:
				// The scalar reads its own id, argument count and arguments, advancing offset past
				// all of them.
				var1stArgument =  evaluateScalar(appInstance, nullCalculation, fractionalDigits, dateTimeFormat);
			    
				return var1stArgument;
			
			case OP_INVALID:
				// The invalid opcode reports the localized invalid-expression message; other
				// unknown opcodes use the generic text below.
				throw new DroidDBExceptionNotImplemented(appInstance.getContext().getString(R.string.err_invalid_expression));
			
			case OP_NONE:
			case OP_FIELD_BY_ID:
			default:
				throw new DroidDBExceptionNotImplemented("Calculation not supported");
		}
		
		// Reached by an unpatched GoTo and by any case that ends with break instead of returning.
		throw new DroidDBExceptionNotImplemented("GO TO not supported in this context");
	}
	
	/**
	 * Entry point: evaluates the whole expression from its first byte with real computation
	 * enabled.
	 */
	public DroidDBValue evaluate(DroidDBForm appInstance, short fractionalDigits, short dateTimeFormat) throws DroidDBExceptionConversionError, DroidDBExceptionDivisionByZero, ParseException, DroidDBExceptionNotImplemented, DroidDBExceptionBadScalarArgument, IOException {
		DroidDBValue returnValue;
		
		// offset is instance state that every read advances, so concurrent evaluations without the
		// lock would corrupt each other's position.
		synchronized (this) {
			offset = 0;
			returnValue = evaluate(appInstance, false, fractionalDigits, dateTimeFormat);
		}
		
		return returnValue;
	}
	
	//Only expressions starting with an IF can contain a GoTo
	public boolean resolveGoTo(DroidDBForm appInstance, DroidDBControl control) throws DroidDBExceptionConversionError, DroidDBExceptionDivisionByZero, DroidDBExceptionNotImplemented, ParseException, DroidDBExceptionBadScalarArgument, IOException {
		// Returns true when there is nothing to resolve or the GoTo was patched, and false after
		// reporting a missing label through the running macro. It only looks at the subexpression
		// right after an IF condition.
		short opcode;
		
		synchronized (this) {
			offset = 0;
			// The first byte decides whether a GoTo can follow; IF has value 20, so no masking is
			// needed.
			opcode = expression[offset];
			offset++;
			
			//No conditional
			if (opcode != OP_LOGICAL_IF) {
	            return true;
			}

			// Skip mode steps over the condition without evaluating it; the formatting arguments
			// are never used in skip mode.
			evaluate(appInstance, true, (short) 0, (short) 3);
			
			//GoTo follows the condition
			opcode = expression[offset];
			offset++;
			// Any other opcode is accepted as is. That includes an OP_VALUE written by an earlier
			// call, so a patched expression is not searched again.
			if (opcode == OP_GOTO) {
				// The label name is read from the string space; offset ends just after its
				// four-byte index.
				String targetLabel = getString(getInt());
		
				int distance = 0;
				
				short currentIndex = control.getControlIndex();
				
				DroidDBControl currentControl = control;
				
				//Walk back to the start of the macro
    			while (((currentControl.getControlType() == DroidDBEnumControlType.CONTROL_TABBUTTON) && (((DroidDBControlButton)currentControl).getAction().getActionType() != DroidDBEnumActionType.OTHER_MACRO_BEGIN)) || (currentControl.getControlType() == DroidDBEnumControlType.CONTROL_TIMESTAMP) || (currentControl.getControlType() == DroidDBEnumControlType.CONTROL_JUMPBUTTON)) {
    				// distance counts steps from the starting control, going negative while
    				// walking back.
    				currentIndex--;
    			    if (currentIndex < 0) {
    			    	appInstance.getCurrentlyRunningMacro().showMessage(appInstance.getActivity().getString(R.string.err_go_to_label_not_found) + " " + targetLabel, true);
    			    	return false;
    			    }
        			distance--;
    			    currentControl = appInstance.getControl(currentIndex);
    			}

    			// Only reaching a macro start allows a forward search; stopping on any other
    			// control type reports the label as not found.
    			if ((currentControl.getControlType() == DroidDBEnumControlType.CONTROL_TABBUTTON) && (((DroidDBControlButton)currentControl).getAction().getActionType() == DroidDBEnumActionType.OTHER_MACRO_BEGIN)) {
						//Search forward for the label, up to the start of the next macro
						currentIndex++;
						// The search begins with the control after the macro start, so distance
						// becomes the label's index minus the starting control's index.
						distance++;
						do {
							currentControl = appInstance.getControl(currentIndex);
							// Reaching the next macro start means the label is not inside the
							// current macro.
							if ((currentControl.getControlType() == DroidDBEnumControlType.CONTROL_TABBUTTON) && (((DroidDBControlButton)currentControl).getAction().getActionType() == DroidDBEnumActionType.OTHER_MACRO_BEGIN)) {
		    			    	appInstance.getCurrentlyRunningMacro().showMessage(appInstance.getActivity().getString(R.string.err_go_to_label_not_found) + " " + targetLabel, true);
		    			    	return false;
		    			    }
							// Labels match without regard to case.
							if ((currentControl.getControlType() == DroidDBEnumControlType.CONTROL_TABBUTTON) && (((DroidDBControlButton)currentControl).getAction().getActionType() == DroidDBEnumActionType.OTHER_MACRO_LABEL) && (((DroidDBActionOtherMacroLabel)((DroidDBControlButton)currentControl).getAction()).getMacroLabel().compareToIgnoreCase(targetLabel) == 0)) {
								//Overwrite OP_GOTO and its label index with OP_VALUE holding the distance to the label
								offset -= 5;
		    			        expression[offset] = OP_VALUE;
		    			        offset++;
		    			        // For example a control at index 7 in a macro starting at index 4,
		    			        // with the label at index 9, walks back to distance -3 and then
		    			        // forward to 2, which is 9 - 7.
		    			        putInt(distance);
		    			        return true;
							}
							currentIndex++;
							distance++;
						} while (currentIndex != appInstance.getControlCount());
						
						appInstance.getCurrentlyRunningMacro().showMessage(appInstance.getActivity().getString(R.string.err_go_to_label_not_found) + " " + targetLabel, true);
						return false;
				}
    			else {
			    	appInstance.getCurrentlyRunningMacro().showMessage(appInstance.getActivity().getString(R.string.err_go_to_label_not_found) + " " + targetLabel, true);
			    	return false;
    			}
			}
		
			// The subexpression after the condition is not a GoTo, so there is nothing to resolve.
			return true;
		}
	}
}
