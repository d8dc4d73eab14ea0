package com.fenlatra.droiddb;

import static com.fenlatra.droiddb.FormWriter.*;
import static com.fenlatra.droiddb.RecordsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GridJumpTabsTest.RealTabHost.class)
public class GridJumpTabsTest {
	/** Lets the real TabHost run (Robolectric's ShadowTabHost never adds indicators or tab content). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	static void people3() {
		rows("P", "People", PEOPLE, new Object[] { "Dan", 20 }, new Object[] { "Ann", 30 }, new Object[] { "Bob", 25 });
	}

	/** People form with a grid of its own table (current record variable 1, shown in an edit) and the grid op buttons. */
	static FormWriter peopleWithGrid() {
		FormWriter form = RecordsTest.people();
		form.edit(80, 56, 70, 20, null).bindVar(1, DT_STRING);
		form.edit(160, 56, 70, 20, null).bindVar(2, DT_STRING);
		FormWriter.Grid grid = form.grid(4, 80, 230, 100, "", "People", key("", DT_NONE, 0), form.key("Name"), form.key("Age"));
		grid.sort(form.key("Name")).variables(-1, 1).currentRecord(form.key("Name")).onChanged("Picked");
		String[] ops = { "First", "Prev", "Next", "Last", "Current" };
		for (int op = 0; op < ops.length; op++)
			form.button(4 + op * 46, 190, 44, 24, ops[op], act(A_GRID).flags(op).tabOrder(grid.index));
		form.macro("Picked", assignVar(op(OP_CONCAT, val("Picked "), var(1)), 2, DT_STRING));
		return form;
	}

	static ListView grid(DroidDBMain main) {
		return App.views(main, ListView.class).get(0);
	}

	/** The texts of the grid's row at a list position (0 = headings). */
	static List<String> row(ListView grid, int position) {
		List<String> texts = new ArrayList<>();
		ViewGroup row = (ViewGroup) grid.getAdapter().getView(position, null, grid);
		for (int i = 0; i < row.getChildCount(); i++)
			texts.add(((TextView) row.getChildAt(i)).getText().toString());
		return texts;
	}

	@Test
	public void gridListsTheRecordsAndATapSelectsOne() throws Exception {
		people3();
		DroidDBMain main = open(peopleWithGrid(), "P");
		ListView grid = grid(main);
		assertEquals(4, grid.getCount());
		assertEquals(List.of("Name", "Age"), row(grid, 0));
		assertEquals(List.of("Ann", "30"), row(grid, 1));
		assertEquals(List.of("Dan", "20"), row(grid, 3));
		grid.performItemClick(null, 2, 2);
		App.idle();
		assertEquals(List.of("Ann", "30", "Bob", "Picked Bob"), edits(main));
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 3, 3);
		App.idle();
		assertNull(App.message());
		assertEquals(List.of("Dan", "20", "Dan", "Picked Dan"), edits(main));
	}

	@Test
	public void gridActionsMoveTheSelection() throws Exception {
		people3();
		DroidDBMain main = open(peopleWithGrid(), "P");
		List<String> picked = new ArrayList<>();
		for (String button : new String[] { "Prev", "First", "Next", "Next", "Next", "Prev", "Last", "First" }) {
			click(main, button);
			picked.add(edits(main).get(2));
		}
		assertEquals(List.of("", "Ann", "Bob", "Dan", "Dan", "Bob", "Dan", "Ann"), picked);
		menu(main, R.id.next);
		click(main, "Current");
		click(main, "Next");
		assertEquals("Dan", edits(main).get(2));
		assertNull(App.message());
	}
}
