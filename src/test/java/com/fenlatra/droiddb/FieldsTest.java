/*
 * Holds the helpers shared with the other form tests and checks how edit, checkbox and radio
 * controls store and show each column type. openOnNewRecord and menu drive the app and clear the
 * reminder dialog, pad presses number pad keys, and rows reads the stored table back in OID order.
 * The tests cover typed and picked values, defaults on a new record, refused input, the number
 * pad's cancel and minus keys, date-only and time-only pickers, and a form with no record, where
 * changes are undone.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldsTest {
	/** Opens the app from the launcher, inserts a record and dismisses the reminder shown on the way. */
	static DroidDBMain openOnNewRecord(FormWriter form, String app) throws Exception {
		DroidDBMain main = App.open(form, app).get();
		// Inserting shows the reminder that menu clears, so callers start on a blank record with
		// no dialog up.
		menu(main, R.id.insert);
		return main;
	}

	/** Picks a menu item and dismisses the reminder if it shows. */
	static void menu(DroidDBMain main, int item) {
		// Robolectric's shadow clicks the menu item directly, without opening the menu.
		shadowOf(main).clickMenuItem(item);
		App.idle();
		// The null check comes first so App.message is read only while a dialog is showing;
		// dialogs other than the reminder are left for the test.
		if (App.dialog() != null && App.message().startsWith("Reminder"))
			App.answer(AlertDialog.BUTTON_POSITIVE);
	}

	/** The rows of the app's table, each column as a string, ordered by OID. */
	static List<List<String>> rows(String app, String table, String columns) {
		List<List<String>> rows = new ArrayList<>();
		File db = new File(App.root(), app + "/" + app + ".db");
		// Columns are spliced into the SQL as given, so callers may pass expressions like
		// ifnull(Due, ''). A NULL column comes back from getString as null, which is why some
		// expected rows use Arrays.asList.
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = d.rawQuery("SELECT " + columns + " FROM \"" + table + "\" ORDER BY OID", null)) {
			while (c.moveToNext()) {
				List<String> row = new ArrayList<>();
				for (int i = 0; i < c.getColumnCount(); i++)
					row.add(c.getString(i));
				rows.add(row);
			}
		}
		return rows;
	}

	/** Clicks the number pad keys named by the characters of keys ("-" and "." included) on the pad showing now. */
	static void pad(String keys) {
		AlertDialog pad = App.dialog();
		// For each character, every button under the NumberPad view whose text equals it is
		// clicked; a character with no matching key presses nothing.
		for (char k : keys.toCharArray())
			for (Button b : buttons(pad.findViewById(R.id.NumberPad)))
				if (b.getText().toString().equals(String.valueOf(k)))
					b.performClick();
	}

	/**
	 * Depth-first: a Button is collected, a ViewGroup is searched child by child, and any other
	 * view adds nothing.
	 */
	static List<Button> buttons(android.view.View v) {
		List<Button> list = new ArrayList<>();
		if (v instanceof Button)
			list.add((Button) v);
		else if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				list.addAll(buttons(((android.view.ViewGroup) v).getChildAt(i)));
		return list;
	}

	/**
	 * Each control type round-trips its value. "Yes" in the boolean edit is stored as 1, Price 1.5
	 * is shown as 1.50 under format 2, and Due is shown in the short locale date-time form.
	 */
	@Test
	public void editsEachKindOfFieldStoresAndShowsItAgain() throws Exception {
		FormWriter f = new FormWriter("Kit").column("Name", DT_STRING).column("Notes", DT_STRING, 2, 0, 1).column("Qty", DT_INTEGER)
				.column("Price", DT_DOUBLE).column("Paid", DT_BOOLEAN).column("Due", DT_DATETIME).column("Done", DT_BOOLEAN)
				.column("Size", DT_INTEGER).index("Name");
		f.edit(4, 4, 150, 20, "Name");
		f.edit(4, 26, 150, 40, "Notes").memo();
		f.edit(4, 70, 60, 20, "Qty");
		f.edit(70, 70, 60, 20, "Price").format(2);
		f.edit(140, 70, 60, 20, "Paid");
		f.edit(4, 94, 150, 20, "Due").format(3);
		f.checkbox(4, 118, 100, 20, "Done", "Done");
		f.radio(4, 142, 200, 20, "Size", "S", 1, "M", 2, "L", 3).horizontal();
		DroidDBMain main = openOnNewRecord(f, "Kit");

		List<EditText> edits = App.views(main, EditText.class);
		edits.get(0).setText("Bolt");
		edits.get(1).setText("two\nlines");
		edits.get(2).performClick();
		// The integer edit opens the number pad rather than taking typed text.
		pad("42");
		App.answer(AlertDialog.BUTTON_POSITIVE);
		edits.get(3).performClick();
		pad("1.5");
		App.answer(AlertDialog.BUTTON_POSITIVE);
		edits.get(4).setText("Yes");
		edits.get(5).performClick();
		AlertDialog picker = App.dialog();
		((DatePicker) picker.findViewById(R.id.DatePicker01)).updateDate(2024, 1, 29);
		TimePicker time = picker.findViewById(R.id.TimePicker01);
		time.setHour(13);
		time.setMinute(45);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		App.find(main, CheckBox.class, "Done").performClick();
		App.find(main, RadioButton.class, "M").performClick();
		menu(main, R.id.save);

		// DatePicker months count from 0, so updateDate(2024, 1, 29) stored 2024-02-29.
		assertEquals(List.of(List.of("Bolt", "two\nlines", "42", "1.5", "1", "2024-02-29 13:45:00", "1", "2")),
				rows("Kit", "Kit", "Name, Notes, Qty, Price, Paid, Due, Done, Size"));

		menu(main, R.id.insert);
		App.views(main, EditText.class).get(0).setText("Nut");
		assertFalse(App.find(main, CheckBox.class, "Done").isChecked());
		// Moving to the first record also saves the pending Nut row.
		menu(main, R.id.first);
		assertEquals(List.of("Bolt", "Nut"), rows("Kit", "Kit", "Name").stream().map(r -> r.get(0)).toList());
		assertEquals(List.of("Bolt", "two\nlines", "42", "1.50", "1"), App.texts(main).subList(0, 5));
		assertEquals(java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT)
				.format(new java.util.GregorianCalendar(2024, 1, 29, 13, 45).getTime()), App.texts(main).get(5));
		assertTrue(App.find(main, CheckBox.class, "Done").isChecked());
		assertTrue(App.find(main, RadioButton.class, "M").isChecked());
	}

	/**
	 * Defaults fill the new record and are stored by the save. The date default lists month 3 as
	 * March, giving 2024-03-15 08:30:00, and Price 0.5 shows as 0.5 under format 1.
	 */
	@Test
	public void newRecordShowsTheDefaultsAndStoresThem() throws Exception {
		FormWriter f = new FormWriter("Kit").column("Name", DT_STRING).column("Qty", DT_INTEGER).column("Price", DT_DOUBLE)
				.column("Due", DT_DATETIME).column("Done", DT_BOOLEAN).column("Size", DT_INTEGER).index("Name");
		f.edit(4, 4, 150, 20, "Name").defaultValue("n/a");
		f.edit(4, 26, 60, 20, "Qty").defaultValue(5);
		f.edit(70, 26, 60, 20, "Price").defaultValue(0.5).format(1);
		f.edit(4, 50, 150, 20, "Due").defaultValue(new int[] { 2024, 3, 15, 8, 30 }).format(3);
		f.checkbox(4, 74, 100, 20, "Done", "Done").defaultValue(true);
		f.radio(4, 98, 200, 20, "Size", "S", 1, "M", 2, "L", 3).defaultValue(3);
		DroidDBMain main = openOnNewRecord(f, "Kit");
		assertEquals(List.of("n/a", "5", "0.5"), App.texts(main).subList(0, 3));
		assertTrue(App.find(main, CheckBox.class, "Done").isChecked());
		assertTrue(App.find(main, RadioButton.class, "L").isChecked());
		menu(main, R.id.save);
		assertEquals(List.of(List.of("n/a", "5", "0.5", "2024-03-15 08:30:00", "1", "3")), rows("Kit", "Kit", "Name, Qty, Price, Due, Done, Size"));
	}

	/**
	 * Text that does not parse is refused and the last accepted value stays: 12x keeps 12 and 1.5q
	 * keeps 1.5. The boolean "maybe" shows 0, and appending 9 to a picked date is dropped.
	 */
	@Test
	public void typedTextThatDoesNotFitTheFieldIsRefused() throws Exception {
		FormWriter f = new FormWriter("Kit").column("Qty", DT_INTEGER).column("Price", DT_DOUBLE).column("Paid", DT_BOOLEAN)
				.column("Due", DT_DATETIME).index("Qty");
		f.edit(4, 4, 60, 20, "Qty");
		f.edit(70, 4, 60, 20, "Price");
		f.edit(140, 4, 60, 20, "Paid");
		f.edit(4, 30, 150, 20, "Due").format(3);
		DroidDBMain main = openOnNewRecord(f, "Kit");
		List<EditText> edits = App.views(main, EditText.class);
		edits.get(0).setText("12");
		edits.get(0).setText("12x");
		edits.get(1).setText("1.5");
		edits.get(1).setText("1.5q");
		edits.get(2).setText("maybe");
		edits.get(3).performClick();
		App.answer(AlertDialog.BUTTON_POSITIVE);
		String due = edits.get(3).getText().toString();
		edits.get(3).append("9");
		assertEquals(List.of("12", "1.5", "0", due), App.texts(main));
		// Deleting one character of a date clears the whole field, and the save then stores NULL,
		// which ifnull shows as "".
		edits.get(3).getText().delete(0, 1);
		assertEquals("", edits.get(3).getText().toString());
		menu(main, R.id.save);
		assertEquals(List.of(List.of("12", "1.5", "0", "")), rows("Kit", "Kit", "Qty, Price, Paid, ifnull(Due, '')"));
	}

	/**
	 * The number pad's title echoes the keys, the decimal key is disabled for an integer field,
	 * and the negative button keeps the old value 7.
	 */
	@Test
	public void numberPadCancelsNegatesAndKeepsTheFractionDigits() throws Exception {
		FormWriter f = new FormWriter("Kit").column("Qty", DT_INTEGER).column("Price", DT_DOUBLE).index("Qty");
		f.edit(4, 4, 60, 20, "Qty");
		f.edit(70, 4, 60, 20, "Price").format(2);
		DroidDBMain main = openOnNewRecord(f, "Kit");
		List<EditText> edits = App.views(main, EditText.class);
		edits.get(0).performClick();
		pad("7");
		App.answer(AlertDialog.BUTTON_POSITIVE);
		edits.get(0).performClick();
		pad("9");
		assertEquals("9", shadowOf(App.dialog()).getTitle().toString());
		assertFalse(App.dialog().findViewById(R.id.ButtonDecimal).isEnabled());
		App.answer(AlertDialog.BUTTON_NEGATIVE);
		edits.get(1).performClick();
		// A minus key negates the entry wherever it comes, and digits past the two format places
		// are cut: 3.14159- gives -3.14, and 1-2.5 gives -12.50.
		pad("3.14159-");
		App.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("7", "-3.14"), App.texts(main));
		menu(main, R.id.save);
		assertEquals(List.of(List.of("7", "-3.14")), rows("Kit", "Kit", "Qty, Price"));
		edits.get(1).performClick();
		pad("1-2.5");
		App.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("-12.50", edits.get(1).getText().toString());
	}

	/**
	 * A format 1 field opens only the date picker and a format 2 field only the time picker. The
	 * time-only value is stored on the date 1899-12-30, and the date-only one at 00:00:00.
	 */
	@Test
	public void pickersKeepOnlyTheDateOrOnlyTheTime() throws Exception {
		FormWriter f = new FormWriter("Kit").column("Day", DT_DATETIME).column("At", DT_DATETIME).index("Day");
		f.edit(4, 4, 150, 20, "Day").format(1);
		f.edit(4, 30, 150, 20, "At").format(2);
		DroidDBMain main = openOnNewRecord(f, "Kit");
		List<EditText> edits = App.views(main, EditText.class);
		edits.get(0).performClick();
		AlertDialog picker = App.dialog();
		assertNull(picker.findViewById(R.id.TimePicker01));
		((DatePicker) picker.findViewById(R.id.DatePicker01)).updateDate(2023, 11, 31);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		edits.get(1).performClick();
		picker = App.dialog();
		assertNull(picker.findViewById(R.id.DatePicker01));
		TimePicker time = picker.findViewById(R.id.TimePicker01);
		time.setHour(7);
		time.setMinute(5);
		App.answer(AlertDialog.BUTTON_POSITIVE);
		menu(main, R.id.save);
		assertEquals(List.of(List.of("2023-12-31 00:00:00", "1899-12-30 07:05:00")), rows("Kit", "Kit", "Day, At"));
	}

	/**
	 * With no record, typed text is cleared, the number pad does not open, the checkbox does not
	 * stay checked and the radio buttons are disabled, so the save leaves the table empty.
	 */
	@Test
	public void withoutARecordEditsAreUndone() throws Exception {
		FormWriter f = new FormWriter("Kit").column("Name", DT_STRING).column("Qty", DT_INTEGER).column("Done", DT_BOOLEAN)
				.column("Size", DT_INTEGER).index("Name");
		f.edit(4, 4, 150, 20, "Name");
		f.edit(4, 26, 60, 20, "Qty");
		f.checkbox(4, 50, 100, 20, "Done", "Done");
		f.radio(4, 74, 200, 20, "Size", "S", 1, "M", 2);
		DroidDBMain main = App.open(f, "Kit").get();
		List<EditText> edits = App.views(main, EditText.class);
		edits.get(0).setText("Bolt");
		edits.get(1).performClick();
		assertNull(App.dialog());
		App.find(main, CheckBox.class, "Done").performClick();
		assertEquals(List.of("", ""), App.texts(main).subList(0, 2));
		assertFalse(App.find(main, CheckBox.class, "Done").isChecked());
		assertFalse(App.find(main, RadioButton.class, "M").isEnabled());
		menu(main, R.id.save);
		assertEquals(List.of(), rows("Kit", "Kit", "Name"));
	}
}
