/*
 * Robolectric tests for reports. ReportWriter writes report definitions into the People app
 * folder, and form buttons run them by name with flags. The tests check the PDF's text strings, an
 * email chooser intent, printing through a PrintManager shadow that keeps the adapter, and output
 * to a Bluetooth printer. They also cover conditions, lookups, expressions, aggregates, and
 * refusal of a report for another database or past its expiry. people() both builds the form and
 * seeds People.db. Its create statements have no "if not exists", so it can run only once for each
 * fresh database.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static com.fenlatra.droiddb.ReportWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentAdapter.LayoutResultCallback;
import android.print.PrintDocumentAdapter.WriteResultCallback;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import com.fenlatra.droiddb.FormWriter.Expr;
import com.fenlatra.droiddb.ReportWriter.Section;
import com.fenlatra.droiddb.ReportWriter.Table;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	/**
	 * The folder of app People holds its database, the report definitions and every file the
	 * reports write.
	 */
	final File folder = new File(App.root(), "People");

	/** People form (Name, Age, Score, Member, Town) with the seeded rows Ann, Bob, Cid and the Towns table. */
	FormWriter people(Action... buttons) {
		FormWriter f = new FormWriter("People").column("Name", DT_STRING).column("Age", DT_INTEGER).column("Score", DT_DOUBLE)
				.column("Member", DT_BOOLEAN).column("Town", DT_INTEGER).index("Name");
		f.edit(80, 4, 150, 20, "Name");
		for (int i = 0; i < buttons.length; i++)
			f.button(4, 40 + 30 * i, 70, 24, "B" + i, buttons[i]);
		// Seeds Bob, Ann and Cid with Bob inserted first, so sorted output differs from OID order.
		// Town holds codes that the Towns table maps to names.
		sql("create table \"People\" (OID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP TEXT, \"Name\" TEXT collate nocase,"
				+ " \"Age\" INTEGER, \"Score\" REAL, \"Member\" INTEGER, \"Town\" INTEGER)",
				"insert into \"People\" (\"Name\", \"Age\", \"Score\", \"Member\", \"Town\") values ('Bob', 40, 2.5, 0, 2),"
				+ " ('Ann', 30, 1.5, 1, 1), ('Cid', 50, 4, 1, 1)",
				"create table \"Towns\" (OID INTEGER PRIMARY KEY AUTOINCREMENT, \"Code\" INTEGER, \"Town\" TEXT)",
				"insert into \"Towns\" (\"Code\", \"Town\") values (1, 'Oslo'), (2, 'Rome')");
		return f;
	}

	/** Runs the statements on the application's database (People.db). */
	void sql(String... statements) {
		folder.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "People.db"), null);
		for (String statement : statements)
			db.execSQL(statement);
		db.close();
	}

	/** A listing of People: page header "People list" (and logo.png when there), one line per record (Name, Age, Score, Member), sorted by Name. */
	static ReportWriter listing(int pageHeight) {
		ReportWriter r = new ReportWriter(40, pageHeight);
		r.page.section(BAND_HEADER, 2).text(0, 0, 20, 1, "People list").picture(30, 0, 4, 2, -1, 0, "C:\\pics\\logo.png");
		Table t = r.table("People").column("Name", SQL_VARCHAR).column("Age", SQL_INTEGER).column("Score", SQL_DOUBLE)
				.column("Member", SQL_BIT).column("Town", SQL_INTEGER).sort(1);
		t.section(BAND_HEADER, 1).text(0, 0, 10, 1, "Name").line(0, 0, 24, 1, true);
		Section s = t.section(BAND_DETAIL, 1);
		// Fields show People columns 1 to 4 (Name, Age, Score, Member). Format 1 on Score gives
		// one decimal, such as "1.5" and "4.0".
		s.column(0, 0, 10, 1, 1, 1);
		s.column(10, 0, 5, 1, 1, 2);
		s.column(15, 0, 6, 1, 1, 3).format(1);
		// Member prints nothing in the PDF text strings. In the text output it prints "X" when
		// true.
		s.column(22, 0, 2, 1, 1, 4);
		return r;
	}

	/** Clicks the button, answers the reminder and returns the text of each further message (answered OK). */
	static String click(DroidDBMain main, String button) {
		// Every dialog is answered with OK, and the reminder is dropped from the result. An empty
		// string therefore means the report raised no message.
		App.find(main, Button.class, button).performClick();
		App.idle();
		StringBuilder messages = new StringBuilder();
		for (String m; (m = App.message()) != null;) {
			App.answer(AlertDialog.BUTTON_POSITIVE);
			if (!m.equals(main.getString(R.string.warn_nag)))
				messages.append(m).append('\n');
		}
		return messages.toString();
	}

	/** The strings a PDF shows, in order ((text) Tj). */
	static List<String> texts(String pdf) {
		List<String> texts = new ArrayList<>();
		// Collects the string of each "(...) Tj" operator in content order, with the lazy match
		// stopping at the first ") Tj".
		for (Matcher m = Pattern.compile("\\((.*?)\\) Tj").matcher(pdf); m.find();)
			texts.add(m.group(1));
		return texts;
	}

	static String read(File file) throws Exception {
		// ISO-8859-1 maps each byte to one char, so binary PDF bytes survive the round trip and
		// two files compare exactly.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void savesPdfWithPagesLinesPicturesAndOnlyTheCurrentRecordWhenAsked() throws Exception {
		// Both buttons run the same report, with or without the extension. With 8 added to the
		// flags, the output holds only the current record, Ann.
		FormWriter f = people(report("People.drp", 1), report("People", 1 | 8));
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(folder, "logo.png"));
		// With page height 6, page 1 fits header 2, "Name", Ann, Bob and footer 1. Cid moves to
		// page 2, where the table header does not repeat.
		ReportWriter r = listing(6);
		Section footer = r.page.section(BAND_FOOTER, 1);
		// Footer values come from the page macros, as in "Page 1", "of", "2".
		footer.calc(0, 0, 7, 1, DT_STRING, op(OP_CONCAT, val("Page "), macro(RM_PAGE)));
		footer.text(7, 0, 3, 1, "of");
		footer.calc(10, 0, 2, 1, DT_INTEGER, macro(RM_PAGECOUNT));
		r.write(folder, "People");
		DroidDBMain main = App.open(f, "People").get();

		assertEquals("", click(main, "B0"));
		String pdf = read(new File(folder, "People.pdf"));
		assertTrue(pdf.startsWith("%PDF-1.4") && pdf.endsWith("%%EOF\n") && pdf.contains("/Count 2"));
		assertEquals(Arrays.asList("People list", "Name", "Ann", "   30", "   1.5", "Bob", "   40", "   2.5", "Page 1", "of", "2",
				"People list", "Cid", "   50", "   4.0", "Page 2", "of", "2"), texts(pdf));
		assertTrue(pdf.contains("18.000 700.000 m 354.000 700.000 l S"));
		// Splitting on " re S" yields one more piece than there are rectangles, so subtracting 1
		// counts the rectangles.
		assertEquals(3, pdf.split(" re S").length - 1);
		// With logo.png in the folder, an image object is drawn on each of the two pages.
		assertTrue(pdf.contains("/Subtype /Image") && pdf.contains("/Im1 Do") && pdf.contains("/Im2 Do"));

		assertEquals("", click(main, "B1"));
		assertEquals(Arrays.asList("People list", "Name", "Ann", "   30", "   1.5", "Page 1", "of", "1"), texts(read(new File(folder, "People.pdf"))));
	}

	@Test
	public void emailsReportAsTextOrPdf() throws Exception {
		FormWriter f = people(runMacro("Mail"), report("MailPdf", 0)).variables(false, false);
		// The Mail macro stores the address in variable 1, and the Mail report takes its recipient
		// from "@var(1)".
		f.macro("Mail", assignVar(val("boss@example.com"), 1, DT_STRING), report("Mail", 0));
		// The third argument picks the attachment: false sends $Report.txt, true sends
		// $Report.pdf.
		listing(20).email("@var(1)", "Staff", false).write(folder, "Mail");
		listing(20).email("a@example.com", "Staff", true).write(folder, "MailPdf");
		DroidDBMain main = App.open(f, "People").get();

		assertEquals("", click(main, "B0"));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "boss@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Staff", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		File text = new File(folder, "$Report.txt");
		assertEquals(Uri.parse("file://" + text.getAbsolutePath()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// Columns are padded to their positions. For example "Ann" is padded to 10, Age is
		// right-aligned in 5 ("   30"), Score in 6, then a space and "X" for a member. Bob, not a
		// member, ends after his score.
		assertTrue(read(text).startsWith("People list\r\n\r\nName\r\nAnn          30   1.5 X\r\nBob          40   2.5\r\nCid          50   4.0 X\r\n\r\n"));

		assertEquals("", click(main, "B1"));
		mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File pdf = new File(folder, "$Report.pdf");
		assertEquals(Uri.parse("file://" + pdf.getAbsolutePath()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(read(pdf).contains("(Cid) Tj"));
	}

	/** Robolectric has no print spooler (PrintManager.print returns null without the printing feature): keep the adapter. */
	@Implements(PrintManager.class)
	public static class ShadowPrint {
		/**
		 * Static fields carry what the app passed to print(), so the test can drive the adapter
		 * itself.
		 */
		static String job;
		static PrintDocumentAdapter adapter;

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			job = printJobName;
			adapter = documentAdapter;
			return null;
		}
	}

	@Test
	@Config(shadows = ShadowPrint.class)
	public void printsThroughThePrintFramework() throws Exception {
		FormWriter f = people(report("People", 2));
		listing(20).write(folder, "People");
		DroidDBMain main = App.open(f, "People").get();
		assertEquals("", click(main, "B0"));
		// The print job is named after the application's app_name string.
		assertEquals(main.getString(R.string.app_name), ShadowPrint.job);

		String[] result = new String[1];
		LayoutResultCallback layout = new LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { result[0] = info.getName() + " " + changed; }
			@Override
			public void onLayoutCancelled() { result[0] = "cancelled"; }
		};
		CancellationSignal cancel = new CancellationSignal();
		// No previous attributes are passed. The adapter reports document $Report.pdf with its
		// layout changed.
		ShadowPrint.adapter.onLayout(null, new PrintAttributes.Builder().build(), cancel, layout, null);
		assertEquals("$Report.pdf true", result[0]);
		File out = new File(folder, "printed.pdf");
		// The adapter closes the stream over the descriptor (the print framework owns the descriptor itself).
		ParcelFileDescriptor destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
		ShadowPrint.adapter.onWrite(new PageRange[] { new PageRange(0, 0) }, destination, cancel, new WriteResultCallback() {
			@Override
			public void onWriteFinished(PageRange[] pages) { result[0] = Arrays.toString(pages); }
		});
		// A request for page 0 alone still reports ALL_PAGES, and the destination gets a
		// byte-for-byte copy of $Report.pdf.
		assertEquals(Arrays.toString(new PageRange[] { PageRange.ALL_PAGES }), result[0]);
		assertEquals(read(new File(folder, "$Report.pdf")), read(out));
		assertTrue(read(out).contains("(Bob) Tj"));
		cancel.cancel();
		// With the signal already cancelled, layout calls onLayoutCancelled instead of finishing.
		ShadowPrint.adapter.onLayout(null, new PrintAttributes.Builder().build(), cancel, layout, null);
		assertEquals("cancelled", result[0]);
		// A PDF that can no longer be read fails the write instead of leaving the job waiting.
		assertTrue(new File(folder, "$Report.pdf").delete());
		ShadowPrint.adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES },
				ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY), new CancellationSignal(), new WriteResultCallback() {
			@Override
			public void onWriteFailed(CharSequence error) { result[0] = "failed"; }
		});
		assertEquals("failed", result[0]);
	}

	@Test
	public void printsToTheBluetoothPrinter() throws Exception {
		FormWriter f = people(report("People", 3));
		listing(8).write(folder, "People");
		// The permission lets the app read the adapter state and its bonded devices.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		DroidDBMain main = App.open(f, "People").get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		// With Bluetooth off, the report ends with this exception, and the app starts the request
		// to enable Bluetooth.
		assertEquals(DroidDBExceptionBluetooth.class.getName() + ": No paired printer found\n", click(main, "B0"));
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("RPP300");
		// Of the two bonded devices, only the printer has a name. The report text reaches the
		// socket made on the printer below.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), printer)));
		// The test reads the report from this socket's output sink after the click.
		BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
		assertEquals("", click(main, "B0"));
		assertEquals("People list\r\n\r\nName\r\nAnn          30   1.5 X\r\nBob          40   2.5\r\nCid          50   4.0 X\r\n\r\n",
				new String(shadowOf(socket).getOutputStreamSink().readAllBytes(), StandardCharsets.ISO_8859_1));
		assertNull(shadowOf(main).getNextStartedActivity());
		// Printing this way starts no activity and leaves no $Report.txt behind.
		assertFalse(new File(folder, "$Report.txt").exists());
	}

	@Test
	public void evaluatesAggregatesConditionsAndLookups() throws Exception {
		FormWriter f = people(runMacro("Stats")).variables(false);
		// The macro sets variable 0 to 35 before running the report.
		f.macro("Stats", assignVar(val(35), 0, DT_INTEGER), report("Stats", 1));
		sql("insert into \"People\" (\"Name\", \"Age\", \"Score\", \"Member\", \"Town\") values ('Dan', 60, 3, 0, 2)");
		ReportWriter r = new ReportWriter(40, 20);
		Table t = r.table("People").column("Name", SQL_VARCHAR).column("Age", SQL_INTEGER).column("Score", SQL_DOUBLE)
				.column("Town", SQL_INTEGER).sort(1).condition(2, OP_GE, 0, 0).condition(1, OP_NE, "Dan", -1);
		// Town is looked up by code in Towns: Bob's 2 gives Rome and Cid's 1 gives Oslo.
		Section detail = t.section(BAND_DETAIL, 1).lookup(0, 0, 6, 1, 1, 4, "Towns", "Code", "Town", SQL_VARCHAR);
		detail.column(6, 0, 5, 1, 1, 1);
		// Age above 45 prints senior: Bob, 40, is junior and Cid, 50, is senior.
		detail.calc(11, 0, 7, 1, DT_STRING, iff(op(OP_GT, col(1, 2), val(45)), val("senior"), val("junior")));
		// Text functions take their arguments literally, and and/or/not combine comparisons.
		Expr mid = op(OP_AND, op(OP_GT, col(1, 2), val(35)), op(OP_NOT, op(OP_OR, op(OP_LT, col(1, 2), val(20)), op(OP_GT, col(1, 2), val(45)))));
		// locate finds "a" in "banana" from position 3 at position 4. The replace gives " a-b ",
		// so the text is "4 a-b " plus mid for Bob (40). Cid gets old, since 50 > 45.
		detail.calc(18, 0, 22, 1, DT_STRING, op(OP_CONCAT, op(OP_CONCAT, op(OP_CONCAT, val(""), scalar("locate", val("a"), val("banana"), val(3))),
				scalar("replace", val(" a.b "), val("."), val("-"))), iff(mid, val("mid"), val("old"))));
		// Footer sums over Bob and Cid: count 2, Age 40+50 = 90, Score (2.5+4)/2 = 3.25 printed
		// "3.250000", min 40, max 50.
		int count = t.aggregate(1, 0, BAND_FOOTER, 0, 0), age = t.aggregate(1, 2, BAND_FOOTER, 0, 0), score = t.aggregate(1, 3, BAND_FOOTER, 0, 0);
		Expr stats = val("n=");
		// Each part is appended to the left, so stats becomes one chain of concatenations in list
		// order.
		for (Expr e : new Expr[] { agg(RM_SUM, count), val(" sum="), agg(RM_SUM, age), val(" avg="), op(OP_DIV, agg(RM_SUM, score), agg(RM_SUM, count)),
				val(" min="), agg(RM_MIN, age), val(" max="), agg(RM_MAX, age) })
			stats = op(OP_CONCAT, stats, e);
		t.section(BAND_FOOTER, 1).calc(0, 0, 40, 1, DT_STRING, stats);
		r.write(folder, "Stats");
		DroidDBMain main = App.open(f, "People").get();
		assertEquals("", click(main, "B0"));
		assertEquals(Arrays.asList("Rome", "Bob", "junior", "4 a-b mid", "Oslo", "Cid", "senior", "4 a-b old", "n=2 sum=90 avg=3.250000 min=40 max=50"),
				texts(read(new File(folder, "Stats.pdf"))));
	}

	@Test
	public void refusesReportOfAnotherDatabaseAndExpiredReport() throws Exception {
		FormWriter f = people(report("Other", 1), report("Old", 1));
		listing(20).database(new File(folder, "People.ddb").getAbsolutePath()).write(folder, "Other");
		listing(20).expiry(DroidDBEval.date(2001, 1, 1)).write(folder, "Old");
		DroidDBMain main = App.open(f, "People").get();
		// Report errors surface as the exception class name, ": " and its message.
		String prefix = DroidDBExceptionReportAndTerminate.class.getName() + ": ";
		assertEquals(prefix + main.getString(R.string.err_database_mismatch) + "\n", click(main, "B0"));
		assertEquals(prefix + main.getString(R.string.err_eval) + "\n", click(main, "B1"));
		// Neither refused report writes its PDF.
		assertFalse(new File(folder, "Other.pdf").exists() || new File(folder, "Old.pdf").exists());
	}
}
