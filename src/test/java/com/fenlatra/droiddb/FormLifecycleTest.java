/*
 * Tests a Crew form on a People table through its lifetime: launch, refused forms, pause and
 * resume, the ways of closing, the options menu and record navigation. Most tests first seed the
 * database directly with SQLite, then open the form through App.open or the launcher and read
 * results back from the edit texts or with rows. Every alert shown along the way is answered by
 * dismiss, which click, pick, open and reopen call after each step, so tests only see messages
 * they collect themselves. menu rebuilds the options menu as a string so whole menus can be
 * compared in one assertion.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Opening a form, pause/resume, close, options menu, record navigation. */
@RunWith(RobolectricTestRunner.class)
public class FormLifecycleTest {
	/** Crew form: the show-record macro copies the upper-cased name into variable 0, shown in the third edit. */
	static FormWriter crew() {
		// Name is the index, so navigation follows name order rather than insertion order.
		FormWriter f = new FormWriter("People").column("Name", DT_STRING).column("Age", DT_INTEGER).index("Name").title("Crew");
		f.label(4, 4, 70, 20, "Name:");
		f.edit(80, 4, 150, 20, "Name");
		f.edit(80, 30, 150, 20, "Age");
		f.edit(80, 120, 150, 20, null).bindVar(0, DT_STRING);
		f.button(4, 60, 50, 24, "First", act(A_FIRST));
		f.button(60, 60, 50, 24, "Prev", act(A_PREV));
		f.button(116, 60, 50, 24, "Next", act(A_NEXT));
		f.button(172, 60, 50, 24, "Last", act(A_LAST));
		f.button(4, 90, 50, 24, "Exit", act(A_EXIT));
		// Each time a record is shown, the upper-cased Name is copied into variable 0, which the
		// third edit displays.
		f.macro("Shown", assignVar(scalar("ucase", f.ref("Name")), 0, DT_STRING));
		return f.event(EV_SHOW_RECORD, "Shown");
	}

	/** Creates Crew/Crew.db as the app would, with the names (ages 20, 21, ...). */
	static File seed(String... names) {
		File db = new File(App.root(), "Crew/Crew.db");
		db.getParentFile().mkdirs();
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
		// The schema places OID and TIMESTAMP before the form's own columns, the same order the
		// launch test checks on a database the app creates.
		d.execSQL("create table People (OID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP TEXT, Name TEXT collate nocase, Age INTEGER)");
		for (int i = 0; i < names.length; i++)
			d.execSQL("insert into People (Name, Age) values (?, ?)", new Object[] { names[i], 20 + i });
		d.close();
		return db;
	}

	static List<String> rows(String sql) {
		// A separate read-only connection is opened on each call and closed afterwards.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(App.root(), "Crew/Crew.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> rows = new ArrayList<>();
		try (Cursor c = d.rawQuery(sql, null)) {
			while (c.moveToNext())
				rows.add(c.getString(0));
		}
		d.close();
		return rows;
	}

	/** Answers every message showing with its first button; returns the messages. */
	static List<String> dismiss() {
		List<String> messages = new ArrayList<>();
		// The cap of 10 stops the loop if answering a dialog keeps bringing up another.
		for (int i = 0; i < 10 && App.dialog() != null; i++)
			messages.add(App.answer(AlertDialog.BUTTON_POSITIVE));
		return messages;
	}

	/** Opens the form from the launcher and answers the messages on the way (the reminder). */
	static DroidDBMain open(FormWriter form) throws Exception {
		ActivityController<DroidDBMain> main = App.open(form, "Crew");
		dismiss();
		return main.get();
	}

	/** Reopens the last application from the launcher. */
	static ActivityController<DroidDBMain> reopen() {
		// An empty intent makes the launcher reopen the last application.
		ActivityController<DroidDBMain> main = App.launch(new Intent());
		dismiss();
		return main;
	}

	static void click(DroidDBMain main, String button) {
		App.find(main, Button.class, button).performClick();
		App.idle();
		dismiss();
	}

	static void pick(DroidDBMain main, int id) {
		// clickMenuItem returns false when the activity does not handle the id, which fails the
		// test.
		assertTrue(shadowOf(main).clickMenuItem(id));
		App.idle();
		dismiss();
	}

	static List<String> fields(DroidDBMain main) {
		List<String> texts = new ArrayList<>();
		for (EditText edit : App.views(main, EditText.class))
			texts.add(edit.getText().toString());
		return texts;
	}

	/** The options menu the activity builds, as "Sub: item item Sub2: ..."; null when it shows none. */
	static String menu(DroidDBMain main) {
		// The PopupMenu only supplies an empty Menu for the activity to fill; a false return means
		// no menu is shown.
		Menu menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
		if (!main.onCreateOptionsMenu(menu))
			return null;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			s.append(menu.getItem(i).getTitle()).append(':');
			for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++)
				s.append(' ').append(menu.getItem(i).getSubMenu().getItem(j).getTitle());
			// A space separates sub-menus, with none after the last one.
			s.append(i < menu.size() - 1 ? " " : "");
		}
		return s.toString();
	}

	@Test
	public void opensTheFormFromTheLauncher() throws Exception {
		FormWriter f = crew();
		f.macroOnStartup("Hello", message(val("Welcome")));
		ActivityController<DroidDBMain> controller = App.open(f, "Crew");
		assertEquals(Arrays.asList("Welcome"), dismiss());
		DroidDBMain main = controller.get();
		assertEquals("Crew", main.getTitle().toString());
		// The default design size is 240 by 320, and since the width is not greater than the
		// height, portrait is requested.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		// On an empty table the three edits are blank, and so is the variable edit because the
		// upper-cased name is empty.
		assertEquals(Arrays.asList("Name:", "", "", "", "First", "Prev", "Next", "Last", "Exit"), App.texts(main));
		// Designed for 240 pixels, shown on 320: x 80 -> 106, width 150 -> 200.
		EditText name = App.views(main, EditText.class).get(0);
		// 80 scaled by 320/240 is 106.67, which is truncated to 106.
		assertEquals(106, name.getLeft());
		assertEquals(200, name.getWidth());
		assertEquals(Arrays.asList("OID", "TIMESTAMP", "Name", "Age"), rows("select name from pragma_table_info('People')"));
	}

	@Test
	public void opensOnTheRecordLastShownAndRunsTheShowRecordMacro() throws Exception {
		seed("Cy", "Ann", "Bob");
		DroidDBMain main = open(crew());
		// With no stored position the form opens on the first record in index order, Ann (age 21),
		// not the first one inserted.
		assertEquals(Arrays.asList("Ann", "21", "ANN"), fields(main));
		click(main, "Next");
		main.onBackPressed();
		App.idle();
		assertTrue(main.isFinishing());
		// Back after Next stores Bob's position, so reopening lands on Bob.
		assertEquals(Arrays.asList("Bob", "22", "BOB"), fields(reopen().get()));
	}

	@Test
	public void refusedFormsReportWhyAndCloseOnBack() throws Exception {
		Calendar now = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1.
		int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
		// Version 12 lacks the Android bit, 0x2000000B is one below the valid version and
		// 0x2000000D one above; day 0 of this month is already past, so that form has expired.
		Object[][] cases = { { crew().version(12), R.string.err_not_android_form },
				{ crew().version(0x2000000B), R.string.err_form_too_old },
				{ crew().version(0x2000000D), R.string.err_runtime_too_old },
				{ crew().expiry(DroidDBEval.date(year, month, 0)), R.string.err_eval },
				{ crew().password("secret"), null } };
		for (Object[] c : cases) {
			DroidDBMain main = App.open((FormWriter) c[0], "Crew").get();
			String message = App.answer(AlertDialog.BUTTON_POSITIVE);
			// The password refusal is checked by literal text because it has no string resource in
			// this table.
			assertTrue(message, message.contains(c[1] == null ? "Passwords not supported" : main.getString((Integer) c[1])));
			// A refused form builds no options menu.
			assertNull(menu(main));
			main.onBackPressed();
			assertTrue(main.isFinishing());
		}
		// A form that expires later this month opens after a warning.
		ActivityController<DroidDBMain> main = App.open(crew().expiry(DroidDBEval.date(year, month, 31)), "Crew");
		assertEquals(main.get().getString(R.string.warn_eval), dismiss().get(0));
		assertEquals("Crew", main.get().getTitle().toString());
	}

	@Test
	public void pauseSavesTheRecordAndItsPositionResumeKeepsThem() throws Exception {
		seed("Ann", "Bob", "Cy");
		ActivityController<DroidDBMain> controller = App.open(crew(), "Crew");
		dismiss();
		DroidDBMain main = controller.get();
		click(main, "Next");
		App.views(main, EditText.class).get(1).setText("77");
		// Pausing writes the pending edit of 77 to Bob's row before the activity resumes.
		controller.pause();
		assertEquals(Arrays.asList("77"), rows("select Age from People where Name = 'Bob'"));
		controller.resume();
		App.idle();
		assertEquals(Arrays.asList("Bob", "77", "BOB"), fields(main));
		// The position stored on pause opens the form on Bob again.
		assertEquals("Bob", fields(reopen().get()).get(0));
	}

	@Test
	public void backMenuCloseAndExitButtonSaveTheRecordAndClose() throws Exception {
		seed("Ann", "Bob", "Cy");
		// Opening and closing once stores Ann's position, so every reopen in the loop lands on Ann
		// and writes 90, 91 and 92 to her age.
		open(crew()).onBackPressed();
		for (int way = 0; way < 3; way++) {
			DroidDBMain main = reopen().get();
			App.views(main, EditText.class).get(1).setText("9" + way);
			if (way == 0)
				main.onBackPressed();
			else if (way == 1)
				shadowOf(main).clickMenuItem(R.id.close);
			else
				App.find(main, Button.class, "Exit").performClick();
			App.idle();
			assertTrue(main.isFinishing());
			assertEquals(Arrays.asList("9" + way), rows("select Age from People where Name = 'Ann'"));
		}
	}

	@Test
	public void defaultMenuLeavesOutWhatTheFormHasNot() throws Exception {
		seed("Ann");
		// Every default item appears for a form that has a table and allows inserts and deletes.
		assertEquals("Record: First Previous Next Last Search Save Insert Delete Close Options: Import Export Clear Recalc About",
				menu(open(crew())));
		// Disallowing inserts and deletes removes those two items from the Record sub-menu.
		assertEquals("Record: First Previous Next Last Search Save Close Options: Import Export Clear Recalc About",
				menu(open(crew().options(false, false, true))));
		FormWriter tableless = new FormWriter("").title("Calc");
		tableless.label(4, 4, 70, 20, "Sum");
		// A form without a table keeps only Close, Recalc and About.
		assertEquals("Record: Close Options: Recalc About", menu(open(tableless)));
		// 0x1E is the required 0x0E plus 0x10, which asks for an empty menu bar, so no menu is
		// shown at all.
		assertNull(menu(open(crew().formFlags(0x1E))));
	}

	@Test
	public void formMenuRunsItsItemsAndLongBackOpensIt() throws Exception {
		seed("Ann", "Bob", "Cy");
		FormWriter f = crew();
		f.macro("Greet", message(val("Hi")));
		// Items follow the most recent menu call, so Close goes into More.
		f.menu("Go").item("Last", A_LAST).item("Greet", A_RUN_MACRO, "Greet").item("Beep", A_BEEP).menu("More").item("Close", A_EXIT);
		DroidDBMain main = open(f);
		assertEquals("Go: Last Greet Beep More: Close", menu(main));
		pick(main, R.id.last);
		assertEquals(Arrays.asList("Cy", "22", "CY"), fields(main));
		// A menu item that runs a macro gets the id 0x7FFF0000 combined with the index of the
		// macro's begin button.
		assertTrue(shadowOf(main).clickMenuItem(0x7FFF0000 | f.macroIndex("Greet")));
		assertEquals("Hi", App.answer(AlertDialog.BUTTON_POSITIVE));
		// Id 0 matches no item, so the click is not handled.
		assertFalse(shadowOf(main).clickMenuItem(0));

		ShadowWindowManagerImpl windows = Shadow.extract(main.getWindowManager());
		int count = windows.getViews().size();
		// A long press on back opens the form menu as an extra window, which the next assertions
		// count and inspect.
		assertTrue(main.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		App.idle();
		assertEquals(count + 1, windows.getViews().size());
		assertTrue(texts(windows.getViews().get(count)).containsAll(Arrays.asList("Go", "More")));
	}

	/**
	 * Collects the text of every TextView in the tree, depth first, parent before children.
	 */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	@Test
	public void navigationButtonsAndMenuItemsWalkTheIndexOrder() throws Exception {
		seed("Cy", "Ann", "Bob");
		DroidDBMain main = open(crew());
		// Each pair is a button and the name expected afterwards; Prev on the first record stays
		// on Ann and Next on the last stays on Cy.
		String[] steps = { "Prev", "Ann", "Next", "Bob", "Last", "Cy", "Next", "Cy", "Prev", "Bob", "First", "Ann" };
		for (int i = 0; i < steps.length; i += 2) {
			click(main, steps[i]);
			assertEquals(steps[i], Arrays.asList(steps[i + 1], steps[i + 1].toUpperCase()), Arrays.asList(fields(main).get(0), fields(main).get(2)));
		}
		// Starting from Ann: Last reaches Cy, Previous Bob, First Ann and Next Bob.
		int[] items = { R.id.last, R.id.previous, R.id.first, R.id.next };
		String[] names = { "Cy", "Bob", "Ann", "Bob" };
		for (int i = 0; i < items.length; i++) {
			pick(main, items[i]);
			assertEquals(names[i], fields(main).get(0));
		}
		// Moving off a record writes its pending edit.
		App.views(main, EditText.class).get(1).setText("50");
		// Moving from Bob to Cy writes 50 to Bob's row.
		click(main, "Next");
		assertEquals(Arrays.asList("50"), rows("select Age from People where Name = 'Bob'"));
	}

	@Test
	public void doublesInTheFormReadBackExactly() throws Exception {
		FormWriter f = new FormWriter("People").column("Name", DT_STRING).column("Age", DT_DOUBLE).title("Crew");
		// format(9) sets nine fraction digits on the double edit, and the default value is 0.1.
		f.edit(4, 4, 150, 20, "Age").defaultValue(0.1).format(9);
		// seed with no names only creates the empty table and returns the file, so one row can be
		// added here.
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(seed(), null);
		d.execSQL("insert into People (Name) values ('Ann')");
		d.close();
		// The exact text 0.100000000 shows that 0.1 read back from the form has no rounding drift
		// in the ninth digit.
		assertEquals(Arrays.asList("0.100000000"), fields(open(f)));
	}
}
