/*
 * Checks form expressions by their shown text: operators, scalar functions, record and device
 * values, and the errors that macro steps report. show places one calculated control per expected
 * string and appends that string to expected, so the order of show calls is the order of the texts
 * read back from App.texts. Macro results are read by click, which presses a button and returns
 * the text of the message it raises. Device state (Android ID, battery broadcast, ini file, files
 * in the app folder) is set before the app opens so the form sees it.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.Button;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Form expressions (DroidDBExpression) through calculated controls and macro steps. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionTest {
	/**
	 * Wanted control texts, in the order show added their controls.
	 */
	private final List<String> expected = new ArrayList<>();

	/** Writes {@code <app>/<app>.db} with the table the app would create, and the rows. */
	static void table(String app, String columns, String... rows) {
		File folder = new File(App.root(), app);
		folder.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, app + ".db"), null);
		// The table is always named T and starts with OID and TIMESTAMP; each row string supplies
		// only the remaining columns, because insert puts null in the first two.
		db.execSQL("create table \"T\" (OID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP TEXT, " + columns + ")");
		for (String row : rows)
			db.execSQL("insert into \"T\" values (null, null, " + row + ")");
		db.close();
	}

	/** a & b & ... (OP_CONCAT, left to right). */
	static Expr cat(Expr... parts) {
		// Folds left, so cat(a, b, c) becomes (a & b) & c; parts must hold at least one element.
		Expr e = parts[0];
		for (int i = 1; i < parts.length; i++)
			e = op(OP_CONCAT, e, parts[i]);
		return e;
	}

	/** The parts joined by "|". */
	static Expr join(Expr... parts) {
		// join(a, b, c) gives a & "|" & b & "|" & c.
		Expr e = parts[0];
		for (int i = 1; i < parts.length; i++)
			e = cat(e, val("|"), parts[i]);
		return e;
	}

	static Expr fn(String name, Expr... args) { return scalar(name, args); }

	/** Calculated control showing e as dataType with format; its text must be want. */
	private void show(FormWriter f, Expr e, int dataType, int format, String want) {
		// The second coordinate grows by 22 with each control added, and the want string is pushed
		// at the same moment so indexes stay paired.
		f.calculated(0, expected.size() * 22, 240, 20, e, dataType).format(format);
		expected.add(want);
	}

	private static String click(DroidDBMain main, String button) {
		App.find(main, Button.class, button).performClick();
		App.idle();
		// The positive answer both dismisses the macro's message and returns its text.
		return App.answer(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Qty 3 times Price 2.5 shows as 7.50 with format 2. The Sum macro assigns 3 + 2.5 into Total,
	 * and concatenation renders 5.5 with six decimals.
	 */
	@Test
	public void calculatedControlAndMacroShowExpressionValues() throws Exception {
		table("Shop", "\"Qty\" INTEGER, \"Price\" REAL, \"Total\" REAL", "3, 2.5, null");
		FormWriter f = new FormWriter("T").column("Qty", DT_INTEGER).column("Price", DT_DOUBLE).column("Total", DT_DOUBLE);
		f.calculated(0, 0, 100, 20, op(OP_TIMES, f.ref("Qty"), f.ref("Price")), DT_DOUBLE).format(2);
		f.button(0, 30, 100, 24, "Sum", "Sum");
		f.macro("Sum", assign(op(OP_PLUS, f.ref("Qty"), f.ref("Price")), "Total"), message(cat(val("Total: "), f.ref("Total"))));
		DroidDBMain main = App.open(f, "Shop").get();
		assertEquals("7.50", App.texts(main).get(0));
		assertEquals("Total: 5.500000", click(main, "Sum"));
	}

	@Test
	public void everyOperatorAndFunctionGivesItsValue() throws Exception {
		// serialnumber reads this Android ID, and a level of 45 on a scale of 50 makes battery
		// report 90.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
		File ini = new File(App.root(), "DroidDB/DroidDB_Info.ini");
		ini.getParentFile().mkdirs();
		// DroidDB_Info.ini supplies the Tablet7 device name.
		Files.write(ini.toPath(), "[DroidDB]\nName=Tablet7\n".getBytes());
		// Day is set to today at midnight so it equals M_TODAY. The second row makes the record
		// count 2, while the shown record is OID 1.
		table("Calc", "\"N\" INTEGER, \"D\" REAL, \"S\" TEXT, \"B\" INTEGER, \"W\" TEXT, \"E\" TEXT, \"P\" BLOB, \"Note\" TEXT, \"Day\" TEXT",
				"-3, 2.5, 'Hello World', 1, '2024-03-15 13:45:30', null, x'01', null, date('now', 'localtime') || ' 00:00:00'",
				"10, 0, 'x', 0, null, null, null, 'y', null");
		// fileexists resolves data.txt inside the app folder; /data.txt is not found there and
		// gives 0.
		Files.write(new File(App.root(), "Calc/data.txt").toPath(), "x".getBytes());
		FormWriter f = new FormWriter("T").column("N", DT_INTEGER).column("D", DT_DOUBLE).column("S", DT_STRING).column("B", DT_BOOLEAN)
				.column("W", DT_DATETIME).column("E", DT_DATETIME).column("P", DT_BINARY).column("Note", DT_STRING)
				.column("Day", DT_DATETIME);
		Expr n = f.ref("N"), s = f.ref("S"), w = f.ref("W");
		// operators
		show(f, op(OP_PLUS, val(2), val(3)), DT_INTEGER, 0, "5");
		// The two dates are one day apart, and the integer difference is in minutes: 24 × 60 =
		// 1440.
		show(f, op(OP_MINUS, val("2024-03-15 13:45:30"), val("2024-03-14 13:45:30")), DT_INTEGER, 0, "1440");
		show(f, op(OP_PLUS, w, val(60)), DT_DATETIME, 4, "2024-03-15 14:45:30");
		show(f, op(OP_TIMES, f.ref("D"), val(4)), DT_DOUBLE, 1, "10.0");
		show(f, op(OP_DIV, val(7.0), val(2)), DT_DOUBLE, 1, "3.5");
		show(f, op(OP_NEG, n), DT_INTEGER, 0, "3");
		show(f, cat(op(OP_AND, val(1), val(1)), op(OP_AND, val(1), val(0)), op(OP_OR, val(0), val(1)), op(OP_OR, val(0), val(0)),
				op(OP_NOT, val(0)), op(OP_NOT, val(1))), DT_STRING, 0, "101010");
		// Comparing abc with ABC gives 1, and CONTAINS finds WORLD in Hello World, so neither
		// ignores nothing of case. A null Note equals the empty string, while S does not.
		show(f, cat(op(OP_EQ, val("abc"), val("ABC")), op(OP_NE, val(1), val(1)), op(OP_LT, val(1), val(2)), op(OP_GT, val(1), val(2)),
				op(OP_LE, val(2), val(2)), op(OP_GE, val(1), val(2)), op(OP_EQ, f.ref("Note"), val("")), op(OP_EQ, s, val("")),
				op(OP_CONTAINS, s, val("WORLD")), op(OP_CONTAINS, s, val("xyz"))), DT_STRING, 0, "1010101010");
		show(f, cat(iff(op(OP_GT, val(1), val(2)), val("a"), val("b")), iff(val(1), val("c"), val("d"))), DT_STRING, 0, "bc");
		Expr skipped = cat(fn("left", s, val(1)), op(OP_PLUS, val(1.5), n), op(OP_EQ, w, val("")), op(OP_CONTAINS, s, s), macro(M_OID), iff(val(1), val(2), val(3)));
		// iff yields only the chosen branch's value, so the unchosen skipped expression never
		// reaches the result.
		show(f, join(iff(val(0), skipped, val("else")), iff(val(1), val("then"), skipped)), DT_STRING, 0, "else|then");
		// With format 4, D shows as 2.5000, the null E as an empty part, and the one-byte blob as
		// 1.
		show(f, join(n, f.ref("D"), s, f.ref("B"), w, f.ref("E"), f.ref("P")), DT_STRING, 4, "-3|2.5000|Hello World|1|2024-03-15 13:45:30||1");
		// record, device and system
		show(f, join(macro(M_COUNT), macro(M_OID), macro(M_DAYS), macro(M_DEVICENAME), fn("serialnumber"), fn("battery"), fn("backupbattery"),
				fn("currenttab"), fn("landscape"), fn("listview"), fn("fileexists", val("data.txt")), fn("fileexists", val("/data.txt"))),
				DT_STRING, 0, "2|1|1440|Tablet7|a1b2c3|90|90|-1|0|0|1|0");
		// math
		show(f, join(fn("abs", n), fn("abs", val(-2.5)), fn("acos", val(0)), fn("asin", val(0.5)), fn("atan", val(1)), fn("atan2", val(1), val(2)),
				fn("ceiling", val(2.1)), fn("cos", val(0)), fn("cot", val(1)), fn("degrees", val(1)), fn("exp", val(1)), fn("floor", val(-2.1)),
				fn("log", val(10)), fn("log10", val(1000)), fn("mod", val(-7), val(3)), fn("pi"), fn("power", val(2), val(10)),
				fn("power", val(1.5), val(2)), fn("radians", val(180)), fn("round", val(2.346), val(2)), fn("sign", n), fn("sin", val(1)),
				fn("sqrt", val(2)), fn("tan", val(1)), fn("truncate", val(-2.567), val(1)),
				op(OP_AND, op(OP_GE, fn("rand"), val(0)), op(OP_LT, fn("rand"), val(1)))), DT_STRING, 4,
				"3|2.5000|1.5708|0.5236|0.7854|0.4636|3|1.0000|0.6421|57.2958|2.7183|-3|2.3026|3.0000|-1|3.1416|1024|2.2500|3.1416|2.3500|-1|0.8415|1.4142|1.5574|-2.5000|1");
		// strings
		show(f, join(fn("ascii", val("A")), fn("char", val(66)), fn("insert", val("abcdef"), val(2), val(3), val("XY")), fn("lcase", val("AbC")),
				fn("left", val("abcdef"), val(2)), fn("length", val("ab  ")), fn("locate", val("c"), val("abcabc"), val(4)), fn("ltrim", val("  x")),
				fn("repeat", val("ab"), val(3)), fn("replace", val("aXbX"), val("X"), val("-")), fn("right", val("abcdef"), val(2)),
				fn("rtrim", val("x  ")), fn("space", val(3)), fn("substring", val("abcdef"), val(3), val(2)), fn("ucase", val("abc"))),
				DT_STRING, 0, "65|B|aXYef|abc|ab|2|6|x|ababab|a-b-|ef|x|   |cd|ABC");
		// dates and GPS sentences
		show(f, join(fn("dayname", w), fn("dayofmonth", w), fn("dayofweek", w), fn("dayofyear", w), fn("hour", w), fn("minute", w),
				fn("month", w), fn("monthname", w), fn("quarter", w), fn("second", w), fn("year", w)), DT_STRING, 0,
				"Friday|15|6|75|13|45|3|March|1|30|2024");
		Expr gga = val("$GPGGA,123519,4807.038,S,01131.000,W,1,08,0.9,545.4,M,46.9,M,,*47");
		// Each GGA position is degrees plus minutes over 60, negated for S or W: 48 + 7.038/60 =
		// 48.1173 gives -48.1173, and 11 + 31/60 gives -11.5167.
		show(f, join(fn("lat", gga), fn("long", gga), fn("alt", gga)), DT_STRING, 4, "-48.1173|-11.5167|545.4000");
		Calendar now = Calendar.getInstance();
		show(f, join(fn("hour", macro(M_TODAY)), fn("minute", macro(M_TODAY)), fn("second", macro(M_TODAY)), fn("dayofyear", macro(M_TODAY)),
				fn("dayofyear", macro(M_NOW)), fn("year", macro(M_NOW)), op(OP_EQ, f.ref("Day"), macro(M_TODAY))), DT_STRING, 0,
				"0|0|0|" + now.get(Calendar.DAY_OF_YEAR) + "|" + now.get(Calendar.DAY_OF_YEAR) + "|" + now.get(Calendar.YEAR) + "|1");
		// This control is added outside show, so its text sits right after the expected ones; NOW
		// minus TODAY gives the minutes since midnight.
		f.calculated(0, 0, 240, 20, op(OP_MINUS, macro(M_NOW), macro(M_TODAY)), DT_INTEGER);
		DroidDBMain main = App.open(f, "Calc").get();
		List<String> texts = App.texts(main);
		assertEquals(expected, texts.subList(0, expected.size()));
		now = Calendar.getInstance();
		int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		int shown = Integer.parseInt(texts.get(expected.size()));
		// One less is also accepted, because the minute may turn between opening the form and
		// reading the clock here.
		assertTrue(shown + " minutes since midnight", shown == minutes || shown == minutes - 1);
	}

	/**
	 * Macro variables, end of file and orientation come out as message text, and failing
	 * expressions as error messages.
	 */
	@Test
	public void macroStepsShowVariablesFilesOrientationAndErrors() throws Exception {
		table("Steps", "\"F1\" TEXT, \"F2\" TEXT", "'data.txt', 'empty.txt'");
		Files.write(new File(App.root(), "Steps/data.txt").toPath(), "x".getBytes());
		Files.write(new File(App.root(), "Steps/empty.txt").toPath(), new byte[0]);
		FormWriter f = new FormWriter("T").column("F1", DT_STRING).column("F2", DT_STRING).variables(false, false, false, false);
		f.button(0, 0, 60, 24, "Var", "Var");
		f.button(0, 30, 60, 24, "Eof", "Eof");
		f.button(0, 60, 60, 24, "Land", message(fn("landscape")));
		f.button(0, 90, 60, 24, "Div", message(op(OP_DIV, val(1), val(0))));
		f.button(0, 120, 60, 24, "Arg", message(fn("left", val("abc"), val(-1))));
		f.button(0, 150, 60, 24, "Conv", message(op(OP_PLUS, val("abc"), val(1))));
		f.button(0, 180, 60, 24, "Bad", message(raw(255)));
		f.button(0, 210, 60, 24, "Sdx", message(fn("soundex", val("x"))));
		// Only variable 3 is assigned (40 + 2); variables 2 and 100 show as empty parts.
		f.macro("Var", assignVar(op(OP_PLUS, val(40), val(2)), 3, DT_INTEGER), message(cat(val("v="), var(3), val(","), var(2), val(","), var(100))));
		// F1 and F2 name the files opened as numbers 1 and 2. data.txt holds one byte, so it is
		// not at its end (0), while empty.txt is (1).
		f.macro("Eof", act(A_FILE_OPEN).column("F1").file(1), act(A_FILE_OPEN).column("F2").file(2), message(cat(fn("endoffile", val(1)), fn("endoffile", val(2)))));
		DroidDBMain main = App.open(f, "Steps").get();
		assertEquals("v=42,,", click(main, "Var"));
		assertEquals("01", click(main, "Eof"));
		assertEquals("0", click(main, "Land"));
		// Switching the qualifiers to landscape makes the same expression give 1.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals("1", click(main, "Land"));
		assertEquals("Division by zero.", click(main, "Div"));
		assertEquals("Bad argument to a function.", click(main, "Arg"));
		assertEquals("Conversion error: the value does not fit its data type.", click(main, "Conv"));
		assertTrue(click(main, "Bad").endsWith("Invalid expression."));
		assertTrue(click(main, "Sdx").endsWith("@soundex not supported"));
	}
}
