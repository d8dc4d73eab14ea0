/*
 * Exercises the form's file actions (open, write, read, close, delete) under Robolectric by
 * building a Files form with FormWriter, opening it through MacroTest.open and clicking buttons
 * that run macros. Each test checks what the macros leave on disk and in the edit controls, or the
 * error texts a click returns. When an action names no column, the file is chosen in a dialog,
 * driven through App.dialog, App.answer and pick. The static helpers build the button and macro
 * lists; read and app inspect the results.
 */
package com.fenlatra.droiddb;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
	/** Files(Path, Line): edits Path (0), Line (1), variable 0 (2), then a button per macro {name, steps...}. */
	static FormWriter form(Object[]... macros) {
		// Path is the index column, and macros read file names from it and write lines to Line.
		FormWriter f = new FormWriter("Files").column("Path", DT_STRING).column("Line", DT_STRING).index("Path");
		f.edit(80, 4, 150, 20, "Path");
		f.edit(80, 30, 150, 20, "Line");
		// The unbound third edit shows variable 0, so a read into that variable appears as edit
		// text 2.
		f.edit(80, 56, 150, 20, null).bindVar(0, DT_STRING);
		// Buttons are stacked 30 units apart from y 90, and each label equals its macro name so
		// MacroTest.click can find it.
		for (int i = 0; i < macros.length; i++)
			f.button(4, 90 + 30 * i, 70, 24, (String) macros[i][0], (String) macros[i][0]);
		for (Object[] m : macros)
			f.macro((String) m[0], Arrays.copyOfRange(m, 1, m.length, Action[].class));
		return f;
	}

	/**
	 * Packs a name and its steps into the single Object array shape that form expects.
	 */
	static Object[] macro(String name, Action... steps) {
		Object[] m = new Object[steps.length + 1];
		m[0] = name;
		System.arraycopy(steps, 0, m, 1, steps.length);
		return m;
	}

	/**
	 * The access code is stored as the action's flags; in these tests 2 starts a new file, 1
	 * appends and 0 reads.
	 */
	static Action open(int number, int access) { return act(A_FILE_OPEN).file(number).flags(access); }
	static Action write(int number, String text) { return act(A_FILE_WRITE, val(text)).file(number); }
	static Action close(int number) { return act(A_FILE_CLOSE).file(number); }

	static File app() { return new File(App.root(), "Files"); }

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writeReadAndDeleteFileNamedByColumn() throws Exception {
		// flags(1) on the "sec" write leaves out the line end, so "sec" and "ond" land on one
		// line; reopening with access 1 appends "third".
		DroidDBMain main = MacroTest.open(form(
				macro("Write", assign(val("notes.txt"), "Path"), open(1, 2).column("Path"), write(1, "first"), write(1, "sec").flags(1),
						write(1, "ond"), close(1), open(2, 1).column("Path"), write(2, "third"), close(0)),
				macro("Read", open(3, 0).column("Path"), act(A_FILE_READ).file(3).column("Line"), act(A_FILE_READ).file(3).var(0, DT_STRING),
						close(3)),
				macro("Delete", act(A_FILE_DELETE).column("Path"))), "Files");
		File notes = new File(app(), "notes.txt");
		assertEquals(Arrays.asList(), MacroTest.click(main, "Write"));
		// Each written line ends with CR LF.
		assertEquals("first\r\nsecond\r\nthird\r\n", read(notes));
		assertEquals(Arrays.asList(), MacroTest.click(main, "Read"));
		// Successive reads advance through the file: the first line goes to the Line column, the
		// second to variable 0.
		assertEquals("first", MacroTest.text(main, 1));
		assertEquals("second", MacroTest.text(main, 2));
		MacroTest.click(main, "Delete");
		assertFalse(notes.exists());
	}

	@Test
	public void fileWithoutColumnIsChosenInTheDialog() throws Exception {
		DroidDBMain main = MacroTest.open(form(macro("Save", open(1, 2), write(1, "hello"), close(1)),
				macro("Load", open(1, 0), act(A_FILE_READ).file(1).var(0, DT_STRING), close(1)),
				macro("Delete", act(A_FILE_DELETE))), "Files");
		App.find(main, Button.class, "Save").performClick();
		App.idle();
		AlertDialog chooser = App.dialog();
		// The chooser starts in the root folder and shows that folder's path as its title.
		assertEquals(App.root().getAbsolutePath(), shadowOf(chooser).getTitle().toString());
		((EditText) shadowOf(chooser).getView()).setText("saved.txt");
		App.answer(BUTTON_POSITIVE);
		// A name typed into the chooser is resolved against the root folder, not the app folder.
		File saved = new File(App.root(), "saved.txt");
		assertEquals("hello\r\n", read(saved));

		App.find(main, Button.class, "Load").performClick();
		App.idle();
		pick("saved.txt");
		assertEquals("hello", MacroTest.text(main, 2));

		App.find(main, Button.class, "Delete").performClick();
		App.idle();
		pick("saved.txt");
		assertFalse(saved.exists());
	}

	/** Clicks the named entry of the file chooser showing now. */
	static void pick(String name) {
		AlertDialog chooser = App.dialog();
		List<CharSequence> items = Arrays.asList(shadowOf(chooser).getItems());
		// The assertion message lists the offered entries, so a missing file shows what was there
		// instead.
		assertTrue(name + " in " + items, items.contains(name));
		shadowOf(chooser).clickOnItem(items.indexOf(name));
		App.idle();
	}

	@Test
	public void fileNumberAndAccessErrors() throws Exception {
		DroidDBMain main = MacroTest.open(form(macro("Number", act(A_FILE_READ).file(9).var(0, DT_STRING)),
				macro("Unopened", act(A_FILE_READ).file(4).var(0, DT_STRING)),
				macro("Read", assign(val("out.txt"), "Path"), open(1, 2).column("Path"), act(A_FILE_READ).file(1).var(0, DT_STRING)),
				macro("Write", open(1, 0).column("Path"), write(1, "x"))), "Files");
		String io = "java.io.IOException: ";
		// File number 9 is rejected before any open or read is attempted.
		assertEquals(Arrays.asList(io + string(R.string.err_file_number_invalid)), MacroTest.click(main, "Number"));
		assertEquals(Arrays.asList(io + string(R.string.err_file_not_opened_for_reading)), MacroTest.click(main, "Unopened"));
		// The Path column still holds "out.txt" after the assign; the file is open for writing
		// (access 2), so reading fails.
		assertEquals(Arrays.asList(io + string(R.string.err_file_not_opened_for_reading)), MacroTest.click(main, "Read"));
		// This relies on Read having run first and left "out.txt" in Path; access 0 opens for
		// reading only, so writing fails.
		assertEquals(Arrays.asList(io + string(R.string.err_file_not_opened_for_writing)), MacroTest.click(main, "Write"));
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void fileFieldPicksPathWithTheChooser() throws Exception {
		FormWriter f = new FormWriter("Files").column("Path", DT_STRING).column("Line", DT_STRING).index("Path");
		// Selection mode 1 picks a file to open; mode 3 on the next edit picks a folder.
		f.edit(80, 4, 150, 20, "Path").fileSelection(1);
		f.edit(80, 30, 150, 20, "Line").fileSelection(3);
		f.edit(80, 56, 150, 20, null).bindVar(0, DT_STRING);
		f.button(4, 90, 70, 24, "Read", "Read");
		f.macro("Read", open(1, 0).column("Path"), act(A_FILE_READ).file(1).var(0, DT_STRING), close(1));
		// The file must exist before the form opens so the chooser can list it.
		Files.write(new File(App.root(), "pick.txt").toPath(), "picked\n".getBytes(StandardCharsets.UTF_8));
		DroidDBMain main = MacroTest.open(f, "Files");
		List<EditText> edits = App.views(main, EditText.class);
		edits.get(0).performClick();
		App.idle();
		pick("pick.txt");
		// The chooser writes the picked file's absolute path into the edit.
		assertEquals(new File(App.root(), "pick.txt").getAbsolutePath(), edits.get(0).getText().toString());
		MacroTest.click(main, "Read");
		assertEquals("picked", MacroTest.text(main, 2));

		edits.get(1).performClick();
		App.idle();
		// Folders appear with a trailing slash, and picking one moves into it, as the new title
		// confirms.
		pick("Files/");
		assertEquals(app().getAbsolutePath(), shadowOf(App.dialog()).getTitle().toString());
		// The positive button accepts the folder currently shown.
		App.answer(BUTTON_POSITIVE);
		assertEquals(app().getAbsolutePath(), edits.get(1).getText().toString());
	}
}
