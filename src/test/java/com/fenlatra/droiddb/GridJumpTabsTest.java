/*
 * Robolectric tests for forms in application P that show grids of records, jump to or launch the
 * Orders form, and switch between tab pages. Each test writes table rows and a FormWriter form,
 * opens the form, and then drives it through button clicks, menu items and list-view callbacks. It
 * then checks the edits, the grid rows, the activity the form started or the stored table. The
 * helpers here build a People form with a grid, build the Orders form, and open whichever activity
 * a form started last. orders() must run before any jump or launch, so that Orders.ddb exists
 * under P.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static com.fenlatra.droiddb.RecordsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GridJumpTabsTest.RealTabHost.class, GridJumpTabsTest.RealTabSpec.class })
public class GridJumpTabsTest {
	/** Lets the real TabHost run (Robolectric's ShadowTabHost never adds indicators or tab content). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** Lets the real TabSpec keep its indicator and content (as RealTabHost). */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	static void people3() {
		// The rows are inserted as Dan, Ann, Bob, which is not in name order, so the grid's Name
		// sort shows up as Ann, Bob, Dan.
		rows("P", "People", PEOPLE, new Object[] { "Dan", 20 }, new Object[] { "Ann", 30 }, new Object[] { "Bob", 25 });
	}

	/** People form with a grid of its own table (current record variable 1, shown in an edit) and the grid op buttons. */
	static FormWriter peopleWithGrid() {
		FormWriter form = RecordsTest.people();
		// The edit bound to variable 1 shows the Name the grid has picked, and the edit on the
		// next line shows the Picked macro's result.
		form.edit(80, 56, 70, 20, null).bindVar(1, DT_STRING);
		form.edit(160, 56, 70, 20, null).bindVar(2, DT_STRING);
		// The first key has an empty name and DT_NONE, and the tests show headings of only Name
		// and Age, so it gets no visible column.
		FormWriter.Grid grid = form.grid(4, 80, 230, 100, "", "People", key("", DT_NONE, 0), form.key("Name"), form.key("Age"));
		grid.sort(form.key("Name")).variables(-1, 1).currentRecord(form.key("Name")).onChanged("Picked");
		String[] ops = { "First", "Prev", "Next", "Last", "Current" };
		// Each button's flags value is its index in ops (0 is First, 4 is Current), and tabOrder
		// ties the button to this grid through grid.index.
		for (int op = 0; op < ops.length; op++)
			form.button(4 + op * 46, 190, 44, 24, ops[op], act(A_GRID).flags(op).tabOrder(grid.index));
		// For example, when variable 1 is Bob, variable 2 becomes "Picked Bob".
		form.macro("Picked", assignVar(op(OP_CONCAT, val("Picked "), var(1)), 2, DT_STRING));
		return form;
	}

	static ListView grid(DroidDBMain main) {
		return App.views(main, ListView.class).get(0);
	}

	/** The texts of the grid's row at a list position (0 = headings). */
	static List<String> row(ListView grid, int position) {
		List<String> texts = new ArrayList<>();
		// Passing a null convert view makes the adapter build a fresh row, so the texts read here
		// never come from a recycled view.
		ViewGroup row = (ViewGroup) grid.getAdapter().getView(position, null, grid);
		for (int i = 0; i < row.getChildCount(); i++)
			texts.add(((TextView) row.getChildAt(i)).getText().toString());
		return texts;
	}

	@Test
	public void gridListsTheRecordsAndATapSelectsOne() throws Exception {
		people3();
		DroidDBMain main = open(peopleWithGrid(), "P");
		ListView grid = grid(main);
		// The count of 4 is the heading row plus the three records.
		assertEquals(4, grid.getCount());
		assertEquals(List.of("Name", "Age"), row(grid, 0));
		assertEquals(List.of("Ann", "30"), row(grid, 1));
		assertEquals(List.of("Dan", "20"), row(grid, 3));
		// Position 2 is Bob after sorting. A tap sets variable 1 and runs Picked, but the form's
		// own record stays Ann, 30.
		grid.performItemClick(null, 2, 2);
		App.idle();
		assertEquals(List.of("Ann", "30", "Bob", "Picked Bob"), edits(main));
		// A long press on position 3 (Dan) moves the form itself to Dan and also updates the
		// variable and the macro edit.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 3, 3);
		App.idle();
		assertNull(App.message());
		assertEquals(List.of("Dan", "20", "Dan", "Picked Dan"), edits(main));
	}

	@Test
	public void gridActionsMoveTheSelection() throws Exception {
		people3();
		DroidDBMain main = open(peopleWithGrid(), "P");
		List<String> picked = new ArrayList<>();
		for (String button : new String[] { "Prev", "First", "Next", "Next", "Next", "Prev", "Last", "First" }) {
			click(main, button);
			picked.add(edits(main).get(2));
		}
		// Prev before anything is picked leaves variable 1 empty, and the third Next stays on Dan
		// because Dan is the last row.
		assertEquals(List.of("", "Ann", "Bob", "Dan", "Dan", "Bob", "Dan", "Ann"), picked);
		// The form moves from Ann to Bob, Current moves the grid's selection to Bob, and so Next
		// lands on Dan.
		menu(main, R.id.next);
		click(main, "Current");
		click(main, "Next");
		assertEquals("Dan", edits(main).get(2));
		assertNull(App.message());
	}

	static final String ORDERS = "\"Person\" TEXT collate nocase, \"Item\" TEXT collate nocase";

	/** Writes form Orders (Person, Item by Item, variable 0 shown) into application P. */
	static void orders() throws Exception {
		rows("P", "Orders", ORDERS, new Object[] { "Bob", "Hat" }, new Object[] { "Ann", "Pen" }, new Object[] { "Ann", "Cup" });
		FormWriter orders = new FormWriter("Orders").column("Person", DT_STRING).column("Item", DT_STRING).index("Item").title("Orders");
		orders.edit(80, 4, 150, 20, "Person");
		orders.edit(80, 30, 150, 20, "Item");
		// This edit shows variable 0, so the tests can see a value carried over from the calling
		// form.
		orders.edit(80, 56, 150, 20, null).bindVar(0, DT_STRING);
		orders.write(new File(App.root(), "P/Orders.ddb"));
	}

	/** Opens the form the activity started last. */
	static DroidDBMain started(DroidDBMain main) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DroidDBMain.class.getName(), intent.getComponent().getClassName());
		// setup() runs the full activity lifecycle, and idle() lets any queued loading finish
		// before the test reads the views.
		DroidDBMain next = Robolectric.buildActivity(DroidDBMain.class, intent).setup().get();
		App.idle();
		nag();
		return next;
	}

	@Test
	public void jumpButtonOpensTheOtherFormOnTheMatchingRecords() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Ann", 30 }, new Object[] { "Cid", 25 });
		orders();
		FormWriter form = RecordsTest.people();
		form.button(4, 60, 70, 24, "Tag", assignVar(val("from People"), 0, DT_STRING));
		// The jump matches Orders' Person against the People Name. With 3 here, a person with no
		// orders gets record_not_found; the creating test passes 2 instead.
		form.button(4, 90, 70, 24, "Orders", jump("Orders.ddb", key("Person", DT_STRING, 1), 3, true).column("Name"));
		DroidDBMain main = open(form, "P");
		click(main, "Tag");
		click(main, "Orders");
		assertNull(App.message());
		DroidDBMain orders = started(main);
		assertEquals("Orders", orders.getTitle().toString());
		// Variable 0, set by Tag, arrives in Orders, which opens on Ann's order Pen.
		assertEquals(List.of("Ann", "Pen", "from People"), edits(orders));
		// Browsing lists only Ann's two orders, so the jump filters Orders to the matching Person.
		assertEquals(List.of("Pen", "Cup"), SearchFilterTest.browse(orders, 1));

		// Cid has no orders, so this jump shows the not-found dialog and starts no activity.
		menu(main, R.id.next);
		click(main, "Orders");
		assertEquals(main.getString(R.string.record_not_found), App.answer(AlertDialog.BUTTON_POSITIVE));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void gridOfAnotherFormListsTheKeysRecordsAndLongPressOpensThatForm() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Ann", 30 });
		orders();
		FormWriter form = RecordsTest.people();
		// The grid reads Orders.ddb rows whose Person equals this form's Name, sorted by Item.
		form.grid(4, 60, 230, 100, "Orders.ddb", "", key("Person", DT_STRING, 1), key("Item", DT_STRING, 2)).sort(key("Item", DT_STRING, 2)).bind("Name");
		DroidDBMain main = open(form, "P");
		ListView grid = grid(main);
		// The count is the heading row plus Ann's two orders; Bob's Hat is left out.
		assertEquals(3, grid.getCount());
		// Each row has a single text, Item. Cup comes before Pen because of the Item sort.
		assertEquals(List.of("Cup"), row(grid, 1));
		assertEquals(List.of("Pen"), row(grid, 2));
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
		App.idle();
		DroidDBMain orders = started(main);
		assertEquals(List.of("Ann", "Pen"), edits(orders).subList(0, 2));
		assertEquals(List.of("Pen", "Cup"), SearchFilterTest.browse(orders, 1));
	}

	@Test
	public void jumpCreatingWhenNeededOpensANewRecordWithTheKey() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Cid", 25 });
		orders();
		FormWriter form = RecordsTest.people();
		// With 2 instead of 3, a person with no orders gets a new Orders record whose Person is
		// preset to Cid.
		form.button(4, 90, 70, 24, "New order", jump("Orders.ddb", key("Person", DT_STRING, 1), 2, true).column("Name"));
		DroidDBMain main = open(form, "P");
		click(main, "New order");
		DroidDBMain orders = started(main);
		assertEquals(List.of("Cid", ""), edits(orders).subList(0, 2));
		App.views(orders, android.widget.EditText.class).get(1).setText("Mug");
		menu(orders, R.id.save);
		// Saving appends the new row after the three existing ones.
		assertEquals(List.of("Bob|Hat", "Ann|Pen", "Ann|Cup", "Cid|Mug"), table("P", "Orders", "Person,Item"));
	}

	@Test
	public void runExternalOpensTheOtherFormAndMayCloseThisOne() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Ann", 30 });
		orders();
		FormWriter form = RecordsTest.people();
		form.button(4, 60, 70, 24, "Run", "Run");
		// The macro first sets variable 0 and then launches Orders by its bare name.
		form.macro("Run", assignVar(val("passed"), 0, DT_STRING), act(A_RUN_EXTERNAL).command("Orders"));
		// This button names the same form through a backslash path and also asks to close the
		// current form.
		form.button(4, 90, 70, 24, "Go", act(A_RUN_EXTERNAL).command("forms\\Orders.ddb").closeForm());
		DroidDBMain main = open(form, "P");
		click(main, "Run");
		assertFalse(main.isFinishing());
		DroidDBMain orders = started(main);
		// The launch is not filtered, so Orders opens on its first record by Item, Ann's Cup, and
		// variable 0 shows "passed".
		assertEquals(List.of("Ann", "Cup", "passed"), edits(orders));
		click(main, "Go");
		assertTrue(main.isFinishing());
		assertEquals("Orders", started(main).getTitle().toString());
	}

	@Test
	public void tabsSwitchByTapAndBySelectTabAndRunTheSelectTabMacro() throws Exception {
		rows("P", "People", PEOPLE, new Object[] { "Ann", 30 });
		FormWriter form = RecordsTest.people().tabs("One", "Two").tabColors(0x000000, 0xFFFFFF);
		form.label(4, 60, 100, 20, "Page one");
		form.edit(4, 90, 100, 20, null).bindVar(3, DT_INTEGER);
		form.button(4, 120, 70, 24, "To two", act(A_SELECT_TAB, val(1)));
		form.label(4, 60, 100, 20, "Page two").tab(1);
		form.edit(4, 90, 100, 20, null).bindVar(3, DT_INTEGER).tab(1);
		// currenttab is 1 on page two, so the target is 1 - 5 = -4, and the test expects this to
		// end on tab 0.
		form.button(4, 120, 70, 24, "To one", act(A_SELECT_TAB, op(OP_MINUS, scalar("currenttab"), val(5)))).tab(1);
		// The macro sets variable 3 to currenttab + 10: opening the form gives 10, and switching
		// to tab two gives 11.
		form.event(EV_SELECT_TAB, "Tabbed").macro("Tabbed", assignVar(op(OP_PLUS, scalar("currenttab"), val(10)), 3, DT_INTEGER));
		DroidDBMain main = open(form, "P");
		TabHost tabs = App.views(main, TabHost.class).get(0);
		assertEquals(0, tabs.getCurrentTab());
		assertTrue(App.texts(main).contains("Page one"));
		assertFalse(App.texts(main).contains("Page two"));
		assertEquals(List.of("Ann", "30", "10"), edits(main));

		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		App.idle();
		assertEquals(1, tabs.getCurrentTab());
		assertTrue(App.texts(main).contains("Page two"));
		// Only page two's edit is listed now, and it shows 11.
		assertEquals(List.of("11"), edits(main));
		// Child 1 of each tab indicator is its title TextView.
		TextView one = (TextView) ((ViewGroup) tabs.getTabWidget().getChildTabViewAt(0)).getChildAt(1);
		TextView two = (TextView) ((ViewGroup) tabs.getTabWidget().getChildTabViewAt(1)).getChildAt(1);
		assertEquals("One", one.getText().toString());
		// The selected tab's title takes the first tab color and the other tab's title takes the
		// second, each with full alpha added.
		assertEquals(0xFF000000, two.getCurrentTextColor());
		assertEquals(0xFFFFFFFF, one.getCurrentTextColor());

		click(main, "To one");
		assertEquals(0, tabs.getCurrentTab());
		click(main, "To two");
		assertEquals(1, tabs.getCurrentTab());
		assertNull(App.message());
	}
}
