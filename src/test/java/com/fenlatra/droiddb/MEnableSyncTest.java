/*
 * Tests synchronisation between the handheld People.db and a desktop People table served by an
 * MEnableServer, and the settings dialog that Sync can show. start runs the server on a free
 * loopback port, connects to its Shop database and stores host and port in the DroidDB
 * preferences. Helpers reach both sides directly: sql and desktopRows over JDBC, handheld and
 * handheldRows on the SQLite file. open writes the application, its People.ini and the device name
 * and launches it; sync presses the Sync button and settle pumps the looper until the macro ends
 * or a dialog asks, so each test sets rows up, syncs and compares both sides.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import org.robolectric.RuntimeEnvironment;
import com.fenlatra.menable.MEnableServer;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Synchronisation (OTHER_MENABLE_SYNCH) and the mEnable settings dialog, against the stand-in mEnable server. */
@RunWith(RobolectricTestRunner.class)
public class MEnableSyncTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	MEnableServer server;
	Connection desktop;
	DroidDBMain main;

	@Before
	public void start() throws Exception {
		server = new MEnableServer(InetAddress.getLoopbackAddress(), 0, data.getRoot());
		desktop = DriverManager.getConnection(MEnableServer.url(data.getRoot(), "Shop"));
		// Stored before each test so the Sync macros reach this server; tests that need other
		// values overwrite them.
		prefs().edit().putString("mEnableHost", "127.0.0.1").putString("mEnablePort", "" + server.getPort()).commit();
	}

	@After
	public void stop() throws Exception {
		desktop.close();
		server.close();
	}

	/**
	 * The same private preference store the application reads; MEnableRemoteTest checks it too.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("DroidDB", Context.MODE_PRIVATE);
	}

	// ---- helpers ---------------------------------------------------------------------------------

	/** Desktop SQL with parameters. */
	int sql(String sql, Object... parameters) throws Exception {
		try (PreparedStatement p = desktop.prepareStatement(sql)) {
			// JDBC parameters are numbered from 1, so parameters[0] binds the first ?.
			for (int i = 0; i < parameters.length; i++)
				p.setObject(i + 1, parameters[i]);
			// Returns the update count; try closes the statement even when execution fails.
			return p.executeUpdate();
		}
	}

	/** Desktop rows as "OID Name Age" (ordered by OID). */
	static List<String> desktopRows(Connection desktop) throws Exception {
		List<String> rows = new ArrayList<>();
		try (ResultSet rs = desktop.createStatement().executeQuery("SELECT OID, Name, Age FROM People ORDER BY OID")) {
			while (rs.next())
				rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3));
		}
		return rows;
	}

	static File folder() {
		return new File(App.root(), "People");
	}

	/** Handheld rows as "Name Age" (ordered by OID). */
	static List<String> handheldRows() {
		return handheldRows("Name, Age");
	}

	/** Handheld rows of the given columns, separated by spaces (ordered by OID). */
	static List<String> handheldRows(String columns) {
		List<String> rows = new ArrayList<>();
		// Opens the handheld database file directly with flags 0 (read-write), and closes it
		// together with the cursor.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(folder(), "People.db").getPath(), null, 0);
				Cursor c = db.rawQuery("select " + columns + " from People order by OID", null)) {
			while (c.moveToNext()) {
				// The first column starts the row and each further one follows a single space,
				// e.g. Name and Age give "Ann 31".
				StringBuilder row = new StringBuilder(c.getString(0));
				for (int i = 1; i < c.getColumnCount(); i++)
					row.append(' ').append(c.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** A handheld record changed now (the app's own TIMESTAMP text). */
	static void handheld(String sql, Object... parameters) {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(folder(), "People.db").getPath(), null, 0)) {
			Object[] withTime = new Object[parameters.length + 1];
			// The current time always fills the first ?, so each statement passed here must begin
			// with its TIMESTAMP parameter: the update with 31 and "Ann" binds [now, 31, "Ann"].
			withTime[0] = DroidDBValue.convertDateToString(new Date(), (short) 4);
			System.arraycopy(parameters, 0, withTime, 1, parameters.length);
			db.execSQL(sql, withTime);
		}
	}

	/** Writes the People application (Sync button quiet or not), its ini and the device name, and opens it. */
	void open(boolean quiet, String ini, String device) throws Exception {
		open(quiet, ini, device, new FormWriter("People").column("Name", DT_STRING).column("Age", DT_INTEGER));
	}

	/** The same with the given table columns. */
	void open(boolean quiet, String ini, String device, FormWriter form) throws Exception {
		// Shared layout: Name indexed, edits for Name and Age, and one Sync button; with quiet
		// false the first press shows the settings dialog, which the settings test relies on.
		form.index("Name");
		form.edit(80, 4, 150, 20, "Name");
		form.edit(80, 30, 150, 20, "Age");
		form.button(4, 60, 70, 24, "Sync", act(A_SYNCH).flags(quiet ? 1 : 0));
		form.writeApp(App.root(), "People");
		// The ini is written with CRLF line breaks, although the tests give it with \n.
		Files.writeString(new File(folder(), "People.ini").toPath(), ini.replace("\n", "\r\n"));
		new File(App.root(), "DroidDB").mkdirs();
		// The device name written here is the DeviceName the sync info rows show, Dev1 in most
		// tests.
		Files.writeString(new File(App.root(), "DroidDB/DroidDB_Info.ini").toPath(), "[DroidDB]\r\nName=" + device + "\r\n");
		ActivityController<DroidDBMain> controller = App.launch(new android.content.Intent());
		main = controller.get();
	}

	void open(String ini) throws Exception {
		open(true, ini, "Dev1");
	}

	static DroidDBForm form(DroidDBMain main) throws ReflectiveOperationException {
		// Reflection reads the private form field so settle can see whether a macro is still
		// running.
		java.lang.reflect.Field field = DroidDBMain.class.getDeclaredField("form");
		field.setAccessible(true);
		return (DroidDBForm) field.get(main);
	}

	/**
	 * Runs the looper until the macro ends or waits for an answer; returns the dialog asking, or
	 * null. The reminder (warn_nag) that comes with the first save is answered on the way.
	 */
	static AlertDialog settle(DroidDBMain main) throws ReflectiveOperationException, InterruptedException {
		// At most 1000 rounds with 10 ms sleeps, about ten seconds plus idling, before failing.
		for (int i = 0; i < 1000; i++) {
			App.idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// ProgressDialog is an AlertDialog too; it is skipped so the progress shown during a
			// sync is not taken for a question.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				// Any other showing alert is returned; the reminder is confirmed and the loop goes
				// on.
				if (!RuntimeEnvironment.getApplication().getString(R.string.warn_nag).equals(text((AlertDialog) d)))
					return (AlertDialog) d;
				((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			if (form(main).getCurrentlyRunningMacro() == null) {
				// One more idle lets the last posted UI work finish before the caller reads views
				// or rows.
				App.idle();
				return null;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the macro does not end");
	}

	/** Presses Sync and returns the next dialog asking (or null when done). */
	AlertDialog sync() throws Exception {
		App.find(main, android.widget.Button.class, "Sync").performClick();
		return settle(main);
	}

	/** Presses a button of the asking dialog and returns the next one. */
	AlertDialog press(AlertDialog d, int button) throws Exception {
		d.getButton(button).performClick();
		return settle(main);
	}

	/** The message of a dialog, or null. */
	static String text(AlertDialog d) {
		// String.valueOf turns a missing message into "null", so null means only that no dialog
		// was asking.
		return d == null ? null : String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage());
	}

	void people(boolean timestamp) throws Exception {
		// TIMESTAMP is quoted as a column name since it is also an SQL keyword; desktop changes
		// set their time in it.
		sql("CREATE TABLE People (OID INTEGER, Name VARCHAR(50), Age INTEGER" + (timestamp ? ", \"TIMESTAMP\" TIMESTAMP" : "") + ")");
	}

	// ---- tests ---------------------------------------------------------------------------------

	@Test
	public void settingsDialogOfASynchronisationStoresThePreferences() throws Exception {
		people(false);
		prefs().edit().putString("mEnableUsername", "ann").commit();
		open(false, "[VICESYNC]\nDataSource=Shop\n[People]\nSynchronize=1\n", "");
		handheld("insert into People (TIMESTAMP, Name, Age) values (?, ?, ?)", "Bo", 7);
		AlertDialog d = sync();
		// The dialog is filled from the stored user name.
		assertEquals("ann", ((EditText) d.findViewById(R.id.Username)).getText().toString());
		((EditText) d.findViewById(R.id.Port)).setText("" + server.getPort());
		((EditText) d.findViewById(R.id.Username)).setText("bob");
		((EditText) d.findViewById(R.id.Password)).setText("secret");
		assertNull(text(press(d, AlertDialog.BUTTON_POSITIVE)));
		assertEquals("bob", prefs().getString("mEnableUsername", null));
		// SavePassword was left unchecked, so an empty password is stored.
		assertEquals("", prefs().getString("mEnablePassword", null));
		// The handheld row reached the desktop with OID 1.
		assertEquals(List.of("1 Bo 7"), desktopRows(desktop));

		d = sync();
		((CheckBox) d.findViewById(R.id.SavePassword)).setChecked(true);
		((EditText) d.findViewById(R.id.Password)).setText("secret");
		sql("DELETE FROM People");
		// The desktop was emptied first; after Cancel it stays empty and the stored password stays
		// empty, so nothing was synced.
		assertNull(text(press(d, AlertDialog.BUTTON_NEGATIVE)));
		assertEquals("", prefs().getString("mEnablePassword", null));
		assertEquals(List.of(), desktopRows(desktop));
		d = sync();
		((CheckBox) d.findViewById(R.id.SavePassword)).setChecked(true);
		((EditText) d.findViewById(R.id.Password)).setText("secret");
		assertNull(text(press(d, AlertDialog.BUTTON_POSITIVE)));
		// Only with SavePassword checked is the entered password stored.
		assertEquals("secret", prefs().getString("mEnablePassword", null));
	}

	@Test
	public void synchronisesAddedChangedAndDeletedRecordsBothWays() throws Exception {
		people(true);
		open("[VICESYNC]\nDataSource=Shop\n[People]\nSynchronize=" + (0x40000003) + "\n");
		handheld("insert into People (TIMESTAMP, Name, Age) values (?, ?, ?)", "Ann", 30);
		handheld("insert into People (TIMESTAMP, Name, Age) values (?, ?, ?)", "Bob", 40);
		assertNull(text(sync()));
		// The two handheld inserts get desktop OIDs 1 and 2 in insertion order.
		assertEquals(List.of("1 Ann 30", "2 Bob 40"), desktopRows(desktop));
		boolean progress = false;
		for (Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			progress |= shown instanceof ProgressDialog;
		assertTrue(progress);

		// A desktop row inserted with OID 0 is given OID 3 by the sync, as the assertions below
		// show.
		sql("INSERT INTO People VALUES (0, 'Cy', 50, ?)", new Timestamp(System.currentTimeMillis()));
		sql("UPDATE People SET Age = 41, \"TIMESTAMP\" = ? WHERE Name = 'Bob'", new Timestamp(System.currentTimeMillis()));
		handheld("update People set TIMESTAMP = ?, Age = ? where Name = ?", 31, "Ann");
		assertNull(text(sync()));
		// Changes from each side reach the other: Age 31 from the handheld, 41 and the new Cy from
		// the desktop.
		assertEquals(List.of("Ann 31", "Bob 41", "Cy 50"), handheldRows());
		assertEquals(List.of("1 Ann 31", "2 Bob 41", "3 Cy 50"), desktopRows(desktop));

		sql("DELETE FROM People WHERE Name = 'Bob'");
		assertNull(text(sync()));
		// A desktop deletion removes the record from the handheld too.
		assertEquals(List.of("Ann 31", "Cy 50"), handheldRows());
	}

	@Test
	public void desktopTimeOnlyValuesArriveOnThe30thOfDecember1899() throws Exception {
		sql("CREATE TABLE People (OID INTEGER, Name VARCHAR(50), Age INTEGER, Seen TIME, \"TIMESTAMP\" TIMESTAMP)");
		// later stamps the row with a time one minute ahead of now.
		sql("INSERT INTO People VALUES (0, 'Cy', 50, '07:05:00', ?)", later());
		open(true, "[VICESYNC]\nDataSource=Shop\n[People]\nSynchronize=" + 0x40000003 + "\n", "Dev1",
				new FormWriter("People").column("Name", DT_STRING).column("Age", DT_INTEGER).column("Seen", DT_DATETIME));
		assertNull(text(sync()));
		// A TIME value reaches the handheld with the fixed date part shown in the expected text.
		assertEquals(List.of("Cy 1899-12-30 07:05:00"), handheldRows("Name, Seen"));
	}

	/** Desktop rows of FENLATRA_SyncInfo as "Table Device DesktopOID HandheldOID". */
	List<String> syncInfo() throws Exception {
		List<String> rows = new ArrayList<>();
		// Columns are read by position: table, device, desktop OID, handheld OID.
		try (ResultSet rs = desktop.createStatement().executeQuery("SELECT * FROM FENLATRA_SyncInfo WHERE DeviceName <> 'FENLATRA_SyncInfo' ORDER BY DesktopOID")) {
			while (rs.next())
				rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
		}
		return rows;
	}

	static Timestamp later() {
		return new Timestamp(System.currentTimeMillis() + 60000);
	}

	@Test
	public void multiHandheldSynchronisationKeepsTheSyncInfoTableThroughPrefetch() throws Exception {
		people(true);
		// Inserted with a NULL OID; after the sync it holds desktop OID 1 while Ann gets 2.
		sql("INSERT INTO People VALUES (NULL, 'Dee', 20, ?)", later());
		open("[VICESYNC]\nDataSource=Shop\n[People]\nSynchronize=" + 0x40000003 + "\nMultiHandheldSynchronize=1\n");
		handheld("insert into People (TIMESTAMP, Name, Age) values (?, ?, ?)", "Ann", 30);
		assertNull(text(sync()));
		assertEquals(List.of("Ann 30", "Dee 20"), handheldRows());
		assertEquals(List.of("1 Dee 20", "2 Ann 30"), desktopRows(desktop));
		// Pairs each desktop OID with its handheld OID: desktop 1 is handheld 2 (Dee), desktop 2
		// is handheld 1 (Ann).
		assertEquals(List.of("People Dev1 1 2", "People Dev1 2 1"), syncInfo());

		sql("UPDATE People SET Age = 21, \"TIMESTAMP\" = ? WHERE Name = 'Dee'", later());
		sql("INSERT INTO People VALUES (0, 'Eve', 50, ?)", later());
		assertNull(text(sync()));
		assertEquals(List.of("Ann 30", "Dee 21", "Eve 50"), handheldRows());
		// Eve, added along with Dee's change, gets OID 3 on both sides.
		assertEquals(List.of("People Dev1 1 2", "People Dev1 2 1", "People Dev1 3 3"), syncInfo());
	}

	@Test
	public void conflictDialogLetsTheUserChooseDesktopHandheldOrSkip() throws Exception {
		people(true);
		open("[VICESYNC]\nDataSource=Shop\n[People]\nSynchronize=" + 0x40000003 + "\n");
		handheld("insert into People (TIMESTAMP, Name, Age) values (?, ?, ?)", "Ann", 30);
		assertNull(text(sync()));
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
		// Expected rows per answer: Desktop takes Age 35 on both sides, Handheld keeps 32 on both,
		// Skip leaves 33 on the handheld and 37 on the desktop.
		String[] handheld = { "Ann 35", "Ann 32", "Ann 33" }, desktop = { "1 Ann 35", "1 Ann 32", "1 Ann 37" };
		for (int i = 0; i < 3; i++) {
			// Each round changes Age on both sides, handheld to 31 + i and desktop to 35 + i, so
			// the sync finds a conflict.
			handheld("update People set TIMESTAMP = ?, Age = ? where Name = ?", 31 + i, "Ann");
			sql("UPDATE People SET Age = ?, \"TIMESTAMP\" = ? WHERE Name = 'Ann'", 35 + i, later());
			AlertDialog d = sync();
			assertEquals("People", org.robolectric.Shadows.shadowOf(d).getTitle().toString());
			assertEquals(List.of("Desktop", "Handheld", "Skip"), List.of(d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString(),
					d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString(), d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString()));
			assertNull(text(press(d, buttons[i])));
			assertEquals(List.of(handheld[i]), handheldRows());
			// this.desktop names the connection, since the local array of the same name hides the
			// field.
			assertEquals(List.of(desktop[i]), desktopRows(this.desktop));
		}
	}

	@Test
	public void skippedConflictIsAskedAgainAfterADesktopRecordWasCopiedBeforeIt() throws Exception {
		people(true);
		open("[VICESYNC]\nDataSource=Shop\n[People]\nSynchronize=" + 0x40000003 + "\n");
		// Bob comes first by OID (not shown by the form), so Cy is copied over while Bob is the next handheld record
		handheld("insert into People (TIMESTAMP, Name, Age) values (?, ?, ?)", "Bob", 40);
		handheld("insert into People (TIMESTAMP, Name, Age) values (?, ?, ?)", "Ann", 30);
		assertNull(text(sync()));
		handheld("update People set TIMESTAMP = ?, Age = ? where Name = ?", 41, "Bob");
		sql("UPDATE People SET Age = 42, \"TIMESTAMP\" = ? WHERE Name = 'Bob'", later());
		// Bob now conflicts and Cy is new on the desktop.
		sql("INSERT INTO People VALUES (0, 'Cy', 50, ?)", later());
		assertNull(text(press(sync(), AlertDialog.BUTTON_NEUTRAL)));
		// Skip keeps Bob at 41 on the handheld while Cy is still copied.
		assertEquals(List.of("Bob 41", "Ann 30", "Cy 50"), handheldRows());
		AlertDialog d = sync();
		assertNotNull("the skipped conflict is not asked again", d);
		assertNull(text(press(d, AlertDialog.BUTTON_NEUTRAL)));
		assertEquals(List.of("Bob 41", "Ann 30", "Cy 50"), handheldRows());
	}

	@Test
	public void reportsWhatStopsASynchronisation() throws Exception {
		// The first column is ID, not OID, which the third case expects to be reported.
		sql("CREATE TABLE People (ID INTEGER, Name VARCHAR(50), Age INTEGER)");
		open("[VICESYNC]\nDataSource=Shop\n[People]\nSynchronize=3\n");
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Closing the socket frees a port that nothing listens on, for the first case.
		closed.close();
		// Each case gives the port to store, the DDL that replaces People (or null to keep it) and
		// text the error must contain; the last one removes People, so the message names the
		// table.
		String[][] cases = { { "" + closed.getLocalPort(), null, "The mEnable server is not running." },
				{ "port", null, "Invalid mEnable port number." },
				{ "" + server.getPort(), null, "The desktop table's first column must be an integer OID column." },
				{ "" + server.getPort(), "CREATE TABLE People (OID INTEGER, Name VARCHAR(50))", "The desktop table has a different number of columns." },
				{ "" + server.getPort(), "CREATE TABLE People (OID INTEGER, Nom VARCHAR(50), Age INTEGER)", "The desktop table has a different column name: Nom" },
				{ "" + server.getPort(), "CREATE TABLE People (OID INTEGER, Name VARCHAR(50), Age BLOB)", "The desktop table has a different column type: Age" },
				{ "" + server.getPort(), "CREATE TABLE Other (OID INTEGER)", "People" } };
		for (String[] c : cases) {
			prefs().edit().putString("mEnablePort", c[0]).commit();
			if (c[1] != null) {
				sql("DROP TABLE People");
				sql(c[1]);
			}
			AlertDialog d = sync();
			assertTrue(text(d), text(d).contains(c[2]));
			// Confirming each error must end the macro with nothing else asking.
			assertNull(text(press(d, AlertDialog.BUTTON_POSITIVE)));
		}
	}

	@Test
	public void progressDialogReportsWhetherTheSessionStaysOpen() throws Exception {
		open("[VICESYNC]\nDataSource=Shop\n");
		DroidDBForm form = form(main);
		// close() returns the flag given as the second constructor argument, true here and false
		// below.
		assertTrue(new DroidDBDialogSynchronize(form, true, null).close());
		assertFalse(new DroidDBDialogSynchronize(form, false, null).close());
	}
}
