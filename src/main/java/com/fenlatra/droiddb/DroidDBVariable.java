package com.fenlatra.droiddb;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The DroidDBVariable class is used to get and
 * set variables associated with forms in an application minidb. This
 * is typically done to share information from one form to another. 
 */
public class DroidDBVariable {

    public static final int  MAX_VARIABLES         =  100; // maximum number of variables
    
	/**
	 * This has the same value as INITSEARCH, so using it as an id addresses that variable.
	 */
	public static final short IDXVARIABLE_NONE      =  -1; // indicate variable not set
    
	
	public static final short INITSEARCH            =  -1; // show screen & no data will match
    public static final short COLUMNNAME            =  -2; // Provide a column name for Select
    public static final short DATATYPE              =  -3; // Force datatype for return
    public static final short KEYVALUE              =  -4; // Key value for Select
    public static final short OID                   =  -5; // Specific oid to select
    public static final short FILTERON              =  -6; // Enable filters
    public static final short FILTERCOUNT           =  -7; // Number of filters
    public static final short FILTERCOLUMNNAME      =  -8; // Column name in filter
    public static final short FILTERDATATYPE        =  -9; // Datatype of filter value
    public static final short FILTEROP              = -10; // Comparison operator
    public static final short FILTERVALUE           = -11; // Value to compare
    public static final short FILTERAND             = -12; // And this filter at end
    public static final short JUMPED                = -13;  // Arrived form a jump 
    public static final short SMS_RECEIVE_APPLICATION = -14; // provides the id of the application that received the SMS
    public static final short SMS_RECEIVE_FORMNAME  = -15; // provides the SMS receive form name
    public static final short SMS_RECEIVE_IDXVARIABLE = -16; // provides the SMS receive variable index
    /**
     * Valid ids run from FIRST_ID (-16) up to MAX_VARIABLES - 1 (99). A new negative id added
     * below -16 must also move FIRST_ID, or set and get will silently reject it.
     */
    private static final int FIRST_ID               = SMS_RECEIVE_IDXVARIABLE; // lowest ID number
    
	// preferences suffixes for each type of data
	private static final String _DATATYPE = "_Datatype";
	private static final String _VALUE = "_Value";
	
    /**
     * These suffixes become part of stored preference keys, so changing any returned string makes
     * values written earlier unreadable. Ids without a name, and filter indexes, are zero padded
     * to three digits: 7 gives "007", 42 gives "042".
     */
    private static String keySuffix(short id) {
        switch(id) {
	    	case INITSEARCH:          return "InitSearch";
	    	case COLUMNNAME:          return "ColumnName";
	    	case DATATYPE:            return "Datatype";
	    	case KEYVALUE:            return "KeyValue";
	    	case OID:                 return "OID";
	    	case FILTERON:            return "FilterOn";
	    	case FILTERCOUNT:         return "FilterCount";
	    	case FILTERCOLUMNNAME:    return "FilterColumnName";
	    	case FILTERDATATYPE:      return "FilterDatatype";
	    	case FILTEROP:            return "FilterOp";
	    	case FILTERVALUE:         return "FIilterValue";
	    	case FILTERAND:           return "FilterAnd";
	    	case JUMPED:              return "Jumped";
            case SMS_RECEIVE_FORMNAME: return "SmsReceiveFormName";
            case SMS_RECEIVE_IDXVARIABLE: return "SmsReceiveVariable";
            case SMS_RECEIVE_APPLICATION: return "SmsReceiveApplication";
            default:                  return String.format("%03d", id);
        }
    }

    // Generate the key string for accessing the data type.
	private static String makeDatatypeKey(DroidDBForm form, String formName, short id, Short filter) {
		
	    // SMS ids carry no application or form prefix. One copy is shared by every application and
	    // form, which is what lets the Context overloads of getInteger and getString read them
	    // without a form, e.g. "_DatatypeSmsReceiveVariable".
	    if (id == SMS_RECEIVE_APPLICATION || id == SMS_RECEIVE_FORMNAME || id == SMS_RECEIVE_IDXVARIABLE) {
	        return _DATATYPE + keySuffix(id);
	    }
	    else if (id >= 0) {
		   // Non-negative ids are scoped to the application only and shared by all its forms;
		   // formName and filter are ignored. Application "App" with id 5 gives "App_Datatype005".
		   // setString(Context, ...) builds the same key by hand and must stay in step.
		   return form.getApplication() +  _DATATYPE + keySuffix(id);
	    }
	    else if (filter == null) {
	        // All other negative ids are scoped per form, e.g. "App_Form1_DatatypeInitSearch".
	        return form.getApplication() + "_" + formName + _DATATYPE + keySuffix(id);
	    }
	    else { // use filter index to construct unique variable name
	        // For FILTEROP, filter 2 gives "App_Form1_DatatypeFilterOp002", so each filter slot
	        // keeps its own value.
	        return form.getApplication() + "_" + formName + _DATATYPE + keySuffix(id) + keySuffix(filter);
	    }
	}
	
	// Generate the key string for accessing the value associated with datatype.
	private static String makeValueKey(DroidDBForm form, String formName, short id, Short filter) {
        
        // Must take the same branches as makeDatatypeKey, so that a variable's datatype and value
        // always share one scope.
        if (id == SMS_RECEIVE_APPLICATION || id == SMS_RECEIVE_FORMNAME || id == SMS_RECEIVE_IDXVARIABLE) {
            return _VALUE + keySuffix(id);
        }
        else if (id >= 0) {
           return form.getApplication() +  _VALUE + keySuffix(id);
        }
        else if (filter == null) {
            return form.getApplication() + "_" + formName + _VALUE + keySuffix(id);
        }
        else {
            return form.getApplication() + "_" + formName + _VALUE + keySuffix(id) + keySuffix(filter);
        }
    }


    /**
    * Set the value of a variable from a DroidDBValue
    * 
    * Assign a value from a DroidDBValue to the global
    * variable specified by id.
    *
    * @param form     DroidDB Form instance
    * @param id       Variable ID
    * @param value    The DroidDBValue instance
    * 
    * 
    */
	public static void set(DroidDBForm form, String formName, short id, Short filter, DroidDBValue value) {
        // Out-of-range ids are ignored without notice; nothing is written or removed.
        if (id < FIRST_ID || id >= MAX_VARIABLES) { 
        	return; 
        }   // invalid ID number
        
        // get a reference to the permanent own preferences for editing
        	SharedPreferences settings = form.getActivity().getSharedPreferences("DroidDB", Context.MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = settings.edit();
                
        if (value == null) { // clear the value if no value is specified
            preferencesEditor.remove(makeDatatypeKey(form, formName, id, filter));
	        preferencesEditor.remove(makeValueKey(form, formName, id, filter));
        }
        else {
        	try {
        		// The datatype is stored as an ordinal, so reordering DroidDBEnumDatatype changes
        		// the meaning of values already saved.
        		preferencesEditor.putInt(makeDatatypeKey(form, formName, id, filter), value.getDatatype().ordinal()); // type of data and value
        		
	            switch(value.getDatatype()) { // add value to preference with appropriate method for datatype
	            case STRING:  preferencesEditor.putString(makeValueKey(form, formName, id, filter), value.getStringData()); break;
	            case INTEGER: preferencesEditor.putInt(makeValueKey(form, formName, id, filter), value.getInteger()); break;
	            // Stored as a float, so precision drops: 0.1 reads back as 0.10000000149011612.
	            case DOUBLE:  preferencesEditor.putFloat(makeValueKey(form, formName, id, filter), (float) value.getDouble()); break;
	            case BOOLEAN: preferencesEditor.putBoolean(makeValueKey(form, formName, id, filter), value.getBoolean()); break;
	                          // pass datetime as string with full date and time
	            case DATETIME: preferencesEditor.putString(makeValueKey(form, formName, id, filter), DroidDBValue.convertDateToString(value.getDatetime(), (short) 4)); break;
	            case NONE:
	            case BINARY:
	            // These types are never stored. Removing both keys also clears any earlier value,
	            // so get returns null for them.
	            case VARIABLE: preferencesEditor.remove(makeDatatypeKey(form, formName, id, filter)); // no data to save
                               preferencesEditor.remove(makeValueKey(form, formName, id, filter)); 
                      	       break;
	            }
	        } catch (DroidDBExceptionConversionError e) {
	        	// The later remove replaces the datatype put pending in the same editor, so no
	        	// datatype is left without a value.
	        	preferencesEditor.remove(makeDatatypeKey(form, formName, id, filter)); // clear unusable data
                preferencesEditor.remove(makeValueKey(form, formName, id, filter));
	        }
        }
        // save preferences
        preferencesEditor.commit();
    }
	
	public static void set(DroidDBForm form, String formName, short id, DroidDBValue value) {
		set(form, formName, id, null, value);
	}
	
	/**
	 * Uses the calling form's own name, so negative ids are scoped to that form.
	 */
	public static void set(DroidDBForm form, short id, DroidDBValue value) {
		set(form, form.getFormName(), id, value);
	}


    /**
    * Set the value of a variable to an Integer
    *
    * @param form     DroidDB Form instance
    * @param id       Variable ID
    * @param value    The integer value to assign to a variable
    * 
    */
	public static void setInteger(DroidDBForm form, String formName, short id, Short filter, Integer value) {
        if (value == null) { // no data to store
        	set(form, formName, id, filter, (DroidDBValue)null);
        }
        else {
        	set(form, formName, id, filter, new DroidDBValue(form, value)); // set
        }
    }
	
	public static void setInteger(DroidDBForm form, String formName, short id, Integer value) {
		setInteger(form, formName, id, null, value);
	}
	
	public static void setInteger(DroidDBForm form, short id, Integer value) {
		setInteger(form, form.getFormName(), id, value);
	}


    /**
    * Set the value of a variable to a Double value
    *
    * @param form     DroidDB Form instance
    * @param id       Variable ID
    * @param value    The double value to assign to a variable
    * 
    */
	public static void setDouble(DroidDBForm form, String formName, short id, Short filter, Double value) {
        if (value == null) { // no data to store
        	set(form, formName, id, filter, (DroidDBValue)null);
        }
        else {
        	set(form, formName, id, filter, new DroidDBValue(form, value)); // set
        }
    }
	
	public static void setDouble(DroidDBForm form, String formName, short id, Double value) {
		setDouble(form, formName, id, null, value);
	}
	
	public static void setDouble(DroidDBForm form, short id, Double value) {
		setDouble(form, form.getFormName(), id, value);
	}


    /**
    * Set the value of a variable to a Boolean value
    *
    * @param form     DroidDB form instance
    * @param id       Variable ID
    * @param value    The boolean value to assign to a variable
    * 
    */
	public static void setBoolean(DroidDBForm form, String formName, short id, Short filter, Boolean value) {
        if (value == null) { // no data to store
        	set(form, formName, id, filter, (DroidDBValue)null);
        }
        else {
        	set(form, formName, id, filter, new DroidDBValue(form, value)); // set
        }
    }
	
	public static void setBoolean(DroidDBForm form, String formName, short id, Boolean value) {
		setBoolean(form, formName, id, null, value);
	}
	
	public static void setBoolean(DroidDBForm form, short id, Boolean value) {
		setBoolean(form, form.getFormName(), id, value);
	}


    /**
    * Set the value of a variable to a string value
    *
    * @param form     DroidDB form instance
    * @param id       Variable ID
    * @param value    The string value to assign to a variable
    * 
    */
	public static void setString(DroidDBForm form, String formName, short id, Short filter, String value) {
        if (value == null) { // no data to store
        	set(form, formName, id, filter, (DroidDBValue)null);
        }
        else {
        	set(form, formName, id, filter, new DroidDBValue(form, value)); // set
        }
    }
	
	public static void setString(DroidDBForm form, String formName, short id, String value) {
		setString(form, formName, id, null, value);
	}
	public static void setString(DroidDBForm form, short id, String value) {
		setString(form, form.getFormName(), id, value);
	}

	/**
	* Sets a string variable without a DroidDBForm reference.
	* The application name passed in is used to build the preference keys.
	* Only variable ids from 0 up to MAX_VARIABLES are accepted.
	 */
	public static void setString(Context context, String applicationName, short id, String value) {
        // Only application-scoped ids 0..99 are accepted, so form-scoped and SMS ids cannot be
        // written without a form.
        if (id < 0 || id >= MAX_VARIABLES) { 
        	return; 
        }          
        // get a reference to the permanent own preferences for editing
    	SharedPreferences settings = context.getSharedPreferences("DroidDB", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        if (value == null) { // clear the value if no value is specified
            preferencesEditor.remove(applicationName + _DATATYPE + keySuffix(id));
	        preferencesEditor.remove(applicationName + _VALUE + keySuffix(id)); 
        }
        else {
            preferencesEditor.putInt(applicationName + _DATATYPE + keySuffix(id), DroidDBEnumDatatype.STRING.ordinal()); // type of data and value
            preferencesEditor.putString(applicationName + _VALUE + keySuffix(id), value);
        }
        // save preferences
        preferencesEditor.commit();
    }


    /**
    * Set the value of a variable to a datetime value
    *
    * @param form     DroidDB form instance
    * @param id       Variable ID
    * @param value    The datetime value to assign to a variable
    * 
    */
	public static void setDatetime(DroidDBForm form, String formName, short id, Short filter, Date value) {
        if (value == null) { // no data to store
        	set(form, formName, id, filter, (DroidDBValue)null);
        }
        else {
        	set(form, formName, id, filter, new DroidDBValue(form, value)); // set
        }
    }
	public static void setDatetime(DroidDBForm form, String formName, short id, Date value) {
		setDatetime(form, formName, id, null, value);
	}
	public static void setDatetime(DroidDBForm form, short id, Date value) {
		setDatetime(form, form.getFormName(), id, value);
	}


    /**
    * Get the value of a variable 
    *
    * @param form     DroidDB form instance
    * @param id       Variable ID
    *
    * @return         DroidDBValue instance
    * 
    */
    public static DroidDBValue get(DroidDBForm form, short id, Short filter) {
    	
    	DroidDBValue value = null; // value of the variable to return
    	
    	if (id < FIRST_ID || id >= MAX_VARIABLES) { 
        	return value; // return null for invalid variable id
        }
    	
    	SharedPreferences settings = form.getActivity().getSharedPreferences("DroidDB", Context.MODE_PRIVATE);   	
    	
    	// Determine the data type from either the local or global data type variables
    	
    	DroidDBEnumDatatype type = DroidDBEnumDatatype.fromOrdinal(settings.getInt(makeDatatypeKey(form, form.getFormName(), id, filter), DroidDBEnumDatatype.NONE.ordinal()));
    	
    	switch(type) {
			case STRING:   value = new DroidDBValue(form, settings.getString(makeValueKey(form, form.getFormName(), id, filter), "")); break;
			
			// If the datatype key exists but the value key does not, the defaults here apply: "",
			// 0, 0.0 or false.
			case INTEGER:  value = new DroidDBValue(form, Integer.valueOf(settings.getInt(makeValueKey(form, form.getFormName(), id, filter), 0))); break;
			case DOUBLE:   value = new DroidDBValue(form, Double.valueOf(settings.getFloat(makeValueKey(form, form.getFormName(), id, filter), 0))); break;
			case BOOLEAN:  value = new DroidDBValue(form, Boolean.valueOf(settings.getBoolean(makeValueKey(form, form.getFormName(), id, filter), false))); break;
				           // convert stored string to datetime
			case DATETIME:  try {
							// On a conversion failure, control falls through into the NONE case
							// and null is returned.
							value = new DroidDBValue(form, DroidDBValue.convertStringToDate(form,settings.getString(makeValueKey(form, form.getFormName(), id, filter), ""))); break;
				            } catch (DroidDBExceptionConversionError e) {
				            	// do nothing, this should not happen because DATETIME variables are always stored
				            	// as a string with full date and time
				            }
			case NONE:      break;
    	}
    	
    	return value; // return value whether it has data or none
   }
    
   public static DroidDBValue get(DroidDBForm form, short id) {
	   return get(form, id, null);
   }

   /**
    * Get the value of an Integer variable 
    *
    * @param form     DroidDB form instance
    * @param id       Variable ID
    * 
    * @return         Integer value or null if unsuccessful
    * 
    */
    public static Integer getInteger(DroidDBForm form, short id, Short filter) {

    	Integer valueInt = null;     
    	// use general get for DroidDBValue
    	DroidDBValue value = get(form, id, filter);
    	// A null or empty string value returns null with no message. Only a failed conversion
    	// shows the error box, and that still returns null.
    	if (value == null || value.isZeroLengthString()) {
    		// don't show a Toast message, but just return null. 
    		return valueInt;
    	}
    	else {
	    	try {
	    		valueInt = value.getInteger();
	    	}
	    	catch(DroidDBExceptionConversionError e) {
	    		DroidDBMessageBox.show(form.getActivity(), form, R.string.err_conversion_error);
	    	}
	    	return valueInt;
    	}
    }
    
    public static Integer getInteger(DroidDBForm form, short id) {
    	return getInteger(form, id, null);
    }
    
    public static Integer getInteger(Context context, short id) {
    	// Reads the SMS receive variable index without a form reference
    	
    	if (id != SMS_RECEIVE_IDXVARIABLE) { 
        	return null; // operation not allowed
        }
    	
    	SharedPreferences settings = context.getSharedPreferences("DroidDB", Context.MODE_PRIVATE);
    	Integer valInteger = null;
    	int NOT_DEFINED = 101;
    	try {
    	    // A stored 101 cannot be told apart from an unset value and reads as null. If set
    	    // stored this id under a non-integer type, getInt throws ClassCastException and null
    	    // is returned.
    	    int iRetVal = settings.getInt(_VALUE + keySuffix(id), NOT_DEFINED);
    	    if (iRetVal != NOT_DEFINED) {
    	        valInteger = iRetVal;
    	    }
    	} catch (ClassCastException e) {
    	}
    	return valInteger;
    }

    /**
    * Get the value of a Double variable 
    *
    * @param form     DroidDB form instance
    * @param id       Variable ID
    * 
    * @return         Double value or null if unsuccessful
    * 
    */
    public static Double getDouble(DroidDBForm form, short id, Short filter) {

    	Double valueDbl = null;     
    	// use general get for DroidDBValue
    	DroidDBValue value = get(form, id, filter);
    	if (value == null || value.isZeroLengthString()) {
    		// don't show a Toast message, but just return null. 
    		return valueDbl;
    	}
    	else {
	    	try {
	    		valueDbl = value.getDouble();
	    	}
	    	catch(DroidDBExceptionConversionError e) {
	    		DroidDBMessageBox.show(form.getActivity(), form, R.string.err_conversion_error);
	    	}
	    	return valueDbl;
    	}
    }
    
    public static Double getDouble(DroidDBForm form, short id) {
    	return getDouble(form, id, null);
    }

    /**
    * Get the value of a Boolean variable 
    *
    * @param form     The DroidDB form instance
    * @param id       Variable ID
    * 
    * @return         Boolean value, true or false or null if unsuccessful reading the variable
    * 
    */
    public static Boolean getBoolean(DroidDBForm form, short id, Short filter) {

    	Boolean valueBool = null;     
    	// use general get for DroidDBValue
    	DroidDBValue value = get(form, id, filter);
    	if (value == null || value.isZeroLengthString()) {
    		// don't show a Toast message, but just return null. 
    		return valueBool;
    	}
    	else {
	    	try {
	    		valueBool = value.getBoolean();
	    	}
	    	catch(DroidDBExceptionConversionError e) {
	    		DroidDBMessageBox.show(form.getActivity(), form, R.string.err_conversion_error);
	    	}
	    	return valueBool;
    	}
    }
    
    public static Boolean getBoolean(DroidDBForm form, short id) {
    	return getBoolean(form, id, null);
    }

    /**
    * Get the value of a string variable 
    *
    * @param form	  DroidDB form instance
    * @param id       Variable ID
    * @param filter   Optional
    * 
    * @return         String value or null if unsuccessful
    * 
    */
    public static String getString(DroidDBForm form, short id, Short filter) {

    	String valueStr = null;     
    	// use general get for DroidDBValue
    	DroidDBValue value = get(form, id, filter);
    	// Unlike the other typed getters, a stored empty string is returned as "" rather than
    	// null.
    	if (value == null) {
    		// don't show a Toast message, but just return null. 
    		return valueStr;
    	}
    	else {
	    	try {
	    		valueStr = value.getString();
	    	}
	    	catch(DroidDBExceptionConversionError e) {
	    		DroidDBMessageBox.show(form.getActivity(), form, R.string.err_conversion_error);
	    	}
	    	return valueStr;
    	}
    }
    
    public static String getString(DroidDBForm form, short id) {
    	return getString(form, id, null);
    }
    
    public static String getString(Context context, short id) {
    	// Reads the SMS receive application or form name without a form reference
    	
    	if (id != SMS_RECEIVE_APPLICATION && id != SMS_RECEIVE_FORMNAME) { // if not a valid variable id number, return null.
        	return null; 
        }
    	
    	SharedPreferences settings = context.getSharedPreferences("DroidDB", Context.MODE_PRIVATE);
   
    	String valString = null;
    	
    	try {
    	    // An unset key reads as null. A value stored under a non-string type throws
    	    // ClassCastException and also reads as null.
    	    valString = settings.getString(_VALUE + keySuffix(id), null);
    	} catch (ClassCastException e) {
    	}
    	return valString;
    }

    /**
    * Get the value of a datetime variable 
    *
    * @param form	  DroidDB form instance
    * @param id       Variable ID
    * @param filter   Optional
    * 
    * @return         Date value or null if unsuccessful
    * 
    */
    public static Date getDatetime(DroidDBForm form, short id, Short filter) {

    	Date valueDatetime = null;     
    	// use general get for DroidDBValue
    	DroidDBValue value = get(form, id, filter);
    	if (value == null || value.isZeroLengthString()) {
    		// don't show a Toast message, but just return null. 
    		return valueDatetime;
    	}
    	else {
	    	try {
	    		valueDatetime = value.getDatetime();
	    	}
	    	catch(DroidDBExceptionConversionError e) {
	    		DroidDBMessageBox.show(form.getActivity(), form, R.string.err_conversion_error);
	    	}
	    	return valueDatetime;
    	}
    }
    
    public static Date getDatetime(DroidDBForm form, short id) {
    	return getDatetime(form, id, null);
    }
   

	/**
     * Used to embed a DroidDB variable within a property value string.
     * If the str1 string starts with @var(, followed by >= 1 digit and 
     * followed by a right paren, then a variable is read and returned. In this case,
     * the value read is treated as a string.  Otherwise, the original str1
     * string is returned.  If the variable is not set (null) the original
     * str1 string is returned.
     *
     * @param form
     * @param str1
     *
     * @return String containing variable value or original string
     */	
	public static String resolve(DroidDBForm form, String str1 ) {
		
		String result;
		// str1 must not be null. The "@var(" prefix is matched ignoring case, but only at the very
		// start of the string.
		String lowerStr = str1.toLowerCase();
		String vstr;
		
		int i,lenstr1;
		int idx = lowerStr.indexOf("@var(");
		short idxVariable = 0;
		boolean gotvar = false;
		result = str1; // initialize to the input string

		if ( idx == 0 ) {

			/* Get variable,  first determine length of the idx specifier */
			lenstr1 = str1.length();
			i = 5;
			while ( i < lenstr1 ) {

				switch (str1.charAt(i)) {
				case ')':
					// "@var()" has no digits between the parens and is left unresolved.
					if ( i != 5 ) {
						gotvar = true; // at least one digit between the parens
					}
					// Setting i to the length ends the loop after the increment. Text after ")" is
					// ignored, so "@var(12)abc" resolves to variable 12 alone.
					i = lenstr1;
					break; // stop at right paren
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case '0':
					// The short cast wraps on long digit strings. "@var(70000)" gives 4464, which
					// is out of range, so the input is returned. "@var(65531)" gives -5 and reads
					// the form's OID variable.
					idxVariable = (short)(10*idxVariable + (str1.charAt(i) - '0'));
					break;
				default:
					gotvar = false;
					// Any other character, or running out of input before ")", leaves gotvar false
					// and returns str1 unchanged.
					i = lenstr1;
					break;
				}
				
				++i;
			} 
		}

		if(gotvar == true) {	

			// A stored value of any type is converted to text. An unset variable or a failed
			// conversion keeps the original string; a failed conversion also shows an error box
			// first.
			vstr = DroidDBVariable.getString(form, idxVariable);					
			if (vstr != null) {				
				result = vstr;
			}
		} 
		
		return (result);
	}
	
}
