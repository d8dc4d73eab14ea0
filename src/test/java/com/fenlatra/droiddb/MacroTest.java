/*
 * Robolectric tests that build a form with FormWriter, open it through the App helpers and run its
 * macros from a button, a form menu item, record and tab events and a timer. They check the
 * messages, edit texts, toasts, sounds, view states and started activities that result. The form()
 * helper builds the shared Things form whose button runs macro Go. open() inserts a record and
 * answers the reminder first, so the dialogs that follow come only from the macro. click() and
 * answers() collect message texts by answering each dialog with OK, and pass() advances both real
 * and looper time for steps that wait on threads.
 */
package com.fenlatra.droiddb;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabWidget;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MacroTest {
	/** Things(Name, Count): edits Name (0), Count (1), variable 0 (2), then a button Go (3) running macro Go. */
	static FormWriter form(Action... go) {
		// Count is an integer column, so text assigned to it must convert. The order of the edit()
		// calls fixes the indexes that text() uses.
		FormWriter f = new FormWriter("Things").column("Name", DT_STRING).column("Count", DT_INTEGER).index("Name");
		f.edit(80, 4, 150, 20, "Name");
		f.edit(80, 30, 150, 20, "Count");
		// With no column and bindVar(0), this edit shows variable 0 rather than a field.
		f.edit(80, 56, 150, 20, null).bindVar(0, DT_STRING);
		f.button(4, 90, 70, 24, "Go", "Go");
		f.macro("Go", go);
		return f;
	}

	/** Opens the app, inserts a record from the menu and answers the reminder that the first save shows. */
	static DroidDBMain open(FormWriter f, String app) throws Exception {
		DroidDBMain main = App.open(f, app).get();
		// Inserting leaves the shown record, which can fire record events. The idle lets the
		// reminder dialog appear before it is checked.
		shadowOf(main).clickMenuItem(R.id.insert);
		App.idle();
		// Checking the reminder's text makes the test fail if any other dialog is pending instead.
		assertEquals(string(R.string.warn_nag), App.answer(BUTTON_POSITIVE));
		return main;
	}

	/** Clicks the button and answers each message with OK; returns the messages in order. */
	static List<String> click(DroidDBMain main, String button) {
		App.find(main, Button.class, button).performClick();
		return answers();
	}

	/**
	 * Idles first so dialogs posted by the click are showing. Each OK may let the macro go on and
	 * post its next dialog, so the loop collects every message of a run in order. It returns an
	 * empty list when the macro shows none.
	 */
	static List<String> answers() {
		App.idle();
		List<String> messages = new ArrayList<String>();
		while (App.dialog() != null)
			messages.add(App.answer(BUTTON_POSITIVE));
		return messages;
	}

	/** Lets the macro's delay threads post, and runs the main looper for ms of device time. */
	static void pass(long ms) throws InterruptedException {
		// Each 100 ms of looper time comes after a 20 ms real sleep, so delay threads can post
		// before the looper runs. The time is rounded up to whole steps: 250 ms runs three steps,
		// 300 ms.
		for (long t = 0; t < ms; t += 100) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static String text(DroidDBMain main, int edit) {
		// Indexes count edits in form order: 0 Name, 1 Count, 2 variable 0.
		return App.views(main, EditText.class).get(edit).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void buttonRunsMacroAssigningColumnAndVariable() throws Exception {
		// Count is set to 7 before the variable step reads it, so variable 0 becomes "n" + 7 =
		// "n7". A later step therefore sees an earlier assignment.
		DroidDBMain main = open(form(assign(val("7"), "Count"), assignVar(op(OP_CONCAT, val("n"), field("Count", DT_INTEGER)), 0, DT_STRING),
				message(val("Done"))), "Things");
		assertEquals(Arrays.asList("Done"), click(main, "Go"));
		assertEquals("7", text(main, 1));
		assertEquals("n7", text(main, 2));
	}

	@Test
	public void assigningEmptyClearsNumberAndBadTextAborts() throws Exception {
		// Assigning "" clears the integer Count, and "" into Name passes. "x" into Count fails
		// conversion, so the error is the last message and "not reached" never shows.
		DroidDBMain main = open(form(assign(val(3), "Count"), assign(val(""), "Count"), assign(val(""), "Name"), message(val("cleared")),
				assign(val("x"), "Count"), message(val("not reached"))), "Things");
		assertEquals(Arrays.asList("cleared", string(R.string.err_conversion_error)), click(main, "Go"));
		assertEquals("", text(main, 1));
	}

	@Test
	public void formMenuItemRunsMacro() throws Exception {
		FormWriter f = form(message(val("From menu")));
		// The item's action A_RUN_MACRO names macro Go, which here only shows "From menu".
		f.menu("Tools").item("Say", A_RUN_MACRO, "Go");
		DroidDBMain main = open(f, "Things");
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		// The form's menu is the first top-level item, and Say is its first sub-item.
		MenuItem say = menu.getItem(0).getSubMenu().getItem(0);
		assertEquals("Say", say.getTitle().toString());
		main.onOptionsItemSelected(say);
		assertEquals(Arrays.asList("From menu"), answers());
	}

	@Test
	public void showAndLeaveRecordEventsRunMacros() throws Exception {
		// form() with no actions gives macro Go no steps, so only the two event macros show
		// messages.
		FormWriter f = form().event(EV_SHOW_RECORD, "Shown").event(EV_LEAVE_RECORD, "Left");
		f.macro("Shown", message(val("shown")));
		f.macro("Left", message(val("left")));
		// App.open is used instead of open(), so the Shown event that fires on opening is seen
		// before any insert.
		DroidDBMain main = App.open(f, "Things").get();
		assertEquals(Arrays.asList("shown"), answers());
		shadowOf(main).clickMenuItem(R.id.insert);
		// Inserting runs Left for the old record, then the reminder, then Shown for the new empty
		// record.
		assertEquals(Arrays.asList("left", string(R.string.warn_nag), "shown"), answers());
	}

	@Test
	public void timerRunsMacroLater() throws Exception {
		FormWriter f = form(timer(val(2), "Tick"));
		f.macro("Tick", message(val("tick")));
		DroidDBMain main = open(f, "Things");
		// The timer step returns at once with no message. The value 2 fires Tick after 1900 ms but
		// by 2100 ms.
		assertEquals(Arrays.asList(), click(main, "Go"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(App.dialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Arrays.asList("tick"), answers());
	}

	@Test
	public void runMacroReturnsToCallerAndAbortEndsAll() throws Exception {
		FormWriter f = form(runMacro("Sub"), message(val("after sub")), runMacro("Stop"), message(val("after stop")));
		f.macro("Sub", message(val("in sub")), act(A_MACRO_RETURN), message(val("after return")));
		f.macro("Stop", act(A_MACRO_ABORT), message(val("after abort")));
		DroidDBMain main = open(f, "Things");
		// Sub returns before "after return", so the caller goes on with "after sub". The abort in
		// Stop ends Stop and Go alike, so "after abort" and "after stop" never show.
		assertEquals(Arrays.asList("in sub", "after sub"), click(main, "Go"));
	}

	@Test
	public void skipStepsAndGoToLabel() throws Exception {
		// Trace: skip 2 passes "one" and "two", the true goto jumps past "four" to End, and the
		// false goto falls through to "six". Variable 1 starts at 0 and is incremented. Skip -1
		// returns to the increment while the value is below 3, so it runs three times before
		// "count 3".
		DroidDBMain main = open(form(skip(val(2)), message(val("one")), message(val("two")), message(val("three")),
				gotoIf(op(OP_EQ, val(1), val(1)), "End"), message(val("four")), macroLabel("End"), message(val("five")),
				gotoIf(op(OP_EQ, val(1), val(2)), "End"), message(val("six")), assignVar(val(0), 1, DT_INTEGER),
				assignVar(op(OP_PLUS, var(1), val(1)), 1, DT_INTEGER), skip(iff(op(OP_LT, var(1), val(3)), val(-1), val(0))),
				message(op(OP_CONCAT, val("count "), var(1)))), "Things");
		assertEquals(Arrays.asList("three", "five", "six", "count 3"), click(main, "Go"));
	}

	@Test
	public void branchErrors() throws Exception {
		// The condition 1 is true, so the jump to an unknown label ends the macro with the error
		// and the label name. "after" is not shown.
		FormWriter f = form(gotoIf(val(1), "Nowhere"), message(val("after")));
		f.button(4, 120, 70, 24, "Far", "Far");
		// Only one step follows the skip, so skipping 3 goes past the end.
		f.macro("Far", skip(val(3)), message(val("a")));
		DroidDBMain main = open(f, "Things");
		assertEquals(Arrays.asList(string(R.string.err_go_to_label_not_found) + " Nowhere"), click(main, "Go"));
		assertEquals(Arrays.asList(string(R.string.err_skipped_too_far)), click(main, "Far"));
	}

	@Test
	public void messageOkAndYesNo() throws Exception {
		// Flags 4 make a message that also takes a negative answer. OK on "Skip?" skips "no 1",
		// while the negative answer on "Skip again?" lets "no 2" run.
		DroidDBMain main = open(form(message(val("Hello")), message(val("Skip?")).flags(4), message(val("no 1")),
				message(val("Skip again?")).flags(4), message(val("no 2")), message(val("end"))), "Things");
		App.find(main, Button.class, "Go").performClick();
		App.idle();
		assertEquals("Hello", App.answer(BUTTON_POSITIVE));
		assertEquals("Skip?", App.answer(BUTTON_POSITIVE));
		assertEquals("Skip again?", App.answer(BUTTON_NEGATIVE));
		assertEquals(Arrays.asList("no 2", "end"), answers());
	}

	@Test
	public void toastAndSleep() throws Exception {
		DroidDBMain main = open(form(toast(val("Saved")), act(A_SLEEP, val(3)), message(val("awake"))), "Things");
		App.find(main, Button.class, "Go").performClick();
		App.idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// The sleep is 3 s: after 2500 ms no dialog shows, and by 3200 ms "awake" does.
		pass(2500);
		assertNull(App.dialog());
		pass(700);
		assertEquals(Arrays.asList("awake"), answers());
	}

	static DataSource sound(String name) {
		// Builds the data source of a raw resource by name. The same value registers media info
		// and is compared with what the players started.
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("android.resource://com.fenlatra.droiddb/raw/" + name));
	}

	@Test
	public void beepPlaysSoundsAndFallsBackToHand() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records the shadow of every MediaPlayer the app creates, so the test can later find
		// which ones reached STARTED.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// The shadow player can only play a data source that has media info registered. These give
		// both sounds a duration of 100 ms.
		ShadowMediaPlayer.addMediaInfo(sound("question"), new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.addMediaInfo(sound("hand"), new ShadowMediaPlayer.MediaInfo(100, 0));
		// The first beep plays the question sound. The second names a file that does not exist and
		// plays the hand sound instead, and the macro still goes on to "after".
		DroidDBMain main = open(form(act(A_BEEP).flags(0x20), act(A_BEEP).flags(0x70).command("missing.wav"), message(val("after"))), "Things");
		assertEquals(Arrays.asList("after"), click(main, "Go"));
		List<DataSource> started = new ArrayList<DataSource>();
		for (ShadowMediaPlayer p : players)
			if (p.getState() == ShadowMediaPlayer.State.STARTED)
				started.add(p.getDataSource());
		assertEquals(Arrays.asList(sound("question"), sound("hand")), started);
	}

	@Test
	public void hideShowAndSetFocus() throws Exception {
		// In this form tab order n matches edit index n. Go hides Count (flags 1) and focuses the
		// variable edit, and Show makes Count visible again and focuses it.
		FormWriter f = form(act(A_HIDE_SHOW).flags(1).tabOrder(1), act(A_SET_FOCUS).tabOrder(2));
		f.button(4, 120, 70, 24, "Show", "Show");
		f.macro("Show", act(A_HIDE_SHOW).tabOrder(1), act(A_SET_FOCUS).tabOrder(1));
		DroidDBMain main = open(f, "Things");
		List<EditText> edits = App.views(main, EditText.class);
		click(main, "Go");
		assertEquals(View.INVISIBLE, edits.get(1).getVisibility());
		assertTrue(edits.get(2).hasFocus());
		click(main, "Show");
		assertEquals(View.VISIBLE, edits.get(1).getVisibility());
		assertTrue(edits.get(1).hasFocus());
	}

	@Test
	public void variablesAreSharedByTheFormsOfAnApplication() throws Exception {
		// A form with no table and one edit bound to variable 0. It is written both as a second
		// form of app Alpha and as the app Beta.
		FormWriter other = new FormWriter("");
		other.edit(80, 4, 150, 20, null).bindVar(0, DT_STRING);
		other.write(new File(App.root(), "Alpha/Other.ddb"));
		FormWriter f = form(assignVar(val("kept"), 0, DT_STRING), act(A_RUN_EXTERNAL).command("Other.ddb"));
		other.writeApp(App.root(), "Beta");
		DroidDBMain alpha = open(f, "Alpha");
		click(alpha, "Go");
		// The activity that A_RUN_EXTERNAL started is built by hand from its intent. It shows
		// "kept", which Alpha's Go stored.
		DroidDBMain otherForm = Robolectric.buildActivity(DroidDBMain.class, shadowOf(alpha).getNextStartedActivity()).setup().get();
		assertEquals("kept", App.texts(otherForm).get(0));
		// A separate app starts with an empty variable 0 unless an "@var(0)" extra gives it a
		// value.
		assertEquals("", App.texts(App.launch(start("Beta")).get()).get(0));
		assertEquals("given", App.texts(App.launch(start("Beta").putExtra("@var(0)", "given")).get()).get(0));
	}

	static Intent start(String app) {
		// The launcher names the application to open in the "parameter" extra.
		return new Intent().putExtra("parameter", app);
	}

	@Test
	@Config(shadows = { GridJumpTabsTest.RealTabHost.class, GridJumpTabsTest.RealTabSpec.class })
	public void selectTabEventRunsMacro() throws Exception {
		FormWriter f = form().tabs("One", "Two").event(EV_SELECT_TAB, "Tab");
		f.macro("Tab", message(op(OP_CONCAT, val("tab "), scalar("currenttab"))));
		DroidDBMain main = App.open(f, "Things").get();
		// Opening the form fires the select-tab event for tab 0, and clicking tab index 1 fires it
		// again with currenttab 1.
		assertEquals(Arrays.asList("tab 0"), answers());
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		assertEquals(Arrays.asList("tab 1"), answers());
	}
}
