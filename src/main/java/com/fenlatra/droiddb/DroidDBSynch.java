/*
 * Synchronizes handheld SQLite tables with matching tables in a desktop database opened through
 * DroidDBmEnableNetIsam, table by table, as configured by sections of an ini file. synchOpen reads
 * one table's mode and options, checks the desktop table in existOnDesktop, unpacks the per-case
 * detail operations and compiles the handheld statements. synchronizeTable then merges both sides
 * in OID order, and synchronizeRecord chooses, for each OID, whether to copy, move, update, delete
 * or ask. All of this shares the SynchInfo object, whose cursors, statements and per-column values
 * carry state between calls. Callers run synchInit, set a table name, call synchOpen, synchronize
 * (usually through synchronizeAllTables or justSynch) and finish with synchClose.
 */
package com.fenlatra.droiddb;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Each instance holds at most one open synchronization in synchInfo. synchronizeAllTables creates
 * a sibling instance for each further table; the sibling borrows this instance's form, ini file,
 * device name and desktop connection.
 */
public class DroidDBSynch {
    /**
     * Packed detail-operation words. synchOpen maps a plain SYNC_ mode to one of these and unpacks
     * two bits per detail case, three for case 8, so each constant holds the whole decision table
     * for that mode.
     */
    public final static int SYNC_NONE_IN_DETAIL = 0x00000000;
    public final static int SYNC_COPY_HANDHELD_TO_DESKTOP_IN_DETAIL = 196932;
    public final static int SYNC_COPY_HANDHELD_TO_DESKTOP_IN_DETAIL_NO_TS = 324;
    public final static int SYNC_DESKTOP_TO_HANDHELD_IN_DETAIL = 239648;
    public final static int SYNC_DESKTOP_TO_HANDHELD_IN_DETAIL_NO_TS = 10272;
    public final static int SYNC_MOVE_HANDHELD_TO_DESKTOP_IN_DETAIL = 278284;
    public final static int SYNC_MOVE_HANDHELD_TO_DESKTOP_IN_DETAIL_NO_TS = 16140;
    public final static int SYNC_BOTH_IN_DETAIL = 239972;
    public final static int SYNC_BOTH_IN_DETAIL_NO_TS = 10596;
    public final static int SYNC_PUBLISH_IN_DETAIL = 32;
    public final static int SYNC_PUBLISH_IN_DETAIL_NO_TS = SYNC_PUBLISH_IN_DETAIL;

    /**
     * Plain modes read from the ini Synchronize key. SYNC_BOTH is the two copy bits together (1 |
     * 2 = 3). synchOpen takes any ini value that matches none of these as an already packed detail
     * word.
     */
    public final static int SYNC_NONE = 0x00000000;
    public final static int SYNC_COPY_HANDHELD_TO_DESKTOP = 0x00000001;
    public final static int SYNC_DESKTOP_TO_HANDHELD = 0x00000002;
    public final static int SYNC_MOVE_HANDHELD_TO_DESKTOP = 0x20000000;
    public final static int SYNC_PUBLISH = 0x10000000;
    public final static int SYNC_BOTH = 0x00000003;
    
	public final static int SYNC_NOT_FOUND = -1;

	/**
	 * Ini section for settings shared by all tables: data source, fallback database, sync-info
	 * table name, short-name option and device qualification.
	 */
	public final static String VICESYNC = "VICESYNC";
	
    /** This is the name of the system table that contains information for synchronization. */
    public final static String FENLATRA_SYNCINFO = "FENLATRA_SyncInfo";
    
    /**
     * Column positions in the sync-info result sets. They follow the SELECT lists built in
     * synchronizeTable, positionToDesktopRecord and newDesktopRecord: table name, device name,
     * desktop OID, handheld OID and, when the desktop has timestamps, the handheld timestamp.
     */
    private final static short SYNCINFO_TABLENAME = 0;
    private final static short SYNCINFO_DEVICENAME = 1;
    private final static short SYNCINFO_OID_DESKTOP = 2;
    private final static short SYNCINFO_OID_HANDHELD = 3;
    private final static short SYNCINFO_TIMESTAMP_HANDHELD = 4;

    /**
     * The OID is the first column of a desktop row. The timestamp is the last column, so its
     * position is derived from the length of the column list.
     */
    private final static short DESKTOP_CURSOR_OID = 0;
    /**
     * Index of the trailing TIMESTAMP entry. existOnDesktop sizes syncColumnInfo to the handheld
     * column count plus one, so a handheld table with OID and two data columns gives 3. After
     * synchInit the array is empty and this returns -1, so it is only usable after existOnDesktop.
     */
    private short DESKTOP_CURSOR_TIMESTAMP() {
    	return (short) (synchInfo.syncTableInfo.syncColumnInfo.length - 1);
    }
    /**
     * The handheld cursor opened in synchronizeTable selects only OID and TIMESTAMP, in that
     * order, so these are its two column positions.
     */
    private final static int HANDHELD_CURSOR_OID = 0;
    private final static int HANDHELD_CURSOR_TIMESTAMP = 1;
    /**
     * Same index as DESKTOP_CURSOR_TIMESTAMP, as an int, used to address syncColumnInfo and the
     * desktop row columns.
     */
    private int TIMESTAMP_COLUMN() {
    	return synchInfo.syncTableInfo.syncColumnInfo.length - 1;
    }

    /**
     * syncDetailOp has NUM_DETAIL_CASES slots. synchOpen fills slots from FIRST_DETAIL_CASE
     * upward, so slot 0 is never set by unpacking and always stays DETAIL_OP_NONE.
     */
    public final static int NUM_DETAIL_CASES = 9;
    public final static int FIRST_DETAIL_CASE = 1;
    /**
     * Each mask covers the bits that synchOpen reads for one case. Case i sits at bit 2*i and is
     * two bits wide, so case 1 is 0x0C. Case 8 is three bits wide at bit 16, hence 0x70000.
     */
    public final static int DETAIL_CASE_1 = 0x0000000C;
    public final static int DETAIL_CASE_2 = 0x00000030;
    public final static int DETAIL_CASE_3 = 0x000000C0;
    public final static int DETAIL_CASE_4 = 0x00000300;
    public final static int DETAIL_CASE_5 = 0x00000C00;
    public final static int DETAIL_CASE_6 = 0x00003000;
    public final static int DETAIL_CASE_7 = 0x0000C000;
    public final static int DETAIL_CASE_8 = 0x00070000;

    /**
     * How synchronizeRecord classifies the current OID: present on one side only, or on both sides
     * with equal OIDs.
     */
    private final static int RECORD_ONLY_ON_DESKTOP = 1;
    private final static int RECORD_ONLY_ON_HANDHELD = 2;
    private final static int RECORD_ON_DESKTOP_AND_HANDHELD = 3;

    /**
     * Values an unpacked detail case can hold. Values 1, 2 and 3 each carry three names, so a
     * value's meaning depends on which syncDetailOp slot synchronizeRecord is switching on. Only
     * case 8 is three bits wide, so the value 4 can appear only there.
     */
    public final static int DETAIL_OP_NONE = 0;
    public final static int DETAIL_OP_MOVE_TO_DESKTOP_4 = 4;
    public final static int DETAIL_OP_DELETE_FROM_HANDHELD_3 = 3;
    public final static int DETAIL_OP_ASK_USER = 3;
    public final static int DETAIL_OP_COPY_TO_HANDHELD = 2;
    public final static int DETAIL_OP_DELETE_FROM_HANDHELD = 2;
    public final static int DETAIL_OP_UPDATE_HANDHELD = 2;
    public final static int DETAIL_OP_COPY_TO_DESKTOP = 1;
    public final static int DETAIL_OP_MOVE_TO_DESKTOP = 3;
    public final static int DETAIL_OP_DELETE_FROM_DESKTOP = 1;
    public final static int DETAIL_OP_UPDATE_DESKTOP = 1;

    /**
     * The OID is column 0 on both sides and entry 0 of syncColumnInfo. existOnDesktop rejects a
     * desktop table whose first column is not an integer named OID.
     */
    private final static int OID_COLUMN = 0;

    /**
     * OIDs in this inclusive range count as desktop-generated. In single-handheld mode
     * synchronizeTable resets them to 0, syncSetOIDAndTimestamp renumbers them, and getNextOID
     * only looks below the range when it picks a new OID.
     */
    public final static int LAST_DESKTOP_GENERATED_OID = 0x1fffffff; // 536870911; 
    public final static int FIRST_DESKTOP_GENERATED_OID = 0x10000000; // 268435456; 

    /**
     * Bit 30 of the ini Synchronize value. getSyncOp strips it and useTimestamps reports it. For
     * example, 0x40000003 means mode 3 with the flag set.
     */
    public final static int TIMESTAMP_FLAG = 0x40000000; // 1 shl 30;
    
    /**
     * The desktop table must have a column with this name as its extra last column. The handheld
     * cursor and the clear-timestamp statement also use this name on the handheld side.
     */
    public final static String TIMESTAMP_COLUMN_NAME = "TIMESTAMP";



    /**
     * Per-column state for the table being synchronized: the agreed type, the handheld name, the
     * transfer type, and the latest value read from each side for the current record. A null value
     * stands for SQL NULL.
     */
    private class SyncColumnInfo {
        /**
         * Handheld SQL type code after existOnDesktop's reconciliation. readHandheldRecord picks
         * its cursor getter from this code.
         */
        private short sqlType;
        private String handheldColumnname;
        /**
         * Transfer type chosen by setCType. Columns marked SQL_C_BINARY are skipped when desktop
         * rows are read during the walk.
         */
        private short CType;
        private DroidDBValue handheldValue;
        /**
         * True when the desktop column is a time type (code 10). setCType then keeps a timestamp
         * transfer even if the desktop lacks timestamps.
         */
        private boolean onlyTimeOnDesktop;
        /**
         * Value read from the desktop for the current record. For the OID entry, 0 is the marker
         * for a missing or new row, and for the last entry null means no desktop timestamp.
         */
        private DroidDBValue desktopValue;
    }


    /**
     * Table-level settings and walk state for one synchronization. synchInit and synchClose reset
     * it, existOnDesktop and synchOpen fill it, and synchronizeRecord advances it record by
     * record.
     */
    private class SyncTableInfo {
        // columns per table
        SyncColumnInfo[] syncColumnInfo;

        
        // run-time properties
        public boolean newTable;
        /**
         * Plain SYNC_ mode for the table. SYNC_PUBLISH and SYNC_MOVE_HANDHELD_TO_DESKTOP change
         * which desktop rows are read and how OIDs are written.
         */
        public int syncOp;
        /**
         * Stored answer to a conflict. SYNC_BOTH means no answer yet; conflictResolve replaces it,
         * and the answer then holds for the rest of the table.
         */
        public int syncOpConflictResolve;
        /**
         * Name of the desktop sync-info table; synchOpen reads it from the shared ini section.
         */
        public String FENLATRA_SyncInfo;
        /**
         * When false, the sync-info column names are built in short form, without the trailing D
         * and mestamp.
         */
        public boolean FENLATRA_SyncInfo_Fullnames;
        /**
         * Unpacked operation for each detail case; synchronizeRecord reads slots 1 to 8.
         */
        public int[] syncDetailOp;
        public String handheldTablename; // name of table to synchronize
        public boolean moreHandheldRecords; // indicates if there are more records to read for the handheld table to be synchronized
        public boolean recordReadHandheld; // indicates if the current handheld record was read in full
        
        /**
         * Desktop table name. It is prefixed with the device name when qualification is on.
         */
        public String desktopTablename;
        public String desktopQuoteChar;
        public boolean moreDesktopRecords; // indicates if there are more records to read for the desktop table to be synchronized
        /**
         * True once the current desktop row has been read in full and the desktop cursor points at
         * it, so the copy and delete helpers skip repositioning.
         */
        public boolean recordReadDesktop;
        
        /**
         * True when the desktop table has exactly one more column than the handheld table, a
         * trailing TIMESTAMP.
         */
        public boolean timestampOnDesktop;
        /**
         * When true, desktop and handheld rows are paired through this device's sync-info rows
         * instead of by equal OIDs. synchOpen forces it off for move and publish.
         */
        public boolean multiHandheld;

        // used if multiHandheld is set to true
        public String tableName;
        public String deviceName;
        /**
         * Desktop OID and handheld OID from the current sync-info row or prefetched entry; they
         * link a desktop row to this device's copy of it.
         */
        public int oidDesktop;
        public int oidHandheld;
        /**
         * Handheld timestamp kept in sync info. synchronizeRecord counts the desktop row as
         * changed when its TIMESTAMP is later than this value.
         */
        public Date timestampHandheld;
        
        /**
         * Taken once in existOnDesktop and written into every desktop row and sync-info row
         * stamped during this run.
         */
        public Date timeOfSynchronization;
    }


    /**
     * Connection, open result sets, compiled handheld statements and table info for one open
     * synchronization.
     */
    private class SynchInfo {

        // table properties
        public boolean reconnect;
        /**
         * Set by synchOpen and cleared by synchClose; synchronize does nothing while it is false.
         */
        public boolean open;
        /**
         * Reentry guard. While it is set, synchOpen and synchSetCurrentTablename return early;
         * synchronize sets it around the table walk.
         */
        public boolean synchronizing;

        public DroidDBmEnableNetIsam desktopDatabase;
        /**
         * Database name to switch back to when a reconnected sibling closes. It is null when the
         * sibling's table lives in the same database as the connection.
         */
        public String desktopDatabaseFilenameToRevertToOnClose;
        /**
         * Desktop result set in use at the moment. It is reopened often, for a whole-table walk, a
         * single OID or an empty insert target, and putData and updateRecord write through it.
         */
        public DroidDBmEnableNetIsamTableDef tableDefDesktop;
        /**
         * Result set on the sync-info table, used only in multi-handheld mode.
         */
        public DroidDBmEnableNetIsamTableDef tableDefDesktopOIDs;

        /**
         * Handheld cursor holding OID and TIMESTAMP. For a full run it covers every row ordered by
         * OID; otherwise it covers one row.
         */
        public DroidDBCursor cursorHandheld;
        /**
         * Compiled in synchOpen. Delete and clear-timestamp bind the OID at parameter 1; update
         * binds the data columns and then the OID last; insert binds only the data columns.
         */
        public DroidDBStatement stmtHandheldClearTimestamp;
        public DroidDBStatement stmtHandheldUpdate;
        public DroidDBStatement stmtHandheldDelete;
        public DroidDBStatement stmtHandheldInsert;
        
        public SyncTableInfo syncTableInfo;
        
        /**
         * Identifier quote strings. synchOpen sets the handheld one to a double quote and asks the
         * desktop driver for the desktop one.
         */
        public String handheldQuoteChar;
        public String desktopQuoteChar;
    }


    /**
     * One prefetched desktop entry: desktop OID and timestamp, plus the handheld OID and timestamp
     * recorded for this device. A null timestamp was flagged with -1 in the fetched bytes.
     */
    private class DesktopRecord {
        private int oidDesktop;
        private Date timestampDesktop;
        private int oidHandheld;
        private Date timestampHandheld;
    }


    /**
     * Prefetched entries with the position of the next one to use. When index reaches the array
     * length, the desktop side is exhausted.
     */
    private class DesktopRecords {
        /**
         * Next entry to take. Both synchronizeTable and synchronizeRecord advance it by one per
         * desktop step.
         */
        private int index;
        DesktopRecord[] desktopRecord;
    }
    
    
    
    private DroidDBForm form;
    private SynchInfo synchInfo;
    /**
     * Table name set by synchSetCurrentTablename. A primary synchOpen syncs this table, and
     * synchronizeAllTables runs it on this instance instead of a sibling.
     */
    private String currentTablename;
    /**
     * Settings file. The constructor first reads the device name from the shared DroidDB_Info.ini,
     * then replaces this with the ini file beside the form's database.
     */
    private DroidDBIniFile iniFile;
    /**
     * Device name from the shared ini file. An empty name disables the per-device keys, and an
     * empty name makes a multi-handheld table fail to open.
     */
    private String currentDeviceName;
    /**
     * OID passed to synchronizeAllTables. It is reset to 0 when this instance deletes that
     * handheld row or empties a publish table, and returned so the caller can tell.
     */
    private int currentHandheldRecord;
    /**
     * Flag handed to the running macro when a full run starts, and replaced by the macro's
     * synchClose result when the run ends.
     */
    private boolean continuous;
    /**
     * Set when the macro reports its cancel button; the table walk returns before the next record.
     */
    private boolean canceled;
    
    
    
    /**
     * Loads the device name, then switches iniFile to a file named after the form's database with
     * its last three characters replaced by .ini; for example /data/shop.db gives /data/shop.ini.
     * The characters are removed whatever they are.
     */
    public DroidDBSynch(DroidDBForm form) {
        File handheldDataFilePath;
        File handheldIniFile;
        String databaseFilename;

        this.form = form;

        // The shared info file sits in a DroidDB folder on external storage.
        handheldDataFilePath = new File(DroidDB.getExternalStorageDirectory(), "DroidDB");
        handheldIniFile = new File(handheldDataFilePath, "DroidDB_Info.ini");
        iniFile = new DroidDBIniFile(handheldIniFile);
        currentDeviceName = iniFile.get("DroidDB", "Name", "");
        
        databaseFilename = form.getDatabaseName();
        // A name shorter than three characters keeps the shared ini file. The fields reset inside
        // this block otherwise keep Java's defaults, which are the same values.
        if (databaseFilename.length() >= ".db".length()) {
            String iniFilename;
            
            databaseFilename = databaseFilename.substring(0, databaseFilename.length() - ".db".length());
            iniFilename = databaseFilename + ".ini";
            handheldIniFile = new File(iniFilename);
            iniFile = new DroidDBIniFile(handheldIniFile);

            currentTablename = null;
            synchInfo = null;
            currentHandheldRecord = 0;
            continuous = false;
            canceled = false;
        }
    }



    /**
     * Creates a sibling for another table. It shares form, ini file and device name with src, and
     * has no SynchInfo until synchInit runs.
     */
    public DroidDBSynch(DroidDBSynch src) {
        // just a reference to the relevant items, do not create new ones
        this.form = src.form;
        this.iniFile = src.iniFile;
        this.currentDeviceName = src.currentDeviceName;
        // these items to be created new
        currentTablename = null;
        synchInfo = null;
        currentHandheldRecord = 0;
        continuous = false;
        canceled = false;
    }



    /**
     * When onUIThread is false and a macro is running, the message goes to the macro's display.
     * Otherwise it goes to a message box on the form's activity.
     */
    private void showSynchError(String s, boolean onUIThread) {
        if (!onUIThread && form.getCurrentlyRunningMacro() != null) {
            form.getCurrentlyRunningMacro().showMessage(s, false);
        }
        else {
            DroidDBMessageBox.show(form.getActivity(), form, s);
        }
    }

    
    
    /**
     * Every failure path here raises the same checked exception; the public entry points catch it
     * and show its message.
     */
    private void throwSynchException(String message) throws DroidDBExceptionSynchError {
        throw new DroidDBExceptionSynchError(message);
    }
    /**
     * Resolves the resource id to text through the form's activity before throwing.
     */
    private void throwSynchException(int message) throws DroidDBExceptionSynchError {
        throwSynchException(form.getActivity().getResources().getString(message));
    }



    /**
     * Chooses how one column's values are transferred. Small numeric types go as doubles, while
     * bigint, numeric, decimal and character types go as text and binaries as bytes. Date and
     * timestamp each fall back to the other when the desktop lacks the requested type, though a
     * time-only desktop column keeps the timestamp transfer. Time and unknown types throw a
     * table-mismatch error.
     */
    private void setCType(boolean desktopSupportsDate, boolean desktopSupportsTimestamp,
        SyncColumnInfo localSyncColumnInfo) throws DroidDBExceptionSynchError {
        switch (localSyncColumnInfo.sqlType) {
        case DroidDBmEnableNetIsam.SQL_BIT:
        case DroidDBmEnableNetIsam.SQL_TINYINT:
        case DroidDBmEnableNetIsam.SQL_INTEGER:
        case DroidDBmEnableNetIsam.SQL_SMALLINT:
        case DroidDBmEnableNetIsam.SQL_FLOAT:
        case DroidDBmEnableNetIsam.SQL_REAL:
        case DroidDBmEnableNetIsam.SQL_DOUBLE:
            localSyncColumnInfo.CType = DroidDBmEnableNetIsam.SQL_C_DOUBLE;
            break;
        // These go as text; a double cannot hold every bigint or exact decimal value.
        case DroidDBmEnableNetIsam.SQL_BIGINT:
        case DroidDBmEnableNetIsam.SQL_NUMERIC:
        case DroidDBmEnableNetIsam.SQL_DECIMAL:
            localSyncColumnInfo.CType = DroidDBmEnableNetIsam.SQL_C_CHAR;
            break;
        case DroidDBmEnableNetIsam.SQL_LONGVARBINARY:
        case DroidDBmEnableNetIsam.SQL_VARBINARY:
        case DroidDBmEnableNetIsam.SQL_BINARY:
            localSyncColumnInfo.CType = DroidDBmEnableNetIsam.SQL_C_BINARY;
            break;
        case DroidDBmEnableNetIsam.SQL_LONGVARCHAR:
        case DroidDBmEnableNetIsam.SQL_CHAR:
        case DroidDBmEnableNetIsam.SQL_VARCHAR:
            localSyncColumnInfo.CType = DroidDBmEnableNetIsam.SQL_C_CHAR;
            break;
        // A date column becomes a timestamp transfer when the desktop reports no date type.
        case DroidDBmEnableNetIsam.SQL_DATE:
            localSyncColumnInfo.CType = DroidDBmEnableNetIsam.SQL_C_DATE;
            if (!desktopSupportsDate) {
                localSyncColumnInfo.CType = DroidDBmEnableNetIsam.SQL_C_TIMESTAMP;
            }
            break;
        case DroidDBmEnableNetIsam.SQL_TIME:
            throwSynchException(R.string.err_synch_tablemismatch);
            break;
        case DroidDBmEnableNetIsam.SQL_TIMESTAMP:
            localSyncColumnInfo.CType = DroidDBmEnableNetIsam.SQL_C_TIMESTAMP;
            if (!desktopSupportsTimestamp && !localSyncColumnInfo.onlyTimeOnDesktop) {
                localSyncColumnInfo.CType = DroidDBmEnableNetIsam.SQL_C_DATE;
            }
            break;
        default:
            throwSynchException(R.string.err_synch_tablemismatch);
            break;
        }
    }



    /**
     * Decides whether a handheld type code can pair with a desktop type code. A desktop character
     * type, including the wide ones, accepts handheld char, varchar or longvarchar. The numeric
     * family accepts any numeric type, and binaries accept binaries. A desktop time column accepts
     * time or timestamp, a desktop timestamp accepts only timestamp, and unknown desktop codes
     * fail.
     */
    boolean datatypeMatch(short handheldDatatype, 
            short desktopDatatype) {
        switch (desktopDatatype) {
        case -10: // wlongvarchar
        case -9: // wvarchar
        case -8: // wchar
        case -1: // longvarchar
        case 1: // char
        case 12: // varchar
            switch (handheldDatatype) {
                case -1:
                case 1:
                case 12:
                    break;
                default:
                    return false;
            }
            break;
        case -7: // bit
        case -6: // tinyint
        case -5: // bigint
        case 2: // numeric
        case 3: // decimal
        case 4: // integer
        case 5: // smallint
        case 6: // float
        case 7: // real
        case 8: // double
            switch (handheldDatatype) {
                case -7:
                case -6:
                case -5:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    break;
                default:
                    return false;
            }
            break;
        case -4: // longvarbinary
        case -3: // varbinary
        case -2: // binary
            switch (handheldDatatype) {
                case -4:
                case -3:
                case -2:
                    break;
                default:
                    return false;
            }
            break;
        // A desktop date column accepts date and timestamp, and also returns true at once for
        // every numeric and character handheld type.
        case 9: // date
            switch (handheldDatatype) {
                case -7:
                case -6:
                case -5:
                case -1:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 12:
                    return true;
                case 9:
                case 11:
                    break;
                default:
                    return false;
            }
            break;
        case 10: // time
            switch (handheldDatatype) {
                case 10:
                case 11:
                    break;
                default:
                    return false;
            }
            break;
        case 11: // timestamp
            switch (handheldDatatype) {
                case 11:
                    break;
                default:
                    return false;
            }
            break;
        default:
            return false;
        }

        return true;
    }



    /**
     * Names match ignoring case, with spaces treated as underscores; for example "Unit Price"
     * matches "UNIT_PRICE".
     */
    boolean equivalentColumnName(String handheldColumn,
            String desktopColumn) {
        String s1;
        String s2;

        s1 = handheldColumn.replaceAll(" ", "_");
        s2 = desktopColumn.replaceAll(" ", "_");

        return s1.equalsIgnoreCase(s2);
    }



    /**
     * Doubles single quotes so the text can sit inside a single-quoted SQL literal; O'Neil becomes
     * O''Neil. Table and device names pass through this before being joined into desktop SQL.
     */
    private static String quoteLiteral(String s) {
        return s.replace("'", "''");
    }



    /**
     * Looks up a table of this name in the SQLite schema, ignoring case. The cursor is closed in
     * finally even if the emptiness check throws.
     */
    private boolean existOnHandheld(String handheldTablename) {
        boolean exists;
        DroidDBCursor cursor;

        cursor = form.getDatabase().query("sqlite_master", null, "(type = 'table') and (UPPER(name) = '" + quoteLiteral(handheldTablename.toUpperCase()) + "')", null, null);
        try {
            exists = !cursor.empty();
        }
        finally {
            cursor.close();
        }

        return exists;
    }



    /**
     * Checks the desktop table against the handheld table and builds syncColumnInfo. Column 0 must
     * be an integer OID, and the column counts must be equal or the desktop count one higher.
     * Names are then matched position by position and types by datatypeMatch after some
     * reconciliation. It resets the table-level state and records the time of synchronization. Any
     * mismatch throws a sync error, which synchOpen answers by closing, and the desktop table
     * definition is closed on every path.
     */
    private void existOnDesktop(String handheldTablename, String desktopTablename,
        boolean desktopSupportsDate, boolean desktopSupportsTimestamp) throws DroidDBExceptionNotImplemented, IOException, DroidDBExceptionSynchError {
        DroidDBmEnableNetIsamTableDef desktopTableDefinition;
        int i;
        DroidDBTableDefinition tableHandheld;
        short handheldType;
        short desktopType;
        int countHandheldColumns;

        // One slot more than the handheld has columns. The extra last slot always describes
        // TIMESTAMP, whether or not the desktop stores one.
        tableHandheld = form.readTableDefinition(handheldTablename);
        countHandheldColumns = tableHandheld.getColumnCount();
        synchInfo.syncTableInfo.syncColumnInfo = new SyncColumnInfo[countHandheldColumns + 1];

        synchInfo.syncTableInfo.newTable = false;

        // Initialize the sync tables
        synchInfo.syncTableInfo.syncOp = SYNC_NONE;
        synchInfo.syncTableInfo.syncOpConflictResolve = SYNC_BOTH;
        synchInfo.syncTableInfo.FENLATRA_SyncInfo = FENLATRA_SYNCINFO;
        synchInfo.syncTableInfo.FENLATRA_SyncInfo_Fullnames = true;
        synchInfo.syncTableInfo.handheldTablename = handheldTablename;
        synchInfo.syncTableInfo.moreHandheldRecords = true;
        synchInfo.syncTableInfo.recordReadHandheld = false;
        synchInfo.syncTableInfo.desktopTablename = desktopTablename;
        synchInfo.syncTableInfo.desktopQuoteChar = synchInfo.desktopQuoteChar;
        synchInfo.syncTableInfo.moreDesktopRecords = true;
        synchInfo.syncTableInfo.recordReadDesktop = false;
        desktopTableDefinition = synchInfo.desktopDatabase.openTable(desktopTablename, true);
        try {
            // Check table structure
            //Check first column is OID of correct type
            if (desktopTableDefinition.getColumnName(0).equalsIgnoreCase("OID")
                && datatypeMatch((short) 4,
                    desktopTableDefinition.getSqlType(0))) {
            }
            else {
                throwSynchException(R.string.err_synch_oidmissing);
            }
            // Equal counts mean no desktop timestamp; one more means the last desktop column must
            // be TIMESTAMP, which is checked after the loop. For a handheld table of 4 columns, a
            // desktop table of 5 sets timestampOnDesktop and one of 6 throws.
            if (countHandheldColumns == desktopTableDefinition.getColumnCount()) {
                synchInfo.syncTableInfo.timestampOnDesktop = false;
            }
            else if (countHandheldColumns + 1 == desktopTableDefinition.getColumnCount()) {
                synchInfo.syncTableInfo.timestampOnDesktop = true;
            }
            else {
                throwSynchException(R.string.err_synch_tablemismatchcount);
            }
            // Columns are compared by position, so the desktop columns must follow the handheld
            // order. Column 0 skips the name check and is taken as integer (4).
            for (i = 0; i < countHandheldColumns; i++) {
                // Check OID is first column
                if (i != OID_COLUMN) {
                    if (equivalentColumnName(tableHandheld.getColumnName(i), desktopTableDefinition.getColumnName(i))) {

                    }
                    else {
                        // Column name mismatch
                        throwSynchException(form.getActivity().getResources().getString(R.string.err_synch_tablemismatchname)
                                + desktopTableDefinition.getColumnName(i));
                    }
                    // Converts the handheld datatype into the same SQL code family the desktop
                    // reports.
                    handheldType = DroidDBmEnableNetIsam.datatypeToSqlType(tableHandheld.getDatatype(i));
                }
                else {
                    handheldType = 4; // integer
                }
                // try to reconcile the column types so they will be considered the same
                desktopType = desktopTableDefinition.getSqlType(i);
                // Moves the handheld type toward the desktop one where the handheld stores it
                // differently. Varchar becomes longvarchar, timestamp or date, and integer becomes
                // bit. For example, a handheld varchar facing a desktop timestamp (11) is recorded
                // as 11, so readHandheldRecord later reads it as a datetime.
                if (desktopType == -1 && handheldType == 12) {
                    handheldType = -1;
                }
                else if (desktopType == -7 && handheldType == 4) {
                    handheldType = -7;
                }
                else if (desktopType == 11 && handheldType == 12) {
                    handheldType = 11;
                }
                else if (desktopType == 9 && handheldType == 12) {
                    handheldType = 9;
                }
                // When the desktop lacks one of date or timestamp, a date/timestamp pair is made
                // to agree by changing the desktop code, so datatypeMatch accepts the pair.
                if (!desktopSupportsDate && handheldType == 9 && desktopType == 11) {
                    desktopType = 9;
                }
                if (!desktopSupportsTimestamp && handheldType == 11 && desktopType == 9) {
                    desktopType = 11;
                }
                if (datatypeMatch(handheldType, desktopType)) {

                }
                else {
                    // Column type mismatch
                    throwSynchException(form.getActivity().getResources().getString(R.string.err_synch_tablemismatchtype)
                            + desktopTableDefinition.getColumnName(i));
                }

                // store the column info
                synchInfo.syncTableInfo.syncColumnInfo[i] = new SyncColumnInfo();

                // The reconciled handheld type is stored, not the desktop type.
                synchInfo.syncTableInfo.syncColumnInfo[i].sqlType = handheldType;
                // A desktop time column (10) is flagged here so that setCType keeps a timestamp
                // transfer for it.
                if (desktopType == 10) {
                    synchInfo.syncTableInfo.syncColumnInfo[i].onlyTimeOnDesktop = true;
                }
                else {
                    synchInfo.syncTableInfo.syncColumnInfo[i].onlyTimeOnDesktop = false;
                }
                if (i == OID_COLUMN) {
                    synchInfo.syncTableInfo.syncColumnInfo[i].handheldColumnname = "OID";
                }
                else {
                    synchInfo.syncTableInfo.syncColumnInfo[i].handheldColumnname = tableHandheld.getColumnName(i);
                }
                if (i != OID_COLUMN) {
                    setCType(desktopSupportsDate, desktopSupportsTimestamp, 
                            synchInfo.syncTableInfo.syncColumnInfo[i]);
                }
                else {
                    // the OID column is always handled as an integer
                    synchInfo.syncTableInfo.syncColumnInfo[i].CType = DroidDBmEnableNetIsam.SQL_C_LONG;
                }
            }
            // After the loop, i equals the handheld column count, which is the index of the extra
            // desktop column. That column must be named TIMESTAMP and have type 11.
            if (synchInfo.syncTableInfo.timestampOnDesktop) {
                if (desktopTableDefinition.getColumnName(i).equalsIgnoreCase(TIMESTAMP_COLUMN_NAME)) {

                }
                else {
                    // Column name mismatch
                    throwSynchException(form.getActivity().getResources().getString(R.string.err_synch_tablemismatchname)
                            + desktopTableDefinition.getColumnName(i));
                }
                if (11 == desktopTableDefinition.getSqlType(i)) {

                }
                else {
                    // Column type mismatch
                    throwSynchException(form.getActivity().getResources().getString(R.string.err_synch_tablemismatchtype)
                        + desktopTableDefinition.getColumnName(i));
                }
            }
            // This slot is filled even without a desktop timestamp, because TIMESTAMP_COLUMN() and
            // the handheld cursor always use it.
            synchInfo.syncTableInfo.syncColumnInfo[i] = new SyncColumnInfo();
            synchInfo.syncTableInfo.syncColumnInfo[i].sqlType = DroidDBmEnableNetIsam.SQL_TIMESTAMP;
            synchInfo.syncTableInfo.syncColumnInfo[i].onlyTimeOnDesktop = false;
            synchInfo.syncTableInfo.syncColumnInfo[i].handheldColumnname = TIMESTAMP_COLUMN_NAME;
            setCType(desktopSupportsDate, desktopSupportsTimestamp, 
                    synchInfo.syncTableInfo.syncColumnInfo[i]);

            // synchOpen replaces this with the ini setting after validation succeeds.
            synchInfo.syncTableInfo.multiHandheld = false;

            // Taken once, so every row stamped in this run carries the same time.
            synchInfo.syncTableInfo.timeOfSynchronization = new Date();
        } finally {
            // Runs on every path, including the mismatch exceptions above.
            desktopTableDefinition.closeTable();
            desktopTableDefinition = null;
        }
    }



    /**
     * Loads the handheld row whose OID is in entry 0 into each data column's handheldValue. The
     * cursor getter is chosen from the reconciled sqlType, and NULLs and unknown types become
     * null. The OID and TIMESTAMP entries are left alone because the table walk already holds
     * them. Throws if the row is no longer there.
     */
    private void readHandheldRecord() throws DroidDBExceptionConversionError, DroidDBExceptionSynchError {
        SyncTableInfo localSyncTableInfo;
        SyncColumnInfo localSyncColumnInfo;
        int m;
        int n_OID;

        localSyncTableInfo = synchInfo.syncTableInfo;
        localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[OID_COLUMN];

        n_OID = localSyncColumnInfo.handheldValue.getInteger();
        DroidDBCursor cursor = form.getDatabase().query(synchInfo.handheldQuoteChar + localSyncTableInfo.handheldTablename + synchInfo.handheldQuoteChar, null,
                "OID = " + Integer.toString(n_OID), null, null);
        try {
            // The loop covers entries 1 to length-2, skipping the OID and the trailing TIMESTAMP
            // entry.
            if (cursor.moveToFirst()) {
                // Get fields
                for (m = 1; m < localSyncTableInfo.syncColumnInfo.length - 1; m++) {
                    localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[m];
                    if (cursor.isNull(m + 1)) {
                        localSyncColumnInfo.handheldValue = null;
                    }
                    else {
                        switch (localSyncColumnInfo.sqlType) {
                        case -7: // bit
                            localSyncColumnInfo.handheldValue = new DroidDBValue(form, cursor.getBoolean(m + 1));
                            break;
                        case -6: // tinyint
                        case 4: // integer
                        case 5: // smallint
                            localSyncColumnInfo.handheldValue = new DroidDBValue(form, cursor.getInt(m + 1));
                            break;
                        case -5: // bigint
                        case 2: // numeric
                        case 3: // decimal
                            localSyncColumnInfo.handheldValue = new DroidDBValue(form, cursor.getString(m + 1));
                            break;
                        case -4: // longvarbinary
                        case -3: // varbinary
                        case -2: // binary
                            localSyncColumnInfo.handheldValue = new DroidDBValue(form, cursor.getBlob(m + 1));
                            break;
                        case -1: // longvarchar
                        case 1: // char
                        case 12: // varchar
                            localSyncColumnInfo.handheldValue = new DroidDBValue(form, cursor.getString(m + 1));
                            break;
                        case 6: // float
                        case 7: // real
                        case 8: // double
                            localSyncColumnInfo.handheldValue = new DroidDBValue(form, cursor.getDouble(m + 1));
                            break;
                        case 9: // date
                        case 10: // time
                        case 11: // timestamp
                            localSyncColumnInfo.handheldValue = new DroidDBValue(form, cursor.getDatetime(m + 1));
                            break;
                        default:
                            localSyncColumnInfo.handheldValue = null;
                            break;
                        }
                    }
                }
                // Marks the row as loaded so later operations on the same record do not query it
                // again; the handheld advance clears the flag.
                localSyncTableInfo.recordReadHandheld = true;
            }
            else {
                // should have at least found the one record
                throwSynchException("Error re-reading record");
            }
        }
        finally {
            cursor.close();
            cursor = null;
        }
    }



    /**
     * Points tableDefDesktop at the desktop row for oidDesktop, and in multi-handheld mode points
     * tableDefDesktopOIDs at this device's sync-info row for it. This happens only when records
     * were prefetched and the mode is not publish; otherwise the walk's cursor already sits on the
     * row. Returns true when a needed row cannot be found, false when positioned or when no
     * repositioning was needed.
     */
    private boolean positionToDesktopRecord(DesktopRecords desktopRecords) throws DroidDBExceptionConversionError {
        SyncTableInfo localSyncTableInfo;

        localSyncTableInfo = synchInfo.syncTableInfo;
        if (null != desktopRecords && localSyncTableInfo.syncOp != SYNC_PUBLISH) {
            // position desktop record pointer for this record
            if (localSyncTableInfo.multiHandheld && localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                // Reopens sync info on this device's row for the desktop OID, so the later putData
                // and updateRecord calls change that row.
                synchInfo.tableDefDesktopOIDs.closeTable();
                synchInfo.tableDefDesktopOIDs = null;
                StringBuilder sb = new StringBuilder();
                // With short names the query selects HandheldOI and HandheldTi; with full names it
                // selects HandheldOID and HandheldTimestamp.
                sb.append("SELECT TableName, DeviceName, DesktopOID, HandheldOI");
                if (localSyncTableInfo.FENLATRA_SyncInfo_Fullnames) {
                    sb.append("D");
                }
                if (localSyncTableInfo.timestampOnDesktop) {
                    sb.append(", HandheldTi");
                    if (localSyncTableInfo.FENLATRA_SyncInfo_Fullnames) {
                        sb.append("mestamp");
                    }
                }
                sb.append(" from ");
                sb.append(localSyncTableInfo.FENLATRA_SyncInfo);
                sb.append(" where TableName = '");
                sb.append(quoteLiteral(localSyncTableInfo.desktopTablename));
                sb.append("' and DeviceName = '");
                sb.append(quoteLiteral(currentDeviceName));
                sb.append("' ");
                sb.append("and DesktopOID");
                sb.append(" = ");
                sb.append(localSyncTableInfo.oidDesktop);
                
                synchInfo.tableDefDesktopOIDs = synchInfo.desktopDatabase.execSQLTable(sb.toString());
                if (!synchInfo.tableDefDesktopOIDs.nextRecord()) {
                    return true;
                }
            }
            if (null != synchInfo.tableDefDesktop) {
                synchInfo.tableDefDesktop.closeTable();
                synchInfo.tableDefDesktop = null;
            }
            // Reopens the desktop table on the single row with this OID, so updates and deletes
            // apply to it.
            synchInfo.tableDefDesktop = synchInfo.desktopDatabase.execSQLTable("select * from "
                    + localSyncTableInfo.desktopQuoteChar
                    + localSyncTableInfo.desktopTablename
                    + localSyncTableInfo.desktopQuoteChar
                    + " where OID = "
                    + localSyncTableInfo.oidDesktop);
            if (!synchInfo.tableDefDesktop.nextRecord()) {
                // should at least be able to find this record
                return true;
            }
        }
        return false;
    }



    /**
     * Positions on the current desktop row if needed, then copies each column into desktopValue.
     * It skips the last entry when the desktop has no timestamp column, and skips the OID in
     * publish mode. Unlike the walk, it reads binary columns too. Returns true when the row cannot
     * be found, false after a read.
     */
    private boolean readDesktopRecord(DesktopRecords desktopRecords) throws DroidDBExceptionConversionError {
        SyncTableInfo localSyncTableInfo;
        SyncColumnInfo localSyncColumnInfo;
        int m;

        localSyncTableInfo = synchInfo.syncTableInfo;
        if (!positionToDesktopRecord(desktopRecords)) {
            // retrieve desktop record
            for (m = 0; m < localSyncTableInfo.syncColumnInfo.length; m++) {
                // m < TIMESTAMP_COLUMN() covers the OID and every data column; the last entry is
                // read only when the desktop really has a timestamp column.
                if (m < TIMESTAMP_COLUMN() || localSyncTableInfo.timestampOnDesktop) {
                    // In publish mode the desktop OID is not read, so the 0 set during the walk
                    // stays.
                    if (localSyncTableInfo.syncOp != SYNC_PUBLISH || m != OID_COLUMN) {
                        localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[m];
                        localSyncColumnInfo.desktopValue = synchInfo.tableDefDesktop.getData((short) m);
                    }
                }
            }
            localSyncTableInfo.recordReadDesktop = true;
            // cursor is now pointing to the record just read
            return false;
        }
        else {
            return true;
        }
    }



    private void copyHandheldRecordToDesktopLong(int n_OID, int n_OIDDesktop) {
    }

    
    
    private void copyDesktopRecordToHandheldLong(int n_OID, int n_OIDDesktop) {
    }



    /**
     * Overwrites the handheld row with the desktop values. It reads the desktop row if needed,
     * runs the compiled update with the data columns and then the handheld OID, and clears the
     * handheld TIMESTAMP. With a desktop timestamp, multi-handheld mode records that timestamp in
     * sync info, while single mode sets the desktop TIMESTAMP to NULL. Does nothing when the
     * desktop row cannot be found.
     */
    private void copyDesktopRecordToHandheld(DesktopRecords desktopRecords) throws DroidDBExceptionConversionError {
        SyncTableInfo localSyncTableInfo;
        SyncColumnInfo localSyncColumnInfo;
        int n;
        int n_OID;
        int n_OIDDesktop;
        DroidDBValue local_ColumnValue;

        localSyncTableInfo = synchInfo.syncTableInfo;
        if (localSyncTableInfo.recordReadDesktop || !readDesktopRecord(desktopRecords)) {
            // copy desktop values to handheld

            localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[OID_COLUMN];

            // record oid for later
            n_OID = localSyncColumnInfo.handheldValue.getInteger();

            // update the handheld table
            synchInfo.stmtHandheldUpdate.clearBindings();
            // Binds parameters 1 to length-2 in the update's column order; afterwards n equals
            // length-1, the position of the where OID = ? parameter. With OID and three data
            // columns the array has 5 entries, so the data go to 1, 2, 3 and the OID to 4.
            for (n = 0; n < synchInfo.syncTableInfo.syncColumnInfo.length - 1; n++) {
                if (n != OID_COLUMN) {
                    localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];

                    // remaining fields
                    synchInfo.stmtHandheldUpdate.bindValue(n, localSyncColumnInfo.desktopValue);
                }
            }
            // set the OID of the record to update by
            local_ColumnValue = new DroidDBValue(form, n_OID);
            synchInfo.stmtHandheldUpdate.bindValue(n, local_ColumnValue);
            synchInfo.stmtHandheldUpdate.execute();
            synchInfo.stmtHandheldUpdate.clearBindings();

            n = OID_COLUMN;
            localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
            n_OIDDesktop = localSyncColumnInfo.desktopValue.getInteger();
            copyDesktopRecordToHandheldLong(n_OID, n_OIDDesktop);

            n = OID_COLUMN;
            localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
            // prepare file pointer to execute write
            synchInfo.stmtHandheldClearTimestamp.clearBindings();
            // just in case it is NOT an Integer value
            localSyncColumnInfo.handheldValue.convertToDatatype(DroidDBEnumDatatype.INTEGER);
            // set the OID of the record to update by
            synchInfo.stmtHandheldClearTimestamp.bindValue(1, localSyncColumnInfo.handheldValue);
            // update the handheld
            synchInfo.stmtHandheldClearTimestamp.execute();
            synchInfo.stmtHandheldClearTimestamp.clearBindings();

            // finished with handheld table
            // now set the FENLATRA_SyncInfo.HandheldTimestamp = desktop.Timestamp and update the record
            if (localSyncTableInfo.timestampOnDesktop) {
                // Multi-handheld mode copies the desktop timestamp into this device's sync-info
                // row, which positionToDesktopRecord left positioned; the desktop row itself is
                // not changed.
                if (localSyncTableInfo.multiHandheld) {
                    n = TIMESTAMP_COLUMN();
                    localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
                    localSyncTableInfo.timestampHandheld = localSyncColumnInfo.desktopValue.getDatetime();
                    synchInfo.tableDefDesktopOIDs.putData(true, SYNCINFO_TIMESTAMP_HANDHELD, 
                            new DroidDBValue(form, localSyncTableInfo.timestampHandheld));
                    synchInfo.tableDefDesktopOIDs.updateRecord();
                }
                else {
                    // clear desktop timestamp
                    n = TIMESTAMP_COLUMN();
                    localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
                    localSyncColumnInfo.desktopValue = null;
                    synchInfo.tableDefDesktop.putData(true, DESKTOP_CURSOR_TIMESTAMP(), localSyncColumnInfo.desktopValue);
                    synchInfo.tableDefDesktop.updateRecord();
                }
            }
        }
    }



    /**
     * Deletes the current desktop row, and in multi-handheld mode this device's sync-info row for
     * it. It uses the positioned cursors when useTheseConditions is true, and SQL deletes keyed by
     * n_OID0 otherwise. synchronizeRecord passes the flag computed in synchronizeTable from the
     * desktop database's name.
     */
    private void deleteDesktopRecord(boolean useTheseConditions, DesktopRecords desktopRecords, int n_OID0) throws DroidDBExceptionConversionError {
        SyncTableInfo localSyncTableInfo;

        localSyncTableInfo = synchInfo.syncTableInfo;
        // Nothing is deleted when the row cannot be positioned.
        if (localSyncTableInfo.recordReadDesktop || !positionToDesktopRecord(desktopRecords)) {
            if (useTheseConditions) {
                synchInfo.tableDefDesktop.deleteRecord();
            }
            else {
                synchInfo.desktopDatabase.execSQL("delete from " + localSyncTableInfo.desktopQuoteChar
                        + localSyncTableInfo.desktopTablename
                        + localSyncTableInfo.desktopQuoteChar
                        + " where OID = "
                        + n_OID0);
            }
            if (localSyncTableInfo.multiHandheld) {
                if (useTheseConditions) {
                    synchInfo.tableDefDesktopOIDs.deleteRecord(); // sync table
                }
                else {
                    synchInfo.desktopDatabase.execSQL("delete from " + localSyncTableInfo.FENLATRA_SyncInfo
                        + " where TableName = '" + quoteLiteral(localSyncTableInfo.desktopTablename)
                        + "' and DeviceName = '" + quoteLiteral(currentDeviceName)
                        + "' and DesktopOID = "
                        + n_OID0);
                }
            }
        }
    }



    /**
     * Returns one more than the larger of two values: the highest desktop OID below the
     * desktop-generated range, and the highest DesktopOID in sync info for this table. For
     * example, desktop OIDs up to 120 and sync-info entries up to 135 give 136. An empty result or
     * a NULL maximum counts as 0, so an empty table starts at 1.
     */
    private int getNextOID() throws DroidDBExceptionConversionError {
        SyncTableInfo localSyncTableInfo;
        int n_OID;
        int n_OIDDesktop;
        DroidDBValue dbValue;
        DroidDBmEnableNetIsamTableDef cursorOIDsInDesktopTable = null;

        localSyncTableInfo = synchInfo.syncTableInfo;
        // use next suitable value
        try {
            cursorOIDsInDesktopTable = synchInfo.desktopDatabase.execSQLTable("select max(OID) from "
                    + localSyncTableInfo.desktopQuoteChar
                    + localSyncTableInfo.desktopTablename
                    + localSyncTableInfo.desktopQuoteChar
                    + " where OID < " + FIRST_DESKTOP_GENERATED_OID);
            if (!cursorOIDsInDesktopTable.nextRecord()) {
                n_OID = 0;
            }
            else {
                dbValue = cursorOIDsInDesktopTable.getData((short) 0);
                if (dbValue == null) { // this is to handle NULL OIDs (which sometimes wind up in the database)
                    n_OID = 0;
                }
                else {
                    n_OID = dbValue.getInteger();
                }
            }
            cursorOIDsInDesktopTable.closeTable();
            cursorOIDsInDesktopTable = null;
            
            cursorOIDsInDesktopTable = synchInfo.desktopDatabase.execSQLTable("select max(DesktopOID) from "
                    + localSyncTableInfo.FENLATRA_SyncInfo
                    + " where TableName"
                    + " = '" + quoteLiteral(localSyncTableInfo.desktopTablename)
                    + "'");
            if (!cursorOIDsInDesktopTable.nextRecord()) {
                n_OIDDesktop = 0;
            }
            else {
                dbValue = cursorOIDsInDesktopTable.getData((short) 0);
                if (dbValue == null) { // this is to handle NULL OIDs (which sometimes wind up in the database)
                    n_OIDDesktop = 0;
                }
                else {
                    n_OIDDesktop = dbValue.getInteger();
                }
            }
            cursorOIDsInDesktopTable.closeTable();
            cursorOIDsInDesktopTable = null;

            // Taking the higher of the two keeps the new OID above both the desktop table and the
            // OIDs already recorded in sync info.
            if (n_OID < n_OIDDesktop) {
                n_OID = n_OIDDesktop;
            }
            n_OID++;

            synchInfo.desktopDatabase.execSQL("update " + localSyncTableInfo.FENLATRA_SyncInfo
                + " set DesktopOID = " + n_OID
                + " where TableName"
                + " = '" + quoteLiteral(localSyncTableInfo.desktopTablename) + "'"
                + " and DeviceName = '" + FENLATRA_SYNCINFO + "'");
        } finally {
            // Non-null here only when an exception left a cursor open, since each normal path
            // closes it and sets it to null.
            if (null != cursorOIDsInDesktopTable) {
                cursorOIDsInDesktopTable.closeTable();
                cursorOIDsInDesktopTable = null;
            }
        }
        
        return n_OID;
    }



    /**
     * Inserts the current handheld row into the desktop table. It reads the full handheld row if
     * needed, opens empty desktop and sync-info results to host the insert, chooses the desktop
     * OID, and writes the values. In multi-handheld mode it then adds a sync-info row linking the
     * desktop OID to the handheld OID. Finally it clears the handheld TIMESTAMP.
     */
    private void newDesktopRecord(DesktopRecords desktopRecords) throws DroidDBExceptionConversionError, DroidDBExceptionSynchError {
        SyncTableInfo localSyncTableInfo;
        SyncColumnInfo localSyncColumnInfo;
        SyncColumnInfo localSyncColumnInfoOID;
        int m;
        int n;
        int n_OID;
        int n_OIDDesktop;
        DroidDBValue OID_Value_Handheld;

        localSyncTableInfo = synchInfo.syncTableInfo;
        if (!localSyncTableInfo.recordReadHandheld) {
            readHandheldRecord();
        }

        //Open multitable with additional fields if necessary, and read it to update it
        if (null != desktopRecords) {
            // With prefetched records, a fresh sync-info result is opened whose where 1=0 matches
            // nothing; it only hosts the new row.
            if (null != synchInfo.tableDefDesktopOIDs) {
                synchInfo.tableDefDesktopOIDs.closeTable();
                synchInfo.tableDefDesktopOIDs = null;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT TableName, DeviceName, DesktopOID, HandheldOI");
            if (localSyncTableInfo.FENLATRA_SyncInfo_Fullnames) {
                sb.append("D");
            }
            if (localSyncTableInfo.timestampOnDesktop) {
                sb.append(", HandheldTi");
                if (localSyncTableInfo.FENLATRA_SyncInfo_Fullnames) {
                    sb.append("mestamp");
                }
            }
            sb.append(" from ");
            sb.append(localSyncTableInfo.FENLATRA_SyncInfo);
            sb.append(" where 1=0");

            synchInfo.tableDefDesktopOIDs = synchInfo.desktopDatabase.execSQLTable(sb.toString());
            synchInfo.tableDefDesktopOIDs.nextRecord();
        }
        // The desktop table is reopened empty when records were prefetched, or when multi-handheld
        // mode has run out of desktop rows; otherwise the open result is used for the insert.
        if ((!localSyncTableInfo.moreDesktopRecords && localSyncTableInfo.multiHandheld) || null != desktopRecords) {
            //Open Desktop table to update it
            if (null != synchInfo.tableDefDesktop) {
                synchInfo.tableDefDesktop.closeTable();
                synchInfo.tableDefDesktop = null;
            }
            synchInfo.tableDefDesktop = synchInfo.desktopDatabase.execSQLTable("select * from "
                + localSyncTableInfo.desktopQuoteChar
                + localSyncTableInfo.desktopTablename
                + localSyncTableInfo.desktopQuoteChar
                + " where 1 = 0");
            synchInfo.tableDefDesktop.nextRecord();
        }
        // Only multi-handheld mode allocates a new desktop OID; single mode writes the handheld
        // OID as it is.
        if (localSyncTableInfo.multiHandheld) {
            n_OIDDesktop = getNextOID();
        }
        else {
            n_OIDDesktop = 0; // not used
        }

        // Starts the row that the putData calls below fill and the later updateRecord stores.
        synchInfo.tableDefDesktop.insertRecord();

        m = 0;
        localSyncColumnInfoOID = localSyncTableInfo.syncColumnInfo[m];
        n_OID = localSyncColumnInfoOID.handheldValue.getInteger();
        // Writes entries 0 to length-2, leaving n at the timestamp index. For the OID, move mode
        // writes null and records 0, multi-handheld writes the new desktop OID, and otherwise the
        // handheld OID is written.
        for (n = 0; n < localSyncTableInfo.syncColumnInfo.length - 1; n++) {
            localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
            if (n == OID_COLUMN && localSyncTableInfo.syncOp == SYNC_MOVE_HANDHELD_TO_DESKTOP) {
                // Flag new record by setting the OID to 0
                OID_Value_Handheld = null;
                n_OID = 0;
            }
            else if (n == OID_COLUMN && localSyncTableInfo.multiHandheld) {
                n_OID = n_OIDDesktop;
                OID_Value_Handheld = new DroidDBValue(form, n_OID);
            }
            else {
                OID_Value_Handheld = localSyncColumnInfo.handheldValue;
            }
            // new fields
            synchInfo.tableDefDesktop.putData(false, (short) n, OID_Value_Handheld);
        }
        // Multi-handheld stamps the new desktop row with the sync time; single mode stores NULL in
        // TIMESTAMP.
        if (localSyncTableInfo.timestampOnDesktop && localSyncTableInfo.multiHandheld) {
            synchInfo.tableDefDesktop.putData(false, (short) n, 
                    new DroidDBValue(form, localSyncTableInfo.timeOfSynchronization));
        }
        else if (localSyncTableInfo.timestampOnDesktop) {
            synchInfo.tableDefDesktop.putData(false, (short) n, null);
        }
        synchInfo.tableDefDesktop.updateRecord();

        copyHandheldRecordToDesktopLong(n_OID, 0);

        // The sync-info row links n_OID, which here is the new desktop OID, to this device's
        // handheld OID still held in entry 0.
        if (localSyncTableInfo.multiHandheld) {
            synchInfo.tableDefDesktopOIDs.insertRecord();
            synchInfo.tableDefDesktopOIDs.putData(false, SYNCINFO_TABLENAME, 
                    new DroidDBValue(form, localSyncTableInfo.desktopTablename));
            synchInfo.tableDefDesktopOIDs.putData(false, SYNCINFO_DEVICENAME, 
                    new DroidDBValue(form, currentDeviceName));
            synchInfo.tableDefDesktopOIDs.putData(false, SYNCINFO_OID_DESKTOP, 
                    new DroidDBValue(form, n_OID));
            synchInfo.tableDefDesktopOIDs.putData(false, SYNCINFO_OID_HANDHELD, 
                    localSyncColumnInfoOID.handheldValue);
            if (localSyncTableInfo.timestampOnDesktop) {
                synchInfo.tableDefDesktopOIDs.putData(false, SYNCINFO_TIMESTAMP_HANDHELD, 
                        new DroidDBValue(form, localSyncTableInfo.timeOfSynchronization));
            }
            synchInfo.tableDefDesktopOIDs.updateRecord();
        }

        // Clears the handheld TIMESTAMP of the copied row. The key is the handheld OID still in
        // entry 0; n_OID above was a separate local, so the entry was not overwritten.
        n = OID_COLUMN;
        localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
        // prepare file pointer to write
        synchInfo.stmtHandheldClearTimestamp.clearBindings();
        // just in case it is NOT an Integer value
        localSyncColumnInfo.handheldValue.convertToDatatype(DroidDBEnumDatatype.INTEGER);
        // set the OID of the record to update by
        synchInfo.stmtHandheldClearTimestamp.bindValue(1, localSyncColumnInfo.handheldValue);
        // update the handheld
        synchInfo.stmtHandheldClearTimestamp.execute();
        synchInfo.stmtHandheldClearTimestamp.clearBindings();
    }



    /**
     * Overwrites the positioned desktop row's data columns with the handheld values and sets or
     * nulls its TIMESTAMP. In multi-handheld mode it updates the sync-info timestamp, and it then
     * clears the handheld TIMESTAMP. Returns true, changing nothing, when the desktop row cannot
     * be found; callers then skip deleting the handheld row in move operations.
     */
    private boolean copyHandheldRecordToDesktop(DesktopRecords desktopRecords) throws DroidDBExceptionConversionError, DroidDBExceptionSynchError {
        SyncTableInfo localSyncTableInfo;
        SyncColumnInfo localSyncColumnInfo;
        int m;
        int n;
        int n_OIDDesktop;

        localSyncTableInfo = synchInfo.syncTableInfo;
        // A row already read is already positioned; otherwise positioning is tried first.
        if (localSyncTableInfo.recordReadDesktop || !positionToDesktopRecord(desktopRecords)) {
            // the desktop record is positioned, so the handheld values can be copied to it
            if (!localSyncTableInfo.recordReadHandheld) {
                readHandheldRecord();
            }
            m = 0;
            localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[m];
            n_OIDDesktop = localSyncColumnInfo.desktopValue.getInteger();
            // Writes data columns 1 to length-2; only the first call passes true. The desktop OID
            // is not rewritten.
            for (n = 1; n < localSyncTableInfo.syncColumnInfo.length - 1; n++) {
                localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
                synchInfo.tableDefDesktop.putData(n == 1, (short) n, localSyncColumnInfo.handheldValue);
            }
            // n now equals the timestamp index. The flag is true only when there were no data
            // columns, so the timestamp is then the first value written.
            if (localSyncTableInfo.timestampOnDesktop) {
                if (localSyncTableInfo.multiHandheld) {
                    synchInfo.tableDefDesktop.putData(TIMESTAMP_COLUMN() == 1, (short) n, 
                            new DroidDBValue(form, localSyncTableInfo.timeOfSynchronization));
                }
                else {
                    synchInfo.tableDefDesktop.putData(TIMESTAMP_COLUMN() == 1, (short) n, null);
                }
            }
            synchInfo.tableDefDesktop.updateRecord();
            copyHandheldRecordToDesktopLong(n_OIDDesktop, 0);

            if (localSyncTableInfo.timestampOnDesktop && localSyncTableInfo.multiHandheld) {
                synchInfo.tableDefDesktopOIDs.putData(true, SYNCINFO_TIMESTAMP_HANDHELD, 
                    new DroidDBValue(form, localSyncTableInfo.timeOfSynchronization));
                synchInfo.tableDefDesktopOIDs.updateRecord();
            }

            n = OID_COLUMN;
            localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
            // prepare file pointer to write
            synchInfo.stmtHandheldClearTimestamp.clearBindings();
            // just in case it is NOT an Integer value
            localSyncColumnInfo.handheldValue.convertToDatatype(DroidDBEnumDatatype.INTEGER);
            // set the OID of the record to update by
            synchInfo.stmtHandheldClearTimestamp.bindValue(1, localSyncColumnInfo.handheldValue);
            // update the handheld
            synchInfo.stmtHandheldClearTimestamp.execute();
            synchInfo.stmtHandheldClearTimestamp.clearBindings();
            return false;
        }
        else {
            return true;
        }
    }



    /**
     * Deletes the handheld row whose OID is in entry 0 through the compiled delete statement,
     * binding the OID as an integer at parameter 1. Used after moves and for delete decisions in
     * synchronizeRecord.
     */
    private void deleteHandheldRecord() throws DroidDBExceptionConversionError {
        SyncTableInfo localSyncTableInfo;
        SyncColumnInfo localSyncColumnInfo;
        int n;

        localSyncTableInfo = synchInfo.syncTableInfo;
        n = OID_COLUMN;
        localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
        // prepare file pointer to write
        synchInfo.stmtHandheldDelete.clearBindings();
        // just in case it is NOT an Integer value
        localSyncColumnInfo.handheldValue.convertToDatatype(DroidDBEnumDatatype.INTEGER);
        // set the OID of the record to delete
        synchInfo.stmtHandheldDelete.bindValue(1, localSyncColumnInfo.handheldValue);
        // delete handheld
        synchInfo.stmtHandheldDelete.execute();
        synchInfo.stmtHandheldDelete.clearBindings();
    }



    /**
     * Inserts the current desktop row into the handheld table. In multi-handheld mode the new
     * handheld OID, and the desktop timestamp, go into the positioned sync-info row. Otherwise,
     * outside publish mode, the desktop row's OID becomes the new handheld OID and its TIMESTAMP
     * becomes NULL. The new row's handheld TIMESTAMP is then cleared, and its OID is added to
     * newOids.
     */
    private void newHandheldRecord(DesktopRecords desktopRecords, ArrayList<Integer> newOids) throws DroidDBExceptionConversionError {
        SyncTableInfo localSyncTableInfo;
        SyncColumnInfo localSyncColumnInfo;
        int m;
        int n_OID;
        int n_OIDDesktop;

        localSyncTableInfo = synchInfo.syncTableInfo;
        if (localSyncTableInfo.recordReadDesktop || !readDesktopRecord(desktopRecords)) {
            synchInfo.stmtHandheldInsert.clearBindings();
            for (m = 0; m < synchInfo.syncTableInfo.syncColumnInfo.length - 1; m++) {
                if (m != OID_COLUMN) {
                    localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[m];

                    synchInfo.stmtHandheldInsert.bindValue(m, localSyncColumnInfo.desktopValue);
                }
            }
            // The value returned by the insert is cast to int and used as the new handheld OID.
            n_OID = (int) synchInfo.stmtHandheldInsert.executeInsert();
            synchInfo.stmtHandheldInsert.clearBindings();
            
            // Multi-handheld mode leaves the desktop row's OID alone and records the link in sync
            // info instead.
            if (localSyncTableInfo.multiHandheld && localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                localSyncTableInfo.oidHandheld = n_OID;
                if (localSyncTableInfo.timestampOnDesktop) {
                    m = TIMESTAMP_COLUMN();
                    localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[m];
                    localSyncTableInfo.timestampHandheld = localSyncColumnInfo.desktopValue.getDatetime();

                }
                synchInfo.tableDefDesktopOIDs.putData(true, SYNCINFO_OID_HANDHELD, 
                        new DroidDBValue(form,localSyncTableInfo.oidHandheld));
                if (localSyncTableInfo.timestampOnDesktop) {
                    synchInfo.tableDefDesktopOIDs.putData(false, SYNCINFO_TIMESTAMP_HANDHELD, 
                        new DroidDBValue(form, localSyncTableInfo.timestampHandheld));
                }
                synchInfo.tableDefDesktopOIDs.updateRecord();

            }
            else {
                // Single mode renumbers the desktop row to the handheld OID, so later runs pair
                // the two rows by equal OID.
                m = OID_COLUMN;
                localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[m];
                localSyncColumnInfo.desktopValue = new DroidDBValue(form, n_OID);
                m = TIMESTAMP_COLUMN();
                localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[m];
                localSyncColumnInfo.desktopValue = null;
                if (localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                    // set the OID in the desktop table
                    m = OID_COLUMN;
                    localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[m];
                    synchInfo.tableDefDesktop.putData(true, (short) m, localSyncColumnInfo.desktopValue);
                    // set the timestamp in the desktop table
                    m = TIMESTAMP_COLUMN();
                    if (localSyncTableInfo.timestampOnDesktop) {
                        localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[m];
                        synchInfo.tableDefDesktop.putData(false, DESKTOP_CURSOR_TIMESTAMP(), localSyncColumnInfo.desktopValue);
                    }
                    synchInfo.tableDefDesktop.updateRecord();
                }
            }

            // In multi-handheld mode, entry 0's desktopValue still holds the desktop OID read
            // earlier, so the two OIDs differ here.
            m = OID_COLUMN;
            localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[m];
            n_OIDDesktop = localSyncColumnInfo.desktopValue.getInteger();
            copyDesktopRecordToHandheldLong(n_OID, n_OIDDesktop);

            m = OID_COLUMN;
            localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[m];
            // prepare file pointer to write
            synchInfo.stmtHandheldClearTimestamp.clearBindings();
            // set the OID of the record to update by
            synchInfo.stmtHandheldClearTimestamp.bindValue(1, new DroidDBValue(form, n_OID));
            // update the handheld
            synchInfo.stmtHandheldClearTimestamp.execute();
            synchInfo.stmtHandheldClearTimestamp.clearBindings();

            // The walks in synchronizeRecord skip OIDs listed here, so a row inserted in this run
            // is not processed again when a cursor reaches it.
            newOids.add(n_OID);
        }
    }



    /**
     * Returns the choice for a record changed on both sides. While the stored answer is SYNC_BOTH,
     * a running macro is asked when threadSafe is false; an answer still SYNC_BOTH becomes
     * SYNC_NONE. The answer is stored, so the user is asked at most once per table.
     */
    private int conflictResolve(boolean threadSafe) {
        SyncTableInfo localSyncTableInfo;

        localSyncTableInfo = synchInfo.syncTableInfo;

        // synchronizeTable resets the answer to SYNC_BOTH at the start of every table.
        if (localSyncTableInfo.syncOpConflictResolve == SYNC_BOTH) {
            // if this is being called from the main thread, the macro will not be running
            if (!threadSafe && form.getCurrentlyRunningMacro() != null) {
                localSyncTableInfo.syncOpConflictResolve = form.getCurrentlyRunningMacro().synchConflictResolve(localSyncTableInfo.handheldTablename);
            }
            if (localSyncTableInfo.syncOpConflictResolve == SYNC_BOTH) {
                localSyncTableInfo.syncOpConflictResolve = SYNC_NONE;
            }
        }

        return localSyncTableInfo.syncOpConflictResolve;
    }
    
    
    
    /**
     * Returns -1, 0 or 1 by comparing date1 with dbValue's datetime in milliseconds.
     */
    private int compareDates(short cType, Date date1, DroidDBValue dbValue) throws DroidDBExceptionConversionError {
        long l1;
        long l2;
        
        l1 = date1.getTime();
        l2 = dbValue.getDatetime().getTime();
        if (l1 < l2) {
            return -1;
        }
        else if (l1 > l2) {
            return 1;
        }
        else {
            return 0;
        }
    }



    /**
     * One step of a merge over two OID-ordered streams: the handheld cursor and the desktop rows,
     * read sequentially, through sync info, or from the prefetch. The current OIDs decide whether
     * the record is handheld-only, desktop-only or on both sides. The timestamps select a detail
     * case, and the operation configured for that case runs. The stream or streams consumed are
     * then advanced; an exhausted stream has its more flag false.
     */
    private void synchronizeRecord(boolean desktopSQLServer, DesktopRecords desktopRecords, ArrayList<Integer> newOids, boolean threadSafe) throws DroidDBExceptionConversionError, DroidDBExceptionSynchError {
        SyncTableInfo localSyncTableInfo;
        SyncColumnInfo localSyncColumnInfo;
        SyncColumnInfo localSyncColumnInfoOID;
        SyncColumnInfo localSyncColumnInfoTimestamp;
        int n;
        int n_OID;
        int n_OIDDesktop;
        int n_OIDRecord;
        int recordLocation;
        Date n_TimestampDesktop;

        localSyncTableInfo = synchInfo.syncTableInfo;
        // Compute the OIDs for comparison
        n = OID_COLUMN;
        localSyncColumnInfoOID = localSyncTableInfo.syncColumnInfo[n];
        n_OID = localSyncColumnInfoOID.handheldValue.getInteger();
        // In multi-handheld mode the desktop side is keyed by the handheld OID stored in sync
        // info, so handheld OIDs are compared on both sides.
        if (localSyncTableInfo.multiHandheld) {
            n_OIDDesktop = localSyncTableInfo.oidHandheld;
        }
        else {
            n_OIDDesktop = localSyncColumnInfoOID.desktopValue.getInteger();
        }

        // Compute the next row to be processed
        if (!localSyncTableInfo.moreDesktopRecords) {
            // EOF for desktop table
            n_OIDRecord = n_OID;
            // Once the desktop side is exhausted, every remaining handheld row counts as
            // handheld-only.
            recordLocation = RECORD_ONLY_ON_HANDHELD;
        }
        else if (!localSyncTableInfo.moreHandheldRecords) {
            // EOF for handheld table
            n_OIDRecord = n_OIDDesktop;
            recordLocation = RECORD_ONLY_ON_DESKTOP;
        }
        else if (n_OID == n_OIDDesktop) {
            // Equal OIDs pair the rows; otherwise the smaller OID is handled alone. Handheld 7 and
            // desktop 9 give handheld-only record 7; handheld 9 and desktop 7 give desktop-only
            // record 7.
            n_OIDRecord = n_OIDDesktop;
            recordLocation = RECORD_ON_DESKTOP_AND_HANDHELD;
        }
        else if (n_OID < n_OIDDesktop) {
            n_OIDRecord = n_OID;
            recordLocation = RECORD_ONLY_ON_HANDHELD;
        }
        else {
            n_OIDRecord = n_OIDDesktop;
            recordLocation = RECORD_ONLY_ON_DESKTOP;
        }

        // Compute the timestamp for comparison
        n = TIMESTAMP_COLUMN();
        localSyncColumnInfoTimestamp = localSyncTableInfo.syncColumnInfo[n];
        // A non-null n_TimestampDesktop marks the desktop row as changed. In multi-handheld mode
        // the row counts as changed when there is no stored handheld timestamp, no desktop
        // timestamp, or a desktop timestamp later than the stored one; the current time serves
        // only as a non-null marker. Otherwise the desktop TIMESTAMP value itself is used.
        if (!localSyncTableInfo.moreDesktopRecords) {
            n_TimestampDesktop = null; // EOF
        }
        else if (localSyncTableInfo.syncOp != SYNC_PUBLISH && localSyncTableInfo.multiHandheld) {
            if (null == localSyncTableInfo.timestampHandheld) {
                n_TimestampDesktop = new Date();
            }
            else if (null == localSyncColumnInfoTimestamp.desktopValue) {
                n_TimestampDesktop = new Date();
            }
            else if (compareDates(localSyncColumnInfoTimestamp.CType, localSyncTableInfo.timestampHandheld, localSyncColumnInfoTimestamp.desktopValue) < 0) {
                n_TimestampDesktop = new Date(); // the desktop record has been changed since the last synchronization
            }
            else {
                n_TimestampDesktop = null;
            }
        }
        else if (null == localSyncColumnInfoTimestamp.desktopValue) {
            n_TimestampDesktop = null;
        }
        else {
            n_TimestampDesktop = localSyncColumnInfoTimestamp.desktopValue.getDatetime();
        }

        // Process individual Records
        if (recordLocation == RECORD_ONLY_ON_DESKTOP) {
            // Record exists only in desktop table
            int detailOp;
            // Desktop-only record. An OID of 0, which synchronizeTable gives to NULL and to
            // single-mode desktop-generated OIDs, uses case 2. No desktop timestamp column, or no
            // timestamp set, uses case 3; a set timestamp uses case 7.
            if (n_OIDDesktop == 0) {
                detailOp = localSyncTableInfo.syncDetailOp[2];
            }
            else if (!localSyncTableInfo.timestampOnDesktop) {
                detailOp = localSyncTableInfo.syncDetailOp[3];
            }
            else if (n_TimestampDesktop == null) {
                detailOp = localSyncTableInfo.syncDetailOp[3];
            }
            else {
                detailOp = localSyncTableInfo.syncDetailOp[7];
            }
            // Only delete and copy act here; the other values do nothing.
            switch (detailOp) {
            case DETAIL_OP_DELETE_FROM_DESKTOP:
                // delete the desktop record
                deleteDesktopRecord(desktopSQLServer, desktopRecords, n_OIDRecord);
                break;
            case DETAIL_OP_COPY_TO_HANDHELD:
                // copy the desktop record to the handheld
                newHandheldRecord(desktopRecords, newOids);
                break;
            default:
                // do nothing
                break;
            }
        }
        else if (recordLocation == RECORD_ONLY_ON_HANDHELD) {
            // Record exists only in handheld table
            if (localSyncTableInfo.newTable || null != localSyncColumnInfoTimestamp.handheldValue) {
                // A handheld-only row with a TIMESTAMP, or any row of a new table, uses case 1.
                // Moving or deleting the row the caller passed in resets currentHandheldRecord to
                // 0.
                switch (localSyncTableInfo.syncDetailOp[1]) {
                case DETAIL_OP_COPY_TO_DESKTOP:
                    // copy the handheld record to the desktop
                    newDesktopRecord(desktopRecords);
                    break;
                case DETAIL_OP_MOVE_TO_DESKTOP:
                    // copy the handheld record to the desktop, then delete the handheld record
                    newDesktopRecord(desktopRecords);
                    deleteHandheldRecord();
                    if (currentHandheldRecord == n_OIDRecord) {
                        currentHandheldRecord = 0;
                    }
                    break;
                case DETAIL_OP_DELETE_FROM_HANDHELD:
                    // delete the handheld record
                    deleteHandheldRecord();
                    if (currentHandheldRecord == n_OIDRecord) {
                        currentHandheldRecord = 0;
                    }
                    break;
                default:
                    // do nothing
                    break;
                }
            }
            else {
                // the handheld record does not have a timestamp
                switch (localSyncTableInfo.syncDetailOp[6]) {
                // Case 6 covers handheld-only rows without a TIMESTAMP; values 2 and 3 both delete
                // the row.
                case DETAIL_OP_COPY_TO_DESKTOP:
                    // copy the handheld record to the desktop
                    newDesktopRecord(desktopRecords);
                    break;
                case DETAIL_OP_DELETE_FROM_HANDHELD:
                case DETAIL_OP_DELETE_FROM_HANDHELD_3:
                    // delete the handheld record
                    deleteHandheldRecord();
                    if (currentHandheldRecord == n_OIDRecord) {
                        currentHandheldRecord = 0;
                    }
                    break;
                default:
                    // do nothing
                    break;
                }
            }
        }
        else {
            // Record exists in desktop and handheld table
            int detailCase;
            // Case selection for a record on both sides. Without a desktop timestamp column, the
            // handheld TIMESTAMP picks 4 (set) or 5 (NULL). Otherwise an unchanged desktop row
            // gives 4 if the handheld has a timestamp and 0 (nothing) if not. A changed desktop
            // row gives 5 when the handheld has no timestamp, and 8, a conflict, when both
            // changed.
            if (!localSyncTableInfo.timestampOnDesktop) {
                detailCase = null == localSyncColumnInfoTimestamp.handheldValue ? 5 : 4;
            }
            else if (n_TimestampDesktop == null) {
                // without a handheld timestamp, nothing has changed
                detailCase = null != localSyncColumnInfoTimestamp.handheldValue ? 4 : 0;
            }
            else if (null == localSyncColumnInfoTimestamp.handheldValue) {
                detailCase = 5;
            }
            else {
                detailCase = 8;
            }

            // Case 5: value 1 updates the desktop, 2 updates the handheld and 3 deletes the
            // handheld row.
            if (detailCase == 5) {
                // the handheld record does not have a valid timestamp
                switch (localSyncTableInfo.syncDetailOp[5]) {
                case DETAIL_OP_UPDATE_DESKTOP:
                    // copy the handheld record to the desktop
                    copyHandheldRecordToDesktop(desktopRecords);
                    break;
                case DETAIL_OP_UPDATE_HANDHELD:
                    // copy the desktop record to the handheld
                    copyDesktopRecordToHandheld(desktopRecords);
                    break;
                case DETAIL_OP_DELETE_FROM_HANDHELD_3:
                    // delete the handheld record
                    deleteHandheldRecord();
                    if (currentHandheldRecord == n_OIDRecord) {
                        currentHandheldRecord = 0;
                    }
                    break;
                default:
                    // do nothing
                    break;
                }
            }
            else if (detailCase == 4) {
                // the handheld record has a valid timestamp
                switch (localSyncTableInfo.syncDetailOp[4]) {
                // Case 4: value 3 copies and then deletes the handheld row, but the delete runs
                // only when the desktop row was found.
                case DETAIL_OP_UPDATE_DESKTOP:
                case DETAIL_OP_MOVE_TO_DESKTOP:
                {
                    boolean recordNotFound;
                    recordNotFound = copyHandheldRecordToDesktop(desktopRecords);
                    if (!recordNotFound && localSyncTableInfo.syncDetailOp[4] == DETAIL_OP_MOVE_TO_DESKTOP) {
                        // delete the handheld record
                        deleteHandheldRecord();
                        if (currentHandheldRecord == n_OIDRecord) {
                            currentHandheldRecord = 0;
                        }
                    }
                    break;
                }
                case DETAIL_OP_UPDATE_HANDHELD:
                    // copy the desktop record to the handheld
                    copyDesktopRecordToHandheld(desktopRecords);
                    break;
                default:
                    // do nothing
                    break;
                }
            }
            else if (detailCase == 8) {
                // the handheld record has a valid timestamp, and a desktop timestamp, check for conflicts
                switch (localSyncTableInfo.syncDetailOp[8]) {
                // Case 8: value 4 copies to the desktop and then deletes the handheld row, and
                // value 3 asks through conflictResolve.
                case DETAIL_OP_UPDATE_DESKTOP:
                case DETAIL_OP_MOVE_TO_DESKTOP_4:
                {
                    boolean recordNotFound;
                    recordNotFound = copyHandheldRecordToDesktop(desktopRecords);
                    if (!recordNotFound && localSyncTableInfo.syncDetailOp[8] == DETAIL_OP_MOVE_TO_DESKTOP_4) {
                        // delete the handheld record
                        deleteHandheldRecord();
                        if (currentHandheldRecord == n_OIDRecord) {
                            currentHandheldRecord = 0;
                        }
                    }
                    break;
                }
                case DETAIL_OP_UPDATE_HANDHELD:
                    // copy the desktop record to the handheld
                    copyDesktopRecordToHandheld(desktopRecords);
                    break;
                case DETAIL_OP_ASK_USER:
                {
                    int RecordType;
                    boolean RecordNotFound;
                    // Both rows are loaded before asking. A desktop row that cannot be found leads
                    // to no action instead of a question.
                    if (!localSyncTableInfo.recordReadHandheld) {
                        readHandheldRecord();
                    }
                    // check to see if the desktop record is missing
                    if (!localSyncTableInfo.recordReadDesktop) {
                        RecordNotFound = readDesktopRecord(desktopRecords);
                    }
                    else {
                        RecordNotFound = false;
                    }
                    if (RecordNotFound) {
                        RecordType = SYNC_NONE;
                    }
                    else {
                        RecordType = conflictResolve(threadSafe);
                    }
                    // SYNC_BOTH never arrives here, since conflictResolve turns it into SYNC_NONE.
                    switch (RecordType) {
                    case SYNC_COPY_HANDHELD_TO_DESKTOP:
                        // copy the handheld record to the desktop
                        copyHandheldRecordToDesktop(desktopRecords);
                        break;
                    case SYNC_DESKTOP_TO_HANDHELD:
                        // copy the desktop record to the handheld
                        copyDesktopRecordToHandheld(desktopRecords);
                        break;
                    default:
                        // do nothing
                        break;
                    }
                    break;
                }
                default:
                    // do nothing
                    break;
                }
            }
        }

        // position to next row after these matches
        if (recordLocation != RECORD_ONLY_ON_DESKTOP) {
            // Advances the handheld cursor after its row was used. The loop repeats while the new
            // OID is in newOids, so rows inserted in this run are passed over. At the end of the
            // cursor the OID becomes 0 and the loop breaks. With newOids [12] and cursor OIDs 11,
            // 12, 13, moving on from 11 skips 12 and stops on 13.
            do {
                localSyncTableInfo.recordReadHandheld = false;
                if (!synchInfo.cursorHandheld.moveToNext()) {
                    localSyncTableInfo.moreHandheldRecords = false;
                    n = OID_COLUMN;
                    localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
                    // treat as EOF by setting OID = 0
                    localSyncColumnInfo.handheldValue = new DroidDBValue(form, 0);
                    break; // there are no more records to match on
                }
                else {
                    n = OID_COLUMN;
                    localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
                    // A NULL handheld OID is taken as 0.
                    if (synchInfo.cursorHandheld.isNull(HANDHELD_CURSOR_OID)) {
                        localSyncColumnInfo.handheldValue = new DroidDBValue(form, 0);
                    }
                    else {
                        localSyncColumnInfo.handheldValue = new DroidDBValue(form, 
                                synchInfo.cursorHandheld.getInt(HANDHELD_CURSOR_OID));
                    }

                    n = TIMESTAMP_COLUMN();
                    localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
                    if (synchInfo.cursorHandheld.isNull(HANDHELD_CURSOR_TIMESTAMP)) {
                        localSyncColumnInfo.handheldValue = null;
                    }
                    else {
                        localSyncColumnInfo.handheldValue = new DroidDBValue(form,
                                synchInfo.cursorHandheld.getDatetime(HANDHELD_CURSOR_TIMESTAMP));
                    }

                    n = OID_COLUMN;
                    localSyncColumnInfoOID = localSyncTableInfo.syncColumnInfo[n];
                    n_OID = localSyncColumnInfoOID.handheldValue.getInteger();

                    // skip records that were just added to the handheld
                    for (n = 0; n < newOids.size() && newOids.get(n) != n_OID; n++) {

                    }
                }
            }
            while (n != newOids.size());
        }
        // Advances the desktop side after its row was used. Rows come from the prefetched array,
        // from the desktop table in single-handheld or publish mode, or from sync-info rows
        // followed by a lookup of the desktop row.
        if (recordLocation != RECORD_ONLY_ON_HANDHELD) {
            localSyncTableInfo.recordReadDesktop = false;
            while (true) {
                if (!(desktopRecords == null || localSyncTableInfo.syncOp == SYNC_PUBLISH)) {
                    // The prefetched path only copies OIDs and timestamps from the next entry;
                    // running out just clears moreDesktopRecords.
                    if (desktopRecords.index == desktopRecords.desktopRecord.length) {
                        localSyncTableInfo.moreDesktopRecords = false;
                    }
                    else {
                        DesktopRecord desktopRecord;
                        desktopRecord = desktopRecords.desktopRecord[desktopRecords.index];
                        desktopRecords.index++;
                        if (localSyncTableInfo.multiHandheld && localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                            localSyncTableInfo.oidDesktop = desktopRecord.oidDesktop;
                            localSyncTableInfo.oidHandheld = desktopRecord.oidHandheld;
                            if (localSyncTableInfo.timestampOnDesktop) {
                                localSyncTableInfo.timestampHandheld = desktopRecord.timestampHandheld;
                            }
                        }
                        else {
                            n = OID_COLUMN;
                            localSyncColumnInfoOID = localSyncTableInfo.syncColumnInfo[n];
                            if (localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                                localSyncColumnInfoOID.desktopValue = new DroidDBValue(form, desktopRecord.oidDesktop);
                            }
                            else {
                                localSyncColumnInfoOID.desktopValue = new DroidDBValue(form, 0);
                            }
                        }
                        if (localSyncTableInfo.timestampOnDesktop) {
                            n = TIMESTAMP_COLUMN();
                            localSyncColumnInfoTimestamp = localSyncTableInfo.syncColumnInfo[n];
                            localSyncColumnInfoTimestamp.desktopValue = new DroidDBValue(form, desktopRecord.timestampDesktop);
                        }
                    }
                    // Prefetched entries are taken as they come, without the newOids and zero
                    // checks below.
                    break;
                }
                else if (!localSyncTableInfo.multiHandheld || localSyncTableInfo.syncOp == SYNC_PUBLISH) {
                    // read desktop values
                    if (!synchInfo.tableDefDesktop.nextRecord()) {
                        localSyncTableInfo.moreDesktopRecords = false;
                        break; // there are no more records to match on
                    }
                    for (n = 0; n < localSyncTableInfo.syncColumnInfo.length; n++) {
                        if (n < TIMESTAMP_COLUMN() || localSyncTableInfo.timestampOnDesktop) {
                            if (localSyncTableInfo.syncOp != SYNC_PUBLISH || n != OID_COLUMN) {
                                localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
                                // Binary columns are not read during the walk; readDesktopRecord
                                // fills them in before a copy.
                                if (localSyncColumnInfo.CType != DroidDBmEnableNetIsam.SQL_C_BINARY) {
                                    localSyncColumnInfo.desktopValue = synchInfo.tableDefDesktop.getData((short) n);
                                }
                            }
                        }
                    }
                }
                else {
                    // Each sync-info row gives the desktop OID, the handheld OID and, with
                    // timestamps, the handheld timestamp; NULL OIDs become 0.
                    if (!synchInfo.tableDefDesktopOIDs.nextRecord()) {
                        localSyncTableInfo.moreDesktopRecords = false;
                        break; // there are no more records to match on
                    }
                    localSyncTableInfo.tableName = synchInfo.tableDefDesktopOIDs.getData(SYNCINFO_TABLENAME).getString();
                    localSyncTableInfo.deviceName = synchInfo.tableDefDesktopOIDs.getData(SYNCINFO_DEVICENAME).getString();
                    n = SYNCINFO_OID_DESKTOP;
                    DroidDBValue OIDValue = synchInfo.tableDefDesktopOIDs.getData((short) n);
                    if (null == OIDValue) {
                        localSyncTableInfo.oidDesktop = 0;
                    }
                    else {
                        localSyncTableInfo.oidDesktop = OIDValue.getInteger();
                    }
                    n = SYNCINFO_OID_HANDHELD;
                    OIDValue = synchInfo.tableDefDesktopOIDs.getData((short) n);
                    if (null == OIDValue) {
                        localSyncTableInfo.oidHandheld = 0;
                    }
                    else {
                        localSyncTableInfo.oidHandheld = OIDValue.getInteger();
                    }
                    if (localSyncTableInfo.timestampOnDesktop) {
                        n = SYNCINFO_TIMESTAMP_HANDHELD;
                        DroidDBValue DateValue = synchInfo.tableDefDesktopOIDs.getData((short) n);
                        if (null == DateValue) {
                            localSyncTableInfo.timestampHandheld = null;
                        }
                        else {
                            localSyncTableInfo.timestampHandheld = DateValue.getDatetime();
                        }
                    }
                }

                if (localSyncTableInfo.syncOp == SYNC_PUBLISH) {
                    // Reset OID for newly created records
                    localSyncColumnInfoOID.desktopValue = new DroidDBValue(form, 0);
                }
                // Fetches the desktop row behind the sync-info entry. If it no longer exists, the
                // stale sync-info row is deleted and the loop tries the next entry.
                if (localSyncTableInfo.syncOp != SYNC_PUBLISH && localSyncTableInfo.multiHandheld) {
                    //Reposition Desktop
                    if (null != synchInfo.tableDefDesktop) {
                        synchInfo.tableDefDesktop.closeTable();
                        synchInfo.tableDefDesktop = null;
                    }

                    synchInfo.tableDefDesktop = synchInfo.desktopDatabase.execSQLTable("select * from "
                        + localSyncTableInfo.desktopQuoteChar
                        + localSyncTableInfo.desktopTablename
                        + localSyncTableInfo.desktopQuoteChar
                        + " where OID = "
                        + localSyncTableInfo.oidDesktop);
                    if (!synchInfo.tableDefDesktop.nextRecord()) {
                        // the record isn't really there anymore
                        synchInfo.desktopDatabase.execSQL("delete from " + localSyncTableInfo.FENLATRA_SyncInfo
                            + " where TableName = '" + quoteLiteral(localSyncTableInfo.desktopTablename)
                            + "' and DeviceName = '" + quoteLiteral(currentDeviceName)
                            + "' and DesktopOID = "
                            + localSyncTableInfo.oidDesktop);
                        continue;
                    }
                    else {
                        // read desktop values
                        for (n = 0; n < localSyncTableInfo.syncColumnInfo.length; n++) {
                            if (n < TIMESTAMP_COLUMN() || localSyncTableInfo.timestampOnDesktop) {
                                if (localSyncTableInfo.syncOp != SYNC_PUBLISH || n != OID_COLUMN) {
                                    localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
                                    if (localSyncColumnInfo.CType != DroidDBmEnableNetIsam.SQL_C_BINARY) {
                                        localSyncColumnInfo.desktopValue = synchInfo.tableDefDesktop.getData((short) n);
                                    }
                                }
                            }
                        }
                        // On this path the comparison key is the handheld OID from sync info.
                        n_OIDDesktop = localSyncTableInfo.oidHandheld;
                    }
                }
                else {
                    // Reset OID for newly created records
                    if (null == localSyncColumnInfoOID.desktopValue) {
                        localSyncColumnInfoOID.desktopValue = new DroidDBValue(form, 0);
                    }
                    n_OIDDesktop = localSyncColumnInfoOID.desktopValue.getInteger();
                }

                //If OID is 0, treat as EOF
                if (n_OIDDesktop == 0) {
                    // A zero key ends the advance without clearing moreDesktopRecords, so the next
                    // step sees a desktop-only record with OID 0. A sync-info row added by
                    // syncPutAllRecordsInSyncTable, whose handheld OID is still 0, ends up here.
                    break;
                }
                else {
                    // skip records that were just added, and stop once past the current record
                    for (n = 0; n < newOids.size() && newOids.get(n) != n_OIDDesktop; n++) {

                    }
                    // Stops at the first row not created in this run whose key is above the record
                    // just handled; other rows are skipped. After record 7, keys 5 and 7 are
                    // skipped and 9 is kept.
                    if (n == newOids.size() && n_OIDRecord < n_OIDDesktop) {
                        break;
                    }
                }
            }
            n = OID_COLUMN;
            localSyncColumnInfoOID = localSyncTableInfo.syncColumnInfo[n];
            // keep a zero OID so the sync loop keeps running
            if (null == localSyncColumnInfoOID.desktopValue) {
                localSyncColumnInfoOID.desktopValue = new DroidDBValue(form, 0);
            }
        }
    }



    /**
     * Gives every desktop row whose OID is 0, NULL or in the desktop-generated range a new OID
     * from getNextOID. When the desktop has a timestamp column, the row is also stamped with the
     * sync time. synchronizeTable runs this before rebuilding sync info in multi-handheld mode.
     */
    private void syncSetOIDAndTimestamp() throws DroidDBExceptionConversionError {
        SyncTableInfo localSyncTableInfo;
        Date syncTime;
        int n_OID;
        DroidDBmEnableNetIsamTableDef updateOIDs = null;

        localSyncTableInfo = synchInfo.syncTableInfo;
        // write new OIDs only where the OID value is 0, NULL or in the desktop generated range
        String s; 

        s = "select * from "
                + localSyncTableInfo.desktopQuoteChar
                + localSyncTableInfo.desktopTablename
                + localSyncTableInfo.desktopQuoteChar;
        s += " where (OID = 0) or (OID is null) or ((OID >= " + FIRST_DESKTOP_GENERATED_OID;
        s += ") and (OID <= " + LAST_DESKTOP_GENERATED_OID + "))";
        updateOIDs = synchInfo.desktopDatabase.execSQLTable(s);
        try {
            while (updateOIDs.nextRecord()) {
                // Called once per row; getNextOID reads the current maxima each time rather than
                // counting locally.
                n_OID = getNextOID();

                updateOIDs.putData(true, (short) OID_COLUMN, 
                        new DroidDBValue(form, n_OID));

                if (localSyncTableInfo.timestampOnDesktop) {
                    syncTime = localSyncTableInfo.timeOfSynchronization;
                    updateOIDs.putData(false, 
                            (short) (localSyncTableInfo.syncColumnInfo.length - 1), 
                            new DroidDBValue(form, syncTime));
                }

                updateOIDs.updateRecord();
            }
        }
        finally {
            // Closed even when an update throws.
            updateOIDs.closeTable();
            updateOIDs = null;
        }
    }



    /**
     * Adds a sync-info row, with handheld OID 0 and a NULL timestamp, for each desktop row that
     * has no row for this device. It merges two OID-ordered lists, the desktop OIDs and this
     * device's DesktopOIDs in sync info. Equal OIDs advance both lists, and a sync-info OID with
     * no desktop row is passed over. A desktop OID below the current sync-info OID, or any desktop
     * OID after sync info runs out, gets an insert.
     */
    private void syncPutAllRecordsInSyncTable() throws DroidDBExceptionConversionError {
        SyncTableInfo localSyncTableInfo;
        int n_OID_DesktopRecord;
        int n_OID_SyncRecord;
        DroidDBValue dbValue;
        StringBuilder sb;
        DroidDBmEnableNetIsamTableDef cursorOIDsInFENLATRA_SyncInfo = null;
        DroidDBmEnableNetIsamTableDef cursorOIDsInDesktopTable = null;

        localSyncTableInfo = synchInfo.syncTableInfo;
        cursorOIDsInDesktopTable = synchInfo.desktopDatabase.execSQLTable("select OID from "
                + localSyncTableInfo.desktopQuoteChar
                + localSyncTableInfo.desktopTablename
                + localSyncTableInfo.desktopQuoteChar
                + " order by OID");

        try {
            //Add all desktop records
            localSyncTableInfo.tableName = localSyncTableInfo.desktopTablename;
            localSyncTableInfo.deviceName = currentDeviceName;
            localSyncTableInfo.oidHandheld = 0;
            localSyncTableInfo.timestampHandheld = null;
            if (!cursorOIDsInDesktopTable.nextRecord()) {
                // no desktop records, so nothing to write, just exit
                return;
            }
            else {
                dbValue = cursorOIDsInDesktopTable.getData((short) OID_COLUMN);
                if (dbValue != null) {
                    n_OID_DesktopRecord = dbValue.getInteger();
                }
                else {
                    n_OID_DesktopRecord = 0; // this is to handle NULL OIDs (which sometimes wind up in the database)
                }
            }
            sb = new StringBuilder();
            sb.append("SELECT DesktopOID from ");
            sb.append(localSyncTableInfo.desktopQuoteChar);
            sb.append(localSyncTableInfo.FENLATRA_SyncInfo);
            sb.append(localSyncTableInfo.desktopQuoteChar);
            sb.append(" where TableName = '");
            sb.append(quoteLiteral(localSyncTableInfo.desktopTablename));
            sb.append("' and DeviceName = '");
            sb.append(quoteLiteral(currentDeviceName));
            sb.append("' order by TableName, DeviceName, DesktopOID");
            cursorOIDsInFENLATRA_SyncInfo = synchInfo.desktopDatabase.execSQLTable(sb.toString());
            boolean EOF;
            if (!cursorOIDsInFENLATRA_SyncInfo.nextRecord()) {
                EOF = true;
                n_OID_SyncRecord = 0;
            }
            else {
                EOF = false;
                dbValue = cursorOIDsInFENLATRA_SyncInfo.getData((short) OID_COLUMN);
                if (dbValue != null) {
                    n_OID_SyncRecord = dbValue.getInteger();
                }
                else {
                    n_OID_SyncRecord = 0; // this is to handle NULL OIDs (which sometimes wind up in the database)
                }
            }
            while (true) {
                // Desktop OIDs 3, 5, 8 against sync-info 3, 6 go as follows. 3 matches and both
                // lists advance. 5 is below 6 and is inserted. 8 is above 6, so 6 is passed over,
                // sync info ends, and 8 is inserted.
                if (!EOF && n_OID_DesktopRecord >= n_OID_SyncRecord) {
                    if (n_OID_DesktopRecord == n_OID_SyncRecord) {
                        // the desktop record is already in the sync table
                	    if (!cursorOIDsInDesktopTable.nextRecord())
                		    break;
                        dbValue = cursorOIDsInDesktopTable.getData((short) OID_COLUMN);
                        if (dbValue != null) {
                            n_OID_DesktopRecord = dbValue.getInteger();
                        }
                        else {
                            n_OID_DesktopRecord = 0; // this is to handle NULL OIDs (which sometimes wind up in the database)
                        }
                    }
                    // otherwise the sync record has no desktop record anymore, so skip over it

                	if (!cursorOIDsInFENLATRA_SyncInfo.nextRecord()) {
                        EOF = true;
                    }
                    else {
                        dbValue = cursorOIDsInFENLATRA_SyncInfo.getData((short) OID_COLUMN);
                        if (dbValue != null) {
                            n_OID_SyncRecord = dbValue.getInteger();
                        }
                        else {
                            n_OID_SyncRecord = 0; // this is to handle NULL OIDs (which sometimes wind up in the database)
                        }
                	}
                }
                else {
                    // there is a desktop record, but no sync record for it yet, so insert a new one
                    sb = new StringBuilder();
                    sb.append("INSERT INTO ");
                    sb.append(localSyncTableInfo.FENLATRA_SyncInfo);
                    sb.append(" VALUES ('");
                    sb.append(quoteLiteral(localSyncTableInfo.desktopTablename));
                    sb.append("', '");
                    sb.append(quoteLiteral(currentDeviceName));
                    sb.append("', ");
                    sb.append(n_OID_DesktopRecord);
                    // Without a column list, the values follow the sync-info column order: table,
                    // device, desktop OID, handheld OID 0, NULL timestamp.
                    sb.append(", 0, NULL)");
                    synchInfo.desktopDatabase.execSQL(sb.toString());

            	    if (!cursorOIDsInDesktopTable.nextRecord())
            		    break;
                    dbValue = cursorOIDsInDesktopTable.getData((short) OID_COLUMN);
                    if (dbValue != null) {
                        n_OID_DesktopRecord = dbValue.getInteger();
                    }
                    else {
                        n_OID_DesktopRecord = 0; // this is to handle NULL OIDs (which sometimes wind up in the database)
                    }
                }
            }
        }
        finally  {
            // The desktop cursor is always open here; the sync-info cursor is null when the early
            // return was taken.
            if (null != cursorOIDsInFENLATRA_SyncInfo) {
                cursorOIDsInFENLATRA_SyncInfo.closeTable();
                cursorOIDsInFENLATRA_SyncInfo = null;
            }
            cursorOIDsInDesktopTable.closeTable();
            cursorOIDsInDesktopTable = null;
        }    
    }



    /**
     * Sends the desktop driver a PREFETCH command built from the table and device names, and reads
     * the single blob it returns into DesktopRecords. Each entry is read as desktop OID, desktop
     * timestamp, flag int, handheld OID, handheld timestamp, flag int.
     */
    private DesktopRecords synchronizePreFetch() throws DroidDBExceptionConversionError {
        SyncTableInfo localSyncTableInfo;
        StringBuilder sb;
        DroidDBmEnableNetIsamTableDef cursorOIDsDesktop;
        byte byteArray[];
        DroidDBmEnableByteArray dbByteArray;
        int n;
        int n_desktopRecords;
        DesktopRecords desktopRecords;

        localSyncTableInfo = synchInfo.syncTableInfo;

        sb = new StringBuilder();
        sb.append("PREFETCH ");
        sb.append(localSyncTableInfo.desktopTablename);
        sb.append("\"");
        sb.append(currentDeviceName);
        cursorOIDsDesktop = synchInfo.desktopDatabase.execSQLTable(sb.toString());
        try {
            cursorOIDsDesktop.nextRecord();
            cursorOIDsDesktop.getData((short) 0);
            byteArray = cursorOIDsDesktop.getData((short) 0).getBlob();

            // each prefetched record takes 48 bytes
            n_desktopRecords = byteArray.length / 48;
            desktopRecords = new DesktopRecords();
            desktopRecords.index = 0;
            // The array holds byteArray.length / 48 entries; bytes short of a full entry are
            // ignored, so 100 bytes give 2 entries.
            desktopRecords.desktopRecord = new DesktopRecord[n_desktopRecords];
            dbByteArray = new DroidDBmEnableByteArray(form, byteArray);
            for (n = 0; n < n_desktopRecords; n++) {
                desktopRecords.desktopRecord[n] = new DesktopRecord();
                // Fields are read in a fixed order, so each read advances the position within the
                // array.
                desktopRecords.desktopRecord[n].oidDesktop = dbByteArray.getReversedInt();
                desktopRecords.desktopRecord[n].timestampDesktop = dbByteArray.getReversedTimestamp();
                // A flag of -1 after a timestamp makes that timestamp null.
                if (dbByteArray.getInt() == -1) {
                    desktopRecords.desktopRecord[n].timestampDesktop = null;
                }
                desktopRecords.desktopRecord[n].oidHandheld = dbByteArray.getReversedInt();
                desktopRecords.desktopRecord[n].timestampHandheld = dbByteArray.getReversedTimestamp();
                if (dbByteArray.getInt() == -1) {
                    desktopRecords.desktopRecord[n].timestampHandheld = null;
                }
            }
        }
        finally  {
            cursorOIDsDesktop.closeTable();
            cursorOIDsDesktop = null;
        }

        return desktopRecords;
    }



    /**
     * Runs the table walk for the whole table (n_OID 0) or for a single handheld OID. A full run
     * first normalizes desktop OIDs, then prefetches entries or rebuilds sync info in
     * multi-handheld mode. It opens the handheld cursor and the matching desktop results, loads
     * the first record on each side, and calls synchronizeRecord until both sides are exhausted or
     * the run is canceled. The cursors are closed in finally.
     */
    private void synchronizeTable(int n_OID, boolean threadSafe) throws DroidDBExceptionConversionError, DroidDBExceptionSynchError {
        SyncTableInfo localSyncTableInfo;
        SyncColumnInfo localSyncColumnInfo;
        boolean desktopSQLServer;
        String s;
        int n;
        DesktopRecords desktopRecords = null;
        ArrayList<Integer> newOids = new ArrayList<Integer>();

        localSyncTableInfo = synchInfo.syncTableInfo;
        try {
            canceled = false;
            // Full runs outside move and publish turn NULL desktop OIDs into 0, so those rows sort
            // first and are handled by detail case 2.
            if (n_OID == 0
                && localSyncTableInfo.syncOp != SYNC_MOVE_HANDHELD_TO_DESKTOP
                && localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                // replace missing OIDs with 0's
                s = "update "
                    + localSyncTableInfo.desktopQuoteChar
                    + localSyncTableInfo.desktopTablename
                    + localSyncTableInfo.desktopQuoteChar
                    + " set OID = 0 where OID IS NULL";
                synchInfo.desktopDatabase.execSQL(s);

                // Prefetching is used only for full multi-handheld runs with a desktop timestamp,
                // and replaces the sync-info walk. The transaction is committed before the
                // PREFETCH command is sent.
                if (n_OID == 0 && localSyncTableInfo.timestampOnDesktop && localSyncTableInfo.multiHandheld && localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                    synchInfo.desktopDatabase.commitTxn();

                    // retrieve the list of desktop records once and iterate over it
                    desktopRecords = synchronizePreFetch();
                }
                synchInfo.desktopDatabase.commitTxn();
                
                // Without a prefetch, multi-handheld mode rebuilds sync info: desktop OIDs are
                // renumbered first, then the missing sync-info rows are added and the result
                // committed.
                if (localSyncTableInfo.multiHandheld && localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                    if (n_OID == 0 && desktopRecords == null) {
                        // rebuild the sync table
                        syncSetOIDAndTimestamp();

                        syncPutAllRecordsInSyncTable();
                        synchInfo.desktopDatabase.commitTxn();
                    }
                }
                else {
                    // reset OIDs in the desktop generated range
                    s = "update "
                        + localSyncTableInfo.desktopQuoteChar
                        + localSyncTableInfo.desktopTablename
                        + localSyncTableInfo.desktopQuoteChar
                        + " set OID = 0 where OID >= " + FIRST_DESKTOP_GENERATED_OID
                        + " and OID <= " + LAST_DESKTOP_GENERATED_OID;
                    // Single-handheld mode returns desktop-generated OIDs to 0, so those rows come
                    // up as desktop-only records with OID 0.
                    synchInfo.desktopDatabase.execSQL(s);
                }
            }

            /*** Set up to process records ***/
            String[] mColumns = new String[] {
                    "OID", TIMESTAMP_COLUMN_NAME
            };
            // A cursor left from an earlier walk is closed before a new one is opened.
            if (null != synchInfo.cursorHandheld) {
                synchInfo.cursorHandheld.close();
                synchInfo.cursorHandheld = null;
            }
            // A full run orders by OID because synchronizeRecord merges the two sides by comparing
            // OIDs.
            if (n_OID == 0) {
                synchInfo.cursorHandheld = form.getDatabase().query(synchInfo.handheldQuoteChar + localSyncTableInfo.handheldTablename + synchInfo.handheldQuoteChar,
                        mColumns, null, null, "OID");
            }
            else {
                synchInfo.cursorHandheld = form.getDatabase().query(synchInfo.handheldQuoteChar + localSyncTableInfo.handheldTablename + synchInfo.handheldQuoteChar,
                        mColumns, "OID = " + Integer.toString(n_OID), null, null);
            }

            // Multi-handheld mode walks this device's sync-info rows, ordered by handheld OID for
            // a full run or limited to the given handheld OID.
            if (localSyncTableInfo.multiHandheld && localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT TableName, DeviceName, DesktopOID, HandheldOI");
                if (localSyncTableInfo.FENLATRA_SyncInfo_Fullnames) {
                    sb.append("D");
                }
                if (localSyncTableInfo.timestampOnDesktop) {
                    sb.append(", HandheldTi");
                    if (localSyncTableInfo.FENLATRA_SyncInfo_Fullnames) {
                        sb.append("mestamp");
                    }
                }
                sb.append(" from ");
                sb.append(localSyncTableInfo.FENLATRA_SyncInfo);
                sb.append(" where TableName = '");
                sb.append(quoteLiteral(localSyncTableInfo.desktopTablename));
                sb.append("' and DeviceName = '");
                sb.append(quoteLiteral(currentDeviceName));
                sb.append("' ");
                if (n_OID == 0) {
                    sb.append("order by TableName, DeviceName, HandheldOI");
                    if (localSyncTableInfo.FENLATRA_SyncInfo_Fullnames) {
                        sb.append("D");
                    }
                }
                else {
                    sb.append("and HandheldOI");
                    if (localSyncTableInfo.FENLATRA_SyncInfo_Fullnames) {
                        sb.append("D");
                    }
                    sb.append(" = ");
                    sb.append(n_OID);
                }
                if (null != synchInfo.tableDefDesktopOIDs) {
                    synchInfo.tableDefDesktopOIDs.closeTable();
                    synchInfo.tableDefDesktopOIDs = null;
                }
                synchInfo.tableDefDesktopOIDs = synchInfo.desktopDatabase.execSQLTable(sb.toString());
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append("select * from ");
                sb.append(localSyncTableInfo.desktopQuoteChar);
                sb.append(localSyncTableInfo.desktopTablename);
                sb.append(localSyncTableInfo.desktopQuoteChar);
                // Otherwise the desktop table is walked directly. Move mode uses an empty set. A
                // full run is ordered by OID except in publish mode, and a single run selects only
                // the row with the given OID.
                if (localSyncTableInfo.syncOp == SYNC_MOVE_HANDHELD_TO_DESKTOP) {
                    // create an empty set
                    sb.append(" where 1 = 0");
                }
                else if (n_OID == 0) {
                    if (localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                        sb.append(" order by ");
                        sb.append("OID");
                    }
                }
                else { // search only for record with OID n_OID
                    sb.append(" where ");
                    sb.append("OID");
                    sb.append(" = ");
                    sb.append(n_OID);
                }
                if (null != synchInfo.tableDefDesktop) {
                    synchInfo.tableDefDesktop.closeTable();
                    synchInfo.tableDefDesktop = null;
                }
                synchInfo.tableDefDesktop = synchInfo.desktopDatabase.execSQLTable(sb.toString());
            }

            // position to first handheld record
            localSyncTableInfo.moreHandheldRecords = true;
            localSyncTableInfo.recordReadHandheld = false;

            // Loads the first handheld row's OID and TIMESTAMP into the first and last
            // syncColumnInfo entries. An empty table is marked exhausted with OID 0.
            if (!synchInfo.cursorHandheld.moveToFirst()) {
                // if cursorHandheld is empty, use this flag to keep from attempts to read it
                localSyncTableInfo.moreHandheldRecords = false;
                // treat as EOF by setting OID = 0
                localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[OID_COLUMN];
                localSyncColumnInfo.handheldValue = new DroidDBValue(form, 0);
            }
            else {
                localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[OID_COLUMN];
                if (synchInfo.cursorHandheld.isNull(HANDHELD_CURSOR_OID)) {
                    localSyncColumnInfo.handheldValue = new DroidDBValue(form, 0);
                }
                else {
                    localSyncColumnInfo.handheldValue = new DroidDBValue(form,
                            synchInfo.cursorHandheld.getInt(HANDHELD_CURSOR_OID));
                }

                localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[TIMESTAMP_COLUMN()];
                if (synchInfo.cursorHandheld.isNull(HANDHELD_CURSOR_TIMESTAMP)) {
                    localSyncColumnInfo.handheldValue = null;
                }
                else {
                    localSyncColumnInfo.handheldValue = new DroidDBValue(form,
                            synchInfo.cursorHandheld.getDatetime(HANDHELD_CURSOR_TIMESTAMP));
                }
            }

            // Compares the name the desktop driver reports with the literal checked here. The
            // result decides in deleteDesktopRecord between a positioned delete and an SQL delete
            // by OID.
            if (synchInfo.desktopDatabase.getName().equalsIgnoreCase("Microsoft SQL Server")) {
                desktopSQLServer = true;
            }
            else {
                desktopSQLServer = false;
            }

            // position to first desktop record
            localSyncTableInfo.moreDesktopRecords = true;
            localSyncTableInfo.recordReadDesktop = false;

            // Loads the first desktop record by the same three paths synchronizeRecord uses to
            // advance. This first load skips the newOids and zero-key checks; in multi-handheld
            // mode it still deletes stale sync-info rows and retries.
            while (true) {
                if (!(desktopRecords == null || localSyncTableInfo.syncOp == SYNC_PUBLISH)) {
                    if (desktopRecords.index == desktopRecords.desktopRecord.length) {
                        localSyncTableInfo.moreDesktopRecords = false;
                    }
                    else {
                        DesktopRecord desktopRecord;
                        desktopRecord = desktopRecords.desktopRecord[desktopRecords.index];
                        desktopRecords.index++;
                        if (localSyncTableInfo.multiHandheld && localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                            localSyncTableInfo.tableName = localSyncTableInfo.desktopTablename;
                            localSyncTableInfo.deviceName = currentDeviceName;
                            localSyncTableInfo.oidDesktop = desktopRecord.oidDesktop;
                            localSyncTableInfo.oidHandheld = desktopRecord.oidHandheld;
                            if (localSyncTableInfo.timestampOnDesktop) {
                                localSyncTableInfo.timestampHandheld = desktopRecord.timestampHandheld;
                            }
                        }
                        else {
                            localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[OID_COLUMN];
                            if (localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                                localSyncColumnInfo.desktopValue = new DroidDBValue(form, desktopRecord.oidDesktop);
                            }
                            else {
                                localSyncColumnInfo.desktopValue = new DroidDBValue(form, 0);
                            }
                        }
                        if (localSyncTableInfo.timestampOnDesktop) {
                            localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[TIMESTAMP_COLUMN()];
                            localSyncColumnInfo.desktopValue = new DroidDBValue(form, desktopRecord.timestampDesktop);
                        }
                     }
                    break;
                }
                else if (!localSyncTableInfo.multiHandheld || localSyncTableInfo.syncOp == SYNC_PUBLISH) {
                    // read desktop values
                    if (!synchInfo.tableDefDesktop.nextRecord()) {
                        localSyncTableInfo.moreDesktopRecords = false;
                        break; // there are no more records to match on
                    }
                    for (n = 0; n < localSyncTableInfo.syncColumnInfo.length; n++) {
                        if (n < TIMESTAMP_COLUMN() || localSyncTableInfo.timestampOnDesktop) {
                            if (localSyncTableInfo.syncOp != SYNC_PUBLISH || n != OID_COLUMN) {
                                localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
                                if (localSyncColumnInfo.CType != DroidDBmEnableNetIsam.SQL_C_BINARY) {
                                    localSyncColumnInfo.desktopValue = synchInfo.tableDefDesktop.getData((short) n);
                                }
                            }
                        }
                    }
                }
                else {
                    if (!synchInfo.tableDefDesktopOIDs.nextRecord()) {
                        localSyncTableInfo.moreDesktopRecords = false;
                        break; // there are no more records to match on
                    }
                    localSyncTableInfo.tableName = synchInfo.tableDefDesktopOIDs.getData(SYNCINFO_TABLENAME).getString();
                    localSyncTableInfo.deviceName = synchInfo.tableDefDesktopOIDs.getData(SYNCINFO_DEVICENAME).getString();
                    n = SYNCINFO_OID_DESKTOP;
                    DroidDBValue OIDValue = synchInfo.tableDefDesktopOIDs.getData((short) n);
                    if (null == OIDValue) {
                        localSyncTableInfo.oidDesktop = 0;
                    }
                    else {
                        localSyncTableInfo.oidDesktop = OIDValue.getInteger();
                    }
                    n = SYNCINFO_OID_HANDHELD;
                    OIDValue = synchInfo.tableDefDesktopOIDs.getData((short) n);
                    if (null == OIDValue) {
                        localSyncTableInfo.oidHandheld = 0;
                    }
                    else {
                        localSyncTableInfo.oidHandheld = OIDValue.getInteger();
                    }
                    if (localSyncTableInfo.timestampOnDesktop) {
                        n = SYNCINFO_TIMESTAMP_HANDHELD;
                        DroidDBValue DateValue = synchInfo.tableDefDesktopOIDs.getData((short) n);
                        if (null == DateValue) {
                            localSyncTableInfo.timestampHandheld = null;
                        }
                        else {
                            localSyncTableInfo.timestampHandheld = DateValue.getDatetime();
                        }
                    }
                }

                if (localSyncTableInfo.syncOp == SYNC_PUBLISH) {
                    localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[OID_COLUMN];
                    // Reset OID for newly created records
                    localSyncColumnInfo.desktopValue = new DroidDBValue(form, 0);
                }
                if (!localSyncTableInfo.multiHandheld || localSyncTableInfo.syncOp == SYNC_PUBLISH) {
                    break;
                }
                //Reposition Desktop
                if (null != synchInfo.tableDefDesktop) {
                    synchInfo.tableDefDesktop.closeTable();
                    synchInfo.tableDefDesktop = null;
                }
                
                synchInfo.tableDefDesktop = synchInfo.desktopDatabase.execSQLTable("select * from "
                    + localSyncTableInfo.desktopQuoteChar
                    + localSyncTableInfo.desktopTablename
                    + localSyncTableInfo.desktopQuoteChar
                    + " where OID = "
                    + localSyncTableInfo.oidDesktop);
                if (!synchInfo.tableDefDesktop.nextRecord()) {
                    // the record isn't really there anymore
                    synchInfo.desktopDatabase.execSQL("delete from " + localSyncTableInfo.FENLATRA_SyncInfo
                        + " where TableName = '" + quoteLiteral(localSyncTableInfo.desktopTablename)
                        + "' and DeviceName = '" + quoteLiteral(currentDeviceName)
                        + "' and DesktopOID = "
                        + localSyncTableInfo.oidDesktop);
                    continue;
                }
                // read desktop values
                for (n = 0; n < localSyncTableInfo.syncColumnInfo.length; n++) {
                    if (n < TIMESTAMP_COLUMN() || localSyncTableInfo.timestampOnDesktop) {
                        if (localSyncTableInfo.syncOp != SYNC_PUBLISH || n != OID_COLUMN) {
                            localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[n];
                            if (localSyncColumnInfo.CType != DroidDBmEnableNetIsam.SQL_C_BINARY) {
                                localSyncColumnInfo.desktopValue = synchInfo.tableDefDesktop.getData((short) n);
                            }
                        }
                    }
                }
                break;
            }

            // synchronizeRecord calls getInteger on this value in single mode, so a desktop side
            // with no rows still needs a 0 here.
            localSyncColumnInfo = localSyncTableInfo.syncColumnInfo[OID_COLUMN];
            // Reset OID for newly created records
            if (null == localSyncColumnInfo.desktopValue) {
                localSyncColumnInfo.desktopValue = new DroidDBValue(form, 0);
            }

            // Each table starts with no conflict answer, so the macro is asked again.
            localSyncTableInfo.syncOpConflictResolve = SYNC_BOTH;

            int count = 0;
            String progressMessage;
            // Each synchronizeRecord call advances the handheld side, the desktop side or both.
            while (localSyncTableInfo.moreHandheldRecords || localSyncTableInfo.moreDesktopRecords) {
                // Cancellation is checked before each record; returning early still runs the
                // finally block that closes the cursors.
                if (!threadSafe && form.getCurrentlyRunningMacro() != null
                        && form.getCurrentlyRunningMacro().synchCancelButtonPressed()) {
                    canceled = true;
                }

                if (canceled) {
                    return;
                }
                count++;
                progressMessage = currentTablename + " (" + count + ")";
                if (!threadSafe && form.getCurrentlyRunningMacro() != null) {
                    form.getCurrentlyRunningMacro().synchStatus(progressMessage);
                }
                else {
                    Toast.makeText(form.getContext(), progressMessage, Toast.LENGTH_SHORT);
                }
                
                synchronizeRecord(desktopSQLServer, desktopRecords, newOids, threadSafe);
            }
        }
        finally {
            //close all handheld and desktop tables opened
            if (null != synchInfo.tableDefDesktop) {
                synchInfo.tableDefDesktop.closeTable();
                synchInfo.tableDefDesktop = null;
            }
            if (localSyncTableInfo.multiHandheld && localSyncTableInfo.syncOp != SYNC_PUBLISH) {
                if (null != synchInfo.tableDefDesktopOIDs) {
                    synchInfo.tableDefDesktopOIDs.closeTable();
                    synchInfo.tableDefDesktopOIDs = null;
                }
            }
            if (null != synchInfo.cursorHandheld) {
                synchInfo.cursorHandheld.close();
                synchInfo.cursorHandheld = null;
            }
        }
    }



    /**
     * Creates a fresh SynchInfo with nothing open and syncColumnInfo empty. The constructors leave
     * synchInfo null, so this must run before any method that uses it.
     */
    public void synchInit() {
        currentTablename = null;
        synchInfo = new SynchInfo();
        synchInfo.reconnect = false;
        synchInfo.open = false;
        synchInfo.synchronizing = false;
        synchInfo.desktopDatabase = null;
        synchInfo.desktopDatabaseFilenameToRevertToOnClose = null;
        synchInfo.tableDefDesktop = null;
        synchInfo.tableDefDesktopOIDs = null;
        synchInfo.cursorHandheld = null;
        synchInfo.stmtHandheldClearTimestamp = null;
        synchInfo.stmtHandheldUpdate = null;
        synchInfo.stmtHandheldDelete = null;
        synchInfo.stmtHandheldInsert = null;
        synchInfo.handheldQuoteChar = "";
        synchInfo.desktopQuoteChar = "";
        synchInfo.syncTableInfo = new SyncTableInfo();
        synchInfo.syncTableInfo.newTable = false;
        synchInfo.syncTableInfo.syncOp = SYNC_NONE;
        synchInfo.syncTableInfo.syncOpConflictResolve = SYNC_BOTH;
        synchInfo.syncTableInfo.FENLATRA_SyncInfo = FENLATRA_SYNCINFO;
        synchInfo.syncTableInfo.FENLATRA_SyncInfo_Fullnames = true;
        // Every detail case starts as DETAIL_OP_NONE until synchOpen unpacks the mode.
        synchInfo.syncTableInfo.syncDetailOp = new int[NUM_DETAIL_CASES];
        for (int i = 0; i < synchInfo.syncTableInfo.syncDetailOp.length; i++) {
            synchInfo.syncTableInfo.syncDetailOp[i] = DETAIL_OP_NONE ;
        }
        synchInfo.syncTableInfo.handheldTablename = ""; // name of table to synchronize
        synchInfo.syncTableInfo.moreHandheldRecords = false; // indicates if there are more records to read for the handheld table to be synchronized
        synchInfo.syncTableInfo.recordReadHandheld = false; // indicates if the current handheld record was read in full
        synchInfo.syncTableInfo.desktopTablename = "";
        synchInfo.syncTableInfo.desktopQuoteChar = "";
        synchInfo.syncTableInfo.moreDesktopRecords = false; // indicates if there are more records to read for the desktop table to be synchronized
        synchInfo.syncTableInfo.recordReadDesktop = false;
        synchInfo.syncTableInfo.timestampOnDesktop = false;
        synchInfo.syncTableInfo.multiHandheld = false;

        // used if multiHandheld is set to true
        synchInfo.syncTableInfo.tableName = "";
        synchInfo.syncTableInfo.deviceName = "";
        synchInfo.syncTableInfo.oidDesktop = 0;
        synchInfo.syncTableInfo.oidHandheld = 0;
        synchInfo.syncTableInfo.timestampHandheld = new Date();
        synchInfo.syncTableInfo.timeOfSynchronization = null;

        // vector of elements with properties: sqlType, columnname, CType, value
        synchInfo.syncTableInfo.syncColumnInfo = new SyncColumnInfo[0];
    }



    /**
     * Sets the table that a primary synchOpen will use and returns the previous name so the caller
     * can restore it. While synchronizing it changes nothing and returns null.
     */
    public String synchSetCurrentTablename(String tablename) {
    	String s;

    	if (synchInfo.synchronizing) {
    		s = null;
    	}
    	else {
            s = currentTablename;
            currentTablename = tablename;
    	}
        return s;
    }



    /**
     * Opens synchronization for one table. A primary instance (reconnect false) uses the name from
     * synchSetCurrentTablename and requires handheldTablename to be null; a reconnected sibling
     * takes handheldTablename and requires no current name. It connects to the desktop database or
     * switches it, reads the ini settings, checks the desktop table, unpacks the detail operations
     * and compiles four handheld statements. Returns false only when the macro's parameter dialog
     * is declined.
     */
    public boolean synchOpen(String handheldTablename, boolean quiet, boolean deleteAllIfPublish, boolean threadSafe) throws DroidDBExceptionSynchError, IOException, DroidDBExceptionNotImplemented {
        String desktopTablename;
        boolean desktopSupportsDate;
        boolean desktopSupportsTimestamp;
        DroidDBmEnableNetIsamSQLType sqlTypes[];
        int i;
        boolean FENLATRA_SyncInfo_Fullnames;
        String FENLATRA_SyncInfo;
        boolean qualifyTables;
        boolean multiHandheld;
        boolean timestampOnDesktopOriginally;
        int n;

    	if (synchInfo.synchronizing) {
    		return true;
    	}

    	// A synchronization still open from an earlier table is closed first.
    	if (synchInfo.open) {
    		synchClose(true, threadSafe);
    	}

    	// Exactly one of the two name sources may be set, depending on reconnect; any other
    	// combination throws.
    	if (!synchInfo.reconnect) {
        	if (currentTablename == null) {
        		throwSynchException("syncOpen() table error");
        	}
        	if (handheldTablename != null) {
        		throwSynchException("syncOpen() table error");
        	}
        	handheldTablename = currentTablename;
    	}
    	else {
        	if (currentTablename != null) {
        		throwSynchException("syncOpen() table error");
        	}
        	if (handheldTablename == null) {
        		throwSynchException("syncOpen() table error");
        	}
    	}

        // Resolved before connecting, so a sibling can compare it with the database the shared
        // connection already uses.
        String connectString = database(handheldTablename);
    	
        if (!synchInfo.reconnect) {
            // The macro may show a parameter dialog; declining it returns false before any
            // connection is made.
            if (!quiet && form.getCurrentlyRunningMacro() != null) {
                if (!form.getCurrentlyRunningMacro().getmEnableParameters(false, true)) {
                    return false;
                }
            }
        	// Host, port, user name and password come from the app's private preferences; the data
        	// source and device name come from the ini file.
        	SharedPreferences preferences = form.getContext().getSharedPreferences("DroidDB", Context.MODE_PRIVATE);
            String mEnableHost = preferences.getString("mEnableHost", ""); 
            String mEnablePort = preferences.getString("mEnablePort", ""); 
            String mEnableUsername = preferences.getString("mEnableUsername", ""); 
            String mEnablePassword = preferences.getString("mEnablePassword", ""); 
        	synchInfo.desktopDatabase = new DroidDBmEnableNetIsam(form, connectString, mEnableHost, mEnablePort, dataSource(), mEnableUsername, mEnablePassword, null, currentDeviceName);
            synchInfo.desktopDatabaseFilenameToRevertToOnClose = connectString;
		}
        else {
        	// When a sibling's table lives in the same database, the connection stays as it is and
        	// the revert name is cleared, so synchClose issues no use statement. Otherwise the
        	// sibling switches with use and keeps the name to switch back to.
        	if (connectString.equalsIgnoreCase(synchInfo.desktopDatabaseFilenameToRevertToOnClose)) {
            	// don't re-open the same connection
                synchInfo.desktopDatabaseFilenameToRevertToOnClose = null;
        	}
        	else {
            	// we're connected to a different database for this table, so change databases
        		synchInfo.desktopDatabase.execSQL("use " + connectString);
        	}      	
        }

        // read the iniFile to determine the synchronization settings
        int handheldSynchOpValue = getSyncOp(handheldTablename);

        // Short names are chosen in the ini file, so the stored flag is its inverse.
        FENLATRA_SyncInfo_Fullnames = !iniFile.getBoolean(VICESYNC, "FENLATRA_SyncInfo_Shortnames", false);

        qualifyTables = qualifyTablesByDeviceName();

        FENLATRA_SyncInfo = iniFile.get(VICESYNC, "FENLATRA_SyncInfo", FENLATRA_SYNCINFO);

        multiHandheld = iniFile.getBoolean(handheldTablename, "MultiHandheldSynchronize", false);

        // Reads the same Synchronize key as getSyncOp, but reports the timestamp flag bit.
        timestampOnDesktopOriginally = useTimestamps(handheldTablename);

        // A table whose mode is SYNC_NONE is only marked open; no desktop table is checked and no
        // statements are compiled.
        if (handheldSynchOpValue != SYNC_NONE) {
            synchInfo.handheldQuoteChar = "\"";
            desktopTablename = handheldTablename;
            // With device qualification, device PDA1 and table Orders use the desktop table
            // PDA1_Orders.
            if (qualifyTables) {
                desktopTablename = currentDeviceName + "_" + desktopTablename;
            }
            // what datatypes does this desktop database support?
            desktopSupportsDate = false;
            desktopSupportsTimestamp = false;
            // Scans the driver's supported types for date (9) and timestamp (11), stopping once
            // both are found.
            sqlTypes = synchInfo.desktopDatabase.getSQLTypes();
            for (i = 0; i < sqlTypes.length; i++) {
                if (sqlTypes[i].getSupported()) {
                    if (sqlTypes[i].getSqlType() == 9) { // date
                        desktopSupportsDate = true;
                    }
                    else if (sqlTypes[i].getSqlType() == 11) { // timestamp
                        desktopSupportsTimestamp = true;
                    }
                }
                if (desktopSupportsDate && desktopSupportsTimestamp) {
                    break;
                }
            }
            synchInfo.desktopQuoteChar = synchInfo.desktopDatabase.getIdentifierQuoteChar();
            // On any check failure the instance is closed before the exception is rethrown.
            try {
                existOnDesktop(handheldTablename, desktopTablename, desktopSupportsDate, desktopSupportsTimestamp);
            }
            catch (DroidDBExceptionSynchError e2) {
                synchClose(false, threadSafe);
                throw e2;
            }
            catch (DroidDBExceptionNotImplemented e2) {
                synchClose(false, threadSafe);
                throw e2;
            }
            catch (IOException e2) {
                synchClose(false, threadSafe);
                throw e2;
            }

            // The ini multi-handheld setting is ignored for move and publish.
            if (handheldSynchOpValue != SYNC_MOVE_HANDHELD_TO_DESKTOP && handheldSynchOpValue != SYNC_PUBLISH) {
                synchInfo.syncTableInfo.multiHandheld = multiHandheld;
                // multiple handhelds need a device name to tell them apart
                if (multiHandheld && currentDeviceName.length() == 0) {
                    synchClose(false, threadSafe);
                    throwSynchException(R.string.err_synch_noname);
                }
            }
            else {
                synchInfo.syncTableInfo.multiHandheld = false;
            }
            
            // Plain modes are replaced by their packed word; any other value is taken as already
            // packed.
            switch (handheldSynchOpValue) {
            case SYNC_NONE:
                n = SYNC_NONE_IN_DETAIL;
                break;
            case SYNC_COPY_HANDHELD_TO_DESKTOP:
                n = SYNC_COPY_HANDHELD_TO_DESKTOP_IN_DETAIL;
                break;
            case SYNC_DESKTOP_TO_HANDHELD:
                n = SYNC_DESKTOP_TO_HANDHELD_IN_DETAIL;
                break;
            case SYNC_BOTH:
                n = SYNC_BOTH_IN_DETAIL;
                break;
            case SYNC_PUBLISH:
                n = SYNC_PUBLISH_IN_DETAIL;
                break;
            case SYNC_MOVE_HANDHELD_TO_DESKTOP:
                n = SYNC_MOVE_HANDHELD_TO_DESKTOP_IN_DETAIL;
                break;
            default:
                n = handheldSynchOpValue;
                break;
            }
            // Case i is read from two bits at bit 2*i. After the loop, i drops back to 8 and case
            // 8 is read again with three bits. n = 0x24 gives case 1 = 1 and case 2 = 2; a case 8
            // value of 4 needs bit 18.
            for (i = FIRST_DETAIL_CASE; i < NUM_DETAIL_CASES; i++) {
                synchInfo.syncTableInfo.syncDetailOp[i] = (n >> i * 2) & 0x03;
            }
            i--;
            synchInfo.syncTableInfo.syncDetailOp[i] = (n >> i * 2) & 0x07;
            // Without a usable desktop timestamp (none on the desktop, or the ini flag off), cases
            // 7 and 8 are derived instead of read. Case 7 copies case 2. Case 8 becomes
            // move-to-desktop when 4 is move and 5 is none, none when both are none, and
            // ask-the-user otherwise.
            if (!synchInfo.syncTableInfo.timestampOnDesktop || (synchInfo.syncTableInfo.timestampOnDesktop && !timestampOnDesktopOriginally)) {
                // detail case 7 follows detail case 2
                synchInfo.syncTableInfo.syncDetailOp[7] = synchInfo.syncTableInfo.syncDetailOp[2];
                // detail case 8 is derived from detail cases 4 and 5
                if (synchInfo.syncTableInfo.syncDetailOp[4] == DETAIL_OP_MOVE_TO_DESKTOP
                 && synchInfo.syncTableInfo.syncDetailOp[5] == DETAIL_OP_NONE) {
                    synchInfo.syncTableInfo.syncDetailOp[8] = DETAIL_OP_MOVE_TO_DESKTOP_4;
                }
                else if (synchInfo.syncTableInfo.syncDetailOp[4] == DETAIL_OP_NONE
                 && synchInfo.syncTableInfo.syncDetailOp[5] == DETAIL_OP_NONE) {
                    synchInfo.syncTableInfo.syncDetailOp[8] = DETAIL_OP_NONE;
                }
                else {
                    synchInfo.syncTableInfo.syncDetailOp[8] = DETAIL_OP_ASK_USER;
                }
            }
            synchInfo.syncTableInfo.syncOp = handheldSynchOpValue;
            synchInfo.syncTableInfo.syncOpConflictResolve = SYNC_BOTH;
            synchInfo.syncTableInfo.FENLATRA_SyncInfo = FENLATRA_SyncInfo;
            synchInfo.syncTableInfo.FENLATRA_SyncInfo_Fullnames = FENLATRA_SyncInfo_Fullnames;

            StringBuilder sql = new StringBuilder();
            sql.append("delete from ");
            sql.append(synchInfo.handheldQuoteChar);
            sql.append(handheldTablename);
            sql.append(synchInfo.handheldQuoteChar);

            // In publish mode the delete has no where clause, so it empties the whole handheld
            // table. Both the deleteAllIfPublish branch and synchronizeAllTables run it that way.
            if (synchInfo.syncTableInfo.syncOp != SYNC_PUBLISH) {
                // Create a where clause to position down to the correct record(s)
                sql.append(" where ");
                sql.append("OID");
                sql.append(" = ?");
            }
            
            StringBuilder clearTimestampString = new StringBuilder();
            clearTimestampString.append("update ");
            clearTimestampString.append(synchInfo.handheldQuoteChar);
            clearTimestampString.append(handheldTablename);
            clearTimestampString.append(synchInfo.handheldQuoteChar);
            clearTimestampString.append(" set ");
            clearTimestampString.append(TIMESTAMP_COLUMN_NAME);
            clearTimestampString.append(" = NULL where ");
            clearTimestampString.append("OID");
            clearTimestampString.append(" = ?");

            // Publish tables are emptied here only when the caller asks for it.
            if (deleteAllIfPublish) {
                // if the synchOp is SYNC_PUBLISH, delete all records in the handheld table
                if (synchInfo.syncTableInfo.syncOp == SYNC_PUBLISH) {
                    form.getDatabase().execSQL(sql.toString());
                }
            }
            
            StringBuilder updateString = new StringBuilder();
            updateString.append("update ");
            updateString.append(synchInfo.handheldQuoteChar);
            updateString.append(handheldTablename);
            updateString.append(synchInfo.handheldQuoteChar);
            updateString.append(" set ");
            
            StringBuilder insertString = new StringBuilder();
            insertString.append("insert into ");
            insertString.append(synchInfo.handheldQuoteChar);
            insertString.append(handheldTablename);
            insertString.append(synchInfo.handheldQuoteChar);
            insertString.append(" (");

            // Builds both column lists from entries 1 to length-2; the separator starts at i = 2
            // because entry 0, the OID, adds nothing. For columns OID, A, B this gives set "A" =
            // ?, "B" = ? where OID = ?, and ("A", "B") values (?, ?).
            for (i = 0; i < synchInfo.syncTableInfo.syncColumnInfo.length - 1; i++) {
                if (i > 1) {
                    updateString.append(", ");
                    insertString.append(", ");
                }
                if (i != OID_COLUMN) {
                    updateString.append(synchInfo.handheldQuoteChar);
                    updateString.append(synchInfo.syncTableInfo.syncColumnInfo[i].handheldColumnname);
                    updateString.append(synchInfo.handheldQuoteChar);
		        	updateString.append(" = ?");
                    insertString.append(synchInfo.handheldQuoteChar);
                    insertString.append(synchInfo.syncTableInfo.syncColumnInfo[i].handheldColumnname);
                    insertString.append(synchInfo.handheldQuoteChar);
                }
            }

            insertString.append(") values (");

            for (i = 0; i < synchInfo.syncTableInfo.syncColumnInfo.length - 1; i++) {
                if (i > 1) {
                    insertString.append(", ");
                }
                if (i != OID_COLUMN) {
                    insertString.append("?");
                }
            }

            updateString.append(" where ");
            updateString.append("OID");
            updateString.append(" = ?");
            insertString.append(")");
            
            // synchClose closes all four statements.
            synchInfo.stmtHandheldDelete = form.getDatabase().compileStatement(form, null, 
            		3, sql.toString());
            synchInfo.stmtHandheldClearTimestamp = form.getDatabase().compileStatement(form, null, 
            		4, clearTimestampString.toString());
            synchInfo.stmtHandheldUpdate = form.getDatabase().compileStatement(form, null, 
            		2, updateString.toString());
            synchInfo.stmtHandheldInsert = form.getDatabase().compileStatement(form, null, 
            		1, insertString.toString());
            synchInfo.open = true;
        }
        else {
            // Only the mode and sync-info naming are recorded, so synchronize skips the table.
            synchInfo.syncTableInfo.syncOp = handheldSynchOpValue;
            synchInfo.syncTableInfo.syncOpConflictResolve = SYNC_BOTH;
            synchInfo.syncTableInfo.FENLATRA_SyncInfo = FENLATRA_SyncInfo;
            synchInfo.syncTableInfo.FENLATRA_SyncInfo_Fullnames = true;
            synchInfo.open = true;
        }
        
        return true;
    }



    /**
     * Reads a table's mode. The device-specific key SynchronizeDEVICE wins when present; otherwise
     * Synchronize is used, defaulting to SYNC_NONE. The timestamp flag bit is cleared, so
     * 1073741827 (0x40000003) gives 3, SYNC_BOTH.
     */
    private int getSyncOp(String tablename) {
        int syncOp;
        
        if (currentDeviceName.length() != 0) {
            syncOp = iniFile.getInt(tablename, "Synchronize" + currentDeviceName, -1);
        }
        else {
        	syncOp = -1;
        }
        
        // -1 marks the device key as missing, so a stored -1 also falls back to the plain key.
        if (syncOp == -1) {
            syncOp = iniFile.getInt(tablename, "Synchronize", SYNC_NONE);
        }
        
        // Clears bit 30; useTimestamps reads that bit separately.
        syncOp = syncOp & ~TIMESTAMP_FLAG;

        return syncOp;
    }



    /**
     * Same lookup as getSyncOp, returning whether bit 30 is set.
     */
    private boolean useTimestamps(String tablename) {
        int syncOp;
        
        if (currentDeviceName.length() != 0) {
            syncOp = iniFile.getInt(tablename, "Synchronize" + currentDeviceName, -1);
        }
        else {
        	syncOp = -1;
        }
        
        if (syncOp == -1) {
            syncOp = iniFile.getInt(tablename, "Synchronize", SYNC_NONE);
        }
        
        return (syncOp & TIMESTAMP_FLAG) == TIMESTAMP_FLAG;
    }



    /**
     * Data source from the shared section, per-device key first; an empty value counts as missing.
     */
    private String dataSource() {
        String dataSource;
        
        if (currentDeviceName.length() != 0) {
            dataSource = iniFile.get(VICESYNC, "DataSource" + currentDeviceName, "");
        }
        else {
        	dataSource = "";
        }
        if (dataSource.length() == 0) {
        	dataSource = iniFile.get(VICESYNC, "DataSource", "");
        }

        return dataSource;
    }
   


    /**
     * Database name lookup in four steps, stopping at the first non-empty value: DatabaseDEVICE in
     * the table's section, Database there, then the same two keys in the shared section. Returns
     * an empty string when none is set.
     */
    private String database(String table) {
        String databaseName;
        
        if (currentDeviceName.length() != 0) {
            databaseName = iniFile.get(table, "Database" + currentDeviceName, "");
        }
        else {
        	databaseName = "";
        }
        if (databaseName.length() == 0) {
        	databaseName = iniFile.get(table, "Database", "");
        }
        if (databaseName.length() == 0) {
        	// fall back to the VICESYNC section
            if (currentDeviceName.length() != 0) {
                databaseName = iniFile.get(VICESYNC, "Database" + currentDeviceName, "");
            }
            else {
            	databaseName = "";
            }
            if (databaseName.length() == 0) {
            	databaseName = iniFile.get(VICESYNC, "Database", "");
            }
        }
        
        return databaseName;
    }
   


    /**
     * True when QualifyByDevice is non-zero; the per-device key is tried first, with -1 meaning
     * missing, and the default is 0.
     */
    private boolean qualifyTablesByDeviceName() {
        int returnValue;
       
        if (currentDeviceName.length() != 0) {
            returnValue = iniFile.getInt(VICESYNC, "QualifyByDevice" + currentDeviceName, -1);
        }
        else {
        	returnValue = -1;
        }

        if (returnValue == -1) {
            returnValue = iniFile.getInt(VICESYNC, "QualifyByDevice", 0);
        }

        boolean resultValue;
        if (returnValue != 0) {
            resultValue = true;
        }
        else {
        	resultValue = false;
        }

        return resultValue;
    }



    /**
     * Requires synchInit to have run, since synchInfo is read directly.
     */
    public boolean isSynchOpen() {
    	return synchInfo.open;
    }



    public boolean isSynchronizing() {
    	return synchInfo.synchronizing;
    }



    /**
     * Switches an open move-to-desktop sync to SYNC_NONE, so synchronize skips it, and returns
     * whether it did so.
     */
    public boolean synchMoveToDesktopSuspend() {
        boolean returnValue = synchInfo.open && synchInfo.syncTableInfo.syncOp == SYNC_MOVE_HANDHELD_TO_DESKTOP;
        if (returnValue) {
            synchInfo.syncTableInfo.syncOp = SYNC_NONE;
        }

        return returnValue;
    }


    
    /**
     * Sets move mode whatever the mode was, so it restores the right state only after a true
     * result from synchMoveToDesktopSuspend.
     */
    public void synchMoveToDesktopResume() {
        synchInfo.syncTableInfo.syncOp = SYNC_MOVE_HANDHELD_TO_DESKTOP;
    }



    /**
     * Runs synchronizeTable only when the instance is open and not already synchronizing, the mode
     * is not SYNC_NONE, and, for publish, only as a full run (n_OID 0). The synchronizing flag is
     * cleared in finally, even when the walk throws.
     */
    private void synchronize(int n_OID, boolean threadSafe) throws DroidDBExceptionConversionError, DroidDBExceptionSynchError {
        canceled = false;
        if (!synchInfo.synchronizing && synchInfo.open && synchInfo.syncTableInfo.syncOp != SYNC_NONE
         && (synchInfo.syncTableInfo.syncOp != SYNC_PUBLISH || n_OID == 0)) {
            canceled = false;
            // Only full runs notify the macro, and only when threadSafe is false.
            if (n_OID == 0 && !threadSafe && form.getCurrentlyRunningMacro() != null) {
                form.getCurrentlyRunningMacro().synchStart(continuous);
            }
            synchInfo.synchronizing = true;
            try {
                synchronizeTable(n_OID, threadSafe);
            }
            finally {
                synchInfo.synchronizing = false;
                if (n_OID == 0 && !threadSafe && form.getCurrentlyRunningMacro() != null) {
                    continuous = form.getCurrentlyRunningMacro().synchClose();
                }
            }
        }
    }



    /**
     * Releases everything the open synchronization holds. It switches a reconnected sibling's
     * shared connection back to its original database, and resets syncTableInfo. It closes the
     * desktop connection only when this instance owns it, notifies the macro, and then closes open
     * results, the cursor and the four statements. Each resource is checked for null first, so
     * repeated calls are harmless.
     */
    public void synchClose(boolean showError, boolean threadSafe) {
        // Runs before the reset below, while the revert name is still set.
        if (synchInfo.reconnect && null != synchInfo.desktopDatabaseFilenameToRevertToOnClose && null != synchInfo.desktopDatabase) {
            // switch the shared connection back to its original database
			synchInfo.desktopDatabase.execSQL("use " + synchInfo.desktopDatabaseFilenameToRevertToOnClose);
    		synchInfo.desktopDatabaseFilenameToRevertToOnClose = null;
        }

        synchInfo.syncTableInfo.newTable = false;

        // Initialize the sync tables
        synchInfo.syncTableInfo.syncOp = SYNC_NONE;
        synchInfo.syncTableInfo.syncOpConflictResolve = SYNC_BOTH;
        synchInfo.syncTableInfo.FENLATRA_SyncInfo = FENLATRA_SYNCINFO;
        synchInfo.syncTableInfo.FENLATRA_SyncInfo_Fullnames = true;

        // A new zeroed array replaces the detail operations of the closed table.
        synchInfo.syncTableInfo.syncDetailOp = new int[NUM_DETAIL_CASES];
        for (int i = 0; i < synchInfo.syncTableInfo.syncDetailOp.length; i++) {
            synchInfo.syncTableInfo.syncDetailOp[i] = DETAIL_OP_NONE ;
        }

        synchInfo.syncTableInfo.handheldTablename = ""; // name of table to synchronize
        synchInfo.syncTableInfo.moreHandheldRecords = false; // indicates if there are more records to read for the handheld table to be synchronized
        synchInfo.syncTableInfo.recordReadHandheld = false; // indicates if the current handheld record was read in full
        synchInfo.syncTableInfo.desktopTablename = "";
        synchInfo.syncTableInfo.desktopQuoteChar = "";
        synchInfo.syncTableInfo.moreDesktopRecords = false; // indicates if there are more records to read for the desktop table to be synchronized
        synchInfo.syncTableInfo.recordReadDesktop = false;
        synchInfo.syncTableInfo.timestampOnDesktop = false;

        // vector of elements with properties: sqlType, columnname, CType, value
        synchInfo.syncTableInfo.syncColumnInfo = new SyncColumnInfo[0];

        synchInfo.syncTableInfo.multiHandheld = false;
        // a reconnected instance shares the connection, so only the owner closes it
        if (!synchInfo.reconnect && null != synchInfo.desktopDatabase) {
        	synchInfo.desktopDatabase.close();
        	synchInfo.desktopDatabase = null;
        	synchInfo.desktopDatabaseFilenameToRevertToOnClose = null;
        }

        // if this is being called from the main thread, the macro will not be running
        if (!threadSafe && form.getCurrentlyRunningMacro() != null) {
        	form.getCurrentlyRunningMacro().synchClose();
        }
        
        if (null != synchInfo.tableDefDesktop) {
            synchInfo.tableDefDesktop.closeTable();
            synchInfo.tableDefDesktop = null;
        }
        if (null != synchInfo.tableDefDesktopOIDs) {
            synchInfo.tableDefDesktopOIDs.closeTable();
            synchInfo.tableDefDesktopOIDs = null;
        }
        if (synchInfo.cursorHandheld != null) {
        	synchInfo.cursorHandheld.close();
        	synchInfo.cursorHandheld = null;
        }
        if (synchInfo.stmtHandheldClearTimestamp != null) {
        	synchInfo.stmtHandheldClearTimestamp.close();
        	synchInfo.stmtHandheldClearTimestamp = null;
        }
        if (synchInfo.stmtHandheldUpdate != null) {
        	synchInfo.stmtHandheldUpdate.close();
        	synchInfo.stmtHandheldUpdate = null;
        }
        if (synchInfo.stmtHandheldDelete != null) {
        	synchInfo.stmtHandheldDelete.close();
        	synchInfo.stmtHandheldDelete = null;
        }
        if (synchInfo.stmtHandheldInsert != null) {
        	synchInfo.stmtHandheldInsert.close();
        	synchInfo.stmtHandheldInsert = null;
        }
        synchInfo.handheldQuoteChar = "";
        synchInfo.desktopQuoteChar = "";

        // Cleared last, after all resources are released.
        synchInfo.synchronizing = false;
        synchInfo.open = false;
    }
    


    /**
     * Closes with showError false; no other cleanup is done.
     */
    public void synchUninit(boolean threadSafe) {
        synchClose(false, threadSafe);
    }



    /**
     * Synchronizes each ini section that names an existing handheld table. The current table runs
     * on this instance; every other table runs on a new sibling that shares the desktop connection
     * and is opened, synchronized and closed in turn. Any failure shows the error and ends the
     * whole run. Returns currentHandheldRecord, which is 0 if this instance deleted that record or
     * emptied a publish table.
     */
    public int synchronizeAllTables(int n_OIDImageHandheld, boolean threadSafe) {
    	ArrayList<String> tablenames;
        DroidDBSynch synch;
    	
        tablenames = iniFile.getSections();
        canceled = false;
        currentHandheldRecord = n_OIDImageHandheld;
		for (String tablename : tablenames) {
			if (!tablename.equalsIgnoreCase(currentTablename)) {
                // Sections with no matching handheld table are skipped.
                if (!existOnHandheld(tablename)) {

                }
                else {
                    // Siblings get their own currentHandheldRecord, so their deletions do not
                    // change the value returned here.
                    synch = new DroidDBSynch(this);
                    synch.synchInit();
                    // The sibling borrows the connection and revert name; reconnect makes its
                    // synchOpen switch databases instead of connecting, and its synchClose leaves
                    // the connection open.
                    synch.synchInfo.reconnect = true;
                    synch.synchInfo.desktopDatabase = synchInfo.desktopDatabase;
                    synch.synchInfo.desktopDatabaseFilenameToRevertToOnClose = synchInfo.desktopDatabaseFilenameToRevertToOnClose;
                    synch.synchInfo.syncTableInfo.syncOpConflictResolve = synchInfo.syncTableInfo.syncOpConflictResolve;
                    try {
                        // quiet skips the parameter dialog, and deleteAllIfPublish empties publish
                        // tables during the open.
                        synch.synchOpen(tablename, true, true, threadSafe);
                    }
                    catch(Exception e) {
                        synch.showSynchError(e.getMessage(), threadSafe);
                        synch.synchUninit(threadSafe);
                        return currentHandheldRecord;
                    }

                    //Reset existing table before resynchronizing
                    if (synch.synchInfo.syncTableInfo.syncOp == SYNC_PUBLISH) {
                        try {
                            // Empties the publish table again before syncing; the publish delete
                            // statement has no where clause.
                            synch.synchInfo.stmtHandheldDelete.execute();
                        }
                        catch(Exception e) {
                            synch.showSynchError(e.getMessage(), threadSafe);
                            synch.synchClose(false, threadSafe);
                            synch.synchUninit(threadSafe);
                            return currentHandheldRecord;
                        }
                    }
                    // Zeroed for the sibling, so its deletions never match the caller's record.
                    synch.currentHandheldRecord = 0;
                    // The sibling's current name is used only for progress messages and is
                    // restored afterwards; synchOpen already used the explicit name.
                    String tablenameKeep = synch.synchSetCurrentTablename(tablename);
                    try {
                        synch.synchronize(0, threadSafe);
                    }
                    catch(Exception e) {
                        synch.synchSetCurrentTablename(tablenameKeep);
                        synch.showSynchError(e.getMessage(), threadSafe);
                        synch.synchClose(false, threadSafe);
                        synch.synchUninit(threadSafe);
                        return currentHandheldRecord;
                    }
                    synch.synchSetCurrentTablename(tablenameKeep);
                    synch.synchClose(true, threadSafe);
                    synch.synchUninit(threadSafe);
                }
            }
            else {
                // The current table runs on this instance, so synchronize acts only if this
                // instance was opened for it.
                if (synchInfo.syncTableInfo.syncOp == SYNC_PUBLISH) {
                    try {
                        synchInfo.stmtHandheldDelete.execute();
                    }
                    catch(Exception e) {
                        showSynchError(e.getMessage(), threadSafe);
                        return currentHandheldRecord;
                    }
                    currentHandheldRecord = 0;
                }
                // Any exception ends the run with the error shown; tables later in the list are
                // not synchronized.
                try {
                    synchronize(0, threadSafe);
                }
                catch(Exception e) {
                    showSynchError(e.getMessage(), threadSafe);
                    return currentHandheldRecord;
                }
            }
		}

        return currentHandheldRecord;
    }

 

    /**
     * Full synchronization in one call. It initializes, then opens with an empty current table
     * name and no explicit table, which connects this instance to the desktop database. It then
     * synchronizes every listed table and closes. An open failure is shown and ends the call after
     * uninitializing.
     */
    public void justSynch(int n_OID0, boolean threadSafe) {
        synchInit();
        synchSetCurrentTablename("");
        try {
            if (!synchOpen(null, true, true, threadSafe)) {
                // hit Cancel
                synchUninit(threadSafe);
                return;
            }
        }
        catch(Exception e) {
            showSynchError(e.getMessage(), threadSafe);
            synchUninit(threadSafe);
            return;
        }

        // Both flags start cleared for this run; continuous is what synchronize hands to the
        // macro's synchStart.
        continuous = false;
        canceled = false;
        // The return value is not needed here, since no record OID is reported back.
        synchronizeAllTables(n_OID0, threadSafe);
        synchClose(true, threadSafe);
        synchUninit(threadSafe);
    }



    /**
     * Stored until the next full run hands it to the macro; the macro's answer at the end of that
     * run replaces it.
     */
    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }



    /**
     * Reflects the macro's latest synchClose answer after a full run on this instance.
     */
    public boolean getContinuous() {
        return continuous;
    }
}
