/*
 * Loads a form definition from a binary .ddb stream and builds the database, table definition,
 * menu and controls it describes. It then lays the control views out in one frame or a tab host
 * and serves as the shared hub that controls, macros and menus query while the form runs. The
 * constructor runs readFormDefinition, then layoutControls, then an initial display with
 * auto-recalculation switched off, and for tabbed forms it applies the first tab's colours.
 * readFormDefinition consumes fields strictly in file order and skips the ones it does not use, so
 * every read must stay in step with the file layout. close releases I/O files, the timer callback,
 * the wake lock, the table, the controls and the database, and it stops early if the table refuses
 * to close.
 */
package com.fenlatra.droiddb;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Registered on its own tab host as both tab-change and focus listener, so tab switches and focus
 * gains come back to handleTabChange and onFocusChange.
 */
public class DroidDBForm implements TabHost.OnTabChangeListener, View.OnFocusChangeListener {
	/**
	 * The form file stores this many custom colour ints; readFormDefinition reads them and
	 * discards them.
	 */
	final private static int MAX_NUM_CUSTOM_COLORS = 16;

	/**
	 * Macro control index that means the macro could not be resolved; validateMacroName rejects a
	 * non-empty macro name paired with it.
	 */
	final public static short MACRO_NOT_FOUND = (short) 0xFFFF;

	/**
	 * Marks "no control" in the column-writer and variable-writer tables, and an image control
	 * with no id.
	 */
	final private static short NULL_CONTROL_INDEX = -1;

	/**
	 * File numbers 1 to 8 are usable. inputOutputFiles has 9 - 0 - 1 = 8 slots, indexed by
	 * fileNumber - 1, and number 0 is rejected by the getter and setter.
	 */
	final public static short NUM_FILE_NUMBERS = 9;
	final public static short FILE_NUMBER_ALL = 0;

	/**
	 * The form stores this many event macro entries (name plus control index); only entries 9, 11
	 * and 12 are kept.
	 */
	final private static int FORM_EVENT_COUNT = 20;

	/**
	 * Bits of the form flags byte. readFormDefinition requires the title bar shown and the menu
	 * bar, start flag and record count hidden, and it copies EMPTY_MENUBAR into emptyMenu.
	 */
	final private static short HIDE_TITLEBAR = 1;
	final private static short HIDE_MENUBAR = 2;
	final private static short HIDE_RECORDCOUNT = 4;
	final private static short HIDE_STARTFLAG = 8;
	final private static short EMPTY_MENUBAR = 16;

	private String deviceName, application, formName, databaseName, tableName;
	private Context context;
	private Activity activity;

	private DroidDBDatabase database;
	private DroidDBTableDefinition tableDefinition;
	private DroidDBTable table;

	private String indexColumnName;
	private DroidDBEnumDatatype indexColumnDatatype;
	private int indexColumnPosition;

	private String titleBarText;
	private DroidDBFilters predefinedFilters;

	/**
	 * Control indexes of the macros run on leaving a record, showing a record and selecting a tab,
	 * taken from form event entries 9, 11 and 12.
	 */
	private short leaveRecordMacroControlIndex, showRecordMacroControlIndex, selectTabMacroControlIndex;

	private boolean allowInserts, allowDeletes;

	/**
	 * Both arrays are indexed by variable id up to DroidDBVariable.MAX_VARIABLES. The first holds
	 * the per-variable recalc flags from the file, padded with false. The second holds the control
	 * whose value saveVariables writes back.
	 */
	private boolean[] variableChangeTriggersRecalc;
	private short[] controlToUseToWriteVariable;

	/**
	 * Design-time screen size read from the file; scalingFactor maps design coordinates onto the
	 * device in layoutControls.
	 */
	private int screenWidthInFile, screenHeightInFile;
	private float scalingFactor;
	private int density;

	private int colorBackground;
	private int colorForegroundTabs;
	private int colorBackgroundTabs;

	private TabHost tabHost;
	private String[] tabLabels;
	private TabWidget tabWidget;

	private ViewGroup main;

	private short countTabs;

	private boolean emptyMenu;

	/**
	 * visibleControlCount is the length of the leading run of controls that have a view; display,
	 * layout and variable saving only walk that prefix.
	 */
	private short controlCount, visibleControlCount;
	private DroidDBControl[] controls;

	private DroidDBMenu menu;

	private String aboutText;

	private DroidDBMacro currentlyRunningMacro;
	/**
	 * Consumed by getPerformClickOnGetFocus, which returns the old value and sets it to true;
	 * onFocusChange resets it when the tab host gains focus.
	 */
	private boolean performClickOnGetFocus;

	private PowerManager.WakeLock wakeLock;
	private Runnable timerRunnable;

	private DroidDBInputOutputFile[] inputOutputFiles;

	private boolean autoRecalc;

	/**
	 * Becomes true only when close gets past every step; it stays false if the table refuses to
	 * close.
	 */
	private boolean closed = false;

	/**
	 * High bits of the version word. The Android bit must be set, and both bits are cleared before
	 * the version number is compared.
	 */
	private static final int DDBFILE_ANDROID = 0x20000000;
	private static final int DDBFILE_LOCK = 0x40000000;

	private int version;

	/**
	 * Reads the control type byte, and the chosen subclass constructor then reads the rest of that
	 * control's definition from the stream. Controls bound to a column register as that column's
	 * writer in tableDefinition. An editable control always takes over, while a read-only one only
	 * fills an empty slot, so the editable one wins whatever the order. Example: read-only at
	 * index 2 then editable at 5 gives writer 5. Editable at 2 then read-only at 5 keeps writer 2.
	 */
	private DroidDBControl readControlDefinition(DroidDBBufferedInputStream dis, short controlIndex) throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate {
		DroidDBControl control;

		DroidDBEnumControlType controlType = DroidDBEnumControlType.toDroidDBEnumControlType(dis.readByte());

		switch (controlType) {
		case CONTROL_STATIC:
			control = new DroidDBControlStatic(this, dis, controlType, controlIndex);
			break;
		case CONTROL_EDIT:
		case CONTROL_MULTILINE_EDIT:

			// The data type picks the edit subclass but sits partway into the definition. The
			// stream is marked, five shorts, a boolean byte, a string and a byte are skipped, the
			// datatype byte is read, and reset rewinds so the constructor reads the whole
			// definition from its start.
			dis.mark(512);
			dis.readShort();
			dis.readShort();
			dis.readShort();
			dis.readShort();
			dis.readShort();
			dis.readByteAsBoolean();
			dis.readString();
			dis.readByte();
			DroidDBEnumDatatype datatypeOfData = DroidDBEnumDatatype.toDroidDBEnumDatatype(dis.readByte());
			dis.reset();

			switch (datatypeOfData) {
			case INTEGER:
				control = new DroidDBControlEditInteger(this, dis, controlType, controlIndex);
				break;
			case DOUBLE:
				control = new DroidDBControlEditDouble(this, dis, controlType, controlIndex);
				break;
			case BOOLEAN:
				control = new DroidDBControlEditBoolean(this, dis, controlType, controlIndex);
				break;
			case STRING:
				control = new DroidDBControlEditString(this, dis, controlType, controlIndex);
				break;
			case DATETIME:
				control = new DroidDBControlEditDatetime(this, dis, controlType, controlIndex);
				break;
			default:
				// Edit controls bound to any other datatype stop the form load.
				throw new DroidDBExceptionNotImplemented("Control cannot be connected to a column of this datatype");
			}
			// Editable-wins writer rule, shared by the other column-bound control types below.
			if (!control.getReadOnly() || tableDefinition.getControlForWriting(control.getColumnName()) == NULL_CONTROL_INDEX)
				tableDefinition.setControlForWriting(control.getColumnName(), controlIndex);
			break;
		case CONTROL_CHECKBOX:
			control = new DroidDBControlCheckbox(this, dis, controlType, controlIndex);
			if (!control.getReadOnly() || tableDefinition.getControlForWriting(control.getColumnName()) == NULL_CONTROL_INDEX)
				tableDefinition.setControlForWriting(control.getColumnName(), controlIndex);
			break;
		case CONTROL_DROPDOWN:
			DroidDBControlDropdown dropdownControl = new DroidDBControlDropdown(this, dis, controlType, controlIndex);
			control = dropdownControl;
			// Navigational dropdowns are never registered as writers, whatever their read-only
			// state.
			if (!dropdownControl.getNavigational() && (!control.getReadOnly() || tableDefinition.getControlForWriting(control.getColumnName()) == NULL_CONTROL_INDEX))
				tableDefinition.setControlForWriting(control.getColumnName(), controlIndex);
			break;
		case CONTROL_RADIO:
			control = new DroidDBControlRadioButton(this, dis, controlType, controlIndex);
			if (!control.getReadOnly() || tableDefinition.getControlForWriting(control.getColumnName()) == NULL_CONTROL_INDEX)
				tableDefinition.setControlForWriting(control.getColumnName(), controlIndex);
			break;
		case CONTROL_DYNAMICDROPDOWN:
			control = new DroidDBControlDynamicDropdown(this, dis, controlType, controlIndex);
			if (!control.getReadOnly() || tableDefinition.getControlForWriting(control.getColumnName()) == NULL_CONTROL_INDEX)
				tableDefinition.setControlForWriting(control.getColumnName(), controlIndex);
			break;
		case CONTROL_CALCULATED:
			control = new DroidDBControlCalculated(this, dis, controlType, controlIndex);
			// Calculated and lookup controls register only when editable, so a read-only one never
			// claims a column, even an unclaimed one.
			if (!control.getReadOnly())
				tableDefinition.setControlForWriting(control.getColumnName(), controlIndex);
			break;
		case CONTROL_TABBUTTON:
			control = new DroidDBControlButton(this, dis, controlType, controlIndex);
			break;
		case CONTROL_SCRIBBLE:
			control = new DroidDBControlScribble(this, dis, controlType, controlIndex);
			if (!control.getReadOnly() || tableDefinition.getControlForWriting(control.getColumnName()) == NULL_CONTROL_INDEX)
				tableDefinition.setControlForWriting(control.getColumnName(), controlIndex);
			break;
		case CONTROL_JUMPBUTTON:
			control = new DroidDBControlJump(this, dis, controlType, controlIndex);
			break;
		case CONTROL_LOOKUP:
			control = new DroidDBControlLookup(this, dis, controlType, controlIndex);
			if (!control.getReadOnly())
				tableDefinition.setControlForWriting(control.getColumnName(), controlIndex);
			break;
		case CONTROL_GRID:
			control = new DroidDBControlGrid(this, dis, controlType, controlIndex);
			break;
		case CONTROL_IMAGE:
			control = new DroidDBControlImage(this, dis, controlType, controlIndex);
			// Image controls take part in the writer rule only when they carry an id.
			if (control.getId() != NULL_CONTROL_INDEX)
				if (!control.getReadOnly() || tableDefinition.getControlForWriting(control.getColumnName()) == NULL_CONTROL_INDEX)
					tableDefinition.setControlForWriting(control.getColumnName(), controlIndex);
			break;
		default:
			// Static, tab button, jump and grid controls never register a writer; any other
			// unknown type aborts loading.
			throw new DroidDBExceptionNotImplemented("Control type not implemented");
		}
		return control;
	}

	/**
	 * An empty name means no macro is attached. A named macro whose index was not resolved aborts
	 * loading with a message naming it.
	 */
	public static void validateMacroName(String macroName, short macroControlIndex) throws DroidDBExceptionReportAndTerminate {
		if (macroName.length() != 0)
			if (macroControlIndex == MACRO_NOT_FOUND)
				throw new DroidDBExceptionReportAndTerminate("Macro not found: " + macroName);
	}

	/**
	 * The count in the file excludes the implicit OID column, so count++ makes room for it at
	 * position 0. Example: a stored count of 3 gives 4 columns. OID is at 0, the file's columns
	 * are at 1 to 3, and each column's reading position equals its index.
	 */
	private DroidDBTableDefinition readTableDefinition(DroidDBBufferedInputStream dis, String tableName) throws EOFException, IOException, DroidDBExceptionNotImplemented {
		int count = dis.readInt();
		count++;
		DroidDBTableDefinition tableDefinition = new DroidDBTableDefinition(tableName, count);
		int columnIndex = 0;
		tableDefinition.setColumnName(columnIndex, "OID");
		tableDefinition.setDatatype(columnIndex, DroidDBEnumDatatype.INTEGER);
		tableDefinition.setId(columnIndex, (short) 0);
		tableDefinition.setSelectivity(columnIndex, (short) 10);
		tableDefinition.setMemo(columnIndex, false);
		tableDefinition.setColumnPositionWhenReading(columnIndex, 0);
		tableDefinition.setControlForWriting(columnIndex, NULL_CONTROL_INDEX);
		tableDefinition.setChangeTriggersRecalc(columnIndex, false);

		for (columnIndex = 1; columnIndex < count; columnIndex++) {
			String columnName = dis.readString();
			DroidDBEnumDatatype datatype = DroidDBEnumDatatype.toDroidDBEnumDatatype(dis.readByte());
			short id = dis.readShort();
			short selectivity = dis.readShort();
			// One byte carries two flags, bit 0 for memo and bit 1 for recalc-on-change. A value
			// of 3 sets both, and 2 sets only recalc.
			short memo = dis.readByte();
			short changeTriggersRecalc = memo;
			memo &= 0x0001;
			changeTriggersRecalc &= 0x0002;
			// A byte after the flags is skipped.
			dis.readByte();
			tableDefinition.setColumnName(columnIndex, columnName);
			tableDefinition.setDatatype(columnIndex, datatype);
			tableDefinition.setId(columnIndex, id);
			tableDefinition.setSelectivity(columnIndex, selectivity);
			tableDefinition.setMemo(columnIndex, memo != 0 ? true : false);
			tableDefinition.setColumnPositionWhenReading(columnIndex, columnIndex);
			// Writers start unset and are filled in later by readControlDefinition.
			tableDefinition.setControlForWriting(columnIndex, NULL_CONTROL_INDEX);
			tableDefinition.setChangeTriggersRecalc(columnIndex, changeTriggersRecalc != 0 ? true : false);
		}
		return tableDefinition;
	}

	/**
	 * Sub-menu and item counts are single bytes. Each item is name, action type, macro name and
	 * macro control index, and the macro is validated before it is stored, so an unresolved macro
	 * aborts the load.
	 */
	private DroidDBMenu readMenuDefinition(DroidDBBufferedInputStream dis) throws EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionReportAndTerminate {
		short subMenuCount = dis.readByte();
		DroidDBMenu menu = new DroidDBMenu(subMenuCount);
		for (short subMenuIndex = 0; subMenuIndex < subMenuCount; subMenuIndex++) {
			menu.setSubMenuName(subMenuIndex, dis.readString());
			short itemCount = dis.readByte();
			menu.setSubMenuItemCount(subMenuIndex, itemCount);
			for (short itemIndex = 0; itemIndex < itemCount; itemIndex++) {
				menu.setSubMenuItemName(subMenuIndex, itemIndex, dis.readString());
				menu.setSubMenuItemActionType(subMenuIndex, itemIndex, DroidDBEnumActionType.toDroidDBEnumActionType(dis.readByte()));
				String macroName = dis.readString();
				menu.setSubMenuItemMacroName(subMenuIndex, itemIndex, macroName);
				short macroControlIndex = dis.readShort();
				validateMacroName(macroName, macroControlIndex);
				menu.setSubMenuItemMacroControlIndex(subMenuIndex, itemIndex, macroControlIndex);
			}
		}
		return menu;
	}

	/**
	 * Opens "$<table>.ddb" in the folder of databaseName, so databaseName must already be set by
	 * readFormDefinition. It skips the same header fields as a form file, without version checks,
	 * then reuses the stream reader for the column block. The stream is closed in the finally
	 * block even when reading fails.
	 */
	public DroidDBTableDefinition readTableDefinition(String tableName) throws IOException, DroidDBExceptionNotImplemented {
		File directory = new File(databaseName).getParentFile();
		File ddbFile = new File(directory, "$" + tableName + ".ddb");
		DroidDBBufferedInputStream dis = new DroidDBBufferedInputStream(new FileInputStream(ddbFile));
		int junkInt;
		DroidDBTableDefinition tableDefinition;
		try {

		// Skipped in form-file order: version, password, expiration, a string, a byte, database
		// name, an encrypted string, two strings, connect string and table name.
		dis.readInt();
		dis.readEncryptedString();
		dis.readInt();

		dis.readString();
		dis.readByte();
		dis.readString();
		dis.readEncryptedString();
		dis.readString();
		dis.readString();
		dis.readString();
		dis.readString();

		// Column information block: a count, then per entry a string, two ints and a string, all
		// discarded.
		junkInt = dis.readInt();
		for (int index = 0; index < junkInt; index++) {
			dis.readString();
			dis.readInt();
			dis.readInt();
			dis.readString();
		}
		
		tableDefinition = readTableDefinition(dis, tableName);
		} finally {
			dis.close();
		}
		
		return tableDefinition;
	}

	/**
	 * Sets formName from the file name minus any ".ddb" suffix, so "Survey.ddb" gives "Survey".
	 * That name picks the bundled resource in sampler mode.
	 */
	private void readFormDefinition(String ddbFilename) throws DroidDBExceptionReportAndTerminate, FileNotFoundException, EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionConversionError {
		File formFilename = new File(ddbFilename);
		formName = formFilename.getName();
		if (formName.endsWith(".ddb"))
			formName = formName.substring(0, formName.length() - ".ddb".length());

		DroidDBBufferedInputStream dis = null;

		if (DroidDB.getIsSampler()) {
			// Creates the form's parent folder (one level only), since the database file is placed
			// there below.
			formFilename.getParentFile().mkdir();
			int builtInApplication;
			// Name matching is case-insensitive over four bundled forms; any other name aborts.
			if (formName.equalsIgnoreCase("Expense"))
				builtInApplication = R.raw.expense;
			else if (formName.equalsIgnoreCase("OhmsLaw"))
				builtInApplication = R.raw.ohmslaw;
			else if (formName.equalsIgnoreCase("Survey"))
				builtInApplication = R.raw.survey;
			else if (formName.equalsIgnoreCase("TimeKeep"))
				builtInApplication = R.raw.timekeep;
			else
				throw new DroidDBExceptionNotImplemented(formName + " not found");
			dis = new DroidDBBufferedInputStream(context.getResources().openRawResource(builtInApplication));
		} else
			dis = new DroidDBBufferedInputStream(new FileInputStream(ddbFilename));

		// Read the version number
		version = dis.readInt();

		// The stream is closed explicitly before each early throw here, because the try/finally
		// that closes it starts further down.
		if ((version & DDBFILE_ANDROID) == 0) {
			dis.close();
			throw new DroidDBExceptionReportAndTerminate(context.getString(R.string.err_not_android_form));
		}

		version &= ~DDBFILE_ANDROID;
		version &= ~DDBFILE_LOCK;

		// After masking, the version must be exactly 12. Lower means the form is too old and
		// higher means this runtime is too old.
		if (version < 12) {
			dis.close();
			throw new DroidDBExceptionReportAndTerminate(context.getString(R.string.err_form_too_old));
		}

		if (version > 12) {
			dis.close();
			throw new DroidDBExceptionReportAndTerminate(context.getString(R.string.err_runtime_too_old));
		}

		// A null or empty password is accepted; anything else stops the load.
		String password = dis.readEncryptedString();
		if (password != null && !password.equals("")) {
			dis.close();
			throw new DroidDBExceptionNotImplemented("Passwords not supported");
		}
		DroidDBEval.evalCheck(context);

		// An expiration of 0 or DroidDBEval.neverExpire means no expiry. Past that day loading
		// terminates; otherwise a warning is shown and loading continues.
		int expiration = dis.readInt();
		if (expiration != 0 && expiration != DroidDBEval.neverExpire) {
			if (DroidDBEval.today() > expiration) {
				dis.close();
				throw new DroidDBExceptionReportAndTerminate(context.getString(R.string.err_eval));
			} else
				DroidDBMessageBox.show(activity, this, R.string.warn_eval);
		}

		// idx is shared by the variable-flag loops here and the variable-writer loop at the end.
		short idx;
		// From here on, the finally block closes the stream for every read, including failing
		// ones.
		try {
		dis.readString();

		dis.readByte();
		databaseName = dis.readString();
		// Backslashes become forward slashes, so a path such as "db\x.db" splits on "/".
		databaseName = databaseName.replace('\\', '/');

		// If the name is empty, or is not an existing file on the device, the database is
		// "<folder>/<folder name>.db". Otherwise only the file's name is kept, placed in the
		// form's folder. Example: form /sd/App/Expense.ddb with an existing /sd/other/x.db gives
		// /sd/App/x.db, and with a missing one gives /sd/App/App.db.
		File directory = new File(ddbFilename).getParentFile();
		if (databaseName.length() == 0)
			databaseName = new File(directory, directory.getName() + ".db").getAbsolutePath();
		else {
			File databaseFilename = new File(databaseName);
			if (!databaseFilename.isFile())
				databaseName = new File(directory, directory.getName() + ".db").getAbsolutePath();
			else
				databaseName = new File(directory, databaseFilename.getName()).getAbsolutePath();
		}

		// The next three strings the admin username, admin password and database security file aren't used
		dis.readEncryptedString();
		dis.readString();
		dis.readString();

		// The next string is the ODBC connect string, used when the database type is one of the ODBC database types
		dis.readString();
		
		// The database is opened before the table name is read so the synch setup below can use
		// it.
		database = new DroidDBDatabase(context, databaseName, this);
		
		tableName = dis.readString();

		// Table name registration with synch, and table creation further down, only happen when
		// getmEnableCe() returns null.
		if (database.getmEnableCe() == null)
			database.getSynch().synchSetCurrentTablename(tableName);

		// Read and discard the column information
		int junkInt;

		junkInt = dis.readInt();
		for (int index = 0; index < junkInt; index++) {
			dis.readString();
			dis.readInt();
			dis.readInt();
			dis.readString();
		}

		// The same column reader is used by readTableDefinition(String) for other tables.
		tableDefinition = readTableDefinition(dis, tableName);
		
		if (database.getmEnableCe() == null && tableName.length() != 0)
			DroidDBTable.createTableIfNeedBe(database, tableName, tableDefinition);

		menu = readMenuDefinition(dis);

		// Flags for the first count variables come from the file; the remaining ones up to
		// MAX_VARIABLES default to false.
		short count = dis.readByte();
		variableChangeTriggersRecalc = new boolean[DroidDBVariable.MAX_VARIABLES];
		for (idx = 0; idx < count; idx++)
			variableChangeTriggersRecalc[idx] = dis.readByteAsBoolean();
		for (; idx < DroidDBVariable.MAX_VARIABLES; idx++)
			variableChangeTriggersRecalc[idx] = false;

		// Two shorts before the flags byte are skipped.
		dis.readShort();
		dis.readShort();
		short formFlags = dis.readByte();

		if ((formFlags & HIDE_TITLEBAR) == HIDE_TITLEBAR)
			throw new DroidDBExceptionNotImplemented("Hide titlebar not supported");
		if ((formFlags & HIDE_MENUBAR) == 0)
			throw new DroidDBExceptionNotImplemented("Show menubar not supported");
		if ((formFlags & HIDE_STARTFLAG) == 0)
			throw new DroidDBExceptionNotImplemented("Show startflag not supported");
		if ((formFlags & HIDE_RECORDCOUNT) == 0)
			throw new DroidDBExceptionNotImplemented("Show record count not supported");
		if ((formFlags & EMPTY_MENUBAR) == EMPTY_MENUBAR)
			emptyMenu = true;
		else
			emptyMenu = false;

		// An empty title falls back to the app name resource.
		titleBarText = dis.readString();
		if (titleBarText.length() == 0)
			titleBarText = context.getString(R.string.app_name);
		dis.readShort();

		// An empty index column name is stored as null. Its position is looked up here and again
		// once the table exists.
		indexColumnDatatype = DroidDBEnumDatatype.toDroidDBEnumDatatype(dis.readByte());
		indexColumnName = dis.readString();
		if (indexColumnName.length() == 0)
			indexColumnName = null;
		indexColumnPosition = tableDefinition.findColumnPositionWhenReading(indexColumnName);

		// A long string and two byte blocks are skipped.
		dis.readLongString();
		dis.readBytes();
		dis.readBytes();

		// An int is skipped, then 20 event entries are read. Only entries 9, 11 and 12 are
		// validated and kept; the others are consumed and discarded.
		dis.readInt();
		for (int index = 0; index < FORM_EVENT_COUNT; index++) {
			String macroName = dis.readString();
			short macroControlIndex = dis.readShort();

			switch (index) {
			case 9:
				validateMacroName(macroName, macroControlIndex);
				leaveRecordMacroControlIndex = macroControlIndex;
				break;
			case 11:
				validateMacroName(macroName, macroControlIndex);
				showRecordMacroControlIndex = macroControlIndex;
				break;
			case 12:
				validateMacroName(macroName, macroControlIndex);
				selectTabMacroControlIndex = macroControlIndex;
				break;
			}
		}

		// Three boolean bytes in fixed order: inserts allowed, deletes allowed, auto recalc.
		allowInserts = dis.readByteAsBoolean();
		allowDeletes = dis.readByteAsBoolean();
		autoRecalc = dis.readByteAsBoolean();
		aboutText = dis.readString();

		for (int index = 0; index < MAX_NUM_CUSTOM_COLORS; index++)
			dis.readInt();

		colorBackground = dis.readColor();

		// This color isn't used for anything
		dis.readColor();

		// DroidDBFilters reads its own section from the stream.
		predefinedFilters = new DroidDBFilters(this, dis);

		screenWidthInFile = dis.readShort();
		screenHeightInFile = dis.readShort();

		// A design wider than tall requests landscape; a taller or square one requests portrait.
		// If that orientation is already the requested one, NOSENSOR is requested instead.
		if (screenWidthInFile > screenHeightInFile) {
			if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			else
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The factor that remains is device width divided by design width. For example, 480 / 240
		// = 2.0, so a control 100 units wide becomes 200 pixels.
		DroidDBScreen screen = new DroidDBScreen(activity.getWindowManager(), activity.getWindow());
		scalingFactor = (float) screen.getHeight() / (float) screenHeightInFile;
		scalingFactor = (float) screen.getWidth() / (float) screenWidthInFile;
		
		density = screen.getDensity();
		
		dis.readShort();

		// A single tab-count byte; tabLabels is only allocated when there are tabs.
		countTabs = dis.readByte();
		if (countTabs > 0) {
			tabLabels = new String[countTabs];
			for (int tabIndex = 0; tabIndex < countTabs; tabIndex++)
				tabLabels[tabIndex] = dis.readString();
		}

		colorForegroundTabs = dis.readColor();
		colorBackgroundTabs = dis.readColor();

		// table stays null while control definitions are read; it is built after the stream is
		// closed.
		table = null;

		// Controls are read in file order, and each receives its own index, which is the index
		// recorded as a column or variable writer.
		controlCount = dis.readShort();
		controls = new DroidDBControl[controlCount];
		for (short controlIndex = 0; controlIndex < controlCount; controlIndex++)
			controls[controlIndex] = readControlDefinition(dis, controlIndex);
		// The loop bound shrinks to the first control without a view, so every later control is
		// excluded even if it has one. Example: views at 0, 1 and 3 with none at 2 gives 2.
		visibleControlCount = controlCount;
		for (short controlIndex = 0; controlIndex < visibleControlCount; controlIndex++)
			if (controls[controlIndex].getView() == null)
				visibleControlCount = controlIndex;

		} finally {
			dis.close();
		}

		// The table is built from the finished definition, and the index column position is
		// recomputed against it.
		table = new DroidDBTable(this, database, tableName, tableDefinition, indexColumnName, indexColumnDatatype);
		indexColumnPosition = tableDefinition.findColumnPositionWhenReading(indexColumnName);

		// Each control gets the reading position of its column. Lookups use their local key column
		// instead, and dropdowns also get their local key column's position.
		for (short controlIndex = 0; controlIndex < controlCount; controlIndex++) {
			if (controls[controlIndex].getControlType() == DroidDBEnumControlType.CONTROL_LOOKUP) {
				DroidDBControlLookup lookupControl = (DroidDBControlLookup) controls[controlIndex];
				lookupControl.setColumnPositionWhenReading(tableDefinition.findColumnPositionWhenReading(lookupControl.getLocalKeyColumnName()));
			} else
				controls[controlIndex].setColumnPositionWhenReading(tableDefinition.findColumnPositionWhenReading(controls[controlIndex].getColumnName()));
			if (controls[controlIndex].getControlType() == DroidDBEnumControlType.CONTROL_DROPDOWN) {
				DroidDBControlDropdown dropdownControl = (DroidDBControlDropdown) controls[controlIndex];
				dropdownControl.setLocalKeyColumnPositionWhenReading(tableDefinition.findColumnPositionWhenReading(dropdownControl.getLocalKeyColumnName()));
			}
		}

		// Every variable starts with no writer. Visible variable-bound controls other than tab
		// buttons then claim their id under the same editable-wins rule used for columns.
		controlToUseToWriteVariable = new short[DroidDBVariable.MAX_VARIABLES];
		for (idx = 0; idx < DroidDBVariable.MAX_VARIABLES; idx++)
			controlToUseToWriteVariable[idx] = NULL_CONTROL_INDEX;
		for (short controlIndex = 0; controlIndex < visibleControlCount; controlIndex++) {
			DroidDBControl control = controls[controlIndex];
			if (control.getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE && control.getControlType() != DroidDBEnumControlType.CONTROL_TABBUTTON)
				if (!control.getReadOnly() || controlToUseToWriteVariable[control.getId()] == NULL_CONTROL_INDEX)
					controlToUseToWriteVariable[control.getId()] = controlIndex;
		}
	}

	/**
	 * Reads only up to the table name, with the same version checks as readFormDefinition. It
	 * opens no database and builds no controls, and it always reads from the file path.
	 */
	public static String getTablenameFromForm(Context context, String ddbFilename) throws DroidDBExceptionReportAndTerminate, FileNotFoundException, EOFException, IOException {
		DroidDBBufferedInputStream dis = new DroidDBBufferedInputStream(new FileInputStream(ddbFilename));
		try {

		// Read the version number
		int version = dis.readInt();

		if ((version & DDBFILE_ANDROID) == 0) {
			dis.close();
			throw new DroidDBExceptionReportAndTerminate(context.getString(R.string.err_not_android_form));
		}

		version &= ~DDBFILE_ANDROID;
		version &= ~DDBFILE_LOCK;

		if (version < 12) {
			dis.close();
			throw new DroidDBExceptionReportAndTerminate(context.getString(R.string.err_form_too_old));
		}

		if (version > 12) {
			dis.close();
			throw new DroidDBExceptionReportAndTerminate(context.getString(R.string.err_runtime_too_old));
		}

		dis.readEncryptedString();

		dis.readInt();

		dis.readString();

		dis.readByte();
		dis.readString();

		// The next three strings the admin username, admin password and database security file aren't used
		dis.readEncryptedString();
		dis.readString();
		dis.readString();

		// The next string is the ODBC connect string, used when the database type is one of the ODBC database types
		dis.readString();
		
		String tableName = dis.readString();

		return tableName;
		} finally {
			dis.close();
		}
	}

	/**
	 * Builds one DroidDBFrameLayout per tab, or one for the whole form. ALL_TABS controls go to
	 * the form frame, NO_TAB controls are left out, and the rest go to their tab's frame. A tab or
	 * form containing a grid, a multiline string edit or a scribble is wrapped in a LinearLayout;
	 * otherwise it is wrapped in a ScrollView.
	 */
	@SuppressWarnings("deprecation")
	private void layoutControls() {
		DroidDBFrameLayout[] tabDroidDBFrameLayouts = null;
		boolean[] tabContainsGridOrMemoOrScribble = null;
		DroidDBFrameLayout form = null;
		boolean containsGridOrMemoOrScribble = false;

		if (countTabs > 0) {
			tabDroidDBFrameLayouts = new DroidDBFrameLayout[countTabs];
			tabContainsGridOrMemoOrScribble = new boolean[countTabs];
			for (int tabIndex = 0; tabIndex < countTabs; tabIndex++) {
				tabDroidDBFrameLayouts[tabIndex] = new DroidDBFrameLayout(this, (short) tabIndex, visibleControlCount, controls, scalingFactor);
				tabContainsGridOrMemoOrScribble[tabIndex] = false;
			}
		} else
			form = new DroidDBFrameLayout(this, DroidDBControl.ALL_TABS, visibleControlCount, controls, scalingFactor);

		for (int controlIndex = 0; controlIndex < visibleControlCount; controlIndex++) {
			DroidDBControl control = controls[controlIndex];
			short tabControlTab = control.getTabControlTab();
			if (tabControlTab == DroidDBControl.ALL_TABS) {
				// Design sizes are scaled and truncated by the int cast, so a width of 33 at
				// factor 1.5 gives 49.
				form.addView(control.getView(), (int) (control.getCx() * scalingFactor), (int) (control.getCy() * scalingFactor));

				if (control.getControlType() == DroidDBEnumControlType.CONTROL_GRID)
					containsGridOrMemoOrScribble = true;
				else if (control.getControlType() == DroidDBEnumControlType.CONTROL_MULTILINE_EDIT && control.getDatatypeOfData() == DroidDBEnumDatatype.STRING)
					containsGridOrMemoOrScribble = true;
				else if (control.getControlType() == DroidDBEnumControlType.CONTROL_SCRIBBLE)
					containsGridOrMemoOrScribble = true;
			} else if (tabControlTab != DroidDBControl.NO_TAB) {
				tabDroidDBFrameLayouts[tabControlTab].addView(control.getView(), (int) (control.getCx() * scalingFactor), (int) (control.getCy() * scalingFactor));

				if (control.getControlType() == DroidDBEnumControlType.CONTROL_GRID)
					tabContainsGridOrMemoOrScribble[tabControlTab] = true;
				else if (control.getControlType() == DroidDBEnumControlType.CONTROL_MULTILINE_EDIT && control.getDatatypeOfData() == DroidDBEnumDatatype.STRING)
					tabContainsGridOrMemoOrScribble[tabControlTab] = true;
				else if (control.getControlType() == DroidDBEnumControlType.CONTROL_SCRIBBLE)
					tabContainsGridOrMemoOrScribble[tabControlTab] = true;
			}
			
			// Secondary views are added without layout params
			if (controls[controlIndex].getSecondaryView() != null)
				if (tabControlTab == DroidDBControl.ALL_TABS)
					form.addView(controls[controlIndex].getSecondaryView());
				else if (tabControlTab != DroidDBControl.NO_TAB)
					tabDroidDBFrameLayouts[tabControlTab].addView(controls[controlIndex].getSecondaryView());
		}

		if (countTabs > 0) {
			ViewGroup[] tabViewGroups = new ViewGroup[countTabs];
			for (int tabIndex = 0; tabIndex < countTabs; tabIndex++) {
				if (tabContainsGridOrMemoOrScribble[tabIndex])
					tabViewGroups[tabIndex] = new LinearLayout(context);
				else
					tabViewGroups[tabIndex] = new ScrollView(context);
				tabViewGroups[tabIndex].setBackgroundColor(colorBackground);
				tabViewGroups[tabIndex].addView(tabDroidDBFrameLayouts[tabIndex], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}

			// TabHost.setup needs a TabWidget with id android.R.id.tabs and a FrameLayout with id
			// android.R.id.tabcontent inside the host before any addTab call.
			tabWidget = new TabWidget(context);
			tabWidget.setId(android.R.id.tabs);

			FrameLayout tabFrameLayout = new FrameLayout(context);
			tabFrameLayout.setId(android.R.id.tabcontent);

			LinearLayout tabLinearLayout = new LinearLayout(context);
			tabLinearLayout.setOrientation(LinearLayout.VERTICAL);
			tabLinearLayout.addView(tabWidget, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tabLinearLayout.addView(tabFrameLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

			tabHost = new TabHost(context, null);
			tabHost.addView(tabLinearLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			tabHost.setup();

			for (int tabIndex = 0; tabIndex < countTabs; tabIndex++) {
				// Tab tags are the tab index as text; onTabChanged ignores the tag and asks the
				// host for its index.
				TabHost.TabSpec tabSpec = tabHost.newTabSpec(DroidDBValue.convertIntegerToString(tabIndex));

				// Returns the view group prebuilt for its tab, so each tab shows the same instance
				// every time.
				class DroidDBTabContentFactory implements TabHost.TabContentFactory {
					private ViewGroup tabViewGroup;

					public DroidDBTabContentFactory(ViewGroup tabViewGroup) {
						this.tabViewGroup = tabViewGroup;
					}

					@Override
					public ViewGroup createTabContent(String tag) {
						return tabViewGroup;
					}
				}

				tabSpec.setContent(new DroidDBTabContentFactory(tabViewGroups[tabIndex]));

				tabSpec.setIndicator(tabLabels[tabIndex]);

				tabHost.addTab(tabSpec);
			}

			tabHost.setOnTabChangedListener(this);
			tabHost.setOnFocusChangeListener(this);
			
			// main is what the activity shows and what close uses to cancel the timer callback.
			main = tabHost;
		} else {
			tabWidget = null;
			tabHost = null;
			if (containsGridOrMemoOrScribble)
				main = new LinearLayout(context);
			else
				main = new ScrollView(context);
			main.setBackgroundColor(colorBackground);
			main.addView(form, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
	}

	/**
	 * All eight file slots start empty. Loading and layout must run first, because the initial
	 * display needs the table and controls.
	 */
	public DroidDBForm(String deviceName, String application, Context context, Activity activity, String ddbFilename) throws FileNotFoundException, DroidDBExceptionReportAndTerminate, EOFException, IOException, DroidDBExceptionNotImplemented, DroidDBExceptionConversionError {
		this.deviceName = deviceName;
		this.application = application;
		this.context = context;
		this.activity = activity;

		currentlyRunningMacro = null;
		performClickOnGetFocus = false;
		wakeLock = null;
		timerRunnable = null;
		inputOutputFiles = new DroidDBInputOutputFile[NUM_FILE_NUMBERS - FILE_NUMBER_ALL - 1];
		for (short fileNumber = FILE_NUMBER_ALL + 1; fileNumber < NUM_FILE_NUMBERS; fileNumber++)
			inputOutputFiles[fileNumber - 1] = null;

		readFormDefinition(ddbFilename);

		layoutControls();

		// Auto recalc is off during the first display and restored in the finally block. An empty
		// table shows the no-record state.
		boolean autoRecalc = setAutoRecalc(false);
		try {
			if (table.getCount() == 0)
				displayNoRecord();
			else
				display();
		} finally {
			setAutoRecalc(autoRecalc);
		}
		// Clears the table's pending-write flag once the first display is done.
		table.clearNeedsToBeWritten();
		
		// Tab 0 is handled explicitly, which colours the tabs and runs the select-tab macro once.
		if (countTabs > 0)
			handleTabChange(0);
	}

	/**
	 * Every visible control is displayed, with no short-circuit, and the result is true if any of
	 * them reports its record needs writing.
	 */
	public boolean display() throws DroidDBExceptionNotImplemented {
		boolean needsToBeWritten = false;

		for (int controlIndex = 0; controlIndex < visibleControlCount; controlIndex++) {
			if (controls[controlIndex].display())
				needsToBeWritten = true;
		}
		return needsToBeWritten;
	}

	/**
	 * Variable-bound controls keep showing the variable's value; the others show their default.
	 */
	public void displayDefault() throws DroidDBExceptionNotImplemented {
		for (int controlIndex = 0; controlIndex < visibleControlCount; controlIndex++) {
			if (controls[controlIndex].getDatatypeOfControl() == DroidDBEnumDatatype.VARIABLE)
				controls[controlIndex].display();
			else
				controls[controlIndex].displayDefault();
		}
	}

	public void displayNoRecord() {
		for (int controlIndex = 0; controlIndex < visibleControlCount; controlIndex++)
			controls[controlIndex].displayNoRecord();
	}

	/**
	 * Order: I/O files, wake lock, timer, table, controls, then database. If table.close returns
	 * false the method returns false, leaving the controls and database open and closed false,
	 * although the I/O files, timer and wake lock are already released.
	 */
	public boolean close(boolean isUIThread, boolean recordIsInvalid) {
		for (short fileNumber = FILE_NUMBER_ALL + 1; fileNumber < NUM_FILE_NUMBERS; fileNumber++) {
			if (inputOutputFiles[fileNumber - 1] != null) {
				try {
					// A failing close is ignored so the remaining files still get closed.
					inputOutputFiles[fileNumber - 1].close();
				} catch (IOException exception) {
				}
				inputOutputFiles[fileNumber - 1] = null;
			}
		}

		stopWakeLock();
		{
			// Takes the timer out of the form and cancels any pending run on the main view.
			Runnable timerRunnable = setTimerRunnable(null);
			if (timerRunnable != null)
				getMain().removeCallbacks(timerRunnable);
		}

		if (table != null) {
			try {
				// A conversion error while saving the position is ignored so closing continues.
				table.savePosition();
			} catch (DroidDBExceptionConversionError conversionError) {
			}
			if (!table.close(recordIsInvalid))
				return false;
			table = null;
		}

		for (short controlIndex = 0; controlIndex < controlCount; controlIndex++) {
			controls[controlIndex].close();
			controls[controlIndex] = null;
		}

		if (database != null) {
			database.close(isUIThread);
			database = null;
		}
		
		closed = true;

		return true;
	}

	/**
	 * Only for a DOUBLE index column. It returns the fractional digits of the first visible
	 * single-line edit with DOUBLE data bound to the index column (case-insensitive), or 0.
	 */
	public short getIndexColumnFractionalDigits() {
		short fractionalDigits = 0;

		if (indexColumnDatatype == DroidDBEnumDatatype.DOUBLE)
			for (int controlIndex = 0; controlIndex < visibleControlCount; controlIndex++)
				if (controls[controlIndex].getControlType() == DroidDBEnumControlType.CONTROL_EDIT && controls[controlIndex].getDatatypeOfData() == DroidDBEnumDatatype.DOUBLE)
					if (controls[controlIndex].getColumnName().equalsIgnoreCase(indexColumnName)) {
						fractionalDigits = ((DroidDBControlEditDouble) controls[controlIndex]).getFractionalDigits();
						break;
					}
		return fractionalDigits;
	}

	/**
	 * Same search as above, for a DATETIME index column; returns 0 when nothing matches.
	 */
	public short getIndexColumnDatetimeFormat() {
		short datetimeFormat = 0;

		if (indexColumnDatatype == DroidDBEnumDatatype.DATETIME)
			for (int controlIndex = 0; controlIndex < visibleControlCount; controlIndex++)
				if (controls[controlIndex].getControlType() == DroidDBEnumControlType.CONTROL_EDIT && controls[controlIndex].getDatatypeOfData() == DroidDBEnumDatatype.DATETIME)
					if (controls[controlIndex].getColumnName().equalsIgnoreCase(indexColumnName)) {
						datetimeFormat = ((DroidDBControlEditDatetime) controls[controlIndex]).getDatetimeFormat();
						break;
					}
		return datetimeFormat;
	}

	/**
	 * Runs only the first tab button whose action is marked to run on startup.
	 */
	public void doStartupAction() {
		for (short controlIndex = 0; controlIndex < controlCount; controlIndex++) {
			if (controls[controlIndex].getControlType() == DroidDBEnumControlType.CONTROL_TABBUTTON) {
				DroidDBControlButton buttonControl = (DroidDBControlButton) controls[controlIndex];
				DroidDBAction action = buttonControl.getAction();
				if (action.getRunOnStartup()) {
					DroidDBMacro.runMacro(this, controlIndex);
					break;
				}
			}
		}
	}

	/**
	 * Auto recalc is switched off during the recalc so a recalc triggered from inside cannot
	 * recurse. It is skipped while a macro runs, and its errors are swallowed.
	 */
	public void doAutoRecalc() {
		if (autoRecalc) {
			boolean autoRecalc = setAutoRecalc(false);
			try {
				if (getCurrentlyRunningMacro() == null)
					getTable().recalc();
			} catch (DroidDBExceptionConversionError conversionError) {
			} catch (DroidDBExceptionNotImplemented notImplemented) {
			} finally {
				setAutoRecalc(autoRecalc);
			}
		}
	}

	/**
	 * Each variable is written only from the control chosen in controlToUseToWriteVariable, so
	 * duplicate controls for one variable write once.
	 */
	public void saveVariables() throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError {
		for (int controlIndex = 0; controlIndex < visibleControlCount; controlIndex++) {
			short id = controls[controlIndex].getId();
			DroidDBEnumDatatype datatype = controls[controlIndex].getDatatypeOfControl();
			if (id != NULL_CONTROL_INDEX && datatype == DroidDBEnumDatatype.VARIABLE)
				if (controlToUseToWriteVariable[id] == controlIndex)
					DroidDBVariable.set(this, id, controls[controlIndex].getValue());
		}
	}

	public boolean setFilter(short filterIndex) throws DroidDBExceptionNotImplemented, DroidDBExceptionConversionError {
		return predefinedFilters.setFilter(this, filterIndex);
	}

	/**
	 * Ignored when there are no tabs or for ALL_TABS and NO_TAB. Other values are clamped, so with
	 * 3 tabs an index of 7 selects tab 2 and -4 selects tab 0.
	 */
	public void setCurrentTab(short tabIndex) {
		if (countTabs != 0 && tabIndex != DroidDBControl.ALL_TABS && tabIndex != DroidDBControl.NO_TAB) {
			if (tabIndex < 0)
				tabIndex = 0;
			else if (tabIndex >= countTabs)
				tabIndex = (short) (countTabs - 1);
			if (tabHost.getCurrentTab() != tabIndex)
				tabHost.setCurrentTab(tabIndex);
		}
	}

	@SuppressWarnings("deprecation")
	private void handleTabChange(int tabSelected) {
		for (int tabIndex = 0; tabIndex < countTabs; tabIndex++) {
			// The casts require each indicator to be a ViewGroup whose second child is the
			// TextView label.
			ViewGroup tabRelativeLayout = (ViewGroup) tabWidget.getChildTabViewAt(tabIndex);
			if (tabIndex == tabSelected)
				tabRelativeLayout.setBackgroundColor(colorBackgroundTabs);
			else
				tabRelativeLayout.setBackgroundColor(colorBackgroundTabs ^ 0xFFFFFF);

			TextView tabTextView = (TextView) tabRelativeLayout.getChildAt(1);
			if (tabIndex == tabSelected)
				tabTextView.setTextColor(colorForegroundTabs);
			else
				tabTextView.setTextColor(colorForegroundTabs ^ 0xFFFFFF);
		}
		DroidDBMacro.runMacro(this, getSelectTabMacroControlIndex());
	}

	@Override
	public void onTabChanged(String tabId) {
		handleTabChange(tabHost.getCurrentTab());
	}

	public short getCurrentTab() {
		// Returns -1 for a form without tabs.
		return tabHost == null ? -1 : (short) tabHost.getCurrentTab();
	}

	/**
	 * After a macro ends, the current record or no-record state is redisplayed with auto recalc
	 * held off. Then doAutoRecalc runs, now that no macro is running.
	 */
	public void clearCurrentlyRunningMacro() throws DroidDBExceptionNotImplemented {
		setCurrentlyRunningMacro(null);
		if (table != null) {
			boolean autoRecalc = setAutoRecalc(false);
			try {
				if (table.getCount() == 0)
					displayNoRecord();
				else
					display();
			} finally {
				setAutoRecalc(autoRecalc);
			}
			doAutoRecalc();
		}
	}

	/**
	 * Returns the previous setting so callers can restore it in a finally block.
	 */
	public boolean setAutoRecalc(boolean autoRecalc) {
		boolean autoRecalcKeep = this.autoRecalc;
		this.autoRecalc = autoRecalc;
		return autoRecalcKeep;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getFormName() {
		return formName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public File getApplicationFolder() {
		// Parent folder of the database path, which readFormDefinition places in the form's
		// folder.
		return new File(getDatabaseName()).getParentFile();
	}

	public String getTableName() {
		return tableName;
	}

	public DroidDBTableDefinition getTableDefinition() {
		return tableDefinition;
	}

	public DroidDBMenu getMenu() {
		return menu;
	}

	public boolean getVariableChangeTriggersRecalc(short id) {
		// id must be below DroidDBVariable.MAX_VARIABLES.
		return variableChangeTriggersRecalc[id];
	}

	public boolean getEmptyMenu() {
		return emptyMenu;
	}

	public String getTitleBarText() {
		return titleBarText;
	}

	public String getIndexColumnName() {
		return indexColumnName;
	}

	public int getIndexColumnPosition() {
		return indexColumnPosition;
	}

	public DroidDBEnumDatatype getIndexColumnDatatype() {
		return indexColumnDatatype;
	}

	public short getIndexColumnId() {
		// Returns the id of the first column matching the index name case-insensitively. It
		// returns 0, the OID column's id, when there is no match or the name is null.
		short id = 0;
		for (int columnIndex = 0; columnIndex < tableDefinition.getColumnCount(); columnIndex++) {
			if (tableDefinition.getColumnName(columnIndex).equalsIgnoreCase(indexColumnName)) {
				id = tableDefinition.getId(columnIndex);
				break;
			}
		}
		return id;
	}

	public short getLeaveRecordMacroControlIndex() {
		return leaveRecordMacroControlIndex;
	}

	public short getShowRecordMacroControlIndex() {
		return showRecordMacroControlIndex;
	}

	public short getSelectTabMacroControlIndex() {
		return selectTabMacroControlIndex;
	}

	public boolean getAllowInserts() {
		return allowInserts;
	}

	public boolean getAllowDeletes() {
		return allowDeletes;
	}

	public String getAboutText() {
		return aboutText;
	}

	public int getColorBackground() {
		return colorBackground;
	}

	public int getCountTabs() {
		return countTabs;
	}

	public int getControlCount() {
		return controlCount;
	}

	public DroidDBControl getControl(int controlIndex) {
		return controls[controlIndex];
	}

	public ViewGroup getMain() {
		return main;
	}

	public void setIndexColumnName(String indexColumnName) {
		this.indexColumnName = indexColumnName;
	}

	public void setIndexColumnPosition(int indexColumnPosition) {
		this.indexColumnPosition = indexColumnPosition;
	}

	public void setIndexColumnDatatype(DroidDBEnumDatatype indexColumnDatatype) {
		this.indexColumnDatatype = indexColumnDatatype;
	}

	/**
	 * Returns the previous macro so a caller can restore it.
	 */
	public DroidDBMacro setCurrentlyRunningMacro(DroidDBMacro currentlyRunningMacro) {
		DroidDBMacro macroKeep = this.currentlyRunningMacro;
		this.currentlyRunningMacro = currentlyRunningMacro;
		return macroKeep;
	}

	/**
	 * Returns the previous runnable; close relies on this to cancel it.
	 */
	public Runnable setTimerRunnable(Runnable timerRunnable) {
		Runnable timerRunnableKeep = this.timerRunnable;
		this.timerRunnable = timerRunnable;
		return timerRunnableKeep;
	}

	public void startWakeLock() {
	}

	public void stopWakeLock() {
		// Releases and drops the lock, so a second call does nothing.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	public DroidDBInputOutputFile getInputOutputFile(short fileNumber) throws IOException {
		// Number 0 is rejected, 9 and above are out of range, and an empty slot reports the file
		// as not opened.
		if (fileNumber == FILE_NUMBER_ALL)
			throw new IOException("Invalid file number");
		if (fileNumber >= NUM_FILE_NUMBERS)
			throw new IOException(getContext().getString(R.string.err_file_number_invalid));
		if (inputOutputFiles[fileNumber - 1] == null)
			throw new IOException(getContext().getString(R.string.err_file_not_opened_for_reading));
		return inputOutputFiles[fileNumber - 1];
	}

	/**
	 * Same range checks as the getter. The replaced file is returned without being closed, so the
	 * caller owns closing it.
	 */
	public DroidDBInputOutputFile setInputOutputFile(short fileNumber, DroidDBInputOutputFile inputOutputFile) throws IOException {
		if (fileNumber == FILE_NUMBER_ALL)
			throw new IOException(getContext().getString(R.string.err_file_number_invalid));
		if (fileNumber >= NUM_FILE_NUMBERS)
			throw new IOException(getContext().getString(R.string.err_file_number_invalid));
		DroidDBInputOutputFile current = inputOutputFiles[fileNumber - 1];
		inputOutputFiles[fileNumber - 1] = inputOutputFile;
		return current;
	}

	public PowerManager.WakeLock getWakeLock() {
		return wakeLock;
	}
	
	public boolean getClosed() {
		return closed;
	}
	
	public String getApplication() {
		return application;
	}

	public Context getContext() {
		return context;
	}

	public Activity getActivity() {
		return activity;
	}

	public DroidDBDatabase getDatabase() {
		return database;
	}

	public DroidDBTable getTable() {
		return table;
	}

	/**
	 * The integer density is widened to float.
	 */
	public float getDensity() {
		return density;
	}

	public DroidDBMacro getCurrentlyRunningMacro() {
		return currentlyRunningMacro;
	}

	public float getScalingFactor() {
		return scalingFactor;
	}

	public boolean getPerformClickOnGetFocus() {
		// Read-and-set: the first call after the tab host gains focus returns false, and later
		// calls return true until the next focus gain.
		boolean performClickOnGetFocus = this.performClickOnGetFocus;
		this.performClickOnGetFocus = true;
		return performClickOnGetFocus;
	}

	public int getScreenWidthInFile() {
		return screenWidthInFile;
	}

	public int getScreenHeightInFile() {
		return screenHeightInFile;
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Only the tab host gaining focus resets the flag; other views and focus losses leave it
		// alone.
		if (hasFocus && view == tabHost) {
			performClickOnGetFocus = false;
		}
	}
}
