/*
 * Drives the People form under Robolectric through its menu, buttons and macros to test search,
 * sorting, custom filters and predefined filters. Results are read from the edits shown on screen.
 * Each test starts from three seeded rows, adds buttons, filters or macros to the form from
 * RecordsTest.people(), opens it, and answers the dialogs through App, which the helpers type and
 * browse wrap.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static com.fenlatra.droiddb.RecordsTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest {
	@Before
	public void people() {
		// Rows are inserted as Dan 20, Ann 30, Bob 25, yet the form opens on Ann and browses Ann,
		// Bob, Dan, so the order the tests see comes from the form rather than from insertion.
		rows("P", "People", PEOPLE, new Object[] { "Dan", 20 }, new Object[] { "Ann", 30 }, new Object[] { "Bob", 25 });
	}

	/** Names of the records the form browses, first to last. */
	static List<String> browse(DroidDBMain main) {
		return browse(main, 0);
	}

	/** The values of an edit (by position) over the records the form browses, first to last. */
	static List<String> browse(DroidDBMain main, int edit) {
		List<String> values = new ArrayList<>();
		menu(main, R.id.first);
		// Steps with Next until the shown values stop changing, which the loop takes as the last
		// record. Two neighbouring records with identical edit values would also end the walk
		// early.
		for (List<String> shown = null; !edits(main).equals(shown); menu(main, R.id.next)) {
			shown = edits(main);
			values.add(shown.get(edit));
		}
		return values;
	}

	/** Types text into the search dialog showing now and presses OK. */
	static void type(String text) {
		((EditText) App.dialog().findViewById(R.id.EditText01)).setText(text);
		App.answer(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void searchFromTheMenuGoesToTheKeyOrTheNextRecord() throws Exception {
		DroidDBMain main = open(RecordsTest.people(), "P");
		assertEquals(List.of("Ann", "30"), edits(main));
		menu(main, R.id.search);
		assertEquals(main.getString(R.string.search), shadowTitle());
		// Lower-case "bob" finds Bob, so the search ignores case.
		type("bob");
		assertEquals(List.of("Bob", "25"), edits(main));
		menu(main, R.id.search);
		// No name is "C", so the search lands on the record after that key, Dan, without showing a
		// message.
		type("C");
		assertNull(App.message());
		assertEquals(List.of("Dan", "20"), edits(main));
		menu(main, R.id.search);
		App.answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of("Dan", "20"), edits(main));
	}

	static String shadowTitle() {
		return String.valueOf(org.robolectric.Shadows.shadowOf(App.dialog()).getTitle());
	}

	@Test
	public void exactSearchReportsNotFoundOrSkipsSteps() throws Exception {
		FormWriter form = RecordsTest.people();
		// flags(1) makes the search exact, so a missing key shows the not-found message instead of
		// moving to the next record.
		form.button(4, 60, 70, 24, "Find", act(A_SEARCH).flags(1));
		form.button(4, 90, 70, 24, "Seek", "Seek");
		// skipIfNotFound(1) skips one following step when the search fails. "Cid" therefore skips
		// "Found" and shows only "Next step", while "Dan" shows both.
		form.macro("Seek", act(A_SEARCH).flags(1).skipIfNotFound(1), message(val("Found")), message(val("Next step")));
		DroidDBMain main = open(form, "P");
		click(main, "Find");
		type("Cid");
		assertEquals(main.getString(R.string.err_record_not_found), App.answer(AlertDialog.BUTTON_POSITIVE));
		assertNull(App.message());
		click(main, "Seek");
		type("Cid");
		assertEquals("Next step", App.answer(AlertDialog.BUTTON_POSITIVE));
		click(main, "Seek");
		type("Dan");
		assertEquals("Found", App.answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Next step", App.answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals(List.of("Dan", "20"), edits(main));
	}

	@Test
	public void sortButtonOrdersTheRecordsByItsColumn() throws Exception {
		FormWriter form = RecordsTest.people();
		form.button(4, 60, 70, 24, "By age", act(A_SORT).column("Age"));
		DroidDBMain main = open(form, "P");
		assertEquals(List.of("Ann", "Bob", "Dan"), browse(main));
		click(main, "By age");
		// Age order is Dan 20, Bob 25, Ann 30.
		assertEquals(List.of("Dan", "Bob", "Ann"), browse(main));
	}

	@Test
	public void customFilterAsksColumnOperatorAndValue() throws Exception {
		FormWriter form = RecordsTest.people();
		form.button(4, 60, 70, 24, "Filter", act(A_FILTER_CUSTOM));
		form.button(4, 90, 70, 24, "All", act(A_FILTER_OFF));
		DroidDBMain main = open(form, "P");
		click(main, "Filter");
		AlertDialog dialog = App.dialog();
		Spinner column = dialog.findViewById(R.id.column);
		assertEquals(2, column.getCount());
		column.setSelection(1);
		App.idle();
		dialog.findViewById(R.id.greaterthan).performClick();
		App.answer(AlertDialog.BUTTON_POSITIVE);
		App.dialog().findViewById(R.id.Button02).performClick();
		App.dialog().findViewById(R.id.Button02).performClick();
		App.answer(AlertDialog.BUTTON_POSITIVE);
		// Only Dan (20) is dropped, leaving Ann 30 and Bob 25.
		assertEquals(List.of("Ann", "Bob"), browse(main));
		click(main, "All");
		assertEquals(List.of("Ann", "Bob", "Dan"), browse(main));

		click(main, "Filter");
		App.dialog().findViewById(R.id.contains).performClick();
		App.answer(AlertDialog.BUTTON_POSITIVE);
		type("zz");
		assertEquals(main.getString(R.string.err_record_not_found), App.answer(AlertDialog.BUTTON_POSITIVE));
		click(main, "Filter");
		App.dialog().findViewById(R.id.contains).performClick();
		App.answer(AlertDialog.BUTTON_POSITIVE);
		type("N");
		// "N" matches the lower-case n in Ann and Dan but nothing in Bob, so contains also ignores
		// case.
		assertEquals(List.of("Ann", "Dan"), browse(main));
	}

	@Test
	public void predefinedFilterAppliesAndFilterOffRemovesIt() throws Exception {
		FormWriter form = RecordsTest.people();
		// Predefined filters are numbered in the order they are added, and flags(n) on
		// A_FILTER_PREDEFINED picks one. Filter 0 keeps only Dan: Ann fails Age < 30 and Bob fails
		// Name != Bob, so both criteria must hold.
		form.filter(true).criterion("Age", OP_LT, 30).criterion("Name", OP_NE, "Bob");
		form.filter(true).criterion("Age", OP_GT, 90);
		form.button(4, 60, 70, 24, "Young", act(A_FILTER_PREDEFINED).flags(0));
		form.button(4, 90, 70, 24, "Old", act(A_FILTER_PREDEFINED).flags(1));
		form.button(4, 120, 70, 24, "All", act(A_FILTER_OFF));
		form.button(4, 150, 70, 24, "Old?", "Old?");
		form.macro("Old?", act(A_FILTER_PREDEFINED).flags(1).skipIfNotFound(1), message(val("Some")), message(val("Done")));
		// a text criterion takes a number a macro put in its variable as text
		form.filter(true).criterion("Name", OP_EQ, null, 0);
		form.button(4, 180, 70, 24, "Named 30", "Named 30");
		form.macro("Named 30", assignVar(val(30), 0, DT_INTEGER), act(A_FILTER_PREDEFINED).flags(2));
		// Adds a fourth row named "30" to the three seeded ones; it browses first, before Ann.
		rows("P", "People", PEOPLE, new Object[] { "30", 40 });
		DroidDBMain main = open(form, "P");
		click(main, "Young");
		assertNull(App.message());
		assertEquals(List.of("Dan"), browse(main));
		click(main, "All");
		assertEquals(List.of("30", "Ann", "Bob", "Dan"), browse(main));
		click(main, "Named 30");
		assertNull(App.message());
		assertEquals(List.of("30"), browse(main));
		click(main, "Old");
		// Filter 1 (Age > 90) matches nothing, so the button reports not found. In the Old? macro
		// the failure skips "Some", and only "Done" shows.
		assertEquals(main.getString(R.string.err_record_not_found), App.answer(AlertDialog.BUTTON_POSITIVE));
		click(main, "Old?");
		assertEquals("Done", App.answer(AlertDialog.BUTTON_POSITIVE));
	}

	@Test
	public void insertUnderAnEqualFilterSeedsItsValueAndDeletingTheLastMatchDropsTheFilter() throws Exception {
		FormWriter form = RecordsTest.people();
		form.filter(true).criterion("Name", OP_EQ, "Dan");
		form.button(4, 60, 70, 24, "Dan", act(A_FILTER_PREDEFINED).flags(0));
		DroidDBMain main = open(form, "P");
		click(main, "Dan");
		menu(main, R.id.insert);
		// Inserting under the Name = Dan filter seeds Name with Dan and leaves Age empty.
		assertEquals(List.of("Dan", ""), edits(main));
		menu(main, R.id.save);
		// Browsing edit 1 (Age) lists the two Dan records: the seeded 20 and the new empty one.
		assertEquals(List.of("20", ""), browse(main, 1));
		menu(main, R.id.delete);
		menu(main, R.id.delete);
		// Deleting both Dan records leaves the filter with no match, and browsing then shows the
		// other rows, Ann and Bob.
		assertEquals(List.of("Ann", "Bob"), browse(main));
	}
}
