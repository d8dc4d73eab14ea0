package com.fenlatra.droiddb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Test helper that writes the binary files DroidDB reads: a {@code .ddb} form (read by
 * DroidDBForm.readFormDefinition) and a {@code $<table>.ddb} table definition (read by
 * DroidDBForm.readTableDefinition(String)). Every field follows the reading code; see
 * ../shared/docs/form-files.md for the layout. Coordinates are the visible ones: the writer adds
 * the caption offsets (DroidDBControl.WINCE_Y, plus SM_CYCAPTION with tabs) that the reader
 * subtracts. Macro references are by name and resolved when the file is written; an unknown name
 * is written with index -1 (which the reader reports as "Macro not found").
 *
 * <pre>
 * FormWriter f = new FormWriter("People").column("Name", DT_STRING).column("Age", DT_INTEGER).index("Name");
 * f.label(4, 4, 70, 20, "Name:");
 * f.edit(80, 4, 150, 20, "Name");
 * f.button(4, 40, 70, 24, "Bump", "Bump");
 * f.macro("Bump", assign(op(OP_PLUS, f.ref("Age"), val(1)), "Age"), message(val("Done")));
 * File ddb = f.writeApp(root, "People");
 * </pre>
 */
public class FormWriter {
	/** Datatype codes (DroidDBEnumDatatype.toDroidDBEnumDatatype). */
	public static final int DT_NONE = 0, DT_INTEGER = 3, DT_DOUBLE = 5, DT_BOOLEAN = 11, DT_VARIABLE = 12,
			DT_STRING = 31, DT_DATETIME = 64, DT_BINARY = 65;
	/** Action codes (DroidDBEnumActionType.toDroidDBEnumActionType). A_JUMP makes a jump button control. */
	public static final int A_FIRST = 0x67, A_PREV = 0x68, A_NEXT = 0x69, A_LAST = 0x6A, A_SAVE = 0x6F,
			A_INSERT = 0x70, A_DUPLICATE = 0x71, A_DELETE = 0x72, A_SEARCH = 0x73, A_EXIT = 0x78,
			A_FILTER_CUSTOM = 0x80, A_FILTER_OFF = 0x81, A_IMPORT = 0x82, A_EXPORT = 0x83, A_CLEAR = 0x84,
			A_RECALC = 0x85, A_ABOUT = 0x86, A_RUN_EXTERNAL = 0x89, A_REPORT = 0x8A, A_FILTER_PREDEFINED = 0x8B,
			A_SKIP = 0x8F, A_MESSAGE = 0x90, A_ASSIGN = 0x91, A_GPS = 0x96, A_SYNCH = 0x98, A_SLEEP = 0x9A,
			A_SORT = 0x9B, A_BEEP = 0x9C, A_SMS_SEND = 0x9E, A_RUN_MACRO = 0x9F, A_MACRO_BEGIN = 0xA0,
			A_MACRO_RETURN = 0xA1, A_HIDE_SHOW = 0xA2, A_SET_FOCUS = 0xA3, A_MACRO_ABORT = 0xA7, A_TIMER = 0xA8,
			A_JUMP = 0xA9, A_DIAL = 0xAB, A_FILE_OPEN = 0xAC, A_FILE_READ = 0xAD, A_FILE_WRITE = 0xAE,
			A_FILE_CLOSE = 0xAF, A_FILE_DELETE = 0xB0, A_SMS_RECEIVE = 0xB1, A_GRID = 0xB2, A_MACRO_LABEL = 0xB3,
			A_SELECT_TAB = 0xB4, A_BARCODE = 0xB5, A_RUN_OTHER = 0xB6, A_TOAST = 0xB7, A_COMPASS = 0xB8;
	/** Expression opcodes (DroidDBExpression.OP_*); also the filter criterion operators OP_EQ..OP_CONTAINS. */
	public static final int OP_PLUS = 1, OP_MINUS = 2, OP_TIMES = 3, OP_DIV = 4, OP_FIELD_BY_ID = 6, OP_NEG = 9,
			OP_EQ = 10, OP_NE = 11, OP_LT = 12, OP_GT = 13, OP_LE = 14, OP_GE = 15, OP_CONTAINS = 16, OP_IF = 20,
			OP_AND = 21, OP_OR = 22, OP_NOT = 23, OP_CONCAT = 25, OP_INVALID = 255;
	/** Sub-codes of the OP_MACRO opcode. */
	public static final int M_NOW = 1, M_COUNT = 2, M_DAYS = 7, M_DEVICENAME = 8, M_TODAY = 14, M_OID = 15;
	/** Form event slots (DroidDBForm.readFormDefinition keeps 9, 11 and 12). */
	public static final int EV_LEAVE_RECORD = 9, EV_SHOW_RECORD = 11, EV_SELECT_TAB = 12;
	/** Valid form version: 12 with the ANDROID bit. */
	public static final int VERSION = 0x2000000C;
	/** Scalar function names in id order (id = position + 1, DroidDBExpression.SCALAR_*). */
	private static final List<String> SCALARS = Arrays.asList(("ascii char concat difference insert lcase left length "
			+ "locate ltrim repeat replace right rtrim soundex space substring ucase abs acos asin atan atan2 ceiling cos "
			+ "cot degrees exp floor log log10 mod pi power radians rand round sign sin sqrt tan truncate curdate curtime "
			+ "dayname dayofmonth dayofweek dayofyear hour minute month monthname now quarter second timestampadd "
			+ "timestampdiff week year var lat long alt serialnumber fileexists endoffile landscape listview battery "
			+ "backupbattery currenttab fixtype sat hdop geoheight diffgps diffref signalstrength menableon").split(" "));
	private static final int CT_STATIC = 1, CT_EDIT = 2, CT_MEMO = 3, CT_CHECKBOX = 4, CT_DROPDOWN = 5, CT_RADIO = 6,
			CT_DYNAMICDROPDOWN = 7, CT_CALCULATED = 8, CT_BUTTON = 9, CT_SCRIBBLE = 10, CT_JUMP = 12, CT_LOOKUP = 14,
			CT_GRID = 17, CT_IMAGE = 18;
	private static final int FONT = 0x020A, BUTTON_BACKGROUND = 0xC0C0C0;

	/** Little-endian primitives, the mirror of DroidDBBufferedInputStream. */
	public static final class Out extends ByteArrayOutputStream {
		/** readByte / readRawByte. */
		public Out u8(int v) { write(v); return this; }
		/** readShort. */
		public Out i16(int v) { return u8(v).u8(v >> 8); }
		/** readInt. */
		public Out i32(int v) { return i16(v).i16(v >> 16); }
		/** readDouble (as readLong reads it): IEEE bits, low word then high word. */
		public Out dbl(double d) { long l = Double.doubleToLongBits(d); return i32((int) l).i32((int) (l >>> 32)); }
		/** readColor: 0xRRGGBB stored as R, G, B, 0. */
		public Out color(int rgb) { return u8(rgb >> 16).u8(rgb >> 8).u8(rgb).u8(0); }
		/** readString: u8 count including a terminator unit, UTF-16LE units. null is written as "". */
		public Out str(String s) { s = (s == null ? "" : s) + '\0'; u8(s.length()); return units(s); }
		/** readLongString: as str with an i16 count. */
		public Out lstr(String s) { s = (s == null ? "" : s) + '\0'; i16(s.length()); return units(s); }
		/** readEncryptedString: null = count 0 (read back as null), else the XOR chain. */
		public Out enc(String s) {
			if (s == null)
				return u8(0);
			s += '\0';
			u8(s.length());
			int mask = 0xFFFF;
			for (char plain : s.toCharArray()) {
				i16(plain ^ mask);
				mask ^= plain;
			}
			return this;
		}
		/** readBytes / readByteArray: i16 count then the bytes. */
		public Out blob(byte[] b) { i16(b.length); writeBytes(b); return this; }
		/** Appends a NUL-terminated UTF-16LE string (expression string space); returns its byte offset. */
		public int sz(String s) { int offset = size(); units(s + '\0'); return offset; }
		private Out units(String s) { for (char ch : s.toCharArray()) i16(ch); return this; }
	}

	/** Column or key reference: datatype, id, name (grid/dropdown propid = dt | id << 16). */
	public static class Key {
		final int dt, id;
		final String column;
		Key(int dt, int id, String column) { this.dt = dt; this.id = id; this.column = column; }
		int propid() { return dt | id << 16; }
	}

	private static final class Column extends Key {
		final int selectivity, flags;
		Column(String name, int dt, int id, int selectivity, int flags) { super(dt, id, name); this.selectivity = selectivity; this.flags = flags; }
	}

	/** Expression node; emits bytecode into code and strings into space (DroidDBExpression). */
	public interface Expr {
		void emit(Out space, Out code);
	}

	/** One action record (DroidDBControlButton.readAction + DroidDBAction constructor). */
	public static final class Action {
		final int code;
		int flags, skipIfNotFound, tabOrder = -1, port = 255, fileNumber = 1, var = -1, varType;
		boolean runOnStartup, closeForm;
		Boolean cont;
		String command = "", column, macro, label = "";
		Expr expr;
		Consumer<Out> raw, jump;

		Action(int code) { this.code = code; }
		/** DroidDBAction.flags (message 4 = yes/no, report output, hide != 0, file access, ...). */
		public Action flags(int f) { flags = f; return this; }
		/** DroidDBAction.skipIfNotFound (search, predefined filter). */
		public Action skipIfNotFound(int n) { skipIfNotFound = n; return this; }
		/** DroidDBAction.tabOrderControl: target control index (hide/show, set focus, grid). */
		public Action tabOrder(int controlIndex) { tabOrder = controlIndex; return this; }
		/** Port byte of GPS / SMS_SEND (255 none, 0 infrared + 1 byte, other + 8 bytes). */
		public Action port(int p) { port = p; return this; }
		/** File number byte of FILE_OPEN/READ/WRITE/CLOSE (DroidDBActionOtherFile*). */
		public Action file(int number) { fileNumber = number; return this; }
		/** runOnStartup byte (honoured for MACRO_BEGIN: see macroOnStartup). */
		public Action startup() { runOnStartup = true; return this; }
		/** closeForm byte (RUN_EXTERNAL, RUN_OTHER). */
		public Action closeForm() { closeForm = true; return this; }
		/** DroidDBAction.command (str16): form, report, intent, sound file, ... */
		public Action command(String c) { command = c; return this; }
		/** DroidDBAction.expression. */
		public Action expr(Expr e) { expr = e; return this; }
		/** Target/bound column of the owning button (assign, file read, GPS, sort, search key, ...). */
		public Action column(String name) { column = name; return this; }
		/** Target variable n of the owning button, with the value's datatype. */
		public Action var(int n, int dt) { var = n; varType = dt; return this; }
		/** Macro run by RUN_MACRO / TIMER (the button's changed-event macro). */
		public Action macro(String name) { macro = name; return this; }
		/** Overrides the button's continue flag (default: 0 for visible buttons, 1 inside a macro but the last step). */
		public Action cont(boolean c) { cont = c; return this; }

		void write(Out o) {
			o.u8(code);
			if (raw != null) {
				raw.accept(o);
				return;
			}
			o.u8(flags).i16(skipIfNotFound).i16(0).u8(runOnStartup ? 1 : 0).u8(closeForm ? 1 : 0).lstr(command);
			expression(o, expr);
			o.i16(tabOrder);
			if (code == A_GPS || code == A_SMS_SEND) {
				o.u8(port);
				if (code == A_SMS_SEND && port == 0)
					o.u8(0);
				else if (code == A_SMS_SEND && port != 255)
					o.i32(0).i32(0);
			}
			if (code >= A_FILE_OPEN && code <= A_FILE_CLOSE)
				o.u8(fileNumber);
		}
	}

	/** A control: common record (DroidDBControl constructor) plus its type's tail. */
	public class Control {
		/** Control index of a visible control (-1 for macro steps; see macroIndex). */
		public final int index;
		int type, x, y, cx, cy, id = -1, dtc, dtd, font = FONT, fg = 0x000000, bg = 0xFFFFFF, tab = -1, format, flags, fileSelection;
		boolean readOnly, option, labelFocus;
		String column = "", focus = "", killFocus = "", changed = "", file = "", remoteTable = "";
		Object value;
		Key[] remote;
		Consumer<Out> tail;

		Control(int type, int index, int x, int y, int cx, int cy) {
			this.type = type; this.index = index; this.x = x; this.y = y; this.cx = cx; this.cy = cy;
		}
		/** Binds to a column of this form: id, columnName, datatypeOfControl and datatypeOfData. */
		public Control bind(String name) { Key k = key(name); return bind(k.id, k.column, k.dt, k.dt); }
		/** Binds to variable n (datatypeOfControl VARIABLE) holding a value of datatype dt. */
		public Control bindVar(int n, int dt) { return bind(n, "", DT_VARIABLE, dt); }
		/** Raw binding fields of the common record. */
		public Control bind(int id, String column, int dtControl, int dtData) { this.id = id; this.column = column; dtc = dtControl; dtd = dtData; return this; }
		public Control readOnly(boolean r) { readOnly = r; return this; }
		/** Font code (DroidDBFont): size | face | style; default Arial 10. */
		public Control font(int code) { font = code; return this; }
		/** Foreground and background 0xRRGGBB (buttons: background 0xC0C0C0 = native look, no click sound). */
		public Control colors(int foreground, int background) { fg = foreground; bg = background; return this; }
		/** tabControlTab: page index (default 0 with tabs, 255 without); 254 = not laid out. */
		public Control tab(int page) { tab = page; return this; }
		public Control onFocus(String macro) { focus = macro; return this; }
		public Control onKillFocus(String macro) { killFocus = macro; return this; }
		public Control onChanged(String macro) { changed = macro; return this; }
		/** Edit: multi-line (control type 3). */
		public Control memo() { type = CT_MEMO; return this; }
		/** Default: edit Integer/Double/Boolean/String, datetime int[]{y, m, d, h, min} or "now"; checkbox Boolean; option code Integer. */
		public Control defaultValue(Object v) { value = v; return this; }
		/** Label alignment; double edit fractional digits; datetime edit/calculated/lookup format. */
		public Control format(int f) { format = f; return this; }
		/** String edit flags (2 = masked password, DroidDBControlEditString.MASKED_PASSWORD). */
		public Control flags(int f) { flags = f; return this; }
		/** String edit file selection: 1 open, 2 save, 3 folder. */
		public Control fileSelection(int mode) { fileSelection = mode; return this; }
		/** Radio: horizontal layout. */
		public Control horizontal() { option = true; return this; }
		/** Dropdown: navigational (selecting searches the table). */
		public Control navigational() { option = true; return this; }
		/** Image file: button/jump image, scribble image, static picture of an image control. */
		public Control image(String f) { file = f; return this; }
		/** Dropdown / dynamic dropdown options from a related table (names, codes) filtered by local = remote key (local DT_NONE = no filter). */
		public Control remote(String table, Key names, Key codes, Key local, Key remoteKey) {
			remoteTable = table;
			remote = new Key[] { names, codes, local, remoteKey };
			return this;
		}

		void write(Out o) {
			o.u8(type).i16(x).i16(y + 24 + (tabs.length > 0 ? 19 : 0)).i16(cx).i16(cy).i16(id).u8(readOnly ? 1 : 0).str(column)
					.u8(dtc).u8(dtd).i16(font).str("").color(fg).color(bg);
			if (labelFocus)
				o.str(focus).i16(-1);
			else
				ref(o, focus);
			ref(o, killFocus);
			ref(o, changed);
			o.u8(0).u8(tab >= 0 ? tab : tabs.length > 0 ? 0 : 255);
			tail.accept(o);
		}

		int def(int fallback) { return value == null ? fallback : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue(); }
	}

	/** Grid control (DroidDBControlGrid constructor). */
	public class Grid extends Control {
		int keyFormat, countVariable = -1, currentVariable = -1;
		boolean suppressJump, headings = true;
		Key sort = key("", DT_NONE, 0), current = key("", DT_NONE, 0);
		int[] sums, formats, widths;

		Grid(int index, int x, int y, int cx, int cy) { super(CT_GRID, index, x, y, cx, cy); }
		public Grid sort(Key column) { sort = column; return this; }
		/** Count variable and current-record variable (-1 = none). */
		public Grid variables(int count, int currentRecord) { countVariable = count; currentVariable = currentRecord; return this; }
		/** Column of the selected record copied to the current-record variable. */
		public Grid currentRecord(Key column) { current = column; return this; }
		/** Per column: variable receiving the column sum, -1 none. */
		public Grid sums(int... variables) { sums = variables; return this; }
		public Grid formats(int... f) { formats = f; return this; }
		/** Column widths in design units (default: cx split evenly). */
		public Grid widths(int... w) { widths = w; return this; }
		public Grid suppressJump() { suppressJump = true; return this; }
		public Grid noHeadings() { headings = false; return this; }
		public Grid keyFormat(int f) { keyFormat = f; return this; }
	}

	private final String table;
	private final List<Column> columns = new ArrayList<>();
	private final List<Control> visible = new ArrayList<>();
	private final List<Control> hidden = new ArrayList<>();
	private final List<String> macroNames = new ArrayList<>();
	private final List<String> menuNames = new ArrayList<>();
	private final List<List<Object[]>> menuItems = new ArrayList<>();
	private final List<Consumer<Out>> filters = new ArrayList<>();
	private final List<List<Consumer<Out>>> criteria = new ArrayList<>();
	private final String[] events = new String[20];
	private int version = VERSION, expiry, formFlags = 0x0E, background = 0xFFFFFF, tabFg = 0x000000, tabBg = 0xFFFFFF;
	private int width = 240, height = 320;
	private String password, database = "", title = "", about = "", index;
	private boolean inserts = true, deletes = true, autoRecalc = true;
	private boolean[] variables = new boolean[0];
	private String[] tabs = new String[0];

	/** A form on table (the header's table name; "" = table-less form). */
	public FormWriter(String table) { this.table = table; }

	// ---- header (DroidDBForm.readFormDefinition) -----------------------------------------------
	/** Column with id = position (1..N), not indexed (DroidDBForm.readTableDefinition). */
	public FormWriter column(String name, int dt) { return column(name, dt, columns.size() + 1, 0, 0); }
	/** Column with explicit id, selectivity (0, 10 primary, 50 indexed, 75 unique) and flags (1 memo, 2 change triggers recalc). */
	public FormWriter column(String name, int dt, int id, int selectivity, int flags) { columns.add(new Column(name, dt, id, selectivity, flags)); return this; }
	/** Raw version i32 (ANDROID bit 0x20000000 + 12). */
	public FormWriter version(int v) { version = v; return this; }
	/** Encrypted password (null = none). */
	public FormWriter password(String p) { password = p; return this; }
	/** Packed expiry date (day bits 0-4, month 5-8, year-2000 bits 9-14); 0 = never. */
	public FormWriter expiry(int packedDate) { expiry = packedDate; return this; }
	/** Database name ("" = folder name .db). */
	public FormWriter database(String name) { database = name; return this; }
	/** Index (sort / search) column. */
	public FormWriter index(String column) { index = column; return this; }
	/** Form flags byte: 0x0E (required bits); | 0x10 = empty menu bar. */
	public FormWriter formFlags(int f) { formFlags = f; return this; }
	public FormWriter options(boolean allowInserts, boolean allowDeletes, boolean autoRecalculate) { inserts = allowInserts; deletes = allowDeletes; autoRecalc = autoRecalculate; return this; }
	public FormWriter title(String t) { title = t; return this; }
	public FormWriter about(String a) { about = a; return this; }
	/** Form event slot (EV_LEAVE_RECORD, EV_SHOW_RECORD, EV_SELECT_TAB) runs the named macro. */
	public FormWriter event(int slot, String macro) { events[slot] = macro; return this; }
	public FormWriter background(int rgb) { background = rgb; return this; }
	/** Variables 0..n-1: true = changing it triggers auto recalc. */
	public FormWriter variables(boolean... triggersRecalc) { variables = triggersRecalc; return this; }
	/** Design screen size (scaling = device width / width; width > height asks for landscape). */
	public FormWriter screen(int w, int h) { width = w; height = h; return this; }
	public FormWriter tabs(String... labels) { tabs = labels; return this; }
	public FormWriter tabColors(int foreground, int backgroundColor) { tabFg = foreground; tabBg = backgroundColor; return this; }
	/** Starts a sub-menu of the form's own menu (readMenuDefinition). */
	public FormWriter menu(String name) { menuNames.add(name); menuItems.add(new ArrayList<>()); return this; }
	/** Menu item of the last sub-menu. */
	public FormWriter item(String name, int action) { return item(name, action, ""); }
	/** Menu item running a macro (A_RUN_MACRO). */
	public FormWriter item(String name, int action, String macro) { menuItems.get(menuItems.size() - 1).add(new Object[] { name, action, macro }); return this; }
	/** Starts a predefined filter (DroidDBFilters). */
	public FormWriter filter(boolean andOperator) {
		List<Consumer<Out>> list = new ArrayList<>();
		criteria.add(list);
		filters.add(o -> {
			o.str("").u8(andOperator ? 1 : 0).i32(list.size());
			list.forEach(c -> c.accept(o));
		});
		return this;
	}
	/** Criterion of the last filter: column op (OP_EQ..OP_CONTAINS) value; value null = isNull. */
	public FormWriter criterion(String column, int op, Object value) { return criterion(column, op, value, -1); }
	/** Criterion whose value comes from variableIndex (-1 = the fixed value). */
	public FormWriter criterion(String column, int op, Object value, int variableIndex) {
		Key k = key(column);
		criteria.get(criteria.size() - 1).add(o -> {
			o.u8(k.dt).i16(k.id).str(k.column).u8(op).i16(variableIndex).u8(value == null ? 1 : 0);
			value(o, k.dt, value);
		});
		return this;
	}

	// ---- references --------------------------------------------------------------------------
	/** Key of a column of this form's table. */
	public Key key(String column) {
		for (Column c : columns)
			if (c.column.equalsIgnoreCase(column))
				return c;
		throw new IllegalArgumentException("No column " + column);
	}
	/** Key of another table's column (or any raw key). */
	public static Key key(String column, int dt, int id) { return new Key(dt, id, column); }
	/** Key naming variable n. */
	public static Key varKey(int n) { return new Key(DT_VARIABLE, n, ""); }
	/** Control index of the named macro's MACRO_BEGIN button (valid once all visible controls are added), -1 if none. */
	public int macroIndex(String macro) {
		for (int i = 0; macro != null && i < macroNames.size(); i++)
			if (macro.equalsIgnoreCase(macroNames.get(i)))
				return visible.size() + i;
		return -1;
	}
	/** Expression reference to a column of this form. */
	public Expr ref(String column) { Key k = key(column); return field(k.column, k.dt); }

	// ---- controls (in control-index order; macros follow) --------------------------------------
	/** Raw control: type byte, common record, then tail as written by the callback. */
	public Control control(int type, int x, int y, int cx, int cy, Consumer<Out> tail) {
		Control c = new Control(type, visible.size(), x, y, cx, cy);
		c.tail = tail;
		visible.add(c);
		return c;
	}
	/** STATIC (DroidDBControlStatic): text (not empty), alignment = format(). */
	public Control label(int x, int y, int cx, int cy, String text) {
		Control c = control(CT_STATIC, x, y, cx, cy, null);
		c.tail = o -> o.str(text).u8(c.format).str("");
		return c;
	}
	/** EDIT bound to column (null = unbound; use bindVar); the tail follows datatypeOfData (DroidDBControlEdit*). */
	public Control edit(int x, int y, int cx, int cy, String column) {
		Control c = control(CT_EDIT, x, y, cx, cy, null);
		c.tail = o -> editTail(o, c);
		return column == null ? c : c.bind(column);
	}
	/** CHECKBOX (DroidDBControlCheckbox): caption, default = defaultValue(Boolean). */
	public Control checkbox(int x, int y, int cx, int cy, String column, String caption) {
		Control c = control(CT_CHECKBOX, x, y, cx, cy, null);
		c.tail = o -> o.u8(0).u8(0).str(caption).u8(c.def(0));
		return column == null ? c : c.bind(column);
	}
	/** RADIO (DroidDBControlRadioButton): options "name", code, ...; default code -1 = none. */
	public Control radio(int x, int y, int cx, int cy, String column, Object... namesAndCodes) {
		Control c = control(CT_RADIO, x, y, cx, cy, null);
		c.tail = o -> {
			o.u8(0).u8(0).u8(0).u8(c.option ? 1 : 0).u8(0);
			items(o, namesAndCodes).i32(c.def(-1));
		};
		return column == null ? c : c.bind(column);
	}
	/** DROPDOWN (DroidDBControlDropdown): options "name", code, ...; default code -1 = none; see remote(), navigational(). */
	public Control dropdown(int x, int y, int cx, int cy, String column, Object... namesAndCodes) {
		Control c = control(CT_DROPDOWN, x, y, cx, cy, null);
		c.tail = o -> {
			o.u8(0).u8(0).u8(c.option ? 1 : 0).u8(0).u8(0).u8(0).u8(0);
			options(o, c, namesAndCodes);
		};
		return column == null ? c : c.bind(column);
	}
	/** DYNAMICDROPDOWN (DroidDBControlDynamicDropdown): as dropdown, STRING value. */
	public Control dynamicDropdown(int x, int y, int cx, int cy, String column, Object... namesAndCodes) {
		Control c = control(CT_DYNAMICDROPDOWN, x, y, cx, cy, null);
		c.tail = o -> {
			o.u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0);
			options(o, c, namesAndCodes);
		};
		return column == null ? c : c.bind(column);
	}
	/** CALCULATED (DroidDBControlCalculated): read-only display of expr as dataType; bind(column).readOnly(false) writes it. */
	public Control calculated(int x, int y, int cx, int cy, Expr expr, int dataType) {
		Control c = control(CT_CALCULATED, x, y, cx, cy, null);
		c.tail = o -> {
			o.u8(0).u8(0).u8(c.format).u8(0).lstr("");
			expression(o, expr);
		};
		return c.bind(-1, "", DT_NONE, dataType).readOnly(true);
	}
	/** LOOKUP (DroidDBControlLookup): shows remoteTable.value where remoteKey = local key (column or varKey). */
	public Control lookup(int x, int y, int cx, int cy, String remoteTable, Key local, Key remoteKey, Key value, int dataType) {
		Control c = control(CT_LOOKUP, x, y, cx, cy, null);
		c.tail = o -> {
			o.u8(0).u8(0).str(remoteTable).u8(local.dt).i16(local.id).str(local.column).u8(remoteKey.dt).i16(remoteKey.id)
					.str(remoteKey.column).i16(value.id).str(value.column);
			if (c.dtd == DT_INTEGER || c.dtd == DT_DOUBLE || c.dtd == DT_DATETIME)
				o.u8(c.format);
		};
		return c.bind(-1, "", DT_NONE, dataType).readOnly(true);
	}
	/** GRID (DroidDBControlGrid): rows of table (or of remoteForm's table when id() != -1) whose remoteKey matches. */
	public Grid grid(int x, int y, int cx, int cy, String remoteForm, String gridTable, Key remoteKey, Key... shown) {
		Grid g = new Grid(visible.size(), x, y, cx, cy);
		g.tail = o -> {
			o.str(remoteForm).str(gridTable).i16(remoteKey.id).u8(remoteKey.dt).str(remoteKey.column).u8(g.keyFormat)
					.u8(g.suppressJump ? 1 : 0).i16(shown.length);
			for (Key k : shown)
				o.i32(k.propid());
			for (Key k : shown)
				o.str(k.column);
			for (int i = 0; i < shown.length; i++)
				o.i16(g.sums == null ? -1 : g.sums[i]);
			for (int i = 0; i < shown.length; i++)
				o.u8(g.formats == null ? 0 : g.formats[i]);
			o.i32(g.sort.propid()).str(g.sort.column).i16(g.countVariable).i16(g.currentVariable).i32(g.current.propid())
					.str(g.current.column).u8(g.headings ? 1 : 0);
			for (int i = 0; i < shown.length; i++)
				o.i16(g.widths == null ? cx / shown.length : g.widths[i]);
		};
		visible.add(g);
		return g;
	}
	/** IMAGE (DroidDBControlImage) bound to column; null = static picture image(file). */
	public Control image(int x, int y, int cx, int cy, String column) {
		Control c = control(CT_IMAGE, x, y, cx, cy, null);
		c.tail = o -> o.u8(0).u8(0).u8(0).lstr(c.file);
		return column == null ? c : c.bind(column);
	}
	/** SCRIBBLE (DroidDBControlScribble) bound to column. */
	public Control scribble(int x, int y, int cx, int cy, String column) {
		Control c = control(CT_SCRIBBLE, x, y, cx, cy, null);
		c.tail = o -> o.u8(0).u8(0).u8(0).str(c.file);
		return column == null ? c : c.bind(column);
	}
	/** Visible button running one action (DroidDBControlButton), or a jump button for a jump() action. */
	public Control button(int x, int y, int cx, int cy, String label, Action action) {
		Control c = control(action.code == A_JUMP ? CT_JUMP : CT_BUTTON, x, y, cx, cy, null).colors(0x000000, BUTTON_BACKGROUND);
		return button(c, label, action, false, true);
	}
	/** Visible button running the named macro (action RUN_MACRO). */
	public Control button(int x, int y, int cx, int cy, String label, String macro) { return button(x, y, cx, cy, label, runMacro(macro)); }
	/** Macro: hidden MACRO_BEGIN button then one hidden button per step, placed after all visible controls (DroidDBMacro). */
	public FormWriter macro(String name, Action... steps) { return macro(name, false, steps); }
	/** As macro(), with MACRO_BEGIN's runOnStartup set (runs when the form opens). */
	public FormWriter macroOnStartup(String name, Action... steps) { return macro(name, true, steps); }

	private FormWriter macro(String name, boolean startup, Action... steps) {
		Action begin = new Action(A_MACRO_BEGIN);
		begin.runOnStartup = startup;
		macroNames.add(name);
		hidden.add(button(new Control(CT_BUTTON, -1, 0, 0, 0, 0), name, begin, steps.length > 0, false));
		for (int i = 0; i < steps.length; i++) {
			macroNames.add(null);
			hidden.add(button(new Control(steps[i].code == A_JUMP ? CT_JUMP : CT_BUTTON, -1, 0, 0, 0, 0), name, steps[i], i < steps.length - 1, false));
		}
		return this;
	}

	private Control button(Control c, String label, Action a, boolean cont, boolean shown) {
		if (a.column != null)
			c.bind(a.column);
		else if (a.var >= 0)
			c.bindVar(a.var, a.varType);
		if (a.macro != null)
			c.changed = a.macro;
		if (a.code == A_MACRO_LABEL) {
			c.focus = a.label;
			c.labelFocus = true;
		}
		if (!shown)
			c.tab(254);
		boolean continueFlag = a.cont != null ? a.cont : cont;
		c.tail = o -> {
			o.str(c.file).str(label);
			if (a.jump != null) {
				o.u8(shown ? 1 : 0);
				a.jump.accept(o);
			} else {
				o.u8(continueFlag ? 1 : 0).u8(shown ? 1 : 0);
				a.write(o);
			}
		};
		return c;
	}

	// ---- actions -----------------------------------------------------------------------------
	/** Generic action record of type code (all fields default; see Action setters). */
	public static Action act(int code) { return new Action(code); }
	public static Action act(int code, Expr e) { return new Action(code).expr(e); }
	/** Action type byte followed by a raw payload (for malformed or unsupported records). */
	public static Action rawAction(int code, Consumer<Out> payload) { Action a = new Action(code); a.raw = payload; return a; }
	/** OTHER_MESSAGE OK box (flags(4) = Yes/No, No skips one step). */
	public static Action message(Expr text) { return act(A_MESSAGE, text); }
	public static Action toast(Expr text) { return act(A_TOAST, text); }
	/** OTHER_ASSIGN of e to a column of this form. */
	public static Action assign(Expr e, String column) { return act(A_ASSIGN, e).column(column); }
	/** OTHER_ASSIGN of e to variable n (value datatype dt). */
	public static Action assignVar(Expr e, int n, int dt) { return act(A_ASSIGN, e).var(n, dt); }
	/** OTHER_SKIP by the value of e (> 0 forward, < 0 back). */
	public static Action skip(Expr e) { return act(A_SKIP, e); }
	/** OTHER_SKIP with IF(cond, GOTO label, 0) (DroidDBExpression.resolveGoTo). */
	public static Action gotoIf(Expr cond, String label) { return skip(iff(cond, goTo(label), val(0))); }
	/** OTHER_MACRO_LABEL; the label is stored as the button's set-focus macro name. */
	public static Action macroLabel(String label) { Action a = act(A_MACRO_LABEL); a.label = label; return a; }
	public static Action runMacro(String macro) { return act(A_RUN_MACRO).macro(macro); }
	/** OTHER_TIMER: after e seconds run macro. */
	public static Action timer(Expr seconds, String macro) { return act(A_TIMER, seconds).macro(macro); }
	/** OTHER_REPORT of report name; flags bits 0-1: 0 e-mail, 1 save PDF, 2 print; 8 = current record only. */
	public static Action report(String name, int flags) { return act(A_REPORT).command(name).flags(flags); }
	/** Jump button (DroidDBControlJump + DroidDBActionJump) to targetForm (".ddb" file in the folder; must exist) matching jumpTo; createFlag 0 open, 1 always create, 2 if needed, 3 never. */
	public static Action jump(String targetForm, Key jumpTo, int createFlag, boolean onlyShowMatches) {
		Action a = new Action(A_JUMP);
		a.jump = o -> o.str(targetForm).i16(jumpTo.id).u8(jumpTo.dt).str(jumpTo.column).u8(0).u8(createFlag).u8(onlyShowMatches ? 1 : 0).u8(0);
		return a;
	}

	// ---- expressions (DroidDBExpression.evaluate, prefix byte-code) ----------------------------
	/** OP_VALUE integer (booleans 0/1). */
	public static Expr val(int v) { return (s, c) -> c.u8(5).i32(v); }
	/** OP_DOUBLEVALUE. */
	public static Expr val(double v) { return (s, c) -> c.u8(7).dbl(v); }
	/** OP_STRINGVALUE. */
	public static Expr val(String v) { return (s, c) -> c.u8(26).i32(s.sz(v)); }
	/** OP_FIELD_BY_NAME of a column with datatype dt (see also ref()). */
	public static Expr field(String column, int dt) { return (s, c) -> c.u8(29).u8(dt).u8(0).u8(0).i32(s.sz(column)); }
	/** VAR(n): scalar 60. */
	public static Expr var(int n) { return scalar(60, val(n)); }
	/** Operator with its operands in order (OP_PLUS a b, OP_NOT a, ...). */
	public static Expr op(int opcode, Expr... args) { return (s, c) -> { c.u8(opcode); for (Expr a : args) a.emit(s, c); }; }
	public static Expr iff(Expr cond, Expr then, Expr otherwise) { return op(OP_IF, cond, then, otherwise); }
	/** OP_SCALAR by id (form-files.md 5.6). */
	public static Expr scalar(int id, Expr... args) { return (s, c) -> { c.u8(27).u8(id).u8(args.length); for (Expr a : args) a.emit(s, c); }; }
	/** OP_SCALAR by name ("ucase", "round", "var", ...). */
	public static Expr scalar(String name, Expr... args) { return scalar(SCALARS.indexOf(name.toLowerCase()) + 1, args); }
	/** OP_MACRO sub-code (M_NOW, M_COUNT, M_TODAY, M_OID, ...). */
	public static Expr macro(int sub) { return (s, c) -> c.u8(8).u8(sub); }
	/** OP_GOTO label (only as the then-branch of a leading IF in a skip action). */
	public static Expr goTo(String label) { return (s, c) -> c.u8(28).i32(s.sz(label)); }
	/** Raw byte-code bytes. */
	public static Expr raw(int... bytes) { return (s, c) -> { for (int b : bytes) c.u8(b); }; }

	// ---- output ------------------------------------------------------------------------------
	/** The form file's bytes (DroidDBForm.readFormDefinition). */
	public byte[] bytes() {
		Out o = new Out();
		header(o);
		o.u8(menuNames.size());
		for (int i = 0; i < menuNames.size(); i++) {
			o.str(menuNames.get(i)).u8(menuItems.get(i).size());
			for (Object[] item : menuItems.get(i)) {
				o.str((String) item[0]).u8((Integer) item[1]);
				ref(o, (String) item[2]);
			}
		}
		o.u8(variables.length);
		for (boolean v : variables)
			o.u8(v ? 1 : 0);
		o.i16(0).i16(0).u8(formFlags).str(title).i16(0);
		Key ix = index == null ? key("", DT_NONE, 0) : key(index);
		o.u8(ix.dt).str(ix.column).lstr("").blob(new byte[0]).blob(new byte[0]).i32(0);
		for (String event : events)
			ref(o, event);
		o.u8(inserts ? 1 : 0).u8(deletes ? 1 : 0).u8(autoRecalc ? 1 : 0).str(about);
		for (int i = 0; i < 16; i++)
			o.i32(0xFFFFFF);
		o.color(background).color(0xFFFFFF).u8(filters.size());
		filters.forEach(f -> f.accept(o));
		o.i16(width).i16(height).i16(0).u8(tabs.length);
		for (String t : tabs)
			o.str(t);
		o.color(tabFg).color(tabBg).i16(visible.size() + hidden.size());
		visible.forEach(c -> c.write(o));
		hidden.forEach(c -> c.write(o));
		return o.toByteArray();
	}

	/** The {@code $<table>.ddb} bytes: header up to the column list (DroidDBForm.readTableDefinition(String)). */
	public byte[] tableDefinitionBytes() {
		Out o = new Out();
		header(o);
		return o.toByteArray();
	}

	/** Writes the form to file (parent folders created). */
	public File write(File file) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes());
		return file;
	}

	/** Writes {@code <folder>/$<table>.ddb}. */
	public File writeTableDefinition(File folder) throws IOException {
		folder.mkdirs();
		File file = new File(folder, "$" + table + ".ddb");
		Files.write(file.toPath(), tableDefinitionBytes());
		return file;
	}

	/** Writes {@code <root>/<app>/<app>.ddb} and, for a form with a table, {@code $<table>.ddb}; returns the form file. */
	public File writeApp(File root, String app) throws IOException {
		File folder = new File(root, app);
		if (table.length() != 0)
			writeTableDefinition(folder);
		return write(new File(folder, app + ".ddb"));
	}

	private void header(Out o) {
		o.i32(version).enc(password).i32(expiry).str("").u8(0).str(database).enc(null).str("").str("").str("").str(table).i32(0)
				.i32(columns.size());
		for (Column c : columns)
			o.str(c.column).u8(c.dt).i16(c.id).i16(c.selectivity).u8(c.flags).u8(0);
	}

	private void ref(Out o, String macro) { o.str(macro).i16(macroIndex(macro)); }

	private static void expression(Out o, Expr e) {
		Out space = new Out(), code = new Out();
		if (e != null)
			e.emit(space, code);
		o.blob(space.toByteArray()).blob(code.toByteArray());
	}

	private static Out items(Out o, Object[] namesAndCodes) {
		o.u8(namesAndCodes.length / 2);
		for (int i = 0; i < namesAndCodes.length; i += 2)
			o.str((String) namesAndCodes[i]).i32((Integer) namesAndCodes[i + 1]);
		return o;
	}

	private static void options(Out o, Control c, Object[] namesAndCodes) {
		items(o, namesAndCodes).i32(c.def(-1)).str(c.remoteTable);
		if (c.remoteTable.length() != 0) {
			Key[] r = c.remote;
			o.i32(r[0].propid()).str(r[0].column).i32(r[1].propid()).str(r[1].column);
			o.u8(r[2].dt).i16(r[2].id).str(r[2].column).u8(r[3].dt).i16(r[3].id).str(r[3].column);
		}
	}

	private static void editTail(Out o, Control c) {
		o.u8(0).u8(0);
		Object v = c.value;
		switch (c.dtd) {
		case DT_STRING:
			o.u8(c.flags).str(v == null ? "" : v.toString()).u8(0).i32(0).u8(0).i32(0).u8(c.fileSelection).str("").i16(0).str("");
			break;
		case DT_INTEGER:
			o.u8(v == null ? 1 : 0).i32(c.def(0)).u8(0).i32(0).u8(0).i32(0).u8(0);
			break;
		case DT_DOUBLE:
			o.u8(v == null ? 1 : 0).dbl(v == null ? 0 : ((Number) v).doubleValue()).u8(0).dbl(0).u8(0).dbl(0).u8(c.format);
			break;
		case DT_BOOLEAN:
			o.i32(c.def(0));
			break;
		case DT_DATETIME:
			int[] d = v == null ? new int[] { 1, 0, 0, 0, 0 } : "now".equals(v) ? new int[5] : (int[]) v;
			o.i16(d[0]).u8(d[1]).u8(d[2]).u8(d[3]).u8(d[4]);
			o.u8(0).i16(0).u8(0).u8(0).u8(0).u8(0).u8(0).i16(0).u8(0).u8(0).u8(0).u8(0).u8(c.format);
			break;
		}
	}

	private static void value(Out o, int dt, Object v) {
		switch (dt) {
		case DT_DATETIME:
			int[] d = v == null ? new int[] { 2000, 1, 1, 0, 0 } : (int[]) v;
			o.i16(d[0]).u8(d[1]).u8(d[2]).u8(d[3]).u8(d[4]);
			break;
		case DT_STRING:
			o.lstr(v == null ? "" : v.toString());
			break;
		case DT_BOOLEAN:
			o.u8(Boolean.TRUE.equals(v) ? 1 : 0);
			break;
		case DT_DOUBLE:
			o.dbl(v == null ? 0 : ((Number) v).doubleValue());
			break;
		case DT_INTEGER:
			o.i32(v == null ? 0 : ((Number) v).intValue());
			break;
		}
	}
}
