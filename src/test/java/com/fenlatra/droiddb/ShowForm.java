package com.fenlatra.droiddb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileWriter;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric on a folder of forms named on the command line (README:
 * "Start the app"): the launcher opens the application (the second argument, or the first found),
 * and the screen is printed: title, then each control's text. Messages shown on the way are
 * printed and answered with their first button.
 */
public class ShowForm {
	public static void main(String[] args) {
		// System properties reach the Robolectric sandbox, whose class loader has its own statics.
		System.setProperty("forms", new File(args[0]).getAbsolutePath());
		if (args.length > 1)
			System.setProperty("application", args[1]);
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {
		@Test
		public void show() throws Exception {
			String folder = System.getProperty("forms"), application = System.getProperty("application");
			try (FileWriter redirect = new FileWriter(new File(Environment.getExternalStorageDirectory(), "DroidDB_Redirect"))) {
				redirect.write(folder + "\n");
			}
			if (application == null)
				for (File app : new File(folder).listFiles())
					if (new File(app, app.getName() + ".ddb").isFile() && (application == null || app.getName().compareToIgnoreCase(application) < 0))
						application = app.getName();
			Intent start = new Intent().putExtra("parameter", application);
			DroidDB launcher = Robolectric.buildActivity(DroidDB.class, start).setup().get();
			Intent started = shadowOf(launcher).getNextStartedActivity();
			if (started == null) {
				answerMessages();
				System.out.println("No application opened in " + folder);
				return;
			}
			DroidDBMain main = Robolectric.buildActivity(DroidDBMain.class, started).setup().get();
			answerMessages();
			System.out.println("Title: " + main.getTitle());
			print(main.getWindow().getDecorView().findViewById(android.R.id.content), "");
		}

		private static void answerMessages() {
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (!(dialog instanceof AlertDialog) || !dialog.isShowing())
					return;
				System.out.println("Message: " + shadowOf((AlertDialog) dialog).getMessage());
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		}

		private static void print(View view, String indent) {
			if (view.getVisibility() != View.VISIBLE)
				return;
			if (view instanceof TextView)
				System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
