/*
 * Each test starts an MEnableServer on the loopback address with a free port over a temporary
 * folder, opens a JDBC connection to its Shop database and creates People with three rows. launch
 * writes the form application and its People.dsn, clicks OK in the launcher, enters host and port
 * in the dialog and returns the intent it starts; open builds DroidDBMain from that intent. press
 * and walk click form buttons and wait through MEnableSyncTest.settle until the macro ends, and
 * the tests compare the Name edit or the desktop rows read over JDBC.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static com.fenlatra.droiddb.MEnableSyncTest.prefs;
import static com.fenlatra.droiddb.MEnableSyncTest.settle;
import static com.fenlatra.droiddb.MEnableSyncTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import com.fenlatra.menable.MEnableServer;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Remote-table mode: an application with <App>.dsn works on the desktop table through the stand-in mEnable server. */
@RunWith(RobolectricTestRunner.class)
public class MEnableRemoteTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	MEnableServer server;
	Connection desktop;
	DroidDBMain main;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port; getPort hands it to the dialog and to the
		// preference check.
		server = new MEnableServer(InetAddress.getLoopbackAddress(), 0, data.getRoot());
		desktop = DriverManager.getConnection(MEnableServer.url(data.getRoot(), "Shop"));
		desktop.createStatement().execute("CREATE TABLE People (OID INTEGER, Name VARCHAR(50), Age INTEGER)");
		// OID order is bob, Ann, cy, unlike Name order, so navigation shows which order the form
		// follows.
		desktop.createStatement().execute("INSERT INTO People VALUES (1, 'bob', 40), (2, 'Ann', 30), (3, 'cy', 50)");
	}

	@After
	public void stop() throws Exception {
		// main stays null in tests that never keep an opened form; finishing it comes before the
		// connection and server are closed.
		if (main != null)
			main.finish();
		desktop.close();
		server.close();
	}

	static FormWriter people() {
		FormWriter form = new FormWriter("People").column("Name", DT_STRING).column("Age", DT_INTEGER).index("Name");
		form.edit(80, 4, 150, 20, "Name");
		form.edit(80, 30, 150, 20, "Age");
		String[] labels = { "First", "Prev", "Next", "Last", "Save", "New", "Delete", "Find", "Filter" };
		int[] actions = { A_FIRST, A_PREV, A_NEXT, A_LAST, A_SAVE, A_INSERT, A_DELETE, A_SEARCH, A_FILTER_PREDEFINED };
		// Lays the nine buttons out four to a row: i % 4 picks the column and i / 4 the row, so i
		// = 5 (New) lands at x = 4 + 55 = 59, y = 60 + 30 = 90.
		for (int i = 0; i < labels.length; i++)
			form.button(4 + i % 4 * 55, 60 + i / 4 * 30, 50, 24, labels[i], act(actions[i]));
		// The predefined filter keeps records with Age at least 40, and the Filter button applies
		// it.
		form.filter(true).criterion("Age", OP_GE, 40);
		return form;
	}

	/** Writes the application with People.dsn, picks it in the launcher and answers the mEnable dialog; returns the started intent (null on Cancel). */
	Intent launch(FormWriter form, int button) throws Exception {
		form.writeApp(App.root(), "People");
		// The DSN names Shop, the database the desktop connection seeds, so the application works
		// on that People table.
		Files.writeString(new File(App.root(), "People/People.dsn").toPath(), "[ODBC]\nDSN=Shop\n");
		DroidDB launcher = Robolectric.buildActivity(DroidDB.class).setup().get();
		App.idle();
		// People is the only application, so the spinner's default selection is it.
		launcher.findViewById(R.id.ok).performClick();
		AlertDialog d = App.dialog();
		assertEquals("mEnable", shadowOf(d).getTitle().toString());
		((EditText) d.findViewById(R.id.Host)).setText("127.0.0.1");
		((EditText) d.findViewById(R.id.Port)).setText("" + server.getPort());
		App.answer(button);
		assertTrue(launcher.isFinishing());
		return shadowOf(launcher).getNextStartedActivity();
	}

	void open() throws Exception {
		main = Robolectric.buildActivity(DroidDBMain.class, launch(people(), AlertDialog.BUTTON_POSITIVE)).setup().get();
		App.idle();
	}

	String name() {
		// The first EditText is the Name edit and the second the Age edit, in the order the form
		// adds them.
		return App.views(main, EditText.class).get(0).getText().toString();
	}

	/** Presses a form button and returns the dialog asking, or null. */
	AlertDialog press(String label) throws Exception {
		App.find(main, Button.class, label).performClick();
		return settle(main);
	}

	/** Presses the buttons in turn and returns the names shown after each. */
	List<String> walk(String... labels) throws Exception {
		List<String> names = new ArrayList<>();
		for (String label : labels) {
			// Every step must end with no dialog asking; text(null) is null.
			assertNull(text(press(label)));
			names.add(name());
		}
		return names;
	}

	@Test
	public void dsnApplicationNavigatesTheDesktopTableInIndexOrder() throws Exception {
		open();
		assertTrue(prefs().getString("mEnableConfig", "").endsWith("People/People.dsn"));
		assertEquals("" + server.getPort(), prefs().getString("mEnablePort", null));
		assertEquals("Ann", name());
		// Name order is Ann, bob, cy: Next on the last record stays on cy, then Prev gives bob,
		// First Ann and Last cy.
		assertEquals(List.of("bob", "cy", "cy", "bob", "Ann", "cy"), walk("Next", "Next", "Next", "Prev", "First", "Last"));
	}

	@Test
	public void cancelInTheMEnableDialogLaunchesNothing() throws Exception {
		assertNull(launch(people(), AlertDialog.BUTTON_NEGATIVE));
	}

	@Test
	public void savesInsertsAndDeletesOnTheDesktopTable() throws Exception {
		open();
		// Ann (OID 2) is shown first, so Save writes Age 31 into OID 2.
		App.views(main, EditText.class).get(1).setText("31");
		assertNull(text(press("Save")));
		assertEquals(List.of("1 bob 40", "2 Ann 31", "3 cy 50"), MEnableSyncTest.desktopRows(desktop));

		assertNull(text(press("New")));
		App.views(main, EditText.class).get(0).setText("Abe");
		App.views(main, EditText.class).get(1).setText("20");
		assertNull(text(press("Save")));
		assertEquals(List.of("1 bob 40", "2 Ann 31", "3 cy 50", "4 Abe 20"), MEnableSyncTest.desktopRows(desktop));
		assertEquals("Abe", name());
		// The new record Abe sorts before Ann, so two Nexts reach Ann and then bob.
		assertEquals(List.of("Ann", "bob"), walk("Next", "Next"));

		assertNull(text(press("Delete")));
		// Delete removes the shown record, bob with OID 1.
		assertEquals(List.of("2 Ann 31", "3 cy 50", "4 Abe 20"), MEnableSyncTest.desktopRows(desktop));
		assertEquals(List.of("Abe", "Ann", "cy"), walk("First", "Next", "Next"));
	}

	@Test
	public void searchAndFilterFindDesktopRecords() throws Exception {
		open();
		AlertDialog d = press("Find");
		((EditText) d.findViewById(R.id.EditText01)).setText("CY");
		// performClick returns true only when a listener ran; the search text CY is expected to
		// land on cy.
		assertNull(text((d.getButton(AlertDialog.BUTTON_POSITIVE).performClick() ? settle(main) : null)));
		assertEquals("cy", name());

		assertNull(text(press("Filter")));
		// Age >= 40 leaves bob and cy; Next past cy stays there.
		assertEquals(List.of("bob", "cy", "cy"), walk("First", "Next", "Next"));
		main.finish();

		// a date criterion keeps the earlier dates, as a filter on a local table does
		desktop.createStatement().execute("ALTER TABLE People ADD Born TIMESTAMP");
		// Born is set Age years before one fixed time, so the Born criterion below keeps the two
		// older records, bob and cy, and drops Ann.
		desktop.createStatement().execute("UPDATE People SET Born = DATEADD(YEAR, -Age, TIMESTAMP '2020-06-01 00:00:00')");
		FormWriter form = people().column("Born", DT_DATETIME);
		form.filter(true).criterion("Born", OP_LT, new int[] { 1985, 1, 1, 0, 0 });
		form.button(4, 150, 50, 24, "Before 1985", act(A_FILTER_PREDEFINED).flags(1));
		main = Robolectric.buildActivity(DroidDBMain.class, launch(form, AlertDialog.BUTTON_POSITIVE)).setup().get();
		App.idle();
		assertNull(text(press("Before 1985")));
		assertEquals(List.of("bob", "cy", "cy"), walk("First", "Next", "Next"));
	}

	@Test
	public void reportListsTheDesktopTableAsPdf() throws Exception {
		FormWriter form = people();
		form.button(4, 150, 50, 24, "Report", report("People", 1));
		form.button(60, 150, 50, 24, "Current", report("People", 1 | 8));
		ReportWriter r = new ReportWriter(40, 20);
		ReportWriter.Section s = r.table("People").column("Name", ReportWriter.SQL_VARCHAR).column("Age", ReportWriter.SQL_INTEGER).sort(1)
				.section(ReportWriter.BAND_DETAIL, 1);
		s.column(0, 0, 10, 1, 1, 1);
		s.column(10, 0, 5, 1, 1, 2);
		// write returns a file inside People; its parent folder is where People.pdf is read from.
		File folder = r.write(new File(App.root(), "People"), "People").getParentFile();
		main = Robolectric.buildActivity(DroidDBMain.class, launch(form, AlertDialog.BUTTON_POSITIVE)).setup().get();
		App.idle();
		assertEquals("", ReportTest.click(main, "Report"));
		// The report lists all three records in Name order, Age as text five characters wide.
		assertEquals(List.of("Ann", "   30", "bob", "   40", "cy", "   50"), ReportTest.texts(ReportTest.read(new File(folder, "People.pdf"))));
		assertEquals(List.of("bob"), walk("Next"));
		// After moving to bob, the button whose flags add 8 is expected to list only the shown
		// record.
		assertEquals("", ReportTest.click(main, "Current"));
		assertEquals(List.of("bob", "   40"), ReportTest.texts(ReportTest.read(new File(folder, "People.pdf"))));
	}

	@Test
	public void missingDesktopTableIsReported() throws Exception {
		desktop.createStatement().execute("DROP TABLE People");
		// Only create() is run, as the form cannot open on a missing table; App.message holds the
		// error, which must name the table.
		Robolectric.buildActivity(DroidDBMain.class, launch(people(), AlertDialog.BUTTON_POSITIVE)).create();
		App.idle();
		assertTrue(App.message(), App.message().contains("People"));
	}
}
