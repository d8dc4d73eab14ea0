/*
 * Drives generated forms through their dropdown controls and checks both what each spinner lists
 * and what lands in SQLite. Each test builds a form with FormWriter and, where a second table is
 * needed, seeds the app database with sql. It opens the app with App.open or openOnNewRecord, then
 * changes the form with pick, menu and typed text. Stored values are read back with rows from
 * FieldsTest, which opens the same root/app/app.db file that sql writes, so both helpers must keep
 * that path in step.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FieldsTest.*;
import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DropdownsTest {
	/** Runs SQL on the app's database before the app opens it. */
	static void sql(String app, String... statements) {
		File db = new File(App.root(), app + "/" + app + ".db");
		// SQLite does not create missing folders, so the app folder is made before the file is
		// opened.
		db.getParentFile().mkdirs();
		// Try-with-resources closes this connection before the app opens the same file.
		try (SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null)) {
			for (String s : statements)
				d.execSQL(s);
		}
	}

	/**
	 * Calls toString on each adapter entry in adapter order; an empty adapter gives an empty list.
	 */
	static List<String> items(Spinner s) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < s.getCount(); i++)
			list.add(s.getItemAtPosition(i).toString());
		return list;
	}

	/** The user picks item position of the spinner (the popup's click calls setSelection). */
	static void pick(Spinner s, int position) {
		// App.idle follows, as in menu, so the effects of the selection are in place before the
		// caller asserts.
		s.setSelection(position);
		App.idle();
	}

	/**
	 * A fixed dropdown on an integer column shows option names but stores the paired code: default
	 * 20 shows Green, and picking position 2 (Blue) stores 30.
	 */
	@Test
	public void fixedDropdownStoresTheCodeOfTheChosenItem() throws Exception {
		FormWriter f = new FormWriter("Orders").column("Item", DT_STRING).column("Color", DT_INTEGER).index("Item");
		f.edit(4, 4, 150, 20, "Item");
		f.dropdown(4, 30, 150, 20, "Color", "Red", 10, "Green", 20, "Blue", 30).defaultValue(20);
		DroidDBMain main = openOnNewRecord(f, "Orders");
		Spinner color = App.views(main, Spinner.class).get(0);
		assertEquals(List.of("Red", "Green", "Blue"), items(color));
		assertEquals("Green", color.getSelectedItem());
		App.views(main, EditText.class).get(0).setText("Cap");
		pick(color, 2);
		menu(main, R.id.insert);
		assertEquals("Green", color.getSelectedItem());
		App.views(main, EditText.class).get(0).setText("Hat");
		// Moving to the first record writes the pending Hat row with the default 20. Cap comes
		// first in the Item index, so the spinner then shows Cap's Blue.
		menu(main, R.id.first);
		assertEquals(List.of(List.of("Cap", "30"), List.of("Hat", "20")), rows("Orders", "Orders", "Item, Color"));
		assertEquals("Blue", color.getSelectedItem());
	}

	/**
	 * Remote rows come from Products, filtered to those whose Cat equals the record's Cat, sorted
	 * by name and placed after the fixed None entry.
	 */
	@Test
	public void dropdownListsTheRowsOfAnotherTableThatMatchTheRecord() throws Exception {
		sql("Shop", "CREATE TABLE Products (Cat TEXT, Name TEXT, Code INTEGER)",
				"INSERT INTO Products VALUES ('Fruit', 'Pear', 7), ('Fruit', 'Apple', 3), ('Tool', 'Saw', 9)");
		FormWriter f = new FormWriter("Orders").column("Cat", DT_STRING).column("Product", DT_INTEGER).index("Cat");
		f.edit(4, 4, 150, 20, "Cat");
		// f.key names the record field that is compared with the Products column given in the last
		// key.
		f.dropdown(4, 30, 150, 20, "Product", "None", 0).remote("Products", key("Name", DT_STRING, 2), key("Code", DT_INTEGER, 3),
				f.key("Cat"), key("Cat", DT_STRING, 1));
		DroidDBMain main = openOnNewRecord(f, "Shop");
		Spinner product = App.views(main, Spinner.class).get(0);
		assertEquals(List.of("None"), items(product));
		App.views(main, EditText.class).get(0).setText("Fruit");
		// Saving Cat as Fruit refreshes the list. Apple and Pear match and Saw (Tool) stays out,
		// and Apple sorts first although it was inserted after Pear.
		menu(main, R.id.save);
		assertEquals(List.of("None", "Apple", "Pear"), items(product));
		pick(product, 2);
		menu(main, R.id.save);
		assertEquals(List.of(List.of("Fruit", "7")), rows("Shop", "Orders", "Cat, Product"));
		assertEquals("Pear", product.getSelectedItem());
	}

	/**
	 * Of the codes 1, x and 3, only numeric ones survive, so B is dropped and the list is A, C;
	 * picking position 1 stores 3.
	 */
	@Test
	public void dropdownLeavesOutRowsWhoseCodeIsNotANumber() throws Exception {
		sql("Shop", "CREATE TABLE Products (Name TEXT, Code TEXT)", "INSERT INTO Products VALUES ('A', '1'), ('B', 'x'), ('C', '3')");
		FormWriter f = new FormWriter("Orders").column("Product", DT_INTEGER).index("Product");
		// Both match keys are DT_NONE, so no record field filters the Products rows.
		f.dropdown(4, 4, 150, 20, "Product").remote("Products", key("Name", DT_STRING, 1), key("Code", DT_STRING, 2), key("", DT_NONE, 0),
				key("", DT_NONE, 0));
		DroidDBMain main = openOnNewRecord(f, "Shop");
		Spinner product = App.views(main, Spinner.class).get(0);
		assertEquals(List.of("A", "C"), items(product));
		pick(product, 1);
		menu(main, R.id.save);
		assertEquals(List.of(List.of("3")), rows("Shop", "Orders", "Product"));
	}

	/**
	 * A dynamic dropdown pairs an EditText with a spinner of names. Touching the spinner completes
	 * typed text to a listed name, and a pick copies the name into the edit.
	 */
	@Test
	public void dynamicDropdownOffersTheRowsOfAnotherTable() throws Exception {
		sql("Shop", "CREATE TABLE Products (Cat TEXT, Name TEXT, Code INTEGER)",
				"INSERT INTO Products VALUES ('Fruit', 'Pear', 7), ('Fruit', 'Apple', 3), ('Tool', 'Saw', 9), ('Fruit', 'kiwi', 5)");
		FormWriter f = new FormWriter("Orders").column("Name", DT_STRING).index("Name");
		f.dynamicDropdown(4, 30, 150, 20, "Name").remote("Products", key("Name", DT_STRING, 2), key("Code", DT_INTEGER, 3),
				key("", DT_NONE, 0), key("", DT_NONE, 0));
		DroidDBMain main = openOnNewRecord(f, "Shop");
		Spinner list = App.views(main, Spinner.class).get(0);
		EditText edit = App.views(main, EditText.class).get(0);
		// kiwi sorts after Saw because lowercase letters order after uppercase ones.
		assertEquals(List.of("Apple", "Pear", "Saw", "kiwi"), items(list));
		assertEquals("", edit.getText().toString());
		edit.setText("pe");
		// The touch down at 1, 1 is what turns the prefix pe into Pear.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("Pear", edit.getText().toString());
		// the table's order is case-sensitive; an exact entry still stays
		edit.setText("kiwi");
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("kiwi", edit.getText().toString());
		// Position 2 is Saw; the Name column is text, so the save stores the name.
		pick(list, 2);
		assertEquals("Saw", edit.getText().toString());
		menu(main, R.id.save);
		assertEquals(List.of(List.of("Saw")), rows("Shop", "Orders", "Name"));
	}

	/**
	 * Picking a name, then accepting the dialog that follows, moves the form to that record.
	 */
	@Test
	public void navigationalDropdownMovesToTheChosenRecord() throws Exception {
		sql("People", "CREATE TABLE People (OID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP TEXT, Name TEXT collate nocase, Age INTEGER)",
				"INSERT INTO People (Name, Age) VALUES ('Bob', 40), ('Ann', 30), ('Cy', 50)");
		FormWriter f = new FormWriter("People").column("Name", DT_STRING).column("Age", DT_INTEGER).index("Name");
		f.edit(4, 4, 150, 20, "Name");
		f.edit(4, 30, 150, 20, "Age");
		f.dropdown(4, 60, 150, 20, "Name").navigational().remote("People", key("Name", DT_STRING, 1), key("Name", DT_STRING, 1),
				key("", DT_NONE, 0), key("", DT_NONE, 0));
		DroidDBMain main = App.open(f, "People").get();
		Spinner go = App.views(main, Spinner.class).get(0);
		assertEquals(List.of("Ann", "Bob", "Cy"), items(go));
		// The third text is the dropdown's own, which follows the shown record.
		assertEquals(List.of("Ann", "30", "Ann"), App.texts(main));
		pick(go, 2);
		App.answer(android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Cy", "50", "Cy"), App.texts(main));
	}

	/**
	 * The lookup shows the Products Name whose Code equals the record's Code: 3 gives Apple, while
	 * 5 matches no row and shows an empty text.
	 */
	@Test
	public void lookupShowsTheValueOfAnotherTableForTheRecordsKey() throws Exception {
		sql("Shop", "CREATE TABLE Products (Cat TEXT, Name TEXT, Code INTEGER)",
				"INSERT INTO Products VALUES ('Fruit', 'Pear', 7), ('Fruit', 'Apple', 3), ('Tool', 'Saw', 9)");
		FormWriter f = new FormWriter("Orders").column("Code", DT_INTEGER).index("Code");
		f.edit(4, 4, 150, 20, "Code");
		f.lookup(4, 30, 150, 20, "Products", f.key("Code"), key("Code", DT_INTEGER, 3), key("Name", DT_STRING, 2), DT_STRING);
		DroidDBMain main = openOnNewRecord(f, "Shop");
		App.views(main, EditText.class).get(0).performClick();
		pad("3");
		App.answer(android.app.AlertDialog.BUTTON_POSITIVE);
		menu(main, R.id.save);
		assertEquals(List.of("3", "Apple"), App.texts(main));
		App.views(main, EditText.class).get(0).setText("5");
		menu(main, R.id.save);
		assertEquals(List.of("5", ""), App.texts(main));
	}

	/**
	 * Opened over an empty table, with no record shown: a pick reverts to the default, and a
	 * dropdown keyed on a record field has no entries.
	 */
	@Test
	public void withoutARecordAPickIsUndoneAndKeyedListsAreEmpty() throws Exception {
		sql("Shop", "CREATE TABLE Products (Cat TEXT, Name TEXT, Code INTEGER)", "INSERT INTO Products VALUES ('Fruit', 'Pear', 7)");
		FormWriter f = new FormWriter("Orders").column("Cat", DT_STRING).column("Color", DT_INTEGER).column("Product", DT_INTEGER).index("Cat");
		f.dropdown(4, 4, 150, 20, "Color", "Red", 10, "Green", 20, "Blue", 30).defaultValue(20);
		f.dropdown(4, 30, 150, 20, "Product").remote("Products", key("Name", DT_STRING, 2), key("Code", DT_INTEGER, 3), f.key("Cat"),
				key("Cat", DT_STRING, 1));
		DroidDBMain main = App.open(f, "Shop").get();
		Spinner color = App.views(main, Spinner.class).get(0);
		pick(color, 2);
		assertEquals("Green", color.getSelectedItem());
		assertEquals(List.of(), items(App.views(main, Spinner.class).get(1)));
		assertNull(App.dialog());
	}

	/**
	 * A text column stores the picked name and a number column the picked code. Only the dropdown
	 * given onChanged runs a macro, and only on a pick, not on insert.
	 */
	@Test
	public void pickStoresTheNameForTextAndTheCodeForNumbersAndRunsTheChangedMacro() throws Exception {
		FormWriter f = new FormWriter("Orders").column("Size", DT_STRING).column("Weight", DT_DOUBLE).index("Size");
		f.dropdown(4, 4, 150, 20, "Size", "Small", 1, "Large", 2).onChanged("Changed");
		f.dropdown(4, 30, 150, 20, "Weight", "Light", 1, "Heavy", 9);
		f.macro("Changed", message(val("Size changed")));
		DroidDBMain main = openOnNewRecord(f, "Orders");
		List<Spinner> spinners = App.views(main, Spinner.class);
		assertNull(App.dialog());
		pick(spinners.get(0), 1);
		assertEquals("Size changed", App.answer(android.app.AlertDialog.BUTTON_POSITIVE));
		pick(spinners.get(1), 1);
		assertNull(App.dialog());
		menu(main, R.id.save);
		// Size picked position 1 (Large) and Weight position 1 (Heavy), stored as the name and the
		// code 9.
		assertEquals(List.of(List.of("Large", "9")), rows("Orders", "Orders", "Size, Weight"));
	}

	/**
	 * Picking age 30 moves to Ann, but next then follows the Name index to Bob rather than the Age
	 * order, which would lead to Cy at 40.
	 */
	@Test
	public void navigationalDropdownOnAnotherColumnKeepsTheFormOrder() throws Exception {
		sql("People", "CREATE TABLE People (OID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP TEXT, Name TEXT collate nocase, Age INTEGER)",
				"INSERT INTO People (Name, Age) VALUES ('Bob', 50), ('Ann', 30), ('Cy', 40)");
		FormWriter f = new FormWriter("People").column("Name", DT_STRING).column("Age", DT_INTEGER).index("Name");
		f.edit(4, 4, 150, 20, "Name");
		f.dropdown(4, 60, 150, 20, "Age", "30", 30, "40", 40, "50", 50).navigational();
		DroidDBMain main = App.open(f, "People").get();
		menu(main, R.id.last);
		assertEquals(List.of("Cy", "40"), App.texts(main));
		pick(App.views(main, Spinner.class).get(0), 0);
		assertEquals(List.of("Ann", "30"), App.texts(main));
		menu(main, R.id.next);
		assertEquals(List.of("Bob", "50"), App.texts(main));
	}

	/**
	 * Showing existing records sets the dropdown without running Changed or writing back, while a
	 * user pick on a new record does both.
	 */
	@Test
	public void movingToAnotherRecordNeitherRunsTheChangedMacroNorRewritesTheRecord() throws Exception {
		sql("Orders", "CREATE TABLE Orders (OID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP TEXT, Item TEXT collate nocase, Color INTEGER)",
				"INSERT INTO Orders (Item, Color) VALUES ('Cap', 10), ('Hat', 30)");
		FormWriter f = new FormWriter("Orders").column("Item", DT_STRING).column("Color", DT_INTEGER).index("Item").options(true, true, false);
		f.edit(4, 4, 150, 20, "Item");
		f.dropdown(4, 30, 150, 20, "Color", "Red", 10, "Green", 20, "Blue", 30).defaultValue(20).onChanged("Changed");
		f.macro("Changed", message(val("Color changed")));
		DroidDBMain main = App.open(f, "Orders").get();
		menu(main, R.id.next);
		menu(main, R.id.insert);
		assertNull(App.message());
		// Both seeded rows keep a null TIMESTAMP, showing that neither was rewritten while it was
		// displayed.
		assertEquals(List.of(Arrays.asList("Cap", "10", null), Arrays.asList("Hat", "30", null)),
				rows("Orders", "Orders", "Item, Color, TIMESTAMP").subList(0, 2));
		pick(App.views(main, Spinner.class).get(0), 2);
		assertEquals("Color changed", App.answer(android.app.AlertDialog.BUTTON_POSITIVE));
		// The inserted row holds a null Item and the code 30 for Blue.
		assertEquals(Arrays.asList(null, "30"), rows("Orders", "Orders", "Item, Color").get(2));
	}
	/**
	 * With a navigational dropdown on Name, the Insert button leaves the form on a blank new
	 * record; Pin is then appended after the four seeded names.
	 */
	@Test
	public void insertOnAFormWithANavigationalDropdownStaysOnTheNewRecord() throws Exception {
		sql("Items", "CREATE TABLE Items (OID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP TEXT, Name TEXT collate nocase, Qty INTEGER)",
				"INSERT INTO Items (Name, Qty) VALUES ('Bolt', 1), ('Gear', 2), ('Nut', 3), ('Washer', 4)");
		FormWriter f = new FormWriter("Items").column("Name", DT_STRING).column("Qty", DT_INTEGER).index("Name");
		f.edit(4, 4, 150, 20, "Name");
		f.dropdown(4, 30, 150, 20, "Name", "Bolt", 1, "Gear", 2, "Nut", 3, "Washer", 4).navigational();
		f.button(4, 60, 60, 24, "Insert", act(A_INSERT));
		DroidDBMain main = App.open(f, "Items").get();
		menu(main, R.id.next);
		assertEquals("Gear", App.texts(main).get(0));
		DeviceTest.click(main, "Insert");
		assertEquals("", App.texts(main).get(0));
		App.views(main, EditText.class).get(0).setText("Pin");
		menu(main, R.id.save);
		assertEquals(List.of("Bolt", "Gear", "Nut", "Washer", "Pin"), rows("Items", "Items", "Name").stream().map(r -> r.get(0)).toList());
	}

	/**
	 * Box has CatId 9, which matches none of the four codes, yet after the form moves past it the
	 * value is still 9 and TIMESTAMP is still null, so nothing was written back.
	 */
	@Test
	public void onlyViewingARecordWhoseValueMatchesNoOptionKeepsIt() throws Exception {
		sql("Goods", "CREATE TABLE Goods (OID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP TEXT, Name TEXT collate nocase, CatId INTEGER)",
				"INSERT INTO Goods (Name, CatId) VALUES ('Axe', 2), ('Box', 9), ('Cup', 3)");
		FormWriter f = new FormWriter("Goods").column("Name", DT_STRING).column("CatId", DT_INTEGER).index("Name").options(true, true, false);
		f.edit(4, 4, 150, 20, "Name");
		f.dropdown(4, 30, 150, 20, "CatId", "Tools", 1, "Food", 2, "Toys", 3, "Books", 4);
		DroidDBMain main = App.open(f, "Goods").get();
		menu(main, R.id.next);
		assertEquals("Box", App.texts(main).get(0));
		menu(main, R.id.next);
		assertEquals(List.of(Arrays.asList("Axe", "2", null), Arrays.asList("Box", "9", null), Arrays.asList("Cup", "3", null)),
				rows("Goods", "Goods", "Name, CatId, TIMESTAMP"));
	}
}
