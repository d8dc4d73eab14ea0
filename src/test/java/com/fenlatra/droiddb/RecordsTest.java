/*
 * Robolectric tests of the record commands: save, insert, duplicate, delete, clear, export,
 * import, about and the menu's allowed items. rows() seeds the SQLite file the app uses at
 * <root>/<app>/<app>.db before opening. The People form is then opened through App.open, or
 * through the launcher as a second app with openOther. Tests drive menu items or action buttons,
 * then read the table back with table() and the edits with edits(). nag() only dismisses the
 * dialog whose text is the reminder, so the helpers work whether or not it shows.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	/** People form: Name (index) and Age edits. */
	static FormWriter people() {
		// Indexing Name makes the form browse in Name order. Ann is shown first though Bob has the
		// lower OID.
		FormWriter form = new FormWriter("People").column("Name", DT_STRING).column("Age", DT_INTEGER).index("Name");
		form.edit(80, 4, 150, 20, "Name");
		form.edit(80, 30, 150, 20, "Age");
		return form;
	}

	/** Creates table in {@code <root>/<app>/<app>.db} as the app does and adds rows (values in column order). */
	static void rows(String app, String table, String columns, Object[]... rows) {
		File folder = new File(App.root(), app);
		folder.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, app + ".db"), null);
		// The table mirrors the app's layout, with OID and TIMESTAMP first. "if not exists" lets a
		// test add rows to a table already made.
		db.execSQL("create table if not exists \"" + table + "\" (OID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP TEXT, " + columns + ")");
		for (Object[] row : rows) {
			// One mark per value: a two-value row gives "?,?". An empty row makes repeat(-1) throw
			// IllegalArgumentException.
			String marks = "?" + ",?".repeat(row.length - 1);
			String[] names = columns.split(",");
			StringBuilder cols = new StringBuilder();
			for (int i = 0; i < row.length; i++)
				cols.append(i == 0 ? "" : ",").append(names[i].trim().split(" ")[0]);
			// Values are bound as arguments, so a Java null is stored as SQL NULL.
			db.execSQL("insert into \"" + table + "\" (" + cols + ") values (" + marks + ")", row);
		}
		db.close();
	}

	/** Each row of the table as "v1|v2|..." of the named columns, in OID order. */
	static List<String> table(String app, String table, String columns) {
		// The database is opened read-only, so reading cannot change what the app wrote. getString
		// on a NULL returns null, which the builder appends as "null", as in "Cid|null".
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(App.root(), app + "/" + app + ".db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> rows = new ArrayList<>();
		try (Cursor c = db.rawQuery("select " + columns + " from \"" + table + "\" order by OID", null)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++)
					row.append(i == 0 ? "" : "|").append(c.getString(i));
				rows.add(row.toString());
			}
		}
		db.close();
		return rows;
	}

	static List<String> edits(DroidDBMain main) {
		List<String> texts = new ArrayList<>();
		for (EditText e : App.views(main, EditText.class))
			texts.add(e.getText().toString());
		return texts;
	}

	/** Opens the form from the launcher and dismisses the reminder shown on the way (on a record). */
	static DroidDBMain open(FormWriter form, String app) throws Exception {
		DroidDBMain main = App.open(form, app).get();
		nag();
		return main;
	}

	/** Opens another application from the launcher by name (DroidDB's "parameter" extra). */
	static DroidDBMain openOther(FormWriter form, String app) throws Exception {
		form.writeApp(App.root(), app);
		DroidDBMain main = App.launch(new android.content.Intent().putExtra("parameter", app)).get();
		nag();
		return main;
	}

	/** The options menu the form builds. */
	static android.view.Menu options(DroidDBMain main) {
		// A PopupMenu provides a real Menu whose sub-menus can be searched with findItem.
		android.view.Menu menu = new android.widget.PopupMenu(main, main.getWindow().getDecorView()).getMenu();
		assertTrue(main.onCreateOptionsMenu(menu));
		return menu;
	}

	/** Dismisses the reminder (warn_nag) when it shows. */
	static void nag() {
		// Any other dialog, or no dialog, is left as it is.
		if (org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.warn_nag).equals(App.message()))
			App.answer(AlertDialog.BUTTON_POSITIVE);
	}

	static void menu(DroidDBMain main, int id) {
		// clickMenuItem returns false when the activity did not handle the item. The idle lets any
		// resulting dialog show.
		assertTrue(shadowOf(main).clickMenuItem(id));
		App.idle();
	}

	static void click(DroidDBMain main, String button) {
		App.find(main, android.widget.Button.class, button).performClick();
		App.idle();
	}

	/**
	 * Name compares without case, as in the People table the app uses.
	 */
	static final String PEOPLE = "\"Name\" TEXT collate nocase, \"Age\" INTEGER";

	@Test
	public void saveWritesTheEditedRecord() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Bob", 30 }, new Object[] { "Ann", 25 });
		DroidDBMain main = open(people(), "P");
		assertEquals(List.of("Ann", "25"), edits(main));
		App.views(main, EditText.class).get(1).setText("26");
		// Saving updates Ann's row in place, leaving Bob's row and the OID order unchanged.
		menu(main, R.id.save);
		assertNull(App.message());
		assertEquals(List.of("Bob|30", "Ann|26"), table("P", "People", "Name,Age"));
	}

	@Test
	public void insertShowsAnEmptyRecordThatSaveAdds() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Ann", 25 });
		DroidDBMain main = open(people(), "P");
		menu(main, R.id.insert);
		assertEquals(List.of("", ""), edits(main));
		App.views(main, EditText.class).get(0).setText("Cid");
		menu(main, R.id.save);
		// Age was left empty, so the new row stores NULL. The form then stays on the saved record.
		assertEquals(List.of("Ann|25", "Cid|null"), table("P", "People", "Name,Age"));
		assertEquals(List.of("Cid", ""), edits(main));
	}

	@Test
	public void duplicateAddsACopyOfTheRecord() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Ann", 25 });
		FormWriter form = people();
		// The button runs an action directly instead of a named macro.
		form.button(4, 60, 70, 24, "Copy", act(A_DUPLICATE));
		DroidDBMain main = open(form, "P");
		click(main, "Copy");
		assertNull(App.message());
		assertEquals(List.of("Ann|25", "Ann|25"), table("P", "People", "Name,Age"));
	}

	@Test
	public void deleteRemovesTheRecordAndShowsTheNext() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Ann", 25 }, new Object[] { "Bob", 30 }, new Object[] { "Cid", 35 });
		DroidDBMain main = open(people(), "P");
		menu(main, R.id.delete);
		assertNull(App.message());
		assertEquals(List.of("Bob|30", "Cid|35"), table("P", "People", "Name,Age"));
		// After Ann is deleted, the next record in Name order, Bob, is shown.
		assertEquals(List.of("Bob", "30"), edits(main));
	}

	@Test
	public void formForbiddingInsertsAndDeletesLeavesThemOutOfTheMenu() throws Exception {
		// These options drop insert and delete from the record sub-menu but keep save. App Q,
		// using a form with default options, still lists delete.
		DroidDBMain main = open(people().options(false, false, true), "P");
		android.view.Menu record = options(main).getItem(0).getSubMenu();
		assertNull(record.findItem(R.id.insert));
		assertNull(record.findItem(R.id.delete));
		assertNotNull(record.findItem(R.id.save));
		main = openOther(people(), "Q");
		assertNotNull(options(main).getItem(0).getSubMenu().findItem(R.id.delete));
	}

	@Test
	public void deleteOnANewRecordDiscardsItAndReturnsToTheRecord() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Ann", 25 });
		DroidDBMain main = open(people(), "P");
		menu(main, R.id.insert);
		App.views(main, EditText.class).get(0).setText("Cid");
		menu(main, R.id.delete);
		// Deleting an unsaved new record discards it and shows Ann again, and the later save adds
		// no row.
		assertEquals(List.of("Ann", "25"), edits(main));
		menu(main, R.id.save);
		assertEquals(List.of("Ann|25"), table("P", "People", "Name,Age"));
	}

	@Test
	public void clearFromTheMenuAsksFirstAndFromAButtonDoesNot() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Ann", 25 }, new Object[] { "Bob", 30 });
		FormWriter form = people();
		form.button(4, 60, 70, 24, "Wipe", act(A_CLEAR));
		DroidDBMain main = open(form, "P");
		menu(main, R.id.clear);
		// The menu's clear asks clear_confirm first. A negative answer leaves both rows.
		assertEquals(main.getString(R.string.clear_confirm), App.answer(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(2, table("P", "People", "Name").size());
		menu(main, R.id.clear);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of(), table("P", "People", "Name"));
		assertEquals(List.of("", ""), edits(main));

		rows("Q", "People", PEOPLE, new Object[] { "Dan", 40 });
		// The same form is reused as app Q. Its button clears the table with no question.
		main = openOther(form, "Q");
		click(main, "Wipe");
		assertNull(App.message());
		assertEquals(List.of(), table("Q", "People", "Name"));
	}

	@Test
	public void exportWritesTheTableTxtAndImportReadsItBack() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Bob", 30 }, new Object[] { "Ann", null });
		DroidDBMain main = open(people(), "P");
		menu(main, R.id.exportdata);
		assertNull(App.message());
		File txt = new File(App.root(), "P/People.txt");
		String text = new String(java.nio.file.Files.readAllBytes(txt.toPath()), "UTF-8");
		// The file holds a header line of column names and rows in Name order, each ended by CR
		// LF. Text is quoted, numbers are bare and NULL is empty.
		assertEquals("Name,Age\r\n\"Ann\",\r\n\"Bob\",30\r\n", text);
		menu(main, R.id.clear);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		menu(main, R.id.importdata);
		assertNull(App.message());
		// Import after the clear adds rows in file order, so Ann gets the lower OID. Her empty Age
		// comes back as NULL.
		assertEquals(List.of("Ann|null", "Bob|30"), table("P", "People", "Name,Age"));
		assertEquals(List.of("Ann", ""), edits(main));
	}

	@Test
	public void exportAndImportButtonsMayLeaveOutTheHeaderLine() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Ann", 25 });
		FormWriter form = people();
		// With flags 2, export writes no header line, and import reads the first line as data.
		// Importing after the export appends a second Ann.
		form.button(4, 60, 70, 24, "Out", act(A_EXPORT).flags(2));
		form.button(4, 90, 70, 24, "In", act(A_IMPORT).flags(2));
		DroidDBMain main = open(form, "P");
		click(main, "Out");
		File txt = new File(App.root(), "P/People.txt");
		assertEquals("\"Ann\",25\r\n", new String(java.nio.file.Files.readAllBytes(txt.toPath()), "UTF-8"));
		click(main, "In");
		assertNull(App.message());
		assertEquals(List.of("Ann|25", "Ann|25"), table("P", "People", "Name,Age"));
	}

	@Test
	public void importReportsAMissingFileAndAShortRow() throws Exception {
		DroidDBMain main = open(people(), "P");
		menu(main, R.id.importdata);
		// The reminder may show before the error, so it is dismissed first. The error names
		// People.txt.
		nag();
		String missing = App.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(missing, missing.contains("People.txt"));
		java.nio.file.Files.write(new File(App.root(), "P/People.txt").toPath(), "Name,Age\n\"Ann\",25\n\"Bob\"\n".getBytes());
		menu(main, R.id.importdata);
		String shortRow = App.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(shortRow, shortRow.contains(main.getString(R.string.err_import_file)));
		// The row before the short line stays imported, and the short "Bob" row is not added.
		assertEquals(List.of("Ann|25"), table("P", "People", "Name,Age"));
		// Lines ended by a lone CR import as well.
		java.nio.file.Files.write(new File(App.root(), "P/People.txt").toPath(), "Name,Age\r\"Ann\",25\r\"Bob\",30\r".getBytes());
		menu(main, R.id.importdata);
		assertNull(App.message());
		// This import appends Ann and Bob after the Ann already in the table.
		assertEquals(List.of("Ann|25", "Ann|25", "Bob|30"), table("P", "People", "Name,Age"));
	}

	@Test
	public void aboutShowsTheFormTextOrTheAppText() throws Exception {
		// The form's own about text is shown. App Q, whose form has none, shows the app's
		// about_text.
		DroidDBMain main = open(people().about("People 1.0"), "P");
		menu(main, R.id.about);
		assertEquals("People 1.0", App.answer(AlertDialog.BUTTON_POSITIVE));
		main = openOther(people(), "Q");
		menu(main, R.id.about);
		assertEquals(main.getString(R.string.about_text), App.answer(AlertDialog.BUTTON_POSITIVE));
	}
}
