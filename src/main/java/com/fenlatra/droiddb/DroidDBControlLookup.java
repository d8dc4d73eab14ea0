package com.fenlatra.droiddb;

import android.view.Gravity;
import android.widget.TextView;

import java.io.EOFException;
import java.io.IOException;

/**
 * Child class for managing DroidDB Lookup controls
 *
 * @see DroidDBForm
 * @see DroidDBControl
 */
public class DroidDBControlLookup extends DroidDBControl
{
    // Remote table name
    private String              remoteTableName;

    // Local column key definition
    private DroidDBEnumDatatype localKeyDatatype;
    /**
     * Used only when the local key is a VARIABLE, as the variable id passed to
     * DroidDBVariable.get.
     */
    private short               localKeyId;
    /**
     * Resolved once in the constructor against the form's table definition. That position is then
     * used to read the key from the current record.
     */
    private String              localKeyColumnName;

    // Remote column definitions: Keys and value
    private DroidDBEnumDatatype remoteKeyDatatype;
    /**
     * Used only on the mEnableCe path, both as the key column id and to build the property id of
     * the filter.
     */
    private short               remoteKeyId;
    /**
     * Used on both query paths: as the quoted filter column of the SQL query and as column 1 of
     * the mEnableCe table definition.
     */
    private String              remoteKeyColumnName;
    /**
     * Not read from the stream. It is the control's own data type, so the value column is
     * described with the type the control displays.
     */
    private DroidDBEnumDatatype remoteValueDatatype;
    /**
     * Used only on the mEnableCe path, as the id of the value column.
     */
    private short               remoteValueId;
    /**
     * Used on both query paths: as the only selected column of the SQL query and as column 0 of
     * the mEnableCe table definition.
     */
    private String              remoteValueColumnName;
    
    // The Android control associated with this control
    private TextView            lookup;
    /**
     * Set from the font code in the constructor. display uses it both for found values and for the
     * "######" shown on a conversion error.
     */
    boolean                     underline;
    
    // The current value of the Lookup to be set in the current record
    private DroidDBValue        value;

    // Presentation information
    private short               format;

    /**
     * Constructor - Load a Lookup from the database file
     *
     * @param   form         - Form
     * @param   dis          - InputStream
     * @param   controlType  - Control type of the DroidDBControlLookup
     * @param   ref          - Index of this control
     * @throws  IOException
     * @throws  EOFException
     * @throws  DroidDBExceptionNotImplemented
     * @throws  DroidDBExceptionReportAndTerminate
     */
    public DroidDBControlLookup (
        DroidDBForm form,
        DroidDBBufferedInputStream dis,
        DroidDBEnumControlType controlType,
        short ref
    )
        throws
            EOFException,
            IOException,
            DroidDBExceptionNotImplemented,
            DroidDBExceptionReportAndTerminate
    {
        // Call the parent class constructor
        super (form, dis, controlType, ref);

        // Read in and ignore a byte
        dis.readByte ();

        // Read in and ignore a byte
        dis.readByte ();
        
        // Read in the remote table name
        remoteTableName = dis.readString ();

        // Read in the local column key datatype to look up
        localKeyDatatype = DroidDBEnumDatatype.toDroidDBEnumDatatype (dis.readByte ());

        // Read in the local column key id to look up
        localKeyId =  dis.readShort ();
        
        // Read in the local column key name to look up
        localKeyColumnName = dis.readString ();

        // Get the column position for the field loaded in the binding of this control when read
        setColumnPositionWhenReading (form.getTableDefinition ().findColumnPositionWhenReading (localKeyColumnName));

        // Read in the remote column key datatype to look up
        remoteKeyDatatype = DroidDBEnumDatatype.toDroidDBEnumDatatype (dis.readByte ());
        
        // Read in the remote column key id to look up
        remoteKeyId = dis.readShort ();

        // Read in the remote column key name to look up
        remoteKeyColumnName = dis.readString ();

        // Obtain the datatype of the datum associated with the control
        remoteValueDatatype = getDatatypeOfData ();

        // Read in the remote column value id of the value corresponding to the key
        remoteValueId = dis.readShort ();

        // Read in the remote column value of value corresponding to key
        remoteValueColumnName = dis.readString ();

        // Read in the formatting for display of the value
        switch (getDatatypeOfData ())
        {
        // A format byte is stored only for INTEGER, DOUBLE and DATETIME data. For other types
        // nothing is read and format keeps its default of 0. display passes this one value as both
        // format arguments when converting and printing.
        case INTEGER:
        case DOUBLE:
            {
                format = dis.readByte ();
                break;
            }

        // DATETIME data also carries one format byte, read the same way as in the numeric case.
        case DATETIME:
            {
                format = dis.readByte ();
                break;
            }

        // Reading a format byte for any other datatype would shift every later field of the
        // stream.
        default:
            break;
        }

        // Build an Android TextView
        lookup = new TextView (form.getContext ());

        // Attach the text view as this control's view
        setView (lookup, false);

        // Set the font according to the specified font code
        underline = DroidDBFont.setFont (lookup, getFontCode ());
        
        // Set the text color
        lookup.setTextColor (getColorForeground ());
        
        // Set the background color
        lookup.setBackgroundColor (getColorBackground ());
        
        // Lookups never trigger a recalc
        setChangeTriggersRecalc (false);

        // Right-align numbers, left-align everything else
        switch (getDatatypeOfData ())
        {
        // Alignment follows the control's data type, not the type of the key.
        case INTEGER:
        case DOUBLE:
            {
                lookup.setGravity (Gravity.RIGHT);
                break;
            }

        default:
            {
                lookup.setGravity (Gravity.LEFT);
                break;
            }
        }
        
        // Initialize the lookup value to no value
        value = null;
    }

    /**
     * Method to display the lookup
     *
     * @return              - true if the new value should be written to the Form's current record, else false
     * @throws              - DroidDBExceptionNotImplemented
     */
    @Override
    public boolean display ()
        throws DroidDBExceptionNotImplemented
    {
        // Initialize the flag indicating the lookup value should be written
        boolean needsToBeWritten = false;

        // Catch any conversion errors writing out the display value
        try
        {
            // Perform the lookup
            value = doLookup ();
            
            // If no value found based on this current record value
            if (value == null)
            {
                // Set the current record entry to null
                setValueWhenMacroIsRunning (null);
            }

            // Otherwise, if the value is a zero length string
            else if (value.isZeroLengthString ())
            {
                // Set the current record entry to null
                setValueWhenMacroIsRunning (null);

                // And set the value to null, since a zero length string return is equivalent to no value
                value = null;
            }
            
            // Otherwise, a corresponding non-null value was found based on the current record value
            else
            {
                // Convert it to the datatype of this control if it needs converting
                value.convertToDatatype (getDatatypeOfData (), format, format);

                // Set the current record entry to the new DroidDBValue
                setValueWhenMacroIsRunning (value);
            }
            
            // If no macro is running then display the TextView 
            if (getForm ().getCurrentlyRunningMacro () == null)
            {
                // If this field has a non-null value
                if (value != null)
                {
                    // If the font is to be underlined
                    if (underline)
                    {
                        // Write out the string, underlined, in the lookup
                        DroidDBFont.setUnderlinedText (lookup, value.getString (format, format));
                    }
                    
                    // Otherwise, write out the string in the lookup with no underline
                    else
                    {
                        // Write out the string in the lookup
                        lookup.setText (value.getString (format, format));
                    }
                }
                
                // Otherwise, this field has a null value
                else
                {
                    // Write out a null string
                    lookup.setText ("");
                }
            }

            // If the control is not read-only
            if (!getReadOnly ())
            {
                // Indicate to the caller the control has a new value to be written
                needsToBeWritten = true;
            }
        }

        // Catch any conversion errors
        catch (DroidDBExceptionConversionError e)
        {
            // If no macro is running
            if (getForm ().getCurrentlyRunningMacro () == null)
            {
                // If the font is to be underlined
                if (underline)
                {
                    // Write out the string, underlined, in the lookup
                    DroidDBFont.setUnderlinedText (lookup, "######");
                }
                
                // Otherwise, write out the string in the lookup with no underline
                else
                {
                    // Write out the string in the lookup
                    lookup.setText ("######");
                }

                // Then show message box listing the error
                DroidDBMessageBox.show (getForm ().getActivity (), getForm (), R.string.err_conversion_error);
            }
            
            // Otherwise, a macro is running
            else
            {
                // Get the current running macro
                DroidDBMacro macro = getForm ().getCurrentlyRunningMacro ();
                
                // Display an informative message
                macro.showMessage (R.string.err_conversion_error, true);
            }

            // Set the current record entry to a null value since there is no valid value
            value = null;
            // The stored value is cleared too, so getValue returns null after a conversion error.
            // needsToBeWritten is still false here, because the try block sets it only as its last
            // step.
            setValueWhenMacroIsRunning (null);
        }
        
        // Return the flag indicating the new lookup value should be written
        return needsToBeWritten;
    }

    /**
     * Method to display the default lookup value
     *
     * @throws                    - DroidDBExceptionNotImplemented
     */
    @Override
    public void displayDefault ()
        throws
            DroidDBExceptionNotImplemented
    {
        // Redisplay the lookup
        display ();
    }

    /**
     * Method to blank out the lookup
     */
    @Override
    public void displayNoRecord ()
    {
        // Set the current record entry to null
        setValueWhenMacroIsRunning (null);
        
        // Blank out the displayed lookup only if no macro is running
        if (getForm ().getCurrentlyRunningMacro () == null)
        {
            // Blank out the displayed lookup
            lookup.setText ("");
        }
    }

    /**
     * Method to get the current value to be set in the current record
     *
     * @return The value of the current lookup
     */
    @Override
    public DroidDBValue getValue ()
    {
        // Return the current value set for this lookup
        return value;
    }

    /**
     * Method to perform a lookup
     *
     * @return              - The datum retrieved from the lookup, or null if no remote value found for the key
     */
    public DroidDBValue doLookup ()
    {
        // If the local key to look up is not a variable
        if (localKeyDatatype != DroidDBEnumDatatype.VARIABLE)
        {
            // If there is no current record
            if (getForm ().getTable ().getCursorCurrentRecord () == null)
            {
                // Return a null value
                return null;
            }

            // If the column value is null (lookup cannot be performed)
            if (getForm ().getTable ().getCursorCurrentRecord ().isNull (getColumnPositionWhenReading ()))
            {
                // Return a null value
                return null;
            }
        }

        // Initialize the key value
        DroidDBValue keyValue;

        // Based on the type of key
        switch (localKeyDatatype)
        {
            // The key is read with the type declared for the local key, not the column's own type.
            // For every type but VARIABLE, a missing current record or a null key column has
            // already returned null above. On the plain SQL path the key, whatever its type, is
            // bound as the string from getStringData, and a failed conversion returns null without
            // querying.
            case INTEGER:
            {
                // Retrieve the value for the key
                keyValue = new DroidDBValue (getForm (), getForm ().getTable ().getCursorCurrentRecord ().getInt (getColumnPositionWhenReading ()));

                break;
            }

            case DOUBLE:
            {
                // Retrieve the value for the key
                keyValue = new DroidDBValue (getForm (), getForm ().getTable ().getCursorCurrentRecord ().getDouble (getColumnPositionWhenReading ()));

                break;
            }

            case BOOLEAN:
            {
                // Retrieve the value for the key
                keyValue = new DroidDBValue (getForm (), getForm ().getTable ().getCursorCurrentRecord ().getBoolean (getColumnPositionWhenReading ()));

                break;
            }

            case STRING:
            {
                // Retrieve the value for the key
                keyValue = new DroidDBValue (getForm (), getForm ().getTable ().getCursorCurrentRecord ().getString (getColumnPositionWhenReading ()));

                break;
            }

            case DATETIME:
            {
                // Retrieve the value for the key
                keyValue = new DroidDBValue (getForm (), getForm ().getTable ().getCursorCurrentRecord ().getDatetime (getColumnPositionWhenReading ()));

                break;
            }

            // VARIABLE keys skip the current-record checks above, so a lookup by variable runs
            // even with no current record. An unset variable still gives no value.
            case VARIABLE:
            {
                // Retrieve the variable for the key
                keyValue = DroidDBVariable.get (getForm (), localKeyId);

                // If the variable has no value
                if (keyValue == null)
                {
                    // Return a null value
                    return null;
                }

                break;
            }

            // Otherwise, we do not know how to retrieve the key value
            default:
            {
                // Return a null value
                return null;
            }
        }

        // The value found by the lookup
        DroidDBValue value;

        // Initialize the column position in the returned query for the value
        int VALUE_COLUMN;

        // Try to perform the lookup
        DroidDBCursor lookupCursor;

        // If mEnableCe is not in use
        if (getForm ().getDatabase ().getmEnableCe () == null)
        {
            // Only need return the value for a single column query from the desired lookup record
            String [] columns = new String [1];

            // Column value always at position 0, the only position
            VALUE_COLUMN = 0;

            // Build the column entry
            columns [VALUE_COLUMN] = "\"" + remoteValueColumnName + "\"";

            // Build the filter string
            String selection = "\"" + remoteKeyColumnName + "\" = ?";

            // Initialize the filter string arguments
            String [] selectionArguments = new String [1];

            // Catch any conversion errors
            try
            {
                // Set the value of the key by converting the key value to an equivalent string
                selectionArguments [0] = keyValue.getStringData ();
            }

            // Catch conversion errors
            catch (DroidDBExceptionConversionError e)
            {
                // Return without doing a lookup
                return null;
            }

            // Query the database to look up the value corresponding to the key
            lookupCursor = getForm ().getDatabase ().query (
                "\"" + remoteTableName + "\"",   // Use the remote table name
                columns,                         // The columns required per the above
                selection,                       // Where the column corresponding to the key
                selectionArguments,              // Match a field having the specified key string value
                null                             // No order by
            );
        }

        // Otherwise mEnableCe is in use
        else
        {
            // Set the column position in the returned query for the value
            VALUE_COLUMN = 1;

            // Build a two-column table definition for the remote table
            DroidDBmEnableCe.DroidDBCeTableDefinition tableDefCe = new DroidDBmEnableCe.DroidDBCeTableDefinition (remoteTableName, 2);

            // Set the properties for the value
            tableDefCe.column [0].columnName = remoteValueColumnName;
            // Column 0 of this definition describes the value and column 1 the key. On this path
            // the value is read from position 1 of the returned cursor.
            tableDefCe.column [0].datatype = DroidDBmEnableCeTable.datatypeToCeType (remoteValueDatatype);
            tableDefCe.column [0].id = remoteValueId;

            // Set the properties for the key
            tableDefCe.column [1].columnName = remoteKeyColumnName;
            // The key datatype and id set here are also used to build the property id of the
            // single filter criterion below, which is compared with the key value.
            tableDefCe.column [1].datatype = DroidDBmEnableCeTable.datatypeToCeType (remoteKeyDatatype);
            tableDefCe.column [1].id = remoteKeyId;

            // True if filter should be an AND, false if OR
            boolean filterCriteriaAndOperator = false;

            // Number of filter criteria
            int filterCriteriaCount = 1;

            // Array of the property ids of the filter columns
            int [] propid = {DroidDBmEnableCeTable.getCePropid (DroidDBmEnableCeTable.datatypeToCeType (remoteKeyDatatype),
                                                                remoteKeyId)};

            // Array of the operators of the criteria
            short [] operator = {10};

            // Array of the values of the criteria
            DroidDBValue [] property = {keyValue};

            // Catch any conversion errors
            try
            {
                // Perform the query of the CE database
                lookupCursor = getForm ().getDatabase ().mEnableCeQuery (true,
                                                                         tableDefCe,         // The columns required per the above
                                                                         filterCriteriaCount,// Number of filter criteria
                                                                         propid,             // Array of the property ids of the filter columns
                                                                         operator,           // Array of the operators of the criteria
                                                                         property,           // Array of the values of the criteria
                                                                         filterCriteriaAndOperator,       // True if filter should be an AND, false if OR
                                                                         false,
                                                                         0,
                                                                         null);
            }

            // Catch conversion errors
            catch (DroidDBExceptionConversionError e)
            {
                // Return without doing a lookup
                return null;
            }
        }

        // If the cursor is empty (no match to the key)
        if (lookupCursor.empty ())
        {
            // Close the lookup
            lookupCursor.close ();

            // Indicate we have a null value to set in the current record
            return null;
        }

        // Otherwise, the lookup returned a record for the key

        // Point at the first returned record
        lookupCursor.moveToFirst ();

        // If the lookup value is null
        if (lookupCursor.isNull (VALUE_COLUMN))
        {
            // Just close the cursor
            lookupCursor.close ();

            // Likewise, the current record also gets a null value
            return null;
        }

        // Based on the datatype of data associated to this control
        switch (getDatatypeOfData ())
        {
            // The looked-up value is read with the control's own data type. An empty result and a
            // null column have already become null above, and display treats a zero-length string
            // the same way.
            case INTEGER:
            {
                // Get the integer from the returned column and create the appropriate data value
                value = new DroidDBValue (getForm (), lookupCursor.getInt (VALUE_COLUMN));

                break;
            }

            case DOUBLE:
            {
                // Get the double from the returned column and create the appropriate data value
                value = new DroidDBValue (getForm (), lookupCursor.getDouble (VALUE_COLUMN));

                break;
            }

            case BOOLEAN:
            {
                // Get the boolean from the returned column and create the appropriate data value
                value = new DroidDBValue (getForm (), lookupCursor.getBoolean (VALUE_COLUMN));

                break;
            }

            case STRING:
            {
                // Get the string from the returned column
                value = new DroidDBValue (getForm (), lookupCursor.getString (VALUE_COLUMN));

                break;
            }

            case DATETIME:
            {
                // Get the date-time from the returned column
                value = new DroidDBValue (getForm (), lookupCursor.getDatetime (VALUE_COLUMN));

                break;
            }

            // Illegal datatype to be looked up
            default:
            {
                // Just close the cursor
                lookupCursor.close ();

                // Likewise, the current record also gets a null value
                return null;
            }
        }

        // Close the cursor
        lookupCursor.close ();

        // Return the new value
        return value;
    }

    /**
     * Method to return the local key column name of the lookup
     * 
     * @return   The name of the local key column of the lookup
     */
    public String getLocalKeyColumnName ()
    {
        // Return the local key column name
        return localKeyColumnName;
    }
}
