package com.fenlatra.droiddb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: drives the app as a user does, from the launcher to the form and its dialogs. */
public class App {
	public static File root() {
		return new File(DroidDB.getExternalStorageDirectory());
	}

	/** Writes the form as application {@code app}, picks it in the launcher, presses OK and opens the form. */
	public static ActivityController<DroidDBMain> open(FormWriter form, String app) throws Exception {
		form.writeApp(root(), app);
		return launch(new Intent());
	}

	/** Starts the launcher with the intent; when it starts DroidDBMain (directly or on OK), opens that. */
	public static ActivityController<DroidDBMain> launch(Intent intent) {
		DroidDB launcher = Robolectric.buildActivity(DroidDB.class, intent).setup().get();
		idle();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		if (started == null) {
			launcher.findViewById(R.id.ok).performClick();
			started = shadowOf(launcher).getNextStartedActivity();
		}
		ActivityController<DroidDBMain> main = Robolectric.buildActivity(DroidDBMain.class, started).setup();
		idle();
		return main;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alert dialog showing now, or null. */
	public static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** The message of the dialog showing now, or null. */
	public static String message() {
		AlertDialog dialog = dialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog showing now and returns its message. */
	public static String answer(int button) {
		String message = message();
		dialog().getButton(button).performClick();
		idle();
		return message;
	}

	/** Each text view's text on the activity's screen, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : views(activity, TextView.class))
			texts.add(view.getText().toString());
		return texts;
	}

	/** The visible view of the class whose text is {@code text}. */
	public static <T extends TextView> T find(Activity activity, Class<T> type, String text) {
		for (T view : views(activity, type))
			if (view.getText().toString().equals(text))
				return view;
		throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\" in " + texts(activity));
	}

	/** The visible views of the class on the activity's screen, in layout order. */
	public static <T extends View> List<T> views(Activity activity, Class<T> type) {
		List<T> views = new ArrayList<T>();
		collect(activity.getWindow().getDecorView().findViewById(android.R.id.content), type, views);
		return views;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> views) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (type.isInstance(view))
			views.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, views);
	}
}
