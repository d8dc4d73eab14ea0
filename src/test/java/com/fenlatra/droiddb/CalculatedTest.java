/*
 * Robolectric tests of a calculated control that writes Qty times Price, or a given expression,
 * into the Total column. lines builds the form, type and shown reach its controls by layout order,
 * and each test opens a new record and checks the shown text and the stored row.
 */
package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FieldsTest.*;
import static com.fenlatra.droiddb.FormWriter.*;
import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatedTest {
	/** Lines: Qty (change triggers recalc), Price, and Total = Qty * Price written by a calculated control; a Recalc button. */
	static FormWriter lines(boolean autoRecalc, Expr total) {
		// Qty is the indexed integer column. The third options flag turns automatic recalculation
		// on, and the tests expect it only after a Qty change.
		FormWriter f = new FormWriter("Lines").column("Qty", DT_INTEGER, 1, 0, 2).column("Price", DT_DOUBLE).column("Total", DT_DOUBLE)
				.index("Qty").options(true, true, autoRecalc);
		f.edit(4, 4, 60, 20, "Qty");
		f.edit(70, 4, 60, 20, "Price").format(2);
		// With no expression given, Total is Qty times Price. format(2) shows two decimals, and
		// bind stores the result in Total.
		f.calculated(140, 4, 80, 20, total == null ? op(OP_TIMES, f.ref("Qty"), f.ref("Price")) : total, DT_DOUBLE).format(2).bind("Total")
				.readOnly(false);
		f.button(4, 30, 80, 24, "Recalc", act(A_RECALC));
		return f;
	}

	static void type(DroidDBMain main, String qty, String price) {
		// Qty and Price are the first two EditText views in layout order. A null argument leaves
		// that field unchanged.
		List<EditText> edits = App.views(main, EditText.class);
		if (qty != null)
			edits.get(0).setText(qty);
		if (price != null)
			edits.get(1).setText(price);
	}

	static String shown(DroidDBMain main) {
		// The third text view in layout order is the calculated control.
		return App.texts(main).get(2);
	}

	@Test
	public void calculatedFieldFollowsItsInputsOnChangeAndOnRecalc() throws Exception {
		DroidDBMain main = openOnNewRecord(lines(true, null), "Lines");
		// A Price change alone does not recalculate, so 0.00 stays. Setting Qty 3 then gives 3 ×
		// 2.5 = 7.50.
		type(main, null, "2.5");
		assertEquals("0.00", shown(main));
		type(main, "3", null);
		assertEquals("7.50", shown(main));
		// A new Price keeps 7.50 until the Recalc menu item gives 3 × 4 = 12.00, and the row read
		// back holds 3, 4, 12.
		type(main, null, "4");
		assertEquals("7.50", shown(main));
		menu(main, R.id.recalc);
		assertEquals("12.00", shown(main));
		assertEquals(List.of(List.of("3", "4", "12")), rows("Lines", "Lines", "Qty, Price, Total"));
		type(main, null, "5");
		// The Recalc button acts like the menu item: 3 × 5 = 15.00.
		App.find(main, Button.class, "Recalc").performClick();
		App.idle();
		assertEquals("15.00", shown(main));
		assertEquals(List.of(List.of("3", "5", "15")), rows("Lines", "Lines", "Qty, Price, Total"));
	}

	@Test
	public void withoutAutoRecalcOnlyRecalcUpdates() throws Exception {
		DroidDBMain main = openOnNewRecord(lines(false, null), "Lines");
		type(main, "3", "2");
		// Without autoRecalc, even a Qty change leaves 0.00, and only Recalc gives 3 × 2 = 6.00.
		assertEquals("0.00", shown(main));
		menu(main, R.id.recalc);
		assertEquals("6.00", shown(main));
	}

	@Test
	public void divisionByZeroShowsStarsTheErrorAndStoresNothing() throws Exception {
		DroidDBMain main = openOnNewRecord(lines(true, op(OP_DIV, field("Price", DT_DOUBLE), field("Qty", DT_INTEGER))), "Lines");
		// The error dialog is already showing right after the form opens, before anything is
		// typed, so it is answered first.
		assertEquals("Division by zero.", App.answer(android.app.AlertDialog.BUTTON_POSITIVE));
		type(main, null, "2");
		type(main, "4", null);
		assertEquals("0.50", shown(main));
		type(main, "0", null);
		// 2 / 4 gave 0.50. Qty 0 shows stars in place of a value, and saving stores Total as NULL,
		// read back as an empty string through ifnull.
		assertEquals("*****", shown(main));
		assertEquals("Division by zero.", App.answer(android.app.AlertDialog.BUTTON_POSITIVE));
		menu(main, R.id.save);
		assertEquals(List.of(List.of("0", "2", "")), rows("Lines", "Lines", "Qty, Price, ifnull(Total, '')"));
	}
}
