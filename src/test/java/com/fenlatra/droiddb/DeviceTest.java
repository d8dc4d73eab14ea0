/*
 * Robolectric tests of form actions that reach device features: scribble pad, camera image
 * control, GPS, compass, barcode scanner, dialling, SMS compose, and starting other apps or a
 * shell command. Each test writes a form through form or its own FormWriter, and opens and inserts
 * a record through open. It then drives shadowed system services, activity results or touch
 * events. Results are checked in the first EditText, in the app's SQLite file read by sql, in the
 * intent the app started, or in the message of a dialog answered through App.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	/** A form on table app with a string column Text, the given button and the buttons New and Save. */
	static FormWriter form(String app, String label, Action action) {
		// Text is both the indexed column and the first EditText, which is where open and text
		// act. The optional action button also gets Text as its column.
		FormWriter form = new FormWriter(app).column("Text", DT_STRING).index("Text");
		form.edit(4, 4, 200, 20, "Text");
		form.button(4, 200, 60, 24, "New", act(A_INSERT));
		form.button(70, 200, 60, 24, "Save", act(A_SAVE));
		if (action != null)
			form.button(140, 200, 60, 24, label, action.column("Text"));
		return form;
	}

	/** Opens the form and inserts a record (answering the reminder), with Text set to text (null: left empty). */
	static ActivityController<DroidDBMain> open(FormWriter form, String app, String text) throws Exception {
		// New inserts a record, and the text is typed afterwards so it lands in that record.
		ActivityController<DroidDBMain> main = App.open(form, app);
		click(main.get(), "New");
		if (text != null)
			App.views(main.get(), EditText.class).get(0).setText(text);
		return main;
	}

	/** Clicks the button; answers the reminder (warn_nag) shown on the first save. */
	static void click(Activity activity, String button) {
		App.find(activity, Button.class, button).performClick();
		App.idle();
		// Only a dialog whose message starts with Reminder is answered. Any other dialog stays
		// showing so the test can read it.
		if (App.dialog() != null && App.message().startsWith("Reminder"))
			App.answer(AlertDialog.BUTTON_POSITIVE);
	}

	/** First column of the first row of the query on the app's database, or null. */
	static Object sql(String app, String query) {
		// Reads the database file that App.open wrote as root/app/app.db, through a connection
		// separate from the app's.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(App.root(), app + "/" + app + ".db").getPath(), null, 0);
				Cursor c = db.rawQuery(query, null)) {
			if (!c.moveToFirst())
				return null;
			// Blob columns come back as byte[], so a test can check that a picture or drawing was
			// stored. Other columns come back as strings.
			return c.getType(0) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(0) : c.getString(0);
		}
	}

	static String text(Activity activity) {
		return App.views(activity, EditText.class).get(0).getText().toString();
	}

	static Intent started() {
		// Takes the next started activity off the application's shadow, or null when none was
		// started. Tests use the null to show an action started nothing.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static Object service(String name) {
		return RuntimeEnvironment.getApplication().getSystemService(name);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both now, and metaState is 0. The event is recycled
		// after dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static ResolveInfo activity(String packageName) {
		// A minimal ResolveInfo, so the shadow package manager resolves an intent to this package.
		// The activity name is the package plus .Main.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		return info;
	}

	// ---- Scribble --------------------------------------------------------------------------------
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scribbleIsStoredAndShownAgain() throws Exception {
		// Sign is a binary column that holds the scribble's drawing.
		FormWriter form = form("Sig", null, null).column("Sign", DT_BINARY);
		form.scribble(4, 30, 200, 100, "Sign");
		Activity main = open(form, "Sig", "Ann").get();
		DroidDBScribble scribble = App.views(main, DroidDBScribble.class).get(0);
		// Draws a stroke from 40,40 through 80,60 to 120,80.
		touch(scribble, MotionEvent.ACTION_DOWN, 40, 40);
		touch(scribble, MotionEvent.ACTION_MOVE, 80, 60);
		touch(scribble, MotionEvent.ACTION_MOVE, 120, 80);
		touch(scribble, MotionEvent.ACTION_UP, 120, 80);
		click(main, "Save");
		assertTrue(sql("Sig", "select Sign from Sig") instanceof byte[]);

		// A new launch opens the form again, and the scribble shows the drawing read back from the
		// stored blob.
		Activity again = App.launch(new Intent()).get();
		scribble = App.views(again, DroidDBScribble.class).get(0);
		// 60,50 lies on the segment from 40,40 to 80,60, so it is drawn black. 150,20 is away from
		// the stroke and stays white.
		assertEquals(0xFF000000, scribble.getBitmap().getPixel(60, 50));
		assertEquals(0xFFFFFFFF, scribble.getBitmap().getPixel(150, 20));

		// A touch in the reset corner at 5,5 clears the drawing, so the save leaves Sign null.
		touch(scribble, MotionEvent.ACTION_DOWN, 5, 5); // the reset corner clears the drawing
		click(again, "Save");
		assertNull(sql("Sig", "select Sign from Sig"));
	}

	// ---- Image control and camera ---------------------------------------------------------------
	static Bitmap bitmap(ImageView view) {
		// The image control holds a BitmapDrawable, and the bitmap's shadow tells which resource
		// or file it was made from.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Taps the image control, returns the camera intent; the camera writes a 80x60 picture unless cancelled. */
	static IntentForResult takePicture(Activity main, ImageView view, boolean cancel) throws Exception {
		view.performClick();
		// The tap must start ACTION_IMAGE_CAPTURE for a result, with EXTRA_OUTPUT naming the file
		// the camera fills.
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Plays the camera by writing an all-black 80x60 JPEG to that file before RESULT_OK. A
		// cancel writes nothing.
		if (!cancel)
			ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		shadowOf(main).receiveResult(camera.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
		App.idle();
		return camera;
	}

	@Test
	public void pictureFromTheCameraIsStoredAndShown() throws Exception {
		FormWriter form = form("Pics", null, null).column("Path", DT_STRING);
		form.image(4, 30, 100, 80, "Path");
		Activity main = open(form, "Pics", "Ann").get();
		ImageView image = App.views(main, ImageView.class).get(0);
		// Before any picture is taken, the control shows the camera drawable.
		assertEquals(R.drawable.camera, shadowOf(bitmap(image)).getCreatedFromResId());

		// With a string column, the file path is stored, and the control shows a bitmap decoded
		// from that path.
		String path = takePicture(main, image, false).intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath();
		assertEquals(path, sql("Pics", "select Path from Pics"));
		assertEquals(path, shadowOf(bitmap(image)).getCreatedFromPath());
	}

	@Test
	public void pictureInABinaryColumnAndCancelledPicture() throws Exception {
		FormWriter form = form("Photos", null, null).column("Photo", DT_BINARY);
		form.image(4, 30, 100, 80, "Photo");
		Activity main = open(form, "Photos", "Ann").get();
		ImageView image = App.views(main, ImageView.class).get(0);
		// A cancelled capture keeps the camera drawable and stores nothing.
		takePicture(main, image, true);
		assertEquals(R.drawable.camera, shadowOf(bitmap(image)).getCreatedFromResId());
		assertNull(sql("Photos", "select Photo from Photos"));

		Uri output = takePicture(main, image, false).intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(sql("Photos", "select Photo from Photos") instanceof byte[]);
		// With a binary column, the picture goes into the blob and its file is deleted.
		assertFalse(new File(output.getPath()).exists());
		// Reopened from the blob, the shown bitmap is 80 / 8 = 10 pixels wide, one eighth of the
		// picture's width.
		assertEquals(80 / 8, bitmap(App.views(App.launch(new Intent()).get(), ImageView.class).get(0)).getWidth());
	}

	// ---- GPS --------------------------------------------------------------------------------------
	@Test
	public void gpsPositionGoesIntoTheColumn() throws Exception {
		ActivityController<DroidDBMain> main = open(form("Gps", "Where", act(A_GPS)), "Gps", null);
		// 48.5 degrees is 48 degrees 30.0 minutes, written 4830.0,N. -11.25 is 11 degrees 15.0
		// minutes, written with three degree digits as 01115.0,W. The altitude 545.0 is in metres,
		// hence M.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.5);
		fix.setLongitude(-11.25);
		fix.setAltitude(545.0);
		// The simulated fix reaches the listener the form registered, and idle delivers it before
		// the button is clicked.
		shadowOf((LocationManager) service(Context.LOCATION_SERVICE)).simulateLocation(fix);
		App.idle();
		click(main.get(), "Where");
		// Only the latitude, longitude and altitude fields of the sentence are filled, and all
		// others stay empty.
		assertEquals("$GPGGA,,4830.0,N,01115.0,W,,,,545.0,M,,,,*", text(main.get()));
	}

	@Test
	public void gpsListenersStopOnPauseAndGpsOffGivesItsMessage() throws Exception {
		LocationManager locations = (LocationManager) service(Context.LOCATION_SERVICE);
		ActivityController<DroidDBMain> main = open(form("Gps", "Where", act(A_GPS)), "Gps", null);
		// The form holds one location listener while resumed. It removes the listener on pause and
		// adds it back on resume.
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
		main.pause();
		assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
		main.resume();
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

		// With GPS disabled, opening the form shows a toast rather than a dialog.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		App.launch(new Intent());
		assertEquals("GPS not enabled", ShadowToast.getTextOfLatestToast());
	}

	// ---- Compass ----------------------------------------------------------------------------------
	@Test
	public void compassHeadingGoesIntoTheColumnUnlessUnreliable() throws Exception {
		SensorManager sensors = (SensorManager) service(Context.SENSOR_SERVICE);
		// The orientation sensor is added to the shadow sensor manager before the form opens, so
		// the form's listener is found at index 0.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		Activity main = open(form("Compass", "Heading", act(A_COMPASS)), "Compass", null).get();
		SensorEventListener listener = shadowOf(sensors).getListeners().get(0);
		// For the orientation sensor, values are azimuth, pitch and roll, and the heading is the
		// azimuth 271.6.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(orientation).setValues(new float[] { 271.6f, 3f, 4f }).build());

		click(main, "Heading");
		// Before any accuracy report has come in, the click shows this message and leaves Text
		// empty.
		assertEquals("The compass reading is unreliable.", App.answer(AlertDialog.BUTTON_POSITIVE));
		assertEquals("", text(main));

		listener.onAccuracyChanged(orientation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		click(main, "Heading");
		// After high accuracy is reported, 271.6 is rounded to 272.
		assertEquals("272", text(main));
	}

	// ---- Barcode ----------------------------------------------------------------------------------
	@Test
	public void barcodeFromTheScannerGoesIntoTheColumn() throws Exception {
		Intent scan = new Intent(DroidDBActionOtherBarcode.BARCODE_SOFTWARE);
		// The scanner intent resolves only once a ResolveInfo is added for it.
		// noBarcodeScannerGivesItsMessage leaves this out.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, activity("com.google.zxing.client.android"));
		Activity main = open(form("Scan", "Scan", act(A_BARCODE)), "Scan", null).get();
		click(main, "Scan");
		IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(scan.getAction(), scanner.intent.getAction());
		// The result's SCAN_RESULT extra becomes the Text value.
		shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780201633610"));
		App.idle();
		assertEquals("9780201633610", text(main));

		click(main, "Scan");
		// A cancelled scan keeps the previous value and shows no dialog.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		App.idle();
		assertEquals("9780201633610", text(main));
		assertNull(App.dialog());
	}

	@Test
	public void noBarcodeScannerGivesItsMessage() throws Exception {
		Activity main = open(form("Scan", "Scan", act(A_BARCODE)), "Scan", null).get();
		click(main, "Scan");
		assertEquals("No barcode scanner app is installed.", App.answer(AlertDialog.BUTTON_POSITIVE));
	}

	// ---- Dial -------------------------------------------------------------------------------------
	@Test
	public void dialCallsTheNumberOfTheColumn() throws Exception {
		Activity main = open(form("Dial", "Call", act(A_DIAL)), "Dial", "+44 (0)20 7946-0958").get();
		click(main, "Call");
		Intent call = started();
		// The call is ACTION_CALL with a tel: URI. The spaces and the dash are dropped, and so is
		// the 0 in parentheses, leaving the plus sign and the remaining digits.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+442079460958", call.getDataString());

		App.views(main, EditText.class).get(0).setText("call me");
		click(main, "Call");
		// Text without any digit starts no call.
		assertNull(started());
	}

	@Test
	public void dialWithoutColumnCallsTheFirstDialableControl() throws Exception {
		FormWriter form = form("Dial", null, null);
		form.button(140, 200, 60, 24, "Call", act(A_DIAL));
		Activity main = open(form, "Dial", "555-0100").get();
		click(main, "Call");
		// With no column set, the action dials the first control holding a dialable number, here
		// Text.
		assertEquals("tel:5550100", started().getDataString());
	}

	@Test
	public void dialWithoutColumnSkipsAControlWithoutDigits() throws Exception {
		FormWriter form = new FormWriter("Dial").column("Note", DT_STRING).column("Text", DT_STRING).index("Text");
		form.edit(4, 4, 200, 20, "Note");
		form.edit(4, 30, 200, 20, "Text");
		form.button(4, 200, 60, 24, "New", act(A_INSERT));
		form.button(140, 200, 60, 24, "Call", act(A_DIAL));
		// open types "-" into the first EditText, Note. Having no digit, Note is skipped in favour
		// of Text.
		Activity main = open(form, "Dial", "-").get();
		App.views(main, EditText.class).get(1).setText("555-0100");
		click(main, "Call");
		assertEquals("tel:5550100", started().getDataString());
	}

	// ---- SMS send ---------------------------------------------------------------------------------
	@Test
	public void smsComposeHasTheNumberAndTheText() throws Exception {
		// The body concatenates to "Order ready", and the number is Text with its parentheses and
		// space removed.
		Activity main = open(form("Sms", "Send", act(A_SMS_SEND, op(OP_CONCAT, val("Order "), val("ready")))), "Sms", "(555) 0100").get();
		click(main, "Send");
		Intent sms = started();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("5550100", sms.getStringExtra("address"));
		assertEquals("Order ready", sms.getStringExtra("sms_body"));

		App.views(main, EditText.class).get(0).setText("");
		click(main, "Send");
		// An empty Text fails conversion, so the error message shows and no SMS intent starts.
		assertEquals("Conversion error: the value does not fit its data type.", App.answer(AlertDialog.BUTTON_POSITIVE));
		assertNull(started());
	}

	// ---- Run another app, a URL or a file ---------------------------------------------------------
	@Test
	public void runOtherOpensUrlFileOrApp() throws Exception {
		// A launcher intent for one package and a custom action are both made resolvable, so the
		// two commands each find an activity.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.notes");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, activity("com.example.notes"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent("com.example.EDIT"), activity("com.example.edit"));
		FormWriter form = form("Run", "Open", act(A_RUN_OTHER));
		form.button(4, 230, 60, 24, "Notes", act(A_RUN_OTHER).command("com.example.notes").column("Text"));
		form.button(70, 230, 60, 24, "Edit", act(A_RUN_OTHER).command("com.example.EDIT").column("Text"));
		Activity main = open(form, "Run", "https://example.com/a").get();
		// With no command, the column value is opened with ACTION_VIEW, and a URL becomes the
		// intent's data.
		click(main, "Open");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/a", view.getDataString());

		App.views(main, EditText.class).get(0).setText("/data/report.pdf");
		click(main, "Open");
		view = started();
		assertEquals("file:///data/report.pdf", view.getDataString());
		assertEquals("application/pdf", view.getType());

		// A command naming a package with a launcher activity starts that package, passing the
		// column text in the parameter extra.
		click(main, "Notes");
		Intent notes = started();
		assertEquals("com.example.notes", notes.getComponent().getPackageName());
		assertEquals("/data/report.pdf", notes.getStringExtra("parameter"));

		// A command that resolves as an intent action starts that action, with the same extra.
		click(main, "Edit");
		Intent edit = started();
		assertEquals("com.example.EDIT", edit.getAction());
		assertEquals("/data/report.pdf", edit.getStringExtra("parameter"));
	}

	/**
	 * The 60-second timeout fails the test instead of letting it hang if the command never
	 * finishes.
	 */
	@Test(timeout = 60000)
	public void runOtherShellCommandWithMuchOutputCompletes() throws Exception {
		File marker = new File(App.root(), "marker");
		// The command prints 300000 bytes and only then creates the marker. The marker existing
		// after the click shows the command ran to its end.
		Activity main = open(form("Run", "Shell", act(A_RUN_OTHER).command("shell")), "Run",
				"head -c 300000 /dev/zero; echo done > " + marker.getAbsolutePath()).get();
		click(main, "Shell");
		assertTrue(marker.exists());
	}

	@Test
	public void runOtherWithAnAppNotInstalledGivesItsMessage() throws Exception {
		Activity main = open(form("Run", "Run", act(A_RUN_OTHER).command("com.example.absent")), "Run", null).get();
		click(main, "Run");
		// A command that resolves neither way shows this message and starts nothing.
		assertEquals("The software is not installed: com.example.absent", App.answer(AlertDialog.BUTTON_POSITIVE));
		assertNull(started());
	}
}
