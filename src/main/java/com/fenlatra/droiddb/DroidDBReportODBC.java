/*
 * Emulates an ODBC-style handle API (environment, connection, statement) over the form's database,
 * so report code can run queries with ODBC call order. Callers go allocEnv, allocConnect,
 * allocStmt, then one of the prepare overloads, bindParameter and bindColumn, then execute, and
 * fetch in a loop; freeStmt releases the statement. A Statement keeps the prepared query, the
 * bound parameter and column containers and the open cursor, and each successful fetch writes the
 * current row into the bound column containers. execute picks the back end: a plain query when the
 * database has no mEnableCe object, otherwise a filtered mEnableCe search or a single-record open
 * by oid.
 */
package com.fenlatra.droiddb;

public class DroidDBReportODBC {
    /**
     * Option codes for freeStmt; SQL_DROP runs the other three and then drops every reference the
     * statement holds.
     */
    protected static final int SQL_CLOSE        = 0;
    protected static final int SQL_DROP         = 1;
    protected static final int SQL_UNBIND       = 2;
    protected static final int SQL_RESET_PARAMS = 3;

    /**
     * Supplies the database at execute and in getData, and is passed to each DroidDBValue that
     * getData builds.
     */
    private DroidDBForm                           form;

    public DroidDBReportODBC (DroidDBForm form) {
        this.form = form;
    }

    /**
     * Environment is a non-static inner class with a private constructor, so instances come only
     * from this method and stay tied to this report object.
     */
    public Environment allocEnv () {
        return new Environment ();
    }

    /**
     * Holds no state; freeEnv does nothing.
     */
    public class Environment {
        private Environment () {
        }

        public Connection allocConnect () {
            return new Connection ();
        }

        public void freeEnv () {
        }
    }

    /**
     * driverConnect and disconnect do nothing and error returns null; only allocStmt and getInfo
     * do work.
     */
    public class Connection {
        private Connection () {
        }

        public void driverConnect () {
        }

        /**
         * The double-quote character returned here becomes each new Statement's identifier quote,
         * which execute wraps around the table and order-by names.
         */
        public String getInfo () {
            return "\"";
        }

        public Statement allocStmt () {
            return new Statement (getInfo ());
        }

        public void disconnect () {
        }

        public void freeConnect () {
            disconnect ();
        }

        public String error () {
            return null;
        }
    }

    public class Statement {
        /**
         * An oidRestriction equal to this value means no single-record restriction, so oid 0
         * cannot be selected that way.
         */
        private final static int OID_RESTRICTION_OFF = 0;

        private String                                  identifierQuoteCharacter;
        private String                                  tableName;
        private String[]                                columns;
        /**
         * Indexed by the cursor column index that getData computes, not by the caller's column
         * number.
         */
        DroidDBEnumDatatype[]                           datatypes;
        private String                                  selection;
        private String                                  orderBy;
        /**
         * One slot per result column; fetch fills every non-null slot with the current row's
         * value.
         */
        private DroidDBValueContainer[]                 boundColumns;
        /**
         * Slots for 1-based parameter numbers; execute reads them in slot order.
         */
        private DroidDBValueContainer[]                 boundParameters;
        private DroidDBCursor                           cursor;
        private DroidDBReport.DroidDBReportTable        table;
        private DroidDBmEnableCe.DroidDBCeTableDefinition   tableDefCe;
        private int                                     filterCriteriaCount;
        private int[]                                   propid;
        private short[]                                 operator;
        private boolean                                 filterCriteriaAndOperator;
        private boolean                                 additionalCriteriaForReport;
        private int                                     oidRestriction;
        /**
         * Set once the single oid-restricted record has been fetched, or up front when prepare is
         * told there are no records, so later fetches return false.
         */
        private boolean                                 oidRestrictionEndOfFile;

        /**
         * All query state starts null or off; a prepare overload must run before numResultCols,
         * bindColumn or bindParameter, since those read arrays set there.
         */
        private Statement (String identifierQuoteCharacter) {
            this.identifierQuoteCharacter = identifierQuoteCharacter;
            this.tableName = null;
            this.columns = null;
            this.datatypes = null;
            this.selection = null;
            this.orderBy = null;
            this.boundColumns = null;
            this.boundParameters = null;
            this.cursor = null;
            this.table = null;
            this.tableDefCe = null;
            this.filterCriteriaCount = 0;
            this.propid = null;
            this.operator = null;
            this.filterCriteriaAndOperator = false;
            this.additionalCriteriaForReport = false;
            this.oidRestriction = OID_RESTRICTION_OFF;
            this.oidRestrictionEndOfFile = false;
        }

        /**
         * Prepares a query. Action of non-ODBC version: prepare the table for query
         *
         * @param tableName
         * @param columns
         * @param datatypes
         * @param selection
         * @param parameterCount
         * @param orderBy
         */
        public void prepare (final String tableName, final String[] columns, final DroidDBEnumDatatype[] datatypes, final String selection,
                    final short parameterCount, final String orderBy) {
            // Used for the plain-database path, where execute passes these strings to the database
            // query.
            this.tableName = tableName;
            this.columns = columns;
            this.datatypes = datatypes;
            this.selection = selection;
            this.orderBy = orderBy;
            // numResultCols reads the columns field assigned just above, so that assignment must
            // come first.
            this.boundColumns = new DroidDBValueContainer[numResultCols ()];
            for (short columnNumber = 0; columnNumber < numResultCols (); columnNumber++) {
                this.boundColumns[columnNumber] = null;
            }
            this.boundParameters = new DroidDBValueContainer[parameterCount];
            for (short parameterNumber = 0; parameterNumber < parameterCount; parameterNumber++) {
                this.boundParameters[parameterNumber] = null;
            }
        }

        /**
         * Prepares a query restricted to a single record. Action of non-ODBC version: prepare the table for query
         *
         * @param table
         * @param tableDefCe
         * @param datatypes
         * @param oidRestriction
         * @param noRecords
         */
        public void prepare (final DroidDBReport.DroidDBReportTable table, final DroidDBmEnableCe.DroidDBCeTableDefinition tableDefCe,
                    final DroidDBEnumDatatype[] datatypes, final int oidRestriction, final boolean noRecords) {
            // On a fresh statement columns is null, so numResultCols here counts table.column
            // minus one.
            this.table = table;
            this.tableDefCe = tableDefCe;
            this.datatypes = datatypes;
            this.oidRestriction = oidRestriction;
            // With noRecords the restriction starts at end-of-file, so the first fetch returns
            // false without moving the cursor.
            if (noRecords) {
                this.oidRestrictionEndOfFile = true;
            } else {
                this.oidRestrictionEndOfFile = false;
            }
            this.boundColumns = new DroidDBValueContainer[numResultCols ()];
            for (short columnNumber = 0; columnNumber < numResultCols (); columnNumber++) {
                this.boundColumns[columnNumber] = null;
            }
            // No parameters are needed because execute opens the table by tableDefCe alone in this
            // mode.
            this.boundParameters = new DroidDBValueContainer[0];
        }

        /**
         * Prepares a query. Action of non-ODBC version: prepare the table for query
         *
         * @param table
         * @param tableDefCe
         * @param datatypes
         * @param filterCriteriaCount
         * @param propid
         * @param operator
         * @param filterCriteriaAndOperator
         * @param additionalCriteriaForReport
         * @param parameterCount
         * @param orderBy
         */
        public void prepare (final DroidDBReport.DroidDBReportTable table, final DroidDBmEnableCe.DroidDBCeTableDefinition tableDefCe,
                         final DroidDBEnumDatatype[] datatypes, final int filterCriteriaCount, final int[] propid, final short[] operator,
                         final boolean filterCriteriaAndOperator, final boolean additionalCriteriaForReport, final short parameterCount, final String orderBy) {
            // Leaves oidRestriction as it is; on a fresh statement it is OID_RESTRICTION_OFF, so
            // execute takes the filtered search path.
            this.table = table;
            this.tableDefCe = tableDefCe;
            this.datatypes = datatypes;
            this.filterCriteriaCount = filterCriteriaCount;
            this.propid = propid;
            this.operator = operator;
            this.filterCriteriaAndOperator = filterCriteriaAndOperator;
            this.additionalCriteriaForReport = additionalCriteriaForReport;
            this.orderBy = orderBy;
            this.boundColumns = new DroidDBValueContainer[numResultCols ()];
            for (short columnNumber = 0; columnNumber < numResultCols (); columnNumber++) {
                this.boundColumns[columnNumber] = null;
            }
            this.boundParameters = new DroidDBValueContainer[parameterCount];
            for (short parameterNumber = 0; parameterNumber < parameterCount; parameterNumber++) {
                this.boundParameters[parameterNumber] = null;
            }
        }

        /**
         * Obtains the number of columns in a query result set
         *
         * @return number of columns
         */
        public short numResultCols () {
            // Explicit column names win; otherwise one table.column entry is not counted, e.g. 5
            // entries give 4 result columns.
            return (short) (columns != null ? columns.length : table.column.length - 1);
        }

        /**
         * Associates a parameter marker with a buffer or a length buffer
         *
         * @param parameterNumber
         * @param value
         */
        public void bindParameter (final short parameterNumber, final DroidDBValueContainer value) {
            // Parameter numbers are 1-based as in ODBC: number 1 fills slot 0, and 0 or a number
            // above the prepared count throws ArrayIndexOutOfBoundsException.
            this.boundParameters[(short) (parameterNumber - 1)] = value;
        }

        /**
         * Executes a statement
         *
         * @throws DroidDBExceptionConversionError
         */
        public void execute () throws DroidDBExceptionConversionError {
            // Closing an earlier cursor lets the same statement be executed again after its
            // parameters are rebound.
            if (cursor != null) {
                cursor.close ();
                cursor = null;
            }
            DroidDBmEnableCe  mEnableCe = form.getDatabase ().getmEnableCe ();
            if (mEnableCe == null) {
                // Each parameter becomes a string; a missing container, a missing value or a null
                // getString result gives an empty string instead of null.
                String[] parameterValues = new String[boundParameters.length];
                for (short parameterNumber = 0; parameterNumber < parameterValues.length; parameterNumber++) {
                    if ((boundParameters[parameterNumber] != null) && (boundParameters[parameterNumber].getValue () != null) &&
                        (boundParameters[parameterNumber].getValue ().getString () != null)) {
                        parameterValues[parameterNumber] = boundParameters[parameterNumber].getValue ().getStringData ();
                    } else {
                        parameterValues[parameterNumber] = "";
                    }
                }
                // Names are wrapped in the quote character, e.g. table Orders becomes "Orders"; a
                // null orderBy is passed as null rather than as two quotes.
                cursor = form.getDatabase ().query (identifierQuoteCharacter + tableName + identifierQuoteCharacter, columns, selection, parameterValues, orderBy == null ? null :
                        identifierQuoteCharacter + orderBy + identifierQuoteCharacter);
            } else {
                if (oidRestriction == OID_RESTRICTION_OFF) {
                    DroidDBValue[] propertiesToSearch = new DroidDBValue[boundParameters.length];
                    short parameterNumber = 0;
                    // With additional report criteria the first bound parameter goes after the
                    // filter slots. Example: filterCriteriaCount 2 puts parameters 1, 2, 3 into
                    // slots 2, 0, 1, so at least filterCriteriaCount plus one parameters must be
                    // prepared.
                    if (additionalCriteriaForReport) {
                        propertiesToSearch[filterCriteriaCount] = boundParameters[parameterNumber].getValue ();
                        parameterNumber++;
                    }
                    for (int i = 0; i < filterCriteriaCount; i++) {
                        propertiesToSearch[i] = boundParameters[parameterNumber].getValue ();
                        parameterNumber++;
                    }
                    cursor = form.getDatabase ().mEnableCeQuery (true, tableDefCe, filterCriteriaCount, propid, operator, propertiesToSearch, filterCriteriaAndOperator,
                                                additionalCriteriaForReport, 0, orderBy);
                } else {
                    // Opens the table without a filter; fetch later moves the cursor straight to
                    // the wanted oid.
                    cursor = new DroidDBCursor (mEnableCe.CeOpenDatabase (true, tableDefCe, null), tableDefCe);
                }
            }
        }

        /**
         * Associates a column in a result set with an application variable
         *
         * @param columnNumber
         * @param value
         */
        public void bindColumn (final short columnNumber, final DroidDBValueContainer value) {
            // Column numbers are 1-based, matching getData and bindParameter: column 1 fills slot
            // 0.
            this.boundColumns[(short) (columnNumber - 1)] = value;
        }

        /**
         * Advances the cursor to the next row of the result set
         *
         * @return
         */
        public boolean fetch () {
            boolean     result = false;
            if (oidRestriction == OID_RESTRICTION_OFF) {
                result = cursor.moveToNext ();
            } else {
                // Single-record mode gives at most one row: the flag is set before the move, so a
                // failed move also ends the fetching.
                if (!oidRestrictionEndOfFile) {
                    oidRestrictionEndOfFile = true;
                    result = cursor.moveToOid (oidRestriction);
                }
            }
            if (result) {
                // Passes 1-based numbers to getData, so slot 0 is read as column 1; unbound slots
                // are skipped.
                for (short columnNumber = 0; columnNumber < boundColumns.length; columnNumber++) {
                    if (boundColumns[columnNumber] != null) {
                        boundColumns[columnNumber].setValue (getData ((short) (columnNumber + 1)));
                    }
                }
            }
            return result;
        }

        /**
         * Retrieves data for a single column in the result set
         *
         * @param columnNumber
         *
         * @return
         */
        public DroidDBValue getData (final short columnNumber) {
            DroidDBValue    value = null;
            short           index;
            // In mEnableCe mode the column number indexes table.column directly, and that entry's
            // mEnableCeColumnIndex picks the cursor column and datatype; -1 means no backing
            // column, returning null. Otherwise column 1 maps to cursor index 0.
            if (form.getDatabase().getmEnableCe () != null) {
                index = (short) table.column[columnNumber].mEnableCeColumnIndex;
                if (index == -1) {
                    return null;
                }
            } else {
                index = (short) (columnNumber - 1);
            }
            // A null cell gives a null value; otherwise the datatype picks the getter, e.g. DOUBLE
            // at index 2 calls cursor.getDouble(2), and a type not listed gives null.
            if (!cursor.isNull (index)) {
                switch (datatypes[index]) {
                case INTEGER:
                    value = new DroidDBValue (form, (Integer) cursor.getInt (index));
                    break;
                case DOUBLE:
                    value = new DroidDBValue (form, (Double) cursor.getDouble (index));
                    break;
                case BOOLEAN:
                    value = new DroidDBValue (form, (Boolean) cursor.getBoolean (index));
                    break;
                case STRING:
                    value = new DroidDBValue (form, cursor.getString (index));
                    break;
                case DATETIME:
                    value = new DroidDBValue (form, cursor.getDatetime (index));
                    break;
                case BINARY:
                    value = new DroidDBValue (form, cursor.getBlob (index));
                    break;
                default:
                    value = null;
                    break;
                }
            }
            return value;
        }

        /**
         * Stops processing associated with a specific statement, closes any open cursors associated with the
         * statement, discards pending results, or, optionally, frees all resources associated with the statement
         *
         * @param option
         */
        public void freeStmt (final int option) {
            switch (option) {
            case SQL_CLOSE:
                if (cursor != null) {
                    cursor.close ();
                    cursor = null;
                }
                break;
            case SQL_DROP:
                // The bound containers' values are cleared through UNBIND and RESET_PARAMS before
                // their slots and arrays are dropped; afterwards the statement must be prepared
                // again before any call that reads those arrays.
                freeStmt (SQL_CLOSE);
                freeStmt (SQL_UNBIND);
                for (short columnNumber = 0; columnNumber < boundColumns.length; columnNumber++) {
                    boundColumns[columnNumber] = null;
                }
                freeStmt (SQL_RESET_PARAMS);
                for (short parameterNumber = 0; parameterNumber < boundParameters.length; parameterNumber++) {
                    boundParameters[parameterNumber] = null;
                }
                tableName = null;
                columns = null;
                datatypes = null;
                selection = null;
                orderBy = null;
                boundColumns = null;
                boundParameters = null;
                table = null;
                tableDefCe = null;
                propid = null;
                operator = null;
                break;
            case SQL_UNBIND:
                // Clears each bound container's value but keeps the binding, so a later fetch
                // fills the same containers again.
                for (short columnNumber = 0; columnNumber < boundColumns.length; columnNumber++) {
                    if (boundColumns[columnNumber] != null) {
                        boundColumns[columnNumber].setValue (null);
                    }
                }
                break;
            case SQL_RESET_PARAMS:
                for (short parameterNumber = 0; parameterNumber < boundParameters.length; parameterNumber++) {
                    if (boundParameters[parameterNumber] != null) {
                        boundParameters[parameterNumber].setValue (null);
                    }
                }
                break;
            default:
                break;
            }
        }

        /**
         * Processes errors associated with a given hstmt
         *
         * @return
         */
        public String error () {
            // No error text is ever recorded, so this returns null every time.
            return null;
        }
    }
}
