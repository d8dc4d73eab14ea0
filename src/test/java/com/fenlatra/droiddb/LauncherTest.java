/*
 * Robolectric tests of the launcher activity DroidDB: applications written with FormWriter under
 * its external storage directory appear in its spinner, and OK starts DroidDBMain with the chosen
 * one. With none written, it shows a dialog naming that directory and closes once the dialog's
 * positive button is pressed.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Builds a one-table form with an indexed Name string column, a label and an edit bound to
	 * Name; the title is all that differs between the two applications, so it tells which one
	 * opened.
	 */
	static FormWriter people(String title) {
		FormWriter form = new FormWriter("People").column("Name", DT_STRING).index("Name").title(title);
		form.label(4, 4, 70, 20, "Name:");
		form.edit(80, 4, 150, 20, "Name");
		return form;
	}

	@Test
	public void listsApplicationsAndOpensTheChosenOne() throws Exception {
		File root = new File(DroidDB.getExternalStorageDirectory());
		people("Zoo form").writeApp(root, "zoo");
		people("Contacts form").writeApp(root, "Contacts");
		DroidDB launcher = Robolectric.buildActivity(DroidDB.class).setup().get();
		Spinner applications = launcher.findViewById(R.id.applications);
		assertEquals(2, applications.getCount());
		assertEquals("Contacts", applications.getItemAtPosition(0).toString());
		applications.setSelection(1);
		// Idles the main looper so the new selection is handled before OK is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		launcher.findViewById(R.id.ok).performClick();
		assertTrue(launcher.isFinishing());

		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(DroidDBMain.class.getName(), started.getComponent().getClassName());
		DroidDBMain main = Robolectric.buildActivity(DroidDBMain.class, started).setup().get();
		// Position 1 is the application written as zoo, so its title proves the chosen one was
		// started.
		assertEquals("Zoo form", main.getTitle().toString());
		assertEquals("Name:", App.texts(main).get(0));
	}

	@Test
	public void noApplicationShowsMessageAndCloses() {
		DroidDB launcher = Robolectric.buildActivity(DroidDB.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(DroidDB.getExternalStorageDirectory()));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
	}
}
