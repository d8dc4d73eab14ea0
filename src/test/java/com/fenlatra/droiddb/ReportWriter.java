package com.fenlatra.droiddb;

import com.fenlatra.droiddb.FormWriter.Expr;
import com.fenlatra.droiddb.FormWriter.Out;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Test helper that writes a {@code .drp} report template (DroidDBReportTemplate.read); see
 * ../shared/docs/form-files.md section 7. Units are character cells (x, width) and lines (y,
 * height). Table 0 ({@link #page}) holds the page header (band 0) and page footer (band 3); table 1
 * is the main table. Column 0 of every table is the record counter; real columns start at 1.
 *
 * <pre>
 * ReportWriter r = new ReportWriter(40, 20);
 * r.page.section(BAND_HEADER, 2).text(0, 0, 40, 1, "People");
 * r.page.section(BAND_FOOTER, 1).calc(0, 0, 5, 1, DT_INTEGER, macro(RM_PAGE));
 * Table t = r.table("People").column("Name", SQL_VARCHAR).column("Age", SQL_INTEGER);
 * Section detail = t.section(BAND_DETAIL, 1);
 * detail.column(0, 0, 20, 1, 1, 1);
 * detail.column(20, 0, 5, 1, 1, 2).format(0);
 * r.write(appFolder, "People");
 * </pre>
 */
public class ReportWriter {
	public static final int BAND_HEADER = 0, BAND_DETAIL = 1, BAND_FOOTER = 3;
	/** Column types (DroidDBEnumDatatype.toDroidDBEnumDatatypeFromSqlType). */
	public static final int SQL_BIT = -7, SQL_INTEGER = 4, SQL_DOUBLE = 8, SQL_VARCHAR = 12;
	/** Report OP_MACRO sub-codes: aggregates (with an index, see agg), page number, page count. */
	public static final int RM_SUM = 3, RM_PAGE = 5, RM_PAGECOUNT = 6, RM_MIN = 9, RM_MAX = 10;

	/** Table 0: page header and footer. */
	public final Table page;
	private final int width, height;
	private final List<Table> tables = new ArrayList<>();
	private int expiry;
	private String database = "", subject = "", address = "";
	private boolean pdf;

	public ReportWriter(int pageWidth, int pageHeight) {
		width = pageWidth;
		height = pageHeight;
		page = new Table("");
	}

	/** Packed expiry date as in the form (DroidDBEval.date); 0 = never. */
	public ReportWriter expiry(int packedDate) { expiry = packedDate; return this; }
	/** Database name ("" = the application folder's database). */
	public ReportWriter database(String name) { database = name; return this; }
	/** E-mail address and subject (may be "@var(n)"); pdf = attach as PDF instead of text. */
	public ReportWriter email(String to, String subj, boolean asPdf) { address = to; subject = subj; pdf = asPdf; return this; }
	/** The top-level table (table 1). */
	public Table table(String name) { return new Table(name); }

	// ---- expressions (report byte-code: form expressions plus these) ---------------------------
	/** Column of a report table (opcode 6). */
	public static Expr col(int table, int column) { return (s, c) -> c.u8(6).i16(table).i16(column); }
	/** Aggregate macro (RM_SUM, RM_MIN, RM_MAX) of the table's aggregate index. */
	public static Expr agg(int sub, int index) { return (s, c) -> c.u8(8).u8(sub).i16(index); }

	public class Table {
		final String name;
		int sort = -1, columnCount, aggregateCount, conditionCount;
		final List<List<Section>> bands = new ArrayList<>();
		final List<Integer> types = new ArrayList<>();
		final Out columns = new Out(), aggregates = new Out(), conditions = new Out();

		Table(String name) {
			this.name = name;
			for (int i = 0; i < 4; i++)
				bands.add(new ArrayList<>());
			column("", SQL_DOUBLE);
			tables.add(this);
		}
		/** Next column (index 1, 2, ...) selected by name with its SQL type. */
		public Table column(String column, int sqlType) {
			columns.lstr(column).lstr(column).i16(sqlType).i16(0);
			types.add(sqlType);
			columnCount++;
			return this;
		}
		/** ORDER BY this column index. */
		public Table sort(int column) { sort = column; return this; }
		/** New section of the band (BAND_HEADER, ...). */
		public Section section(int band, int sectionHeight) {
			Section s = new Section(sectionHeight);
			bands.get(band).add(s);
			return s;
		}
		/** Column aggregate of table.column (column 0 counts records), shown at band/section/control; returns its index. */
		public int aggregate(int table, int column, int band, int section, int control) {
			aggregates.u8(1).i32(table).i32(column).i32(band).i32(section).i32(control);
			return aggregateCount++;
		}
		/** Condition (joined by AND) column op (OP_EQ..OP_CONTAINS) value (String or number), or the value of variable (-1 = the fixed value). */
		public Table condition(int column, int op, Object value, int variable) {
			conditions.i32(column).u8(op).i16(variable).i32(0).i16(0);
			int type = types.get(column);
			if (type == SQL_VARCHAR)
				conditions.lstr((String) value);
			else
				conditions.dbl(((Number) value).doubleValue());
			conditionCount++;
			return this;
		}

		void write(Out o) {
			// level, name, qualified name, sort, super table (-1 = top level), link columns, show detail without children, ...
			o.i32(tables.indexOf(this)).lstr(name).lstr(name).i32(sort).i32(-1).i32(0).i32(0).u8(1).u8(0);
			if (this == page && bands.get(BAND_FOOTER).isEmpty())
				section(BAND_FOOTER, 0);
			bands.forEach(b -> o.i32(b.size()));
			bands.forEach(b -> b.forEach(s -> o.i32(s.height)));
			o.u8(0).u8(0).u8(0);
			bands.forEach(b -> b.forEach(s -> {
				o.i32(s.controls.size());
				s.controls.forEach(c -> c.write(o));
			}));
			o.i32(columnCount).writeBytes(columns.toByteArray());
			o.i32(aggregateCount).writeBytes(aggregates.toByteArray());
			o.u8(1).i32(conditionCount).writeBytes(conditions.toByteArray());
		}
	}

	public static class Section {
		final int height;
		final List<Control> controls = new ArrayList<>();

		Section(int height) { this.height = height; }
		Control add(int type, int x, int y, int w, int h, Consumer<Out> tail) {
			Control c = new Control(type, x, y, w, h, tail);
			controls.add(c);
			return c;
		}
		/** Static text. */
		public Section text(int x, int y, int w, int h, String text) { add(1, x, y, w, h, o -> o.lstr(text)); return this; }
		/** Column of a report table (format: double digits, datetime format). */
		public Control column(int x, int y, int w, int h, int table, int column) { return add(2, x, y, w, h, o -> o.i32(table).i32(column).lstr("")); }
		/** Calculated control of form datatype dt (FormWriter.DT_*). */
		public Control calc(int x, int y, int w, int h, int dt, Expr e) {
			return add(8, x, y, w, h, o -> {
				Out space = new Out(), code = new Out();
				e.emit(space, code);
				o.u8(dt).i32(code.size()).writeBytes(code.toByteArray());
				// i32 s then (s != 0) blob32 string space, or (s == 0) one ignored i32: the same bytes when empty
				o.lstr("").i32(space.size()).i32(space.size()).writeBytes(space.toByteArray());
			});
		}
		/** Picture: a fixed file in the application folder (table -1), or a column naming a file. */
		public Section picture(int x, int y, int w, int h, int table, int column, String file) { add(10, x, y, w, h, o -> o.i32(table).i32(column).lstr(file)); return this; }
		/** Line: horizontal (thickness = h) or vertical (thickness = w). */
		public Section line(int x, int y, int w, int h, boolean horizontal) { add(15, x, y, w, h, o -> {}).format(horizontal ? 1 : 2); return this; }
		/** Lookup: remoteTable.value where remoteTable.key = this table's key column. */
		public Section lookup(int x, int y, int w, int h, int table, int keyColumn, String remoteTable, String key, String value, int sqlType) {
			add(14, x, y, w, h, o -> o.i32(table).i32(keyColumn).lstr(remoteTable).lstr(key).lstr(key).lstr(value).lstr(value).i16(sqlType));
			return this;
		}
	}

	/** Report control: common record then the type's tail (DroidDBReportTemplate.readControl). */
	public static class Control {
		final int type, x, y, w, h;
		final Consumer<Out> tail;
		int format;

		Control(int type, int x, int y, int w, int h, Consumer<Out> tail) { this.type = type; this.x = x; this.y = y; this.w = w; this.h = h; this.tail = tail; }
		/** Double fractional digits, datetime format, line direction. */
		public Control format(int f) { format = f; return this; }

		void write(Out o) {
			o.u8(type).i32(x).i32(y).i32(w).i32(h).u8(format).color(0).i16(0x0100).lstr("").u8(0).u8(0).u8(0).u8(0)
					.lstr("").i32(0).i32(0);
			tail.accept(o);
			o.u8(0).u8(0);
		}
	}

	/** The file's bytes. */
	public byte[] bytes() {
		Out o = new Out();
		o.i32(5).i32(expiry).lstr(database).u8(0).lstr(subject).lstr(address).u8(0).u8(pdf ? 1 : 0);
		o.i32(-1).i32(-1).i32(-1).i32(-1).i32(-1).i32(width).i32(height).i32(0).i32(tables.size());
		tables.forEach(t -> t.write(o));
		return o.i32(0).toByteArray();
	}

	/** Writes {@code <folder>/<name>.drp}. */
	public File write(File folder, String name) throws IOException {
		folder.mkdirs();
		File file = new File(folder, name + ".drp");
		Files.write(file.toPath(), bytes());
		return file;
	}
}
