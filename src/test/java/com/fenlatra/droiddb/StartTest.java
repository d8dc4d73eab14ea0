/*
 * Robolectric tests of how the DroidDB launcher picks the application to start, how it finds the
 * data root folder, and how it rewrites DroidDB_Info.ini. Helpers write small one-field
 * applications and ini files, then either launch through App.launch or build the launcher activity
 * and inspect the intent it started. The tests expect the chosen application to show up as the
 * title of a DroidDBMain that is built afterwards with no intent at all.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starting an application directly, finding the data root, rewriting DroidDB_Info.ini. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** A table-less form showing variable 0. */
	static FormWriter shows0(String title) {
		FormWriter form = new FormWriter("").title(title);
		// This edit box is the form's only EditText, so the tests read variable 0 through
		// views(...).get(0).
		form.edit(4, 4, 150, 20, null).bindVar(0, DT_STRING);
		return form;
	}

	static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** Starts the launcher with the intent; returns the started intent, or null when it shows the chooser. */
	static Intent start(Intent intent) {
		DroidDB launcher = Robolectric.buildActivity(DroidDB.class, intent).setup().get();
		App.idle();
		// Robolectric returns null here when the launcher started no activity, which is how the
		// tests detect that the chooser was shown.
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void parameterExtraOpensTheApplicationWithVariable0() throws Exception {
		shows0("Alpha").writeApp(App.root(), "Alpha");
		shows0("Beta").writeApp(App.root(), "Beta");
		// The "parameter" extra selects Beta over Alpha, and the "@var(0)" extra becomes the
		// initial value of variable 0.
		DroidDBMain main = App.launch(new Intent().putExtra("parameter", "Beta").putExtra("@var(0)", "from caller")).get();
		assertEquals("Beta", main.getTitle().toString());
		assertEquals("from caller", App.views(main, EditText.class).get(0).getText().toString());
	}

	@Test
	public void startupChoiceFollowsExtraThenIniElseChooser() throws Exception {
		shows0("Alpha").writeApp(App.root(), "Alpha");
		shows0("Beta").writeApp(App.root(), "Beta");
		write(new File(App.root(), "DroidDB/DroidDB_Info.ini"), "[DroidDB]\nStartup=Alpha\n");
		assertNotNull(start(new Intent()));
		// main() builds DroidDBMain without the started intent, so the title shows the application
		// the launcher last chose.
		assertEquals("Alpha", main().getTitle().toString());
		assertNotNull(start(new Intent().putExtra("parameter", "Beta")));
		assertEquals("Beta", main().getTitle().toString());
		// An empty extra leaves the ini's choice; an application without its .ddb falls back to the chooser.
		assertNotNull(start(new Intent().putExtra("parameter", "")));
		assertEquals("Alpha", main().getTitle().toString());
		// No .ddb was written for Gamma, so the launcher starts nothing.
		assertNull(start(new Intent().putExtra("parameter", "Gamma")));
		// An ini saved with a byte order mark still names the startup application.
		write(new File(App.root(), "DroidDB/DroidDB_Info.ini"), "\uFEFF[DroidDB]\nStartup=Beta\n");
		assertNotNull(start(new Intent()));
		assertEquals("Beta", main().getTitle().toString());
	}

	private static DroidDBMain main() {
		return Robolectric.buildActivity(DroidDBMain.class).setup().get();
	}

	@Test
	public void dataRootIsTheRedirectElseTheFolderHoldingTheIni() throws Exception {
		// The expected precedence grows step by step: external storage alone; then an existing
		// DCIM folder; then a folder holding DroidDB/DroidDB_Info.ini (card); then sibling sdcard1
		// over card; then external storage itself over the sibling; then DCIM with an ini over
		// external storage; and finally the redirect file over everything.
		File ext = Environment.getExternalStorageDirectory();
		assertEquals(ext.getPath(), DroidDB.getExternalStorageDirectory());
		new File(ext, "DCIM").mkdirs();
		assertEquals(new File(ext, "DCIM").getPath(), DroidDB.getExternalStorageDirectory());
		write(new File(ext, "card/DroidDB/DroidDB_Info.ini"), "");
		assertEquals(new File(ext, "card").getPath(), DroidDB.getExternalStorageDirectory());
		File sibling = new File(ext.getParentFile(), "sdcard1");
		write(new File(sibling, "DroidDB/DroidDB_Info.ini"), "");
		assertEquals(sibling.getPath(), DroidDB.getExternalStorageDirectory());
		write(new File(ext, "DroidDB/DroidDB_Info.ini"), "");
		assertEquals(ext.getPath(), DroidDB.getExternalStorageDirectory());
		write(new File(ext, "DCIM/DroidDB/DroidDB_Info.ini"), "");
		assertEquals(new File(ext, "DCIM").getPath(), DroidDB.getExternalStorageDirectory());
		// Only the redirect file's first line counts as the root; the second line is ignored.
		write(new File(ext, "DroidDB_Redirect"), "/mnt/forms\nignored\n");
		assertEquals("/mnt/forms", DroidDB.getExternalStorageDirectory());
	}

	@Test
	public void launcherRewritesTheIniOfTheRedirectedRootWithTheScreenSize() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "forms");
		write(new File(Environment.getExternalStorageDirectory(), "DroidDB_Redirect"), root.getPath() + "\n");
		File ini = write(new File(root, "DroidDB/DroidDB_Info.ini"),
				"[DroidDB]\nRoot=/old\nName=Pad 7\nStartup=Alpha\nSyncByUSB=1\nExtra=lost\n");
		shows0("Alpha").writeApp(root, "Alpha");
		DroidDBMain main = App.launch(new Intent()).get();
		assertEquals("Alpha", main.getTitle().toString());
		// The ini's Name value is expected to be stored as deviceName in the "DroidDB"
		// preferences.
		assertEquals("Pad 7", main.getSharedPreferences("DroidDB", 0).getString("deviceName", null));
		List<String> lines = Files.readAllLines(ini.toPath());
		// The expected rewrite empties Root and keeps Name, Startup and SyncByUSB. It drops the
		// unknown Extra key, adds an empty SearchDepth, and appends a [Screen] section with width
		// 320, height 470 and density 160.
		assertEquals(Arrays.asList("[DroidDB]", "Root=", "Name=Pad 7", "Startup=Alpha", "SyncByUSB=1", "SearchDepth=", "",
				"[Screen]", "width=320", "height=470", "density=160"), lines);
	}
}
